/*
 * Lets the user pick colour and size variants of one ware and returns them to the calling activity
 * under the "DATA" extra. onCreate reads actid, warecode and selectmode from the intent. dataInit
 * then posts a request whose endpoint and response keys depend on whether actid is empty. On
 * success, updateInfoView fills the header fields that updateCSAView copies into every row map.
 * CSAAdapter edits the "amount" entry of those shared maps in place, and makeData later collects
 * each map whose amount is non-zero; in selectmode a row tap returns one map directly.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseColorAndSize extends AppCompatActivity {

    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private RequestParams params;

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_ok;
    private RelativeLayout layout_content;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;

    private ImageView image_pic;
    private TextView text_productname, text_productcode, text_oriprice, text_curprice;

    /**
     * An empty actid means a plain ware lookup; any other value switches the endpoint, the
     * response keys, the point price and the hidden stock columns.
     */
    private String actid;
    private String warecode;
    private String deptcode, clientcode, clientoperaterid;
    private String productname, productcode, productimg;
    /**
     * Filled by updateInfoView from the first info element and copied into each row map; 0 means
     * "no such price" in the header text choices.
     */
    private double oriprice, cashprice, pointprice;
    private String alterflag;
    /**
     * Selection mode hides the finish button and the per-row counters, so a single row tap picks a
     * colour instead of counting quantities.
     */
    private boolean selectmode=false;
    /**
     * Stays null until updateCSAView finds at least one usable row, so makeData must not be
     * reached before then without a guard.
     */
    private CSAAdapter adapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate so the application object's activity registry drops
        // this screen when it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_choosecolorandsize);
        SysApplication.getInstance().addActivity(this);

        text_title=(TextView)findViewById(R.id.text_title);
        image_goback=(ImageView)findViewById(R.id.action_goBack);
        image_ok=(ImageView)findViewById(R.id.action_pos1);
        indicator=(AVLoadingIndicatorView)findViewById(R.id.indicator);
        layout_content=(RelativeLayout)findViewById(R.id.layout_content);
        list=(RecyclerView)findViewById(R.id.list);
        text_productname=(TextView)findViewById(R.id.name);
        text_productcode=(TextView)findViewById(R.id.text_productcode);
        text_oriprice=(TextView)findViewById(R.id.oriprice);
        text_curprice=(TextView)findViewById(R.id.curprice);

        image_pic=(ImageView)findViewById(R.id.image);

        actid=getIntent().getStringExtra("actid");
        warecode=getIntent().getStringExtra("warecode");
        // Both extras are read before toolbatInit, because the finish button's visibility depends
        // on selectmode.
        selectmode=getIntent().getBooleanExtra("selectmode",false);

        toolbatInit();

        dataInit();
    }

    @Override
    public void onBackPressed() {
        try{
            // makeData never returns null, so once the adapter exists the exit dialog is shown.
            // Before the list has loaded, adapter is null, makeData throws, and the catch finishes
            // the activity directly.
            if (makeData()!=null||makeData().size()!=0)
                showExitAlert();
        }catch (Exception e){
            finish();
        }
    }

    private void toolbatInit(){
        text_title.setText("选择款式");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitAlert();
            }
        });

        image_ok.setImageResource(R.drawable.finish);
        // In selectmode the result is sent from a row tap in onBindViewHolder instead, so the
        // finish button is hidden.
        image_ok.setVisibility(selectmode?View.GONE:View.VISIBLE);
        image_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the adapter only exists once the item data has been loaded
                if (adapter==null||makeData()==null||makeData().size()==0) showNoItemAlert();
                else {
                    Intent intent = new Intent();
                    // Only rows with a non-zero amount are returned; the list is cast so it can
                    // travel as a Serializable extra.
                    intent.putExtra("DATA", (Serializable) makeData());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

    }

    private void showExitAlert(){
        AlertDialog.Builder alert=new AlertDialog.Builder(ChooseColorAndSize.this);
        alert.setMessage("您确定退出本页面吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!ChooseColorAndSize.this.isFinishing())
            alert.show();
    }

    private void showNoItemAlert(){
        AlertDialog.Builder alert=new AlertDialog.Builder(ChooseColorAndSize.this);
        alert.setMessage("请选择至少一种款式。");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!ChooseColorAndSize.this.isFinishing())
            alert.show();
    }

    /**
     * Builds the result by keeping the same map objects the adapter edits, so each returned map
     * carries the amount the user set. Example: rows with amounts 0, 2, 0, 1 yield a two-element
     * list holding the second and fourth maps.
     */
    private List<Map<String,Object>> makeData(){
        List<Map<String,Object>> intentData=new ArrayList<>();
        if (adapter.data!=null){
            for (int i=0;i<adapter.data.size();i++){
                // "amount" is always stored as an Integer by updateCSAView and the counter
                // buttons, so the unboxing cast holds.
                if ((int)adapter.data.get(i).get("amount")!=0)
                    intentData.add(adapter.data.get(i));
            }
        }
        else intentData= Collections.emptyList();
        return intentData;
    }


    private void dataInit(){
        deptcode= DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode= DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid= DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

        // The shared parameters come first; the screen-specific company keys and warecode are
        // added on top.
        params= D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        // actid is sent only for an activity lookup, matching the endpoint choice below.
        if (!actid.equals("")) params.put("actid",actid);
        params.put("warecode",warecode);

        handler=new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag is read from the raw response, while the full body is decoded before
                // parsing. Any flag other than "1" leaves the loading indicator shown and the
                // content hidden.
                String result=D.getSingleKey(content,"Ret_flag");
                if (result.equals("1")){
                    JsonParser parser=new JsonParser();
                    JsonObject object=(JsonObject)parser.parse(D.decode(content));
                    JsonArray infodata,csadata;
                    // Activity responses use the "Actware_msg"/"Actwarecolorsize_msg" keys; plain
                    // ones use "ware_msg"/"warecolorsize_msg".
                    if (!actid.equals("")){
                        infodata=object.get("Actware_msg").getAsJsonArray();
                        csadata=object.get("Actwarecolorsize_msg").getAsJsonArray();
                    }
                    else{
                        infodata=object.get("ware_msg").getAsJsonArray();
                        csadata=object.get("warecolorsize_msg").getAsJsonArray();
                    }
                    // updateInfoView must run first because updateCSAView copies productname,
                    // prices and alterflag into every row map.
                    updateInfoView(infodata);
                    updateCSAView(csadata);
                    indicator.setVisibility(View.GONE);
                    layout_content.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert=new AlertDialog.Builder(ChooseColorAndSize.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry rebuilds the parameters, handler and client from scratch by
                        // re-entering dataInit.
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!ChooseColorAndSize.this.isFinishing())
                    alert.show();
            }
        };
        client=new AsyncHttpClient();
        // The timeout is given in milliseconds, so 20000 means twenty seconds.
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        if (!actid.equals(""))
            client.post(API.GET_PREACT_WARE_COLOR_SIZE,params,handler);
        else
            client.post(API.GET_CECKSTAND_WARE_COLOR_SIZE,params,handler);
    }

    private void updateInfoView(JsonArray data){
        // Only the first element of the info array is used; further elements are ignored.
        JsonObject object=data.get(0).getAsJsonObject();
        productname=object.get("warename").getAsString().replace(" ","");
        productcode=object.get("specification").getAsString();
        productimg=object.get("ImgUrl").getAsString();
        oriprice=object.get("RetailPrice").getAsDouble();
        // If either "currentprice" or "alterflag" is absent, get returns null and the conversion
        // throws. The catch then resets both, so a missing alterflag also zeroes a parsed cash
        // price.
        try {
            cashprice = object.get("currentprice").getAsDouble();
            alterflag=object.get("alterflag").getAsString();
        }catch (Exception e){
            cashprice=0;
            alterflag="0";
        }
        // The "piont" key is read as it appears in the response; point prices exist only for
        // activity lookups.
        if (!actid.equals(""))
            pointprice=object.get("piont").getAsDouble();
        else
            pointprice=0;

        text_productname.setText("品名："+productname);
        text_productcode.setText("款号："+productcode);
        // The tag-price line chooses cash, points or both. Example: oriprice 199 and pointprice 0
        // gives "吊牌价：¥ 199.0". When both are 0, no branch runs and the text keeps its layout
        // value.
        if (oriprice!=0&&pointprice==0) text_oriprice.setText("吊牌价：¥ "+oriprice);
        else if (oriprice==0&&pointprice!=0) text_oriprice.setText("吊牌价："+pointprice+" 积分");
        else if (oriprice!=0&&pointprice!=0) text_oriprice.setText("吊牌价：¥ "+oriprice+" + "+pointprice+" 积分");
        // Same choice for the discount line, except that when both values are 0 the line is
        // hidden.
        if (cashprice!=0&&pointprice==0) text_curprice.setText("折扣价：¥ "+cashprice);
        else if (cashprice==0&&pointprice!=0) text_curprice.setText("折扣价："+pointprice+" 积分");
        else if (cashprice!=0&&pointprice!=0) text_curprice.setText("折扣价：¥ "+cashprice+" + "+pointprice+" 积分");
        else
        text_curprice.setVisibility(View.GONE);

        // With an empty image URL nothing is loaded and the picture gets no click handler.
        if (!productimg.equals("")) {
            U.displayActivityImage(image_pic, productimg);
            image_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goImageExplorerActivity(productimg);
                }
            });
        }
    }

    /**
     * Opens the gallery with a one-element list starting at index 0, so the single product image
     * is shown full screen.
     */
    private void goImageExplorerActivity(String url){
        ArrayList<String> images=new ArrayList<>();
        images.add(url);
        Intent intent=new Intent(this,FullScreenImageGalleryActivity.class);
        intent.putStringArrayListExtra("images",images);
        intent.putExtra("position",0);
        startActivity(intent);
    }

    /**
     * Flattens each colour group's "colorname_size" array into one list of row maps, one per
     * colour/size pair. Each map also carries the product fields so a returned row stands on its
     * own.
     */
    private void updateCSAView(JsonArray data){
        List<Map<String,Object>> arraylist=new ArrayList<>();
        for (int i=0;i<data.size();i++){
            JsonObject object=data.get(i).getAsJsonObject();
            JsonArray array=object.get("colorname_size").getAsJsonArray();
            for (int j=0;j<array.size();j++){
                JsonObject csa=array.get(j).getAsJsonObject();
                String colorname=csa.get("colorname").getAsString().replace(" ","");
                String colorcode=csa.get("colorcode").getAsString().replace(" ","");
                String sizename=csa.get("size").getAsString().replace(" ","");
                // num_other defaults to 0 when the key is missing or not numeric, because the
                // exception is swallowed.
                int num_other=0;
                try {
                    num_other=csa.get("num_other").getAsInt();
                }catch (Exception e){}
                int num=0;
                try {
                    // Stock "num" is read only for plain lookups; activity rows never get a "num"
                    // entry, which the adapter relies on.
                    if (actid.equals("")) num=csa.get("num").getAsInt();
                }catch (Exception e){}
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("name",productname);
                map.put("code",productcode);
                map.put("img",productimg);
                map.put("retailprice",oriprice);
                map.put("alterflag",alterflag);
                map.put("cashprice",cashprice);
                // The cash price is stored under both "cashprice" and "currentprice", so either
                // key yields the same value.
                map.put("currentprice",cashprice);
                map.put("pointprice",pointprice);
                map.put("colorcode",colorcode);
                map.put("colorname",colorname);
                map.put("size",sizename);
                // Every row starts at amount 0, so makeData returns nothing until the user raises
                // a counter.
                map.put("amount",0);
                map.put("warecode",warecode);
                map.put("num_other",num_other);
                if (actid.equals("")) map.put("num",num);
                // Spaces were removed above, so a value made only of spaces counts as empty and
                // drops the row.
                if (!colorname.equals("")&&!colorcode.equals("")&&!sizename.equals(""))
                    arraylist.add(map);
            }
        }

        // With no usable rows, a non-cancelable dialog leaves the screen, and the adapter stays
        // null.
        if (arraylist.size()==0){
            AlertDialog.Builder alert=new AlertDialog.Builder(ChooseColorAndSize.this);
            alert.setCancelable(false);
            alert.setMessage("活动设置有误，请使用其它款号。");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            if (!ChooseColorAndSize.this.isFinishing())
                alert.show();
        }
        else {
            // Selection mode keeps only the first row of each run of consecutive rows with the
            // same colour name, giving one row per colour. Example: red S, red M, blue S, red L
            // becomes red S, blue S, red L, since non-adjacent repeats are kept.
            if (selectmode) {
                List<Map<String, Object>> newlist = new ArrayList<>();
                for (int i= 0; i< arraylist.size(); i++) {
                    Map<String, Object> temp = arraylist.get(i);
                    if (i == 0) newlist.add(temp);
                    else {
                        Map<String, Object> ltemp = arraylist.get(i - 1);
                        if (!(temp.get("colorname").toString()).equals((ltemp.get("colorname").toString()))) {
                            newlist.add(temp);
                        }
                    }
                }
                arraylist = newlist;
            }
            list.setLayoutManager(new LinearLayoutManager(ChooseColorAndSize.this));
            list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(ChooseColorAndSize.this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
            adapter = new CSAAdapter(arraylist);
            list.setAdapter(adapter);
        }
    }

    private class CSAAdapter extends RecyclerView.Adapter<CSAViewHolder>{
        private List<Map<String,Object>> data=null;

        private CSAAdapter(List<Map<String, Object>> data) {
            // A null list is ignored, leaving data null; getItemCount would then throw.
            if (data!=null)
            this.data = data;
        }

        @Override
        public CSAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_choosecolorandsize_item,parent,false);
            return new CSAViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CSAViewHolder holder, int position) {
            // temp is the same map object held in data, so the counter handlers below mutate the
            // row in place.
            Map<String,Object> temp = data.get(position);
            final String p_name = (String) temp.get("name");
            final String p_code = (String) temp.get("code");
            final String p_img = (String) temp.get("img");
            final double p_cashprice = (double) temp.get("cashprice");
            final double p_pointprice = (double) temp.get("pointprice");


            final String p_colorcode = (String) temp.get("colorcode");
            final String p_colorname = (String) temp.get("colorname");
            final String p_size = (String) temp.get("size");
            // amount is read once for the initial text; the click handlers afterwards work from
            // the displayed text instead.
            final int p_amount = (int) temp.get("amount");

            int num = 0;
            int num_other = 0;
            // num and num_other exist only in plain-lookup rows, matching the guard in
            // updateCSAView.
            if (actid.equals("")) {
                num = (int) temp.get("num");
                num_other = (int) temp.get("num_other");
            }

            holder.text_color.setText(p_colorname);
            holder.text_size.setText(p_size);
            holder.text_amount.setText(p_amount+"");
            if (actid.equals("")){
                holder.hint_num.setVisibility(View.VISIBLE);
                holder.text_num.setVisibility(View.VISIBLE);
                holder.text_num.setText(num+"/"+num_other);
                // The stock text turns red when either count is 0; no branch resets the colour.
                if (num==0||num_other==0) holder.text_num.setTextColor(getResources().getColor(R.color.red_500));
            }
            if (p_amount>0) holder.text_amount.setTextColor(getResources().getColor(R.color.colorAccent));
            else holder.text_amount.setTextColor(getResources().getColor(R.color.grey_600));

            holder.action_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new amount is derived from the displayed text, so text and map stay in
                    // step. Decrementing stops at 0: from 0 the result is -1 and is rejected.
                    int amount=Integer.parseInt(holder.text_amount.getText().toString())-1;
                    if (amount>=0) {
                        holder.text_amount.setText(amount+"");
                        temp.put("amount",amount);
                        data.set(position,temp);
                    }
                }
            });
            holder.action_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int amount=Integer.parseInt(holder.text_amount.getText().toString())+1;
                    // Counts are capped at 100; pressing plus at 100 changes nothing.
                    if (amount<=100) {
                        holder.text_amount.setText(amount+"");
                        temp.put("amount",amount);
                        data.set(position,temp);
                    }
                }
            });

            // The watcher recolours the count whenever its text changes: grey for "0", accent
            // colour otherwise.
            holder.text_amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().equals("0")) holder.text_amount.setTextColor(getResources().getColor(R.color.grey_600));
                    else holder.text_amount.setTextColor(getResources().getColor(R.color.colorAccent));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps only act in selection mode, returning that single row map as the
                    // result.
                    if (selectmode){
                        Intent intent=new Intent();
                        intent.putExtra("DATA", (Serializable) temp);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                }
            });

            // Hides the size, stock and counter views so a selection-mode row shows only its
            // colour.
            if (selectmode){
                holder.hint_size.setVisibility(View.GONE);
                holder.hint_num.setVisibility(View.GONE);
                holder.text_num.setVisibility(View.GONE);
                holder.text_amount.setVisibility(View.GONE);
                holder.text_size.setVisibility(View.GONE);
                holder.action_minus.setVisibility(View.GONE);
                holder.action_plus.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class CSAViewHolder extends RecyclerView.ViewHolder{

        private TextView text_color,text_size,text_amount;
        private TextView text_num;
        private ImageView hint_size,hint_num;
        private ImageView action_minus,action_plus;
        private RelativeLayout layout_content;

        public CSAViewHolder(View itemView) {
            super(itemView);
            text_color=(TextView)itemView.findViewById(R.id.text_color);
            text_size=(TextView)itemView.findViewById(R.id.text_size);
            text_amount=(TextView)itemView.findViewById(R.id.text_amount);
            text_num=(TextView)itemView.findViewById(R.id.text_num);
            hint_num=(ImageView)itemView.findViewById(R.id.hint_num);
            hint_size=(ImageView)itemView.findViewById(R.id.hint_size);
            action_minus=(ImageView)itemView.findViewById(R.id.action_minus);
            action_plus=(ImageView)itemView.findViewById(R.id.action_plus);
            layout_content=(RelativeLayout)itemView.findViewById(R.id.layout_content);
            // Holders are kept out of the recycled pool, so listeners attached in onBindViewHolder
            // are not carried over to another row's data.
            setIsRecyclable(false);
        }
    }
}
