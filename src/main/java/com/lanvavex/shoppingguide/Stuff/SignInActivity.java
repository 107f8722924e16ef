/*
 * Shows the signed-in operator's attendance day and lets them clock in or appeal. onCreate reads
 * company, department and operator codes from DB_Get, then dataInit posts them to
 * API.GET_SIGNININFO. A successful reply fills infoData (header) and listData (rows), which the
 * adapter reads on every bind. Rows with setstat 0 become clock-in or appeal buttons, chosen by
 * the current time against the begintime/endtime window and by whether an entry of A.getWiFiMac
 * appears in the row's mac array. Clock-ins go through signIn, which posts API.SAV_CLOCKIN and
 * then calls dataInit again; appeals open SignInComplain, whose RESULT_OK also reloads.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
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
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 打卡签到
 */

public class SignInActivity extends AppCompatActivity {
    /**
     * Header views filled by infoInit from the first Attend_msg entry; text_attendance is the
     * toolbar action that opens the monthly statistics.
     */
    private TextView
            text_title,
            text_attendance,
            text_name,
            text_dept,
            text_date,
            text_week;
    private ImageView
            image_goback;
    /**
     * content and hint are shown one at a time: content when there are rows to show, hint when
     * there are none.
     */
    private SwipeRefreshLayout swipe;
    private RelativeLayout hint;
    private OutterScrollView content;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;

    /**
     * Read once in onCreate and sent with both the list request and the clock-in request.
     */
    private String clientcode;
    private String clientoperaterid;
    private String deptcode;

    /**
     * Created with the activity, before any data exists; getItemCount reports 0 while listData is
     * null.
     */
    private SignInAdapter adapter = new SignInAdapter();

    /**
     * Replaced on every dataInit call, so only the latest list request's objects are held here.
     */
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;

    /**
     * Both stay null until the first reply whose Ret_flag is "1"; listData is indexed directly by
     * the adapter.
     */
    private JsonArray infoData = null;
    private JsonArray listData = null;

