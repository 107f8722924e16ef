/*
 * Shows a member's saved delivery addresses and hands the chosen one back to the calling screen.
 * The caller passes the address list as a JSON array string, plus a position and a number. All
 * three come back in the result when the screen closes. The plus button runs a chain:
 * selectAddress builds a three-level region picker from a bundled asset, inputAddress collects the
 * street, name and phone, updateRemote saves the entry, and getRemote reloads the list into the
 * shared data field. The request methods reuse the params, handler and client fields, so each call
 * overwrites the previous request's objects.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.LocationBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

/**
 * Registers itself with SysApplication's activity list in onCreate and removes itself in
 * onDestroy. Every exit path goes through finish(), so the caller always receives a result.
 */
public class SaleOrder_ExprsList extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_addnew;
    private TextView nodata;
    private RecyclerView list;

    /**
     * Rows shown by ListAdapter. It starts as the caller's array and is replaced wholesale by the
     * server's list after an address is saved.
     */
    private JsonArray data;
    /**
     * Index of the selected row returned as POS. A row tap sets it, and a successful reload resets
     * it to 0.
     */
    private int pos;
    /**
     * The selected entry's "num" value returned as ADD_NUM. Only a row tap changes it; a reload
     * leaves the previous value in place.
     */
    private int add_num;
    private String deptcode;
    private String clientcode;
    private String vipcardid;
    private String clientoperaterid;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private ProgressDialog progress;
    private RequestParams params;
    private ListAdapter adapter;
    private OptionsPickerView picker;
    /**
     * The three region lists are parallel. provinces[i] pairs with citys[i], and citys[i][j] pairs
     * with districts[i][j], so the picker's three indexes address all three lists consistently.
     */
    private ArrayList<LocationBean> provinces;
    private ArrayList<ArrayList<LocationBean>> citys;
    private ArrayList<ArrayList<ArrayList<LocationBean>>> districts;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void finish() {
        Intent intent=new Intent();
        intent.putExtra("DATA",String.valueOf(data));
        intent.putExtra("POS",pos);
        intent.putExtra("ADD_NUM",add_num);
        setResult(RESULT_OK,intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_saleorder_exprslist);
        SysApplication.getInstance().addActivity(this);

        text_title=(TextView)findViewById(R.id.text_title);
        image_goback=(ImageView)findViewById(R.id.action_goBack);
        image_addnew=(ImageView)findViewById(R.id.action_pos1);
        nodata=(TextView)findViewById(R.id.nodata);
        list=(RecyclerView)findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());

        // The extra must be a JSON array string; the cast fails if the parsed text is an object
        // instead.
        data=(JsonArray)new JsonParser().parse(getIntent().getStringExtra("DATA"));
        pos=getIntent().getIntExtra("POS",0);
        // This default is returned unchanged as ADD_NUM unless the user taps a row.
        add_num=getIntent().getIntExtra("ADD_NUM", 10086);
        adapter=new ListAdapter();
        list.setAdapter(adapter);

        picker=new OptionsPickerView(this);

        vipcardid=getIntent().getStringExtra("VIPCARDID");
        // Company values read from local storage under "SelectedCompanyInfo". Both the save
        // request and the reload request send them together with vipcardid.
        deptcode= DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode=DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid=DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // Not cancelable, so the user cannot interact with the list while a save or reload is
        // running. Each handler shows it in onStart and hides it in onFinish.
        progress=new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在更新收货地址...");

        toolbarInit();
        listInit();

    }

    private void toolbarInit() {
        text_title.setText("选择收货地址");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_addnew.setVisibility(View.VISIBLE);
        image_addnew.setImageResource(R.drawable.plus);
        image_addnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAddress();
            }
        });
    }

    /**
     * Refreshes the rows and toggles the empty-state view from getItemCount. It runs once at
     * startup and again after every successful reload.
     */
    private void listInit(){

        adapter.notifyDataSetChanged();

        if(adapter.getItemCount()==0){
            nodata.setVisibility(View.VISIBLE);
        }else {
            nodata.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds all three lists from the asset on every tap of the plus button, so they always
     * start empty before being filled.
     */
    private void selectAddress() {

        provinces=new ArrayList<>();
        citys=new ArrayList<>();
        districts=new ArrayList<>();

        JsonParser parser=new JsonParser();
        JsonObject object=(JsonObject) parser.parse(D.getFromAssets(SaleOrder_ExprsList.this, "json/location.json"));
        JsonArray option1Array=object.get("UserInfo_msg").getAsJsonArray();

        // Each province adds exactly one entry to citys and one to districts. This keeps all three
        // lists the same length.
        for(JsonElement option1 : option1Array){

            provinces.add(new LocationBean(option1.getAsJsonObject().get("province").getAsString(),option1.getAsJsonObject().get("ID").getAsString()));
            JsonArray option2Array=option1.getAsJsonObject().get("City").getAsJsonArray();
            ArrayList<LocationBean> options2_child=new ArrayList<>();
            ArrayList<ArrayList<LocationBean>> options3_child=new ArrayList<>();
            for(JsonElement option2 : option2Array){

                JsonArray option3Array;
                // A city without "City" or "ID" becomes a placeholder with an empty ID and an
                // empty district list. The district list is still added, so citys[i] and
                // districts[i] stay index-aligned.
                if(option2.getAsJsonObject().get("City")!=null&&option2.getAsJsonObject().get("ID")!=null){

                    options2_child.add(new LocationBean(option2.getAsJsonObject().get("City").getAsString(),option2.getAsJsonObject().get("ID").getAsString()));
                    option3Array=option2.getAsJsonObject().get("Name").getAsJsonArray();

                }else {

                    options2_child.add(new LocationBean("其它市",""));
                    option3Array=new JsonArray();

                }

                ArrayList<LocationBean> options3_child_child=new ArrayList<>();
                for(JsonElement option3 : option3Array){
                    // A district object missing either key becomes a placeholder with an empty ID
                    // rather than being dropped. This keeps district indexes consistent with what
                    // the picker shows.
                    if(option3.getAsJsonObject().get("Name")!=null&&option3.getAsJsonObject().get("ID")!=null){

                        options3_child_child.add(new LocationBean(option3.getAsJsonObject().get("Name").getAsString(),option3.getAsJsonObject().get("ID").getAsString()));

                    }else {
                        options3_child_child.add(new LocationBean("其它区",""));
                    }
                }
                options3_child.add(options3_child_child);
            }
            districts.add(options3_child);
            citys.add(options2_child);
        }

        picker.setPicker(provinces,citys,districts,true);
        picker.setTitle("选择地区");
        picker.setCyclic(false,false,false);
        picker.setSelectOptions(0,0,0);
        picker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int pos1, int pos2, int pos3) {
                // A placeholder city has no districts, so pos3 cannot index them. A placeholder
                // district is substituted instead. For example, pos1=2 and pos2=0 with an empty
                // list yields province 2, city 0 and the placeholder.
                ArrayList<LocationBean> dists=districts.get(pos1).get(pos2);
                inputAddress(provinces.get(pos1),citys.get(pos1).get(pos2),dists.isEmpty()?new LocationBean("其它区",""):dists.get(pos3));
            }
        });
        picker.show();

    }

    /**
     * Receives the three picked regions and asks for the street, name and phone. Only the names of
     * the regions, not their IDs, are passed on to updateRemote.
     */
    private void inputAddress(final LocationBean province, final LocationBean city, final LocationBean district) {

        View view=LayoutInflater.from(this).inflate(R.layout.account_saleorder_exprslist_alert, null);
        final EditText input_address=(EditText)view.findViewById(R.id.input_address);
        final EditText input_name=(EditText)view.findViewById(R.id.input_name);
        final EditText input_phone=(EditText)view.findViewById(R.id.input_phone);

        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage("请补充完整信息");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Removes every space, including inner ones. For example, "12 Main St" becomes
                // "12MainSt" and "138 0000" becomes "1380000". A field containing only spaces
                // therefore counts as empty.
                String address=input_address.getText().toString().replace(" ", "");
                String name=input_name.getText().toString().replace(" ", "");
                String phone=input_phone.getText().toString().replace(" ", "");

                // The input dialog is dismissed before the warning appears, so the typed values
                // are lost. The user has to pick the region again from the plus button.
                if(address.equals("")||name.equals("")||phone.equals("")){

                    dialog.dismiss();
                    AlertDialog.Builder alert=new AlertDialog.Builder(SaleOrder_ExprsList.this);
                    alert.setMessage("请输入完整数据！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if(!isFinishing()){alert.show();}

                }else {

                    updateRemote(name, phone, province.getName(), city.getName(), district.getName(), address);

                }

            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if(!isFinishing()){alert.show();}

        // Show the keyboard once the dialog has had time to appear
        new CountDownTimer(500,500){
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                A.showKeyboard(input_address);
            }
        }.start();

    }

    /**
     * Posts a new address for the member. A reply with Ret_flag "1" chains straight into
     * getRemote. Any other flag is passed to this handler's own onFailure with the decoded
     * Ret_msg, so server rejections and network errors share one retry dialog.
     */
    private void updateRemote(final String name, final String phone, final String province, final String city, final String dist, final String address) {

        params=D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("vipcardid",vipcardid);
        params.put("name",name);
        params.put("movephone",phone);
        params.put("pname",province);
        params.put("cname",city);
        params.put("areaname",dist);
        params.put("address", address);

        handler=new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content,"Ret_flag").equals("1")){

                    getRemote();

                }else {onFailure(null,D.decode(D.getSingleKey(content,"Ret_msg")));}
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert=new AlertDialog.Builder(SaleOrder_ExprsList.this);
                alert.setCancelable(false);
                if(error==null){alert.setMessage(content);}else {alert.setMessage(error.getLocalizedMessage());}
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying resends the same captured values, so the user does not retype
                        // anything.
                        updateRemote(name, phone, province, city, dist, address);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!isFinishing()){alert.show();}
            }
            @Override
            public void onFinish() {
                super.onFinish();
                // Runs before getRemote's onStart shows the dialog again, so the progress dialog
                // flickers between the save and the reload.
                progress.dismiss();
            }
        };

        client=new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // A 20-second timeout; a request that runs longer reaches onFailure with the exception's
        // message.
        client.setTimeout(20000);
        client.post(API.SAVE_VIP_ADDRESS, params, handler);

    }

    /**
     * Fetches the member's full address list with the same identifying parameters as the save
     * request but without the address fields. It runs only after a successful save or from its own
     * retry button.
     */
    private void getRemote() {

        params=D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("vipcardid",vipcardid);

        handler=new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content,"Ret_flag").equals("1")){

                    JsonParser parser=new JsonParser();
                    JsonObject object=(JsonObject)parser.parse(content);
                    // Replaces the whole list with the server's "vip_msg" array. pos is reset to 0
                    // because the old index may no longer point at the same entry.
                    data=object.get("vip_msg").getAsJsonArray();
                    pos=0;
                    listInit();

                }else {onFailure(null,D.decode(D.getSingleKey(content,"Ret_msg")));}
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert=new AlertDialog.Builder(SaleOrder_ExprsList.this);
                alert.setCancelable(false);
                if(error==null){alert.setMessage(content);}else {alert.setMessage(error.getLocalizedMessage());}
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getRemote();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!isFinishing()){alert.show();}
            }
            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };

        client=new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VIP_ADDRESS, params, handler);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Binds each entry of data to a row. It reads the field at bind time, so a new array takes
     * effect once listInit notifies it.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder>{
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorder_exprslist_item,parent,false);
            return new ListViewHolder(view);
        }
        @Override
        public void onBindViewHolder(ListViewHolder holder, final int position) {

            // Every entry must hold "name", "movephone", "pname", "cname", "areaname", "address"
            // and "num". A missing key makes get return null, and the following call on it fails.
            final JsonObject temp=data.get(position).getAsJsonObject();

            String name= D.decode(temp.get("name").getAsString());
            String phone=temp.get("movephone").getAsString();
            // Province, city, district and street are decoded separately and joined with no
            // separator. The phone field is shown without decoding.
            String address=D.decode(temp.get("pname").getAsString())+D.decode(temp.get("cname").getAsString())+D.decode(temp.get("areaname").getAsString())+D.decode(temp.get("address").getAsString());

            holder.name.setText("姓名："+name);
            holder.phone.setText("电话："+phone);
            holder.address.setText("地址："+address);

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping a row selects it and closes the screen. For example, tapping row 2
                    // whose "num" is 5 returns POS 2 and ADD_NUM 5.
                    pos=position;
                    add_num=temp.get("num").getAsInt();
                    finish();

                }
            });
        }
        @Override
        public int getItemCount() {
            // An array whose JSON text is exactly "[{}]" (one empty object) counts as having no
            // rows. This shows the empty-state view instead of binding an entry with no fields. A
            // null array also gives 0.
            return (data != null && !data.toString().equals("[{}]")) ? data.size() : 0;
        }
    }
    /**
     * Holds the row's text views and its clickable container so binding does not repeat the view
     * lookups.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView phone;
        private TextView address;
        private LinearLayout content;
        public ListViewHolder(View itemView) {
            super(itemView);
            name=(TextView)itemView.findViewById(R.id.name);
            phone=(TextView)itemView.findViewById(R.id.phone);
            address=(TextView)itemView.findViewById(R.id.address);
            content=(LinearLayout)itemView.findViewById(R.id.content);
        }
    }

}
