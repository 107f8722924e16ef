/*
 * Fetches the coupons for the VIP card given in the intent extras, lists them, and returns the one
 * the user picks to the calling activity together with a typed message. getTickets posts the
 * identifiers to API.GET_TICKET. On a Ret_flag of "1", makeData turns each Act_msg element into a
 * map of seven string fields, and showList installs a MyAdapter over them. Tapping a row opens a
 * dialog with a text field. Sending non-blank text sets RESULT_OK with the coupon fields and text,
 * then finishes. A network failure offers a retry that calls getTickets again, or a cancel that
 * finishes.
 */
package com.lanvavex.shoppingguide.Message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ticket extends AppCompatActivity {
    /**
     * One map per coupon. It is rebuilt from scratch by makeData on each successful response and
     * handed to a new adapter.
     */
    private List<Map<String, Object>> data;
    /**
     * Scratch field reassigned to a fresh HashMap on every loop pass, so each list entry is a
     * separate map even though they share this field.
     */
    private Map<String, Object> map;
    private JsonParser jsonParser;
    private JsonObject object;
    private JsonArray array;
    /**
     * Overwritten on every coupon tap; only the dialog for the latest tap is referenced here.
     */
    private AlertDialog.Builder alert;

    /**
     * Copied from the intent extras each time getTickets runs, so a retry resends the same values.
     */
    private String clientcode, deptcode, vipcardid, clientoperaterid;
    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;

    private TextView text_title;
    private ImageView image_back;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_ticket);

        // Paired with removeActivity in onDestroy, so SysApplication only holds this activity
        // while it is alive.
        SysApplication.getInstance().addActivity(this);
        toolbarInit();
        // 优惠券列表展示
        listInit();
        // Runs after listInit so that the RecyclerView and its layout manager exist before the
        // asynchronous response reaches showList.
        getTickets();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText("优惠券");

        image_back = (ImageView) findViewById(R.id.action_goBack);
        image_back.setVisibility(View.VISIBLE);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void listInit() {
        // 列表
        list = (RecyclerView) findViewById(R.id.list);
        // A RecyclerView lays out no items without a layout manager, so this must be set before
        // any adapter is attached.
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    private void getTickets() {
        // Bundle.getString returns null for an absent key, so a missing extra is sent as a null
        // parameter rather than failing here.
        Bundle bundle = getIntent().getExtras();
        clientcode = bundle.getString("ClientCode");
        deptcode = bundle.getString("DeptCode");
        vipcardid = bundle.getString("VipCardID");
        clientoperaterid = bundle.getString("clientoperaterid");

        // Starts from the shared parameters built by D and adds the four identifiers on top.
        params = D.getCommonParams(getApplicationContext());
        params.put("ClientCode", clientcode);
        params.put("DeptCode", deptcode);
        params.put("VipCardID", vipcardid);
        params.put("clientoperaterid", clientoperaterid);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Both branches hide the loading indicator. Only a Ret_flag of "1" hides the
                // empty-data hint and builds the list; any other value shows the hint and leaves
                // the list as it was.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    findViewById(R.id.hint_nodata).setVisibility(View.GONE);
                    findViewById(R.id.indicator).setVisibility(View.GONE);
                    jsonParser = new JsonParser();
                    // The text returned by D.decode, not the raw content, is parsed as a JSON
                    // object, and its Act_msg array holds the coupons.
                    object = (JsonObject) jsonParser.parse(D.decode(content));
                    array = object.getAsJsonArray("Act_msg");
                    makeData(array);
                }
                else {
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                    findViewById(R.id.indicator).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // A fresh, non-cancelable builder forces a choice between the two buttons. Retry
                // re-enters getTickets, which builds new params, a new handler and a new client.
                AlertDialog.Builder alert = new AlertDialog.Builder(Ticket.this);
                alert.setCancelable(false);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getTickets();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Skips showing the dialog when the activity is already closing, since a dialog
                // cannot be attached to a window that is going away.
                if (!isFinishing()) {
                    alert.show();
                }

            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 20000 ms gives the request 20 seconds before onFailure is called.
        client.setTimeout(20000);
        client.post(API.GET_TICKET, params, handler);
    }

    /**
     * Every field is read from the element's JSON text as a string, so the adapter can call
     * toString on each one. If Act_msg is absent, the array is null: showList is not called, and
     * the previous list stays on screen.
     */
    private void makeData(JsonArray array) {
        data = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // GROUPid  PosCardTypeName  postype:1是现金券，2是折扣券，3积分券  tmoney:金额/折扣/积分  begindate[enddate]
                // imgurl
                String temp = array.get(i).toString();
                String GROUPid = D.getSingleKey(temp, "GROUPid");
                String PosCardTypeName = D.getSingleKey(temp, "PosCardTypeName");
                String postype = D.getSingleKey(temp, "postype");
                String tmoney = D.getSingleKey(temp, "tmoney");
                String begindate = D.getSingleKey(temp, "begindate");
                String enddate = D.getSingleKey(temp, "enddate");
                String imgurl = D.getSingleKey(temp, "imgurl");

                map = new HashMap<>();
                map.put("GROUPid", GROUPid);
                map.put("PosCardTypeName", PosCardTypeName);
                map.put("postype", postype);
                map.put("tmoney", tmoney);
                map.put("begindate", begindate);
                map.put("enddate", enddate);
                map.put("imgurl", imgurl);
                data.add(map);
            }

            // Called even for an empty array, which installs an adapter with zero rows.
            showList(data);
        }
    }

    private void showList(List<Map<String, Object>> data) {
        // Swapping the current adapter with itself, with removeAndRecycleExistingViews set to
        // true, recycles the existing row views before the new adapter is set.
        list.swapAdapter(list.getAdapter(), true);
        list.setAdapter(new MyAdapter(data));
    }


    /**
     * Binds each coupon map to a row and attaches the tap handler that opens the send dialog. It
     * keeps the list it was given, so rebuilding data means creating a new adapter.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private final List<Map<String, Object>> data;
        MyAdapter(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.message_ticket_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final Map<String, Object> temp = data.get(position);
            // The same company image from DB_Get is shown on every row. It is looked up again on
            // each bind.
            String avatar = DB_Get.getValue("SelectedCompanyInfo", "ClientImgUrl");
            U.displayAvatar(holder.image_avatar, avatar);
            String name = temp.get("PosCardTypeName").toString();
            holder.text_name.setText(name);
            String price = temp.get("tmoney").toString();
            String type = temp.get("postype").toString();
            // 1是现金券，2是折扣券，3积分券
            switch (type) {
                case "1":
                    holder.text_price.setText("¥ " + price);
                    holder.text_type.setText("现金券");
                    break;
                case "2":
                    holder.text_price.setText(price);
                    holder.text_type.setText("折扣券");
                    break;
                case "3":
                    holder.text_price.setText(price);
                    holder.text_type.setText("积分券");
                    break;
            }

            String start = temp.get("begindate").toString();
            holder.text_start.setText(start);
            String end = temp.get("enddate").toString();
            holder.text_end.setText(end);

            // The listener captures this row's map (temp), so the dialog and the result always
            // describe the tapped coupon, even after the holder is recycled and rebound.
            holder.layout_ticket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = LayoutInflater.from(Ticket.this).inflate(R.layout.message_activity_alert, null);
                    final EditText input_saysomething = (EditText) view.findViewById(R.id.input_saysomething);
                    alert = new AlertDialog.Builder(Ticket.this);
                    alert.setCancelable(false);
                    alert.setView(view);
                    alert.setMessage(temp.get("PosCardTypeName").toString());
                    alert.setPositiveButton("发送", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only spaces are removed before the length check, so "  hi " passes
                            // (length 2 after stripping) and is sent unstripped. All-space input
                            // sets no result, and the activity stays open once the dialog closes.
                            if (input_saysomething.getText().toString().replace(" ", "").length() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("GROUPid", temp.get("GROUPid").toString());
                                bundle.putString("rcmdt_txt", input_saysomething.getText().toString());
                                bundle.putString("PosCardTypeName", temp.get("PosCardTypeName").toString());
                                bundle.putString("imgurl", temp.get("imgurl").toString());
                                bundle.putString("begindate", temp.get("begindate").toString());
                                bundle.putString("enddate", temp.get("enddate").toString());

                                // The caller receives six extras: GROUPid, rcmdt_txt (the typed
                                // text), PosCardTypeName, imgurl, begindate and enddate.
                                Intent data = new Intent();
                                data.putExtras(bundle);
                                setResult(RESULT_OK, data);

                                // Hides the keyboard before finish, while the input view is still
                                // attached.
                                KeyboardUtil.hideKeyboard(input_saysomething);
                                finish();
                            }
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }

                    // Total and interval are both 100 ms, so onFinish fires once, about 100 ms
                    // after show, and onTick does nothing.
                    new CountDownTimer(100, 100) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            A.showKeyboard(input_saysomething);
                        }
                    }.start();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Looks up the seven row views once per inflated item, so binding does not repeat
     * findViewById. The price text lives in the view with id num.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView image_avatar;
        final TextView text_name;
        final TextView text_price;
        final TextView text_type;
        final TextView text_start;
        final TextView text_end;
        final RelativeLayout layout_ticket;

        public MyViewHolder(View itemView) {
            super(itemView);
            image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_price = (TextView) itemView.findViewById(R.id.num);
            text_type = (TextView) itemView.findViewById(R.id.text_type);
            text_start = (TextView) itemView.findViewById(R.id.text_start);
            text_end = (TextView) itemView.findViewById(R.id.text_end);
            layout_ticket = (RelativeLayout) itemView.findViewById(R.id.layout_ticket);
        }
    }
}
