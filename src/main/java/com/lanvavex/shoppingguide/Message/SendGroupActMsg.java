/*
 * Loads the promotional activities for the selected company and lets the user pick one. ClientCode
 * and DeptCode are read from the local SelectedCompanyInfo table and posted to API.Get_Act. When
 * Ret_flag is "1", the "Act_msg" array is shown as a list of ActName entries. Tapping an entry
 * opens ActivityDetail for a result, and an OK result from it is passed back unchanged to this
 * screen's caller before it closes. The data field stays null until a successful response, and the
 * adapter is only attached after that.
 */
package com.lanvavex.shoppingguide.Message;

import android.content.Intent;
import android.os.Bundle;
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

public class SendGroupActMsg extends AppCompatActivity {
    /**
     * This is filled from "Act_msg" in onSuccess. Until then it is null, and the adapter does not
     * exist.
     */
    private JsonArray data;
    private String deptcode, clientcode;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private TextView text_title;
    private ImageView image_goback;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_groupactmsg);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        list = (RecyclerView) findViewById(R.id.list);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        // Both codes are read before the request is built, and they are reused when opening
        // ActivityDetail.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");

        toolbarInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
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

    private void dataInit(){
        // The request starts from D.getCommonParams, and the two company codes are added to it.
        params = D.getCommonParams(getApplicationContext());
        params.put("ClientCode", clientcode);
        params.put("DeptCode", deptcode);
        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                // The loading indicator replaces the list while the request runs.
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag of "1" leads to parsing, and the parser reads the string
                // returned by D.decode(content), not the raw content.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    data = object.get("Act_msg").getAsJsonArray();
                    // The adapter is attached only after data is set, so getItemCount never sees a
                    // null array.
                    viewInit();
                } else {
                    // On a failed flag, this handler's onFinish is called directly to hide the
                    // indicator and show the list, which stays empty.
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is 20000 ms, that is, 20 seconds.
        client.setTimeout(20000);
        client.post(API.Get_Act, this.params, handler);
    }

    private void viewInit(){
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(new ActListAdapter());
    }

    private class ActListViewHolder extends RecyclerView.ViewHolder{
        private RelativeLayout layout_content;
        private TextView text_link;

        public ActListViewHolder(View itemView) {
            super(itemView);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
            text_link = (TextView) itemView.findViewById(R.id.text_link);
        }
    }

    private class ActListAdapter extends RecyclerView.Adapter<ActListViewHolder>{

        @Override
        public ActListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActListViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.chat_nav_link_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ActListViewHolder holder, int position) {
            // This is declared final so the click listener below can read ActId from the same
            // entry that supplied the label.
            final JsonObject temp = data.get(position).getAsJsonObject();
            holder.text_link.setText(temp.get("ActName").getAsString());
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ClientCode", clientcode);
                    bundle.putString("DeptCode", deptcode);
                    bundle.putString("ActId", temp.get("ActId").getAsString());
                    Intent intent = new Intent(SendGroupActMsg.this, ActivityDetail.class);
                    intent.putExtras(bundle);
                    // Request code 0 is used, but onActivityResult ignores it and reacts only to
                    // RESULT_OK.
                    startActivityForResult(intent, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
