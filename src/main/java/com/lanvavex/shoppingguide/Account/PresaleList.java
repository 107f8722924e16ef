/*
 * Shows the presale activities available to the selected company as a tappable list and forwards a
 * chosen activity's details to PresaleCreator. onCreate reads the department, client and operator
 * ids stored under "SelectedCompanyInfo", then getPresaleList posts them with the common
 * parameters to API.GET_PRE_ACT. When the reply's Ret_flag is "1", makeData turns each Act_msg
 * entry into a string map and showData hands those maps to PresaleAdapter; any other flag reveals
 * the no-data hint instead. The adapter shows only each activity's name, and a tap starts
 * PresaleCreator with all nine values put into the intent's extras.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresaleList extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;

    private AVLoadingIndicatorView indicator;

    private RecyclerView list;

    /**
     * Read once in onCreate and sent unchanged with every request, including retries from the
     * failure dialog.
     */
    private String deptcode,clientcode,clientoperaterid;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the addActivity call in onCreate, so the application-wide registry drops this
        // screen once it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_presalelist);
        SysApplication.getInstance().addActivity(this);

        text_title=(TextView)findViewById(R.id.text_title);
        image_goback=(ImageView)findViewById(R.id.action_goBack);
        indicator=(AVLoadingIndicatorView)findViewById(R.id.indicator);
        list=(RecyclerView)findViewById(R.id.list);

        // These must be read before getPresaleList runs, because the request parameters are built
        // from them.
        deptcode= DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode=DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid=DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

        toolbarInit();
        getPresaleList();
    }

    private void toolbarInit(){
        text_title.setText("选择活动");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getPresaleList(){
        // Starts from the shared parameter set and adds the three company ids; a fresh set,
        // handler and client are built on each call, so a retry repeats the same request.
        params= D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        handler=new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only the exact string "1" counts as success; the whole reply is then parsed
                // again to reach the Act_msg array.
                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonParser parser=new JsonParser();
                    JsonObject object=(JsonObject)parser.parse(content);
                    JsonArray array=object.get("Act_msg").getAsJsonArray();
                    makeData(array);
                }else{
                    // onFinish still makes the list visible afterwards, so in this case the hint
                    // appears alongside an empty list.
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                }
            }

            // Runs after either success or failure, so the spinner is hidden and the list shown
            // whatever the outcome.
            @Override
            public void onFinish() {
                super.onFinish();

                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                // The dialog cannot be dismissed by tapping outside, so the user must pick retry,
                // which calls getPresaleList again, or exit, which finishes the activity.
                AlertDialog.Builder alert=new AlertDialog.Builder(PresaleList.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        getPresaleList();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });
                // A reply can arrive after the user has already left, and the dialog is only shown
                // while the activity is not finishing.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client=new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_PRE_ACT, params, handler);
    }

    /**
     * Builds one map per Act_msg element, passing every field through D.decode; Gson's get returns
     * null for an absent key, so each element must carry all nine keys for getAsString to succeed.
     * The map keys must match those read in onBindViewHolder.
     */
    private void makeData(JsonArray array){
        List<Map<String, String>> list=new ArrayList<>();
        for (int i=0;i<array.size();i++){
            Map<String, String> map=new HashMap<>();
            JsonObject object=array.get(i).getAsJsonObject();
            map.put("id", D.decode(object.get("ActId").getAsString()));
            map.put("name",D.decode(object.get("ActName").getAsString()));
            map.put("img", D.decode(object.get("ActImg").getAsString()));
            map.put("text",D.decode(object.get("ActText").getAsString()));
            map.put("PrePayType",D.decode(object.get("PrePayType").getAsString()));
            map.put("PrePaymoney",D.decode(object.get("PrePaymoney").getAsString()));
            map.put("PrePaypoint",D.decode(object.get("PrePaypoint").getAsString()));
            map.put("PrePayPFLmoney",D.decode(object.get("PrePayPFLmoney").getAsString()));
            map.put("PrePayPFLpoint",D.decode(object.get("PrePayPFLpoint").getAsString()));
            list.add(map);
        }
        showData(list);
    }

    private void showData(List<Map<String, String>> data){
        // Layout manager, divider and adapter are only set here, once data has arrived; the
        // divider takes its color and height from the shared resources.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(new PresaleAdapter(data));
    }

    /**
     * Holds the list built by makeData as it is; only the name is displayed, and the other eight
     * values are used only when a row is tapped.
     */
    private class PresaleAdapter extends RecyclerView.Adapter<PresaleViewHolder> {

        private List<Map<String, String>> data;

        public PresaleAdapter(List<Map<String, String>> data){
            this.data=data;
        }

        @Override
        public PresaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself, while passing
            // parent still lets the row's layout params apply.
            View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_presalelist_item,parent,false);
            return new PresaleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PresaleViewHolder holder, int position) {
            // Declared final so the click listener can capture this row's map; the listener is
            // replaced each time a recycled holder is rebound, so it refers to the row now on
            // screen.
            final Map<String,String> temp=data.get(position);
            holder.text_name.setText(temp.get("name"));
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Extras use the same keys as the map, so PresaleCreator has to read, for
                    // example, "PrePaymoney" under exactly that name.
                    Intent intent=new Intent(getApplicationContext(), PresaleCreator.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("id",temp.get("id"));
                    bundle.putString("name",temp.get("name"));
                    bundle.putString("img",temp.get("img"));
                    bundle.putString("text",temp.get("text"));
                    bundle.putString("PrePayType",temp.get("PrePayType"));
                    bundle.putString("PrePaymoney",temp.get("PrePaymoney"));
                    bundle.putString("PrePaypoint",temp.get("PrePaypoint"));
                    bundle.putString("PrePayPFLmoney",temp.get("PrePayPFLmoney"));
                    bundle.putString("PrePayPFLpoint",temp.get("PrePayPFLpoint"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Caches the row's name label and clickable container once, so binding does not search the
     * item view again.
     */
    private class PresaleViewHolder extends RecyclerView.ViewHolder {

        private TextView text_name;
        private RelativeLayout layout_content;

        public PresaleViewHolder(View itemView) {
            super(itemView);

            text_name=(TextView)itemView.findViewById(R.id.text_name);
            layout_content=(RelativeLayout)itemView.findViewById(R.id.layout_content);
        }
    }
}
