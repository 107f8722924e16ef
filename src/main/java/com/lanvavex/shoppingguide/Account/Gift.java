/*
 * Shows a list of gift activities for the currently selected company and opens a send screen for
 * the one the user taps. onCreate reads three codes from the stored company info, sets up the
 * toolbar and calls getGiftList, which posts the codes with the common parameters. A success
 * response goes through makeGiftData into showData, which installs a GiftAdapter, while a rejected
 * response shows the no-data hint instead. A network failure offers a retry-or-exit dialog, and
 * each row click starts GiftSend with that row's map. The activity registers itself with
 * SysApplication on create and removes itself on destroy.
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
import android.view.MotionEvent;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gift extends AppCompatActivity {
    private TextView text_title;
    private ImageView image_goback;
    private RecyclerView list;
    private RequestParams params;
    /**
     * Filled once in onCreate from the "SelectedCompanyInfo" store and sent unchanged with every
     * request, including retries.
     */
    private String deptcode, clientcode, clientoperaterid;
    private AVLoadingIndicatorView indicator;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry added in onCreate so the app-wide activity registry does not keep a
        // destroyed activity.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_gift);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        list = (RecyclerView) findViewById(R.id.list);
        // The codes must be read before getGiftList runs, because the request sends them.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        toolbarInit();
        getGiftList();
    }

    /**
     * Sets the fixed title and shows the back arrow, which simply finishes this activity.
     */
    private void toolbarInit() {
        text_title.setText("选择活动");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getGiftList() {
        // The parameters are rebuilt on every call, so a retry starts from fresh common parameters
        // instead of adding to the previous request's.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a flag of "1" counts as success; any other value hides both the list and
                // the loading indicator and shows the no-data hint.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // An empty Act_msg array still takes this path and shows an empty list, not
                    // the no-data hint.
                    makeGiftData(object.get("Act_msg").getAsJsonArray());
                } else {
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    indicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // The dialog cannot be dismissed, so the user must choose either retry or exit.
                AlertDialog.Builder alert = new AlertDialog.Builder(Gift.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry re-enters getGiftList, which builds a new handler and client for
                        // the next request.
                        getGiftList();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                // Avoids showing a dialog on an activity that is already finishing when the
                // failure arrives.
                if(!Gift.this.isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        // The timeout is in milliseconds, so this gives 20 seconds.
        client.setTimeout(20 * 1000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_GIFT_ACTIVITY, params, handler);
    }

    private void makeGiftData(JsonArray array) {
        List<Map<String, String>> data = new ArrayList<>();
        // Each element must be an object with LdId, Ldtype, Ldname and Ldexplain. They are stored
        // under id, type, title and content, and only title and content are shown in the row.
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            Map<String, String> map = new HashMap<>();
            map.put("id", object.get("LdId").getAsString());
            map.put("type", object.get("Ldtype").getAsString());
            map.put("title", object.get("Ldname").getAsString());
            map.put("content", object.get("Ldexplain").getAsString());
            data.add(map);
        }
        showData(data);
    }

    private void showData(List<Map<String, String>> data) {
        // Runs only after a success response with Ret_flag "1", and only then is the list made
        // visible and the loading indicator hidden.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(new GiftAdapter(data));
        list.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.GONE);
    }

    /**
     * Backs the list with the parsed maps, keeping the list reference it is given.
     */
    private class GiftAdapter extends RecyclerView.Adapter<GiftViewHolder> {
        private List<Map<String, String>> data;

        public GiftAdapter(List<Map<String, String>> data) {
            this.data = data;
        }

        @Override
        public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching lets the row use the parent's layout
            // parameters while RecyclerView attaches it itself.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_gift_item, parent, false);
            return new GiftViewHolder(view);
        }

        @Override
        public void onBindViewHolder(GiftViewHolder holder, final int position) {
            String title = data.get(position).get("title");
            String content = data.get(position).get("content");
            holder.text_title.setText(title);
            holder.text_content.setText(content);
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Gift.this, GiftSend.class);
                    // The cast holds because the maps are HashMaps, which are serializable.
                    // GiftSend receives all four keys, including id and type, which the row does
                    // not display.
                    intent.putExtra("DATA", (Serializable) data.get(position));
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
     * Looks up the row's title, content and clickable container once per inflated row, so binding
     * only sets text and the listener.
     */
    private class GiftViewHolder extends RecyclerView.ViewHolder {
        private TextView text_title;
        private TextView text_content;
        private RelativeLayout layout_content;

        public GiftViewHolder(View itemView) {
            super(itemView);
            text_title = (TextView) itemView.findViewById(R.id.text_title);
            text_content = (TextView) itemView.findViewById(R.id.text_content);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        }
    }

    /**
     * onPause, onResume and dispatchTouchEvent only delegate to the superclass and add no
     * behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