    /**
     * Actions are added to this same filter each time regReceiver runs.
     */
    private IntentFilter filter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound and the codes read before toolbarInit and dataInit, because the
        // listeners and the request use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_signin);

        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);

        text_attendance = (TextView) findViewById(R.id.text_pos1);

        text_name = (TextView) findViewById(R.id.tv_name);
        text_dept = (TextView) findViewById(R.id.tv_dept);
        text_date = (TextView) findViewById(R.id.tv_date);
        text_week = (TextView) findViewById(R.id.tv_week);

        content = (OutterScrollView) findViewById(R.id.layout_root);
        hint = (RelativeLayout) findViewById(R.id.hint);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);

        // Each getValue reads from the "SelectedCompanyInfo" group; the results go straight into
        // request parameters.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");

        toolbarInit();
        dataInit();
    }

    /**
     * Request code 0 is the one complain uses, so a confirmed appeal reloads the list; any other
     * result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    dataInit();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes directly without waiting for any request still in flight.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the receiver so ticks and network changes no longer rebind a destroyed list.
        super.onDestroy();
        unrReceiver();
        SysApplication.getInstance().removeActivity(this);
    }

    /**
     * TIME_TICK arrives every minute and CONNECTIVITY_CHANGE on network changes; both only rebind
     * rows, so time-window and Wi-Fi checks in onBindViewHolder are re-evaluated without a new
     * request.
     */
    private void regReceiver() {
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.TIME_TICK");
        registerReceiver(receiver, filter);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, as happens when a load fails
     * before any success or onDestroy follows a failure; the exception is dropped on purpose.
     */
    private void unrReceiver() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * Calls listInit only, with no network request, so rows update from the data already held.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listInit();
        }
    };

    /**
     * Sets the title, back arrow, statistics action and pull-to-refresh; must run after the views
     * are bound in onCreate.
     */
    @SuppressLint("SetTextI18n")
    private void toolbarInit() {
        text_title.setText("打卡签到");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        text_attendance.setVisibility(View.VISIBLE);
        text_attendance.setText("考勤统计");
        text_attendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goAttendance();
            }
        });

        // Pull-to-refresh runs a full reload; the spinner is stopped in the handler's onFinish.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataInit();
            }
        });
    }

    /**
     * Loads the header and row data. Each call rebuilds params, handler and client, then posts
     * once; callers are onCreate, pull-to-refresh, the retry button, a successful clock-in and a
     * returning appeal.
     */
    private void dataInit() {
        // The common parameters come first, then the three codes stored in onCreate.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                content.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                // Ret_flag is read from the raw reply, while the arrays are parsed from D.decode
                // of the same reply.
                super.onSuccess(content);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    // Both keys must be present and hold arrays, or getAsJsonArray fails inside
                    // the callback.
                    infoData = object.get("Attend_msg").getAsJsonArray();
                    listData = object.get("AttendDet_msg").getAsJsonArray();

                    // Order matters: infoInit sets visibility from stat, then listInit sets it
                    // again from the row count, so the row count decides what stays visible.
                    infoInit();
                    listInit();
                    // The receiver is registered only after listData is set, so a tick never binds
                    // rows against null data.
                    regReceiver();
                } else {
                    // A server-side refusal goes through the same dialog as a network error, with
                    // error null so the decoded Ret_msg is shown.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error);

                unrReceiver();
                AlertDialog.Builder alert = new AlertDialog.Builder(SignInActivity.this);
                alert.setCancelable(false);
                // A thrown error's message wins; otherwise the text passed in, such as the decoded
                // Ret_msg, is shown.
                alert.setMessage(error != null ? error.getMessage() : content);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                // Showing a dialog on a finishing activity would attach it to a window that is
                // going away, so it is skipped then.
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                swipe.setRefreshing(false);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 20000 ms, so a request gives up after 20 seconds and lands in onFailure.
        client.setTimeout(20000);
        client.post(API.GET_SIGNININFO, params, handler);
    }

    /**
     * Puts text on the clipboard under the label "MAC" and shows a short confirmation toast.
     */
    private void copyText(String text) {
        ClipData clip = ClipData.newPlainText("MAC", text);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        T.showShort(SignInActivity.this, "MAC地址已复制到粘贴板");
    }

    @SuppressLint("SetTextI18n")
    private void infoInit() {
        JsonObject temp = infoData.get(0).getAsJsonObject();

        text_name.setText(temp.get("opername").getAsString());
        text_dept.setText(temp.get("deptname").getAsString());
        text_date.setText(temp.get("day").getAsString());
        text_week.setText(temp.get("week").getAsString());

        content.setVisibility(temp.get("stat").getAsInt() == 0 ? View.GONE : View.VISIBLE);
        hint.setVisibility(temp.get("stat").getAsInt() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws every row from listData, then shows content only if getItemCount is above zero. Also
     * called from the receiver.
     */
    private void listInit() {
        adapter.notifyDataSetChanged();
        content.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        hint.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Clocks in for row id after a confirmation dialog. Nothing is posted until the user confirms
     * and an entry of A.getWiFiMac appears in macs; a progress dialog covers the request.
     */
    private void signIn(final String id, final JsonArray macs) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("正在请求打卡操作...");
        progress.setCancelable(false);

        // Local to this call, unlike the fields dataInit uses, so a reload started meanwhile
        // cannot replace these parameters; kqtypeid names the row and imei comes from A.getIMEI.
        final RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("kqtypeid", id);
        params.put("imei", A.getIMEI(this));

        final AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Shown from onStart and dismissed in onFinish, so it stays up for the whole
                // request whatever the result.
                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // On Ret_flag "1" the whole screen reloads through dataInit so the row shows its
                // new state; otherwise the decoded Ret_msg goes to onFailure.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    dataInit();
                } else {
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                AlertDialog.Builder alert = new AlertDialog.Builder(SignInActivity.this);
                alert.setCancelable(false);
                alert.setMessage(error != null ? error.getMessage() : content);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        signIn(id, macs);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };

        // Built before the confirmation but used only from its positive button.
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);

        AlertDialog.Builder alert0 = new AlertDialog.Builder(SignInActivity.this);
        alert0.setMessage("您确定执行该操作吗？");
        alert0.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Posts at the first Wi-Fi entry found in macs and stops. If none match, the alert
                // comes when n reaches the last index: with two entries and no match, n=0 passes
                // silently and n=1 shows it.
                JsonArray wiFiMac = A.getWiFiMac(SignInActivity.this);
                for (int n = 0; n < wiFiMac.size(); n++) {
                    if (macs.contains(wiFiMac.get(n))) {
                        client.post(API.SAV_CLOCKIN, params, handler);
                        break;
                    } else if (n == wiFiMac.size() - 1) {
                        dialogInterface.dismiss();
                        AlertDialog.Builder alert = new AlertDialog.Builder(SignInActivity.this);
                        alert.setMessage("请连接指定WiFi进行操作！");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        if (!isFinishing()) {
                            alert.show();
                        }
                    }
                }

                // With an empty array the loop body never runs, so this branch is the only one
                // that warns the user.
                if (wiFiMac.toString().equals("[]")) {
                    dialogInterface.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(SignInActivity.this);
                    alert.setMessage("请连接指定WiFi进行操作！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
            }
        });
        alert0.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()) {
            alert0.show();
        }
    }

    /**
     * Opens the appeal screen for row id, with the header date minus every '-' as DATE; request
     * code 0 makes onActivityResult reload when the appeal returns RESULT_OK.
     */
    private void complain(String id) {
        Intent intent = new Intent(this, SignInComplain.class);
        intent.putExtra("ID", id);
        intent.putExtra("DATE", text_date.getText().toString().replace("-", ""));
        startActivityForResult(intent, 0);
    }

    /**
     * Opens monthly statistics for the current month as yyyyMM; no result is awaited.
     */
    private void goAttendance() {
        Intent intent = new Intent(this, Attendance.class);
        intent.putExtra("DATE", new SimpleDateFormat("yyyyMM").format(new Date()));
        startActivity(intent);
    }

    /**
     * Views for a row with setstat 0: title, place, status hint and one button that serves as
     * clock-in or appeal.
     */
    private class SignInWTViewHolder extends RecyclerView.ViewHolder {
        private TextView
                name,
                where,
                hint;
        private AppCompatButton signin;

        public SignInWTViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tv_name);
            where = (TextView) itemView.findViewById(R.id.tv_where);
            hint = (TextView) itemView.findViewById(R.id.tv_hint);
            signin = (AppCompatButton) itemView.findViewById(R.id.bt_signin);
        }
    }

    /**
     * Views for a row with any other setstat: title, place, recorded time, server message, and
     * re-clock and appeal buttons.
     */
    private class SignInOKViewHolder extends RecyclerView.ViewHolder {
        private TextView
                name,
                where,
                time,
                hint;
        private AppCompatButton
                update,
                complain;

        public SignInOKViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tv_name);
            where = (TextView) itemView.findViewById(R.id.tv_where);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            hint = (TextView) itemView.findViewById(R.id.tv_hint);
            update = (AppCompatButton) itemView.findViewById(R.id.bt_update);
            complain = (AppCompatButton) itemView.findViewById(R.id.bt_complain);
        }
    }

    /**
     * Binds listData rows; the view type comes from setstat, 0 giving TYPE_WT and anything else
     * TYPE_OK.
     */
    private class SignInAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_WT = 0,
                TYPE_OK = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TYPE_WT ? new SignInWTViewHolder(LayoutInflater.from(SignInActivity.this)
                    .inflate(R.layout.stuff_signin_item_wt, parent, false)) :
                    viewType == TYPE_OK ? new SignInOKViewHolder(LayoutInflater.from(SignInActivity.this)
                            .inflate(R.layout.stuff_signin_item_ok, parent, false)) :
                            null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JsonObject temp = listData.get(position).getAsJsonObject();

            final String id = temp.get("KqTypeId").getAsString();
            final String name = temp.get("KQName").getAsString() + " (" + temp.get("ygdktime").getAsString() + ")";
            final String where = temp.get("MachineName").getAsString();
            final JsonArray macs = temp.get("mac").getAsJsonArray();
            // Read on each bind, so a rebind from the receiver sees the current connection.
            final JsonArray wiFiMac = A.getWiFiMac(SignInActivity.this);
            // The times arrive in seconds and are scaled to milliseconds to compare with
            // System.currentTimeMillis; 1000 becomes 1,000,000.
            final long beginmills = temp.get("begintime").getAsLong() * 1000;
            final long endmills = temp.get("endtime").getAsLong() * 1000;
            final int stat = temp.get("setstat").getAsInt();
            final int appealState = temp.get("appealstat").getAsInt();

            if (holder instanceof SignInWTViewHolder) {
                final SignInWTViewHolder WT = (SignInWTViewHolder) holder;

                WT.name.setText(name);
                WT.where.setText(where);

                // Past the window the row counts as missed: the button becomes an appeal whose
                // label follows appealState 0 to 3, enabled only at 0.
                if (System.currentTimeMillis() > endmills) {
                    WT.hint.setText("缺卡");
                    WT.hint.setTextColor(getResources().getColor(R.color.orange_500));
                    WT.signin.setBackground(getResources().getDrawable(R.drawable.button_complain));
                    if (appealState == 0) {
                        WT.signin.setText("申诉");
                    } else if (appealState == 1) {
                        WT.signin.setText("已申诉");
                    } else if (appealState == 2) {
                        WT.signin.setText("申诉通过");
                    } else if (appealState == 3) {
                        WT.signin.setText("申诉拒绝");
                    }
                    WT.signin.setEnabled(appealState == 0);
                } else if (System.currentTimeMillis() >= beginmills) {
                    for (int i = 0; i < wiFiMac.size(); i++) {
                        JsonObject jsonObject = (JsonObject) wiFiMac.get(i);
                        if (!macs.contains(jsonObject)) {
                            WT.hint.setText("未连接指定WiFi");
                            WT.hint.setTextColor(getResources().getColor(R.color.orange_500));
                            WT.signin.setEnabled(false);
                        } else {
                            WT.hint.setText("已进入打卡范围");
                            WT.hint.setTextColor(getResources().getColor(R.color.grey_600));
                            WT.signin.setText("打卡");
                            WT.signin.setBackground(getResources().getDrawable(R.drawable.button_signin));
                            WT.signin.setEnabled(true);
                            break;
                        }
                    }
                    // With no Wi-Fi entries the loop does nothing, so the not-connected state is
                    // set here.
                    if (wiFiMac.toString().equals("[]")) {
                        WT.hint.setText("未连接指定WiFi");
                        WT.hint.setTextColor(getResources().getColor(R.color.orange_500));
                        WT.signin.setEnabled(false);
                    }
                } else {
                    // Before begintime the button reads as clock-in but stays disabled.
                    WT.hint.setText("考勤时间未到");
                    WT.hint.setTextColor(getResources().getColor(R.color.orange_500));
                    WT.signin.setText("打卡");
                    WT.signin.setBackground(getResources().getDrawable(R.drawable.button_signin));
                    WT.signin.setEnabled(false);
                }

                WT.signin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (WT.signin.getText().toString().equals("打卡")) {
                            signIn(id, macs);
                        } else {
                            complain(id);
                        }
                    }
                });
                // A long press copies the row's current Wi-Fi array text through copyText.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        copyText(wiFiMac.toString());
                        return true;
                    }
                });
            }

            if (holder instanceof SignInOKViewHolder) {
                final SignInOKViewHolder OK = (SignInOKViewHolder) holder;

                // Done rows show inputdate after a fixed prefix and the server's message; setstat
                // 1 or 4 colours it grey, any other value orange.
                final String time = "打卡时间 - " + temp.get("inputdate").getAsString();
                final String hint = temp.get("message").getAsString();

                OK.name.setText(name);
                OK.where.setText(where);
                OK.time.setText(time);
                OK.hint.setText(hint);
                OK.hint.setTextColor(stat == 1 || stat == 4 ?
                        getResources().getColor(R.color.grey_600) :
                        getResources().getColor(R.color.orange_500));

                OK.update.setVisibility(stat == 1 || stat == 4 ? View.GONE : View.VISIBLE);
                // Re-clocking is offered only while now lies inside the window and setstat is not
                // 4.
                OK.update.setVisibility(stat == 4 || System.currentTimeMillis() < beginmills || System.currentTimeMillis() > endmills ? View.GONE : View.VISIBLE);
                // The enabled state follows each entry in turn and the loop stops at the first one
                // found in macs, so it ends enabled when any entry matches.
                for (int i = 0; i < wiFiMac.size(); i++) {
                    OK.update.setEnabled(macs.contains(wiFiMac.get(i)));
                    if (macs.contains(wiFiMac.get(i))) {
                        break;
                    }
                }
                // An empty array leaves the loop unrun, so the button is disabled here instead.
                if (wiFiMac.toString().equals("[]")) {
                    OK.update.setEnabled(false);
                }
                OK.update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Re-clocking goes through the same confirmation and Wi-Fi check as a
                        // first clock-in.
                        signIn(id, macs);
                    }
                });

                // Appeal is hidden for setstat 1 or 4 and can be pressed only while appealState is
                // 0, not yet appealed.
                OK.complain.setVisibility(stat == 1 || stat == 4 ? View.GONE : View.VISIBLE);
                OK.complain.setEnabled(appealState == 0);
                OK.complain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        complain(id);
                    }
                });

                // Labels for appealState 0 to 3; any other value leaves whatever label the
                // recycled view last held.
                if (appealState == 0) {
                    OK.complain.setText("申诉");
                } else if (appealState == 1) {
                    OK.complain.setText("已申诉");
                } else if (appealState == 2) {
                    OK.complain.setText("申诉通过");
                } else if (appealState == 3) {
                    OK.complain.setText("申诉拒绝");
                }
            }
        }

        @Override
        public int getItemCount() {
            return listData != null && !listData.toString().equals("[{}]") ?
                    listData.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            JsonObject temp = listData.get(position).getAsJsonObject();
            if (temp.get("setstat").getAsInt() == 0) {
                return TYPE_WT;
            } else {
                return TYPE_OK;
            }
        }
    }
}
