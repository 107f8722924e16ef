/*
 * Shows the movement records for one item. onCreate reads company codes from local storage and the
 * item's details from the launching intent, shows the name and variant in the header, and then
 * calls dataInit to post everything to the invoicing endpoint. The response handler swaps the
 * loading indicator and the scroll content around the request. On success it hands the
 * "dccommodity_msg" array to the adapter. When Ret_flag is not "1", it sends the decoded server
 * message through the same failure dialog that network errors use. That dialog's retry button runs
 * dataInit again, and its exit button closes the screen.
 */
package com.lanvavex.shoppingguide.Area;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class CRM extends AppCompatActivity{
    private TextView title,name,info;
    private ImageView back;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private AVLoadingIndicatorView indicator;
    private OutterScrollView content;
    private RecyclerView list;
    /**
     * Created when the field is initialised so onCreate can attach it before any data arrives;
     * getItemCount reports 0 rows while its data is still null.
     */
    private ItemAdapter adapter = new ItemAdapter();
    private RecyclerView.ItemDecoration decoration;

    /**
     * Filled once in onCreate and read again on every dataInit call, so a retry resends the same
     * values.
     */
    private String deptcode,clientcode,clientoperaterid,code,type,warecode,warename,colorcode,size;
    private String colorname;
    private int amount;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the addActivity call in onCreate so the application-wide activity list drops
        // this screen.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_crm);
        SysApplication.getInstance().addActivity(this);
        title = (TextView)findViewById(R.id.text_title);
        back = (ImageView)findViewById(R.id.action_goBack);
        name = (TextView)findViewById(R.id.name);
        info = (TextView)findViewById(R.id.info);
        content = (OutterScrollView)findViewById(R.id.content);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        decoration = new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.grey_200).sizeResId(R.dimen.dividersize).build();
        list = (RecyclerView)findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(decoration);
        list.setAdapter(adapter);
        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        // The key "ClienCode" is used exactly as spelled; the other screen reads it with the same
        // spelling.
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        code = getIntent().getStringExtra("code");
        type = getIntent().getStringExtra("type");
        warecode = getIntent().getStringExtra("warecode");
        warename = getIntent().getStringExtra("warename");
        colorcode = getIntent().getStringExtra("colorcode");
        colorname = getIntent().getStringExtra("colorname");
        size = getIntent().getStringExtra("size");
        // Falls back to 0 when the extra is absent; the value is only displayed and is never sent
        // to the server.
        amount = getIntent().getIntExtra("amount",0);
        // These run after every findViewById above because they write to title, name, info,
        // indicator and content.
        toolbarInit();
        infoInit();
        dataInit();
    }

    private void toolbarInit(){
        title.setText("进销存");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void infoInit(){
        name.setText(warename);
        // For example colorname "Red", size "M" and amount 3 give "Red/M/3"; a missing string
        // extra is shown as "null".
        info.setText(colorname + "/" + size + "/" + amount);
    }

    /**
     * Each call builds new params, a new handler and a new client, so the retry button can call it
     * again without resetting anything.
     */
    private void dataInit(){
        params = D.getCommonParams(this);
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("code",code);
        params.put("type",type);
        params.put("warecode",warecode);
        params.put("colorcode",colorcode);
        params.put("size",size);
        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                // Content stays hidden until onFinish, so the list never shows while a request is
                // in flight.
                content.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonObject temp = (JsonObject)new JsonParser().parse(content);
                    // The body is parsed a second time as a full object, and the "dccommodity_msg"
                    // member must be an array or the cast fails.
                    listInit(temp.get("dccommodity_msg").getAsJsonArray());
                }else{
                    // Calls onFailure directly with a Throwable that carries the decoded server
                    // message, so business errors reach the same dialog through
                    // error.getMessage().
                    onFailure(new Throwable(D.decode(D.getSingleKey(content,"Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(CRM.this);
                // The dialog cannot be cancelled, so the user must choose either exit or retry.
                alert.setCancelable(false);
                alert.setMessage(error.getMessage());
                alert.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.setNegativeButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                // Skips the dialog when the activity is already finishing, because showing a
                // dialog on a finishing activity can fail.
                if(!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                // Runs after success and after failure, so the content becomes visible again in
                // both cases, with the dialog shown on top after a failure.
                content.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_DC_COMMODITY_INVOICING, params, handler);
    }

    private void listInit(JsonArray data){
        adapter.setData(data);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView date,stat,id,num;

        private ItemViewHolder(View itemView) {
            super(itemView);
            date = (TextView)itemView.findViewById(R.id.date);
            stat = (TextView)itemView.findViewById(R.id.stat);
            id = (TextView)itemView.findViewById(R.id.id);
            num = (TextView)itemView.findViewById(R.id.num);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private JsonArray data;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CRM.this).inflate(R.layout.area_crm_item,parent,false);
            return new ItemViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Each element must be an object with fdate, inouttypename, nno, amount and flag; a
            // missing member makes its get return null and the call on it fail.
            JsonObject temp = data.get(position).getAsJsonObject();
            String date = temp.get("fdate").getAsString();
            String stat = temp.get("inouttypename").getAsString();
            String id = temp.get("nno").getAsString();
            int num = temp.get("amount").getAsInt(),flag = temp.get("flag").getAsInt();
            holder.date.setText(date);
            holder.stat.setText(stat);
            holder.id.setText(id);
            // Appending "" turns the int into text; TextView.setText(int) would treat the number
            // as a resource id instead.
            holder.num.setText(num + "");
            // A flag of 1 colours the quantity red, and any other value colours it green.
            holder.num.setTextColor(flag == 1? getResources().getColor(R.color.red_500):getResources().getColor(R.color.green_500));
        }

        @Override
        public int getItemCount() {
            // An array that serialises exactly as "[{}]" (one empty object) counts as no rows,
            // since binding it would look up fields that do not exist; for example "[{}]" gives 0
            // rows and a two-object array gives 2.
            return data != null && !data.toString().equals("[{}]")? data.size():0;
        }

        public void setData(JsonArray data){
            this.data = data;
            // Redraws the whole list, because each response replaces the previous array.
            notifyDataSetChanged();
        }
    }
}
