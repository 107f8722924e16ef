/*
 * Shows the tracking history of one parcel. On create, a background thread sends the parcel code
 * from the starting intent to the express query endpoint, and each outcome is posted as a Message
 * to a Handler. The handler switches between the loading indicator, the content scroll view and
 * the no-data text. On success it hands the response body to viewInit, which fills the header
 * fields and binds the tracking list to ItemAdapter. The codes posted by dataInit must match what
 * the handler checks: 199 for loading, 200 for success, and any other code for the error view.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alorma.timeline.TimelineView;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.client.HttpUtil;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class ExpressTracker extends AppCompatActivity {

    private TextView tv_status, tv_name, tv_number, tv_tel, title;

    private ImageView back;

    private AVLoadingIndicatorView indicator;

    private OutterScrollView content;

    private TextView nodata;

    private BetterRecyclerView list;

    /**
     * Looks up the timeline marker and the two text views of one account_expresstracker_item row
     * once, so binding does not repeat findViewById.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TimelineView line;
        private TextView time;
        private TextView message;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.line = (TimelineView) itemView.findViewById(R.id.line);
            this.time = (TextView) itemView.findViewById(R.id.time);
            this.message = (TextView) itemView.findViewById(R.id.message);
        }

    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        /**
         * Tracking entries from the response's "list" array; each element must be an object with
         * string "time" and "status" members, or binding throws.
         */
        private JsonArray data;

        private ItemAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ExpressTracker.this).inflate(R.layout.account_expresstracker_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String time = temp.get("time").getAsString();
            String message = temp.get("status").getAsString();

            holder.time.setText(time);
            holder.message.setText(message);

            // The first entry is drawn in green and given timeline type 0; middle rows are left
            // with whatever the inflated layout sets.
            if(position == 0) {
                holder.time.setTextColor(getResources().getColor(R.color.green_400));
                holder.message.setTextColor(getResources().getColor(R.color.green_400));
                holder.line.setTimelineType(0);
            }

            // The position != 0 guard matters for a one-entry list: position 0 is then also the
            // last, and it keeps type 0 instead of being switched to 3.
            if (position != 0 && position == data.size() - 1) {
                holder.line.setTimelineType(3);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Three view types, for example 0, 1, 1, 2 for four entries. RecyclerView pools
            // holders by view type, so a holder coloured green for row 0 is never reused for a
            // middle row, whose colours the binder never resets.
            if (position == 0) return 0;
            return position == data.size() - 1 ? 2 : 1;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    // 199: loading, 200: success, anything else: error
    private Handler handler = new Handler() {
        // Created with the no-arg constructor while the activity is built on the main thread, so
        // messages sent from the worker thread and the HTTP callback are handled on the main
        // thread, where the views may be touched.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 199) {
                indicator.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                nodata.setVisibility(View.GONE);
            } else if(msg.what == 200) {
                indicator.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);

                // The success message carries the raw response body, which viewInit parses.
                viewInit(msg.getData().get("data").toString());
            } else {
                indicator.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                // A message with no bundle, or with a null info string, makes toString throw, so
                // the catch falls back to the default not-found text.
                try { errorInit(msg.getData().get("info").toString()); } catch(Exception e) { errorInit("未找到物流信息"); }
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes the addActivity registration made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_expresstracker);
        SysApplication.getInstance().addActivity(this);
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        tv_status = (TextView) findViewById(R.id.status);
        tv_name = (TextView) findViewById(R.id.name);
        tv_number = (TextView) findViewById(R.id.number);
        tv_tel = (TextView) findViewById(R.id.tel);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        content = (OutterScrollView) findViewById(R.id.content);
        nodata = (TextView) findViewById(R.id.nodata);
        list = (BetterRecyclerView) findViewById(R.id.list);

        // Runs after every view field is assigned, because the handler messages triggered by
        // dataInit use those fields.
        toolbarInit();

        dataInit();
    }

    private void toolbarInit() {
        title.setText("物流跟踪");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void dataInit() {
        new Thread() {
            @Override
            public void run() {

                // Code 199 switches the screen to the loading indicator before the request starts.
                Message message = new Message();
                message.what = 199;
                handler.sendMessage(message);

                String path = "/express/query";

                Map<String, String> params = new HashMap<>();

                // The parcel code comes from the "CODE" intent extra; "type" is always sent as
                // "auto".
                params.put("number", getIntent().getStringExtra("CODE"));
                params.put("type", "auto");

                HttpUtil.getInstance().httpGet(path, null, params, null, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message message = new Message();
                        // A transport failure posts code 206 with the exception text as info. The
                        // "{}" data is never read, because only code 200 reaches viewInit.
                        message.what = 206;

                        Bundle bundle = new Bundle();
                        bundle.putString("info", e.getMessage());
                        bundle.putString("data", "{}");
                        message.setData(bundle);

                        handler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only an HTTP 200 posts a result. Any other HTTP code closes the response
                        // and posts an error message.
                        if (response.code() == 200) {
                            String resultbody = response.body().string();
                            int resultcode = Integer.parseInt(D.getSingleKey(resultbody, "status"));

                            String info = "";

                            // Status 0 becomes 200 with a success text. Statuses 201 to 205 keep
                            // their own code with the not-found text. Any other status passes
                            // through unchanged with an empty info string. For example, status 203
                            // posts what = 203, and the handler shows the not-found text in the
                            // error view.
                            switch (resultcode) {
                                case 0:
                                    resultcode = 200;
                                    info = "获取成功";
                                    break;
                                case 201:
                                    info = "未找到物流信息";
                                    break;
                                case 202:
                                    info = "未找到物流信息";
                                    break;
                                case 203:
                                    info = "未找到物流信息";
                                    break;
                                case 204:
                                    info = "未找到物流信息";
                                    break;
                                case 205:
                                    info = "未找到物流信息";
                                    break;
                            }

                            Message message = new Message();
                            message.what = resultcode;

                            Bundle bundle = new Bundle();
                            bundle.putString("info", info);
                            bundle.putString("data", resultbody);
                            message.setData(bundle);

                            handler.sendMessage(message);
                        } else {
                            // The body is never read on this path, so the response is closed here.
                            // The message has no bundle, so the handler shows its default text.
                            response.close();
                            Message message = new Message();
                            message.what = 206;
                            handler.sendMessage(message);
                        }
                    }
                });
            }
        }.start();
    }

    private void viewInit(String data) {
        // Expects a body shaped like {"result": {...}} whose result holds "deliverystatus",
        // "number", "type" and "list".
        JsonObject temp = ((JsonObject) new JsonParser().parse(data)).get("result").getAsJsonObject();

        int deliverystatus = temp.get("deliverystatus").getAsInt();
        String number = temp.get("number").getAsString();
        String name = "";
        String tel = "";

        // The carrier table is read from the bundled json/express.json asset on every successful
        // load.
        JsonArray express = (JsonArray) new JsonParser().parse(D.getFromAssets(this, "json/express.json"));

        // The first asset entry whose "type" equals the response type in upper case supplies the
        // name and phone; for example, a response type "abc" matches an entry typed "ABC". With no
        // match, both stay empty.
        for(JsonElement element : express) {
            if(element.getAsJsonObject().get("type").getAsString().equals(temp.get("type").getAsString().toUpperCase())) {
                name = element.getAsJsonObject().get("name").getAsString();
                tel = element.getAsJsonObject().get("tel").getAsString();
                break;
            }
        }

        // Only statuses 1 to 4 set a text; any other value leaves the status view as the layout
        // defines it.
        switch (deliverystatus) {
            case 1:
                tv_status.setText("快件正在运送途中...");
                break;
            case 2:
                tv_status.setText("快递员正在派件...");
                break;
            case 3:
                tv_status.setText("快件已签收");
                break;
            case 4:
                tv_status.setText("快件派送失败");
                break;
        }
        
        tv_name.setText(name);
        tv_number.setText(number);
        tv_tel.setText(tel);


        // A final copy is needed so the anonymous click listener can capture the phone number.
        final String finalTel = tel;
        tv_tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ExpressTracker.this);
                alert.setMessage("是否拨打 " + finalTel + " ？");
                alert.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_CALL places the call directly without opening the dialer, which
                        // Android allows only when the app holds the CALL_PHONE permission.
                        Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + finalTel));
                        startActivity(intent);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The dialog is not shown once the activity is finishing, since it would have no
                // live window to attach to.
                if(!isFinishing()) alert.show();
            }
        });

        // Entries are listed vertically in the order of the response array, so the first element
        // gets the green, type-0 styling.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new ItemAdapter(temp.get("list").getAsJsonArray()));

    }

    private void errorInit(String error) {
        // Sets only the text; the handler has already made the no-data view visible.
        nodata.setText(error);
    }

}
