/*
 * Shows one day's appointments for a department and operator, loads them from the server and lets
 * staff cancel, reschedule or mark members as arrived. onCreate reads the intent extras and the
 * day, then dataInit posts the query and listInit hands the returned array to
 * AppointmentDetailAdapter, which nests ImgAdapter and ComAdapter lists inside each row. Every
 * change request (updateRemote, makeArrive, updCom) posts to the server and, on success, calls
 * dataInit again so the list is rebuilt from fresh data. The fields mode, positions and vipcodes
 * are shared by the adapter, the toolbar buttons and the dialogs: a long press switches to select
 * mode, checkboxes fill the two lists, and the menu button joins vipcodes for the action dialog.
 * The params, handler and client fields are overwritten by every request method.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Community.ui.PostCreator;
import com.lanvavex.shoppingguide.Community.ui.PostViewer;
import com.lanvavex.shoppingguide.Community.ui.Search;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppointmentDetail_Guide extends AppCompatActivity {
    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_menu;
    /**
     * Rebuilt by each request method before posting, so they only ever hold the settings of the
     * most recent request.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private AppointmentDetailAdapter adapter;
    /**
     * Array taken from the BespeakInfo_msg member of the last successful load; it stays null until
     * then, which getItemCount treats as zero rows.
     */
    private JsonArray data;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;
    /**
     * Department from the "DEPT" extra, sent with every request this screen makes.
     */
    private String deptcode;
    private String clientcode;
    /**
     * The operator id from the "CODE" extra is the one whose appointments are listed and changed;
     * the stored id in _ori is compared with it to allow adding images and long-press selection,
     * and updCom sends _ori instead.
     */
    private String clientoperaterid_new;
    private String clientoperaterid_ori;
    /**
     * Appointment day from the "date" extra; apdayStr and todayStr are that day and the current
     * day as yyyyMMdd integers, so a plain integer comparison orders them by calendar day.
     */
    private Date date;
    private int todayStr;
    private int apdayStr;

    /**
     * In mode 1 the nested lists and row actions are hidden and only rows not yet arrived show a
     * checkbox.
     */
    private int mode = 0; //0-list 1-select

    /**
     * Adapter positions and member codes ticked in select mode; positions restores checkbox state
     * on rebind and vipcodes is what the menu actions send. A long press replaces both with new
     * lists.
     */
    private List<Integer> positions = new ArrayList<>();
    private List<String> vipcodes = new ArrayList<>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_appointmentdetail);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_menu = (ImageView) findViewById(R.id.action_pos1);
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);


        // The "DEPT", "CODE" and "date" extras are read here; "date" must be present because it is
        // formatted into yyyyMMdd immediately below.
        deptcode = getIntent().getStringExtra("DEPT");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid_new = getIntent().getStringExtra("CODE");
        clientoperaterid_ori = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        date = (Date) getIntent().getSerializableExtra("date");

        // yyyyMMdd is fixed width with the year first, so the parsed integers compare in calendar
        // order, and two days are equal only when year, month and day all match.
        apdayStr = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(date));
        todayStr = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));

        toolbarInit();
        // Type 0 marks an initial load: a failure offers a retry or exit dialog instead of closing
        // the screen.
        dataInit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //returned from PostCreator or Search
        if (resultCode == -1) {
            if (requestCode == 0 || requestCode == 500) {
                dataInit(0);
            }
        }
    }

    /**
     * Sets the title from the date extra and wires the back arrow and the menu button, whose
     * behaviour depends on mode and on vipcodes.
     */
    private void toolbarInit() {
        String title = new SimpleDateFormat("MM月dd日").format(getIntent().getSerializableExtra("date")) + "预约详情";
        text_title.setText(title);

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In list mode the arrow closes the screen; in select mode it only leaves
                // selection, hides the menu icon and rebinds rows so checkboxes disappear.
                if (mode == 0) {
                    finish();
                } else {
                    mode = 0;
                    showTools(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        image_menu.setImageResource(R.drawable.action_showmenu);
        image_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu acts only when at least one member is ticked; otherwise a prompt asks
                // for at least one member and nothing is sent.
                if (vipcodes.size() != 0) {
                    // List.toString gives "[a, b]"; stripping brackets and spaces turns it into
                    // "a,b", the comma-joined code string passed on to the server.
                    String vips = vipcodes.toString().replace("[", "").replace("]", "").replace(" ", "");
                    showActionAlert(vips);
                } else {
                    T.showShort(getApplicationContext(), "请选择至少一个会员");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same two-step behaviour as the back arrow: the first press leaves select mode, only a
        // press in list mode closes the screen.
        if (mode == 0) {
            finish();
        } else {
            mode = 0;
            showTools(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the day query and fills the list; type 0 is used for the first load and after a
     * comment upload, type 1 after a change or arrival, where a failure closes the screen without
     * a dialog.
     */
    private void dataInit(final int type) {

        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid_new);
        params.put("day", "" + apdayStr);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The list is hidden and the loading indicator shown while the request runs;
                // onFinish reverses this on both success and failure.
                list.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Ret_flag is read from the raw response, while the appointment array is parsed
                // from D.decode(content); the decoded body must hold a BespeakInfo_msg array.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    listInit(object.get("BespeakInfo_msg").getAsJsonArray());
                } else {
                    // A non-success flag is routed into onFailure with a null error, so the dialog
                    // shows the server's Ret_msg instead of an exception message.
                    onFailure(null, D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                // Only a type 0 load shows the retry dialog; its retry calls dataInit with the
                // same type, and the exit button closes the screen.
                if (type == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentDetail_Guide.this);
                    if (error != null) {
                        alert.setMessage(error.getLocalizedMessage());
                    } else {
                        alert.setMessage(content);
                    }
                    alert.setCancelable(false);
                    alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataInit(type);
                        }
                    });
                    alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    // Showing a dialog on an activity that is already finishing would fail to
                    // attach a window, so the dialog is skipped then.
                    if (!isFinishing()) {
                        alert.show();
                    }
                } else {
                    finish();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                list.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }
        };

        // A fresh client is created for every request, with a 20000 ms timeout and the socket
        // factory returned by D.getSSLSocketFactory().
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VIP_BESPEAK_DETAILED, params, handler);
    }

    /**
     * Swaps in the new array and reuses one adapter; it is created and attached only the first
     * time, and later loads just trigger a full rebind.
     */
    private void listInit(JsonArray array) {
        data = array;

        if (adapter == null) {
            adapter = new AppointmentDetailAdapter();
        }
        if (list.getAdapter() == null) {
            list.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the member's page with the member code from the tapped row.
     */
    private void goVipDynamic(String vipcode) {
        Intent intent = new Intent();
        intent.setClass(this, CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        startActivity(intent);
    }

    /**
     * Opens a post by its showid, passing the appointment id along as "APPID".
     */
    private void goPostViewer(String postid, String appid) {
        Intent intent = new Intent(this, PostViewer.class);
        intent.putExtra("ID", postid);
        intent.putExtra("APPID", appid);
        startActivity(intent);
    }

    /**
     * The menu icon is visible only in select mode, since it acts on the ticked members.
     */
    private void showTools(boolean shown) {
        if (shown) {
            image_menu.setVisibility(View.VISIBLE);
        } else {
            image_menu.setVisibility(View.GONE);
        }
    }

    /**
     * The offered actions depend on how the appointment day compares with today: a later day gives
     * cancel and change, the same day gives cancel, change and mark arrived, an earlier day gives
     * mark arrived only. vipcode here is the comma-joined list built in toolbarInit.
     */
    private void showActionAlert(final String vipcode) {
        CharSequence[] items = null;
        if (apdayStr > todayStr) {
            items = new CharSequence[]{"取消预约", "更改日期"};
        } else if (apdayStr == todayStr) {
            items = new CharSequence[]{"取消预约", "更改日期", "标为已到店"};
        } else {
            items = new CharSequence[]{"标为已到店"};
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final CharSequence[] sequences = items;

        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is cancel for today and later days but mark arrived for past days, so
                // case 0 checks the first label; indexes 1 and 2 only exist in the lists where
                // they mean change and arrived.
                switch (which) {
                    case 0:
                        if (sequences[0].equals("取消预约")) {
                            remove(vipcode);
                        } else {
                            arrive(vipcode);
                        }
                        break;
                    case 1:
                        change(vipcode);
                        break;
                    case 2:
                        arrive(vipcode);
                        break;
                }
            }
        });

        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Cancelling is update type 1 with the current day as old date and an empty new date.
     */
    private void remove(final String vipcode) {
        showUpdateAlert(1, "" + apdayStr, "", vipcode);
    }

    /**
     * Opens a date picker starting on the appointment day and, after a valid pick, asks for a
     * remark before sending a type 0 change.
     */
    private void change(final String vipcode) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker month is zero-based, so one is added before padding; month index 2
                // and day 7 give year + "03" + "07", the same yyyyMMdd form as apdayStr.
                String newdate = year + prefix(monthOfYear + 1) + prefix(dayOfMonth);
                // Only days strictly after today are accepted; today or earlier shows a notice and
                // nothing is sent.
                if (Integer.parseInt(newdate) <= todayStr) {
                    T.showShort(AppointmentDetail_Guide.this, "只能修改为今天以后的日期");
                } else {
                    showUpdateAlert(0, "" + apdayStr, newdate, vipcode);
                }
            }
        };
        // The year comes from the first four digits of apdayStr, while month and day come from the
        // Date getters, whose month is zero-based like the picker's.
        DatePickerDialog dialog = new DatePickerDialog(this, listener,
                Integer.parseInt(("" + apdayStr).substring(0, 4)),
                date.getMonth(),
                date.getDate());
        dialog.show();
    }

    /**
     * Confirms before marking the joined member codes as arrived; declining just closes the
     * dialog.
     */
    private void arrive(final String vipcode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("您确定要将这些会员标为已到店吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request is started and select mode is left at once, without waiting for the
                // server; the reload after a successful request refreshes the rows.
                makeArrive(vipcode);

                mode = 0;
                showTools(false);
                adapter.notifyDataSetChanged();
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Asks for a remark before a change (type 0) or a cancellation (type 1); the remark is sent
     * with the request, and a blank remark sends nothing.
     */
    private void showUpdateAlert(final int type, final String oldDate, final String newDate, final String vipcode) {
        String alertMsg = "确认更改预约日期";
        if (type == 1) {
            alertMsg = "确认取消预约";
        }

        View view = LayoutInflater.from(this).inflate(R.layout.message_activity_alert, null);
        final EditText input_saysomething = (EditText) view.findViewById(R.id.input_saysomething);
        input_saysomething.setHint("请输入备注...");
        // The input is capped at 70 characters by a length filter, so longer text can't be
        // entered.
        input_saysomething.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage(alertMsg);

        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only ASCII spaces are stripped for this check, so input made only of such spaces
                // counts as empty; the dialog still closes then, but no request is made and the
                // mode stays unchanged.
                if (input_saysomething.getText().toString().replace(" ", "").length() > 0) {
                    A.hideKeyboard(input_saysomething);

                    //change or cancel appointment
                    updateRemote(type, oldDate, newDate, input_saysomething.getText().toString(), vipcode);

                    mode = 0;
                    showTools(false);
                    adapter.notifyDataSetChanged();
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

        // The 100 ms timer defers opening the keyboard until after the dialog has been shown, so
        // the input field has a window to attach to.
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

    /**
     * Posts a change (type 0 → "up"), cancellation (1 → "delete") or type 2 ("memomsg") for the
     * given member codes, with the old day, new day and remark; newday is empty for a
     * cancellation.
     */
    private void updateRemote(final int type, final String oldDate, final String newDate, final String remark, final String vipcode) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid_new);
        params.put("vipcode", vipcode);
        if (type == 0) {
            //update
            params.put("type", "up");
        }
        if (type == 1) {
            //remove
            params.put("type", "delete");
        }
        if (type == 2) {
            params.put("type", "memomsg");
        }
        params.put("day", oldDate);
        params.put("newday", newDate);
        params.put("memomsg", remark);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (!isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // On success the day is reloaded with type 1, so a failed reload closes the screen
                // instead of offering a retry.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    //success
                    dataInit(1);
                } else {
                    onFailure(null, D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentDetail_Guide.this);
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry repeats the same request with the same arguments; exit closes the
                        // whole screen.
                        updateRemote(type, oldDate, newDate, remark, vipcode);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The progress dialog is dismissed on both success and failure.
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UP_VIP_BESPEAK, params, handler);
    }

    /**
     * Posts the arrival mark for the joined member codes on the appointment day, then reloads the
     * list on success in the same way as updateRemote.
     */
    private void makeArrive(final String vipcode) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid_new);
        params.put("vipcode", vipcode);
        params.put("day", "" + apdayStr);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (!isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    //success
                    dataInit(1);
                } else {
                    onFailure(null, D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentDetail_Guide.this);
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeArrive(vipcode);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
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

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UP_VIP_BESPEAKSIGN, params, handler);
    }

    /**
     * Asks for a remark on one appointment, identified by its bespeakid, and hands the text to
     * updCom.
     */
    private void addCom(final String id) {
        View view = LayoutInflater.from(this).inflate(R.layout.message_activity_alert, null);
        final EditText input_saysomething = (EditText) view.findViewById(R.id.input_saysomething);
        input_saysomething.setHint("请输入备注...");
        input_saysomething.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage("请输入预约备注");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Text over 70 characters produces a notice whose OK reopens this dialog; anything
                // else, including empty text, is sent as is.
                if (input_saysomething.getText().toString().length() > 70) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentDetail_Guide.this);
                    alert.setCancelable(false);
                    alert.setMessage("预约备注不能超过70字！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            addCom(id);
                        }
                    });

                    if (!isFinishing()) {
                        alert.show();
                    }
                } else {
                    updCom(id, input_saysomething.getText().toString());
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

    /**
     * Uploads a remark for one appointment; unlike the other requests it sends the stored operator
     * id, not the one from the intent.
     */
    private void updCom(final String id, final String message) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid_ori);
        params.put("bespeakid", id);
        params.put("memo", message);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (!isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Success reloads with type 0, so if that reload fails the user gets a retry
                    // dialog instead of the screen closing.
                    dataInit(0);
                } else {
                    onFailure(null, D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentDetail_Guide.this);
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updCom(id, message);
                    }
                });
                // The negative button here only dismisses the dialog and keeps the screen open,
                // unlike the exit button of the other failure dialogs.
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UPLOAD_BESPEAK_MEMO, params, handler);
    }

    /**
     * Offers two ways to attach images to an appointment: a new post in PostCreator (request code
     * 0) or binding an existing one through Search (request code 500); onActivityResult reloads
     * the day when either returns OK.
     */
    private void addImg(final String id) {
        CharSequence[] items = {"新建搭配", "爱尚秀秀资料库"};
        AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentDetail_Guide.this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(AppointmentDetail_Guide.this, PostCreator.class);
                    intent.putStringArrayListExtra("PATH", new ArrayList<String>());
                    intent.putExtra("ID", id);
                    intent.putExtra("TYPE", 1);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(AppointmentDetail_Guide.this, Search.class);
                    intent.putExtra("WHAT", "");
                    intent.putExtra("BINDMODE", true);
                    intent.putExtra("APPID", id);
                    startActivityForResult(intent, 500);
                }
            }
        });

        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Pads a number to two digits for yyyyMMdd strings: 3 gives "03", 12 gives "12".
     */
    private String prefix(int num) {
        if (num <= 9) {
            return "0" + num;
        }
        return "" + num;
    }

    /**
     * Builds "oper[dept]" in the comment colour and appends comm unstyled, so ComAdapter shows a
     * coloured author followed by the plain remark text.
     */
    private SpannableStringBuilder formatComment(String oper, String dept, String comm) {
        SpannableString name = new SpannableString(oper + "[" + dept + "]");
        name.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.comment)),
                0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return new SpannableStringBuilder()
                .append(name)
                .append(comm);
    }

    /**
     * Holds one appointment row, including its nested image grid and comment list and the action
     * and checkbox views.
     */
    private class AppointmentDetailViewHolder extends RecyclerView.ViewHolder {
        private TextView text_type;
        private TextView text_name;
        private TextView text_memo;
        private TextView text_consume;
        private TextView text_status;
        private ImageView image_avatar;
        private RelativeLayout layout_content;
        private CheckBox check_select;
        private BetterRecyclerView imgList;
        private RecyclerView comList;
        private LinearLayout action;
        private LinearLayout addImg;
        private LinearLayout addCom;

        public AppointmentDetailViewHolder(View itemView) {
            super(itemView);
            text_type = (TextView) itemView.findViewById(R.id.text_type);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_memo = (TextView) itemView.findViewById(R.id.text_memo);
            text_consume = (TextView) itemView.findViewById(R.id.text_consume);
            text_status = (TextView) itemView.findViewById(R.id.text_status);
            image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
            check_select = (CheckBox) itemView.findViewById(R.id.check_select);
            imgList = (BetterRecyclerView) itemView.findViewById(R.id.imgList);
            comList = (RecyclerView) itemView.findViewById(R.id.comList);
            action = (LinearLayout) itemView.findViewById(R.id.action);
            addImg = (LinearLayout) itemView.findViewById(R.id.addImg);
            addCom = (LinearLayout) itemView.findViewById(R.id.addCom);

            // RecyclerView won't recycle a holder that isn't recyclable, so a rebind doesn't get a
            // view holding listeners and nested adapters set for another row.
            setIsRecyclable(false);
        }
    }

    /**
     * Binds each appointment in data to a row; what a row shows and how it reacts to taps depends
     * on mode and on the member's arrival status.
     */
    private class AppointmentDetailAdapter extends RecyclerView.Adapter<AppointmentDetailViewHolder> {

        @Override
        public AppointmentDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_appointmentdetail_item, parent, false);
            return new AppointmentDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AppointmentDetailViewHolder holder, final int position) {
            // Every key read here must be present, because JsonObject.get returns null for a
            // missing member and the getAs calls would then throw.
            final JsonObject temp = data.get(position).getAsJsonObject();
            String type = temp.get("rvtype").getAsString();
            String name = temp.get("vipname").getAsString();
            String memo = temp.get("message").getAsString();
            final String vipcode = temp.get("vipcode").getAsString();
            String url = temp.get("vipimg").getAsString();
            int status = temp.get("arrivestat").getAsInt();
            double consume = temp.get("salemoney").getAsDouble();
            String level = temp.get("praconnent").getAsString();
            final String id = temp.get("bespeakid").getAsString();

            //搭配
            JsonArray imgs_temp;
            // The server sends "[{}]" for an empty list, which is replaced by an empty array so
            // the grid has no rows and can be hidden.
            if (temp.get("show").getAsJsonArray().toString().equals("[{}]")) {
                imgs_temp = new JsonArray();
            } else {
                imgs_temp = temp.get("show").getAsJsonArray();
            }
            // A new three-column grid and a new ImgAdapter are set on every bind; the bespeakid
            // goes along for opening posts.
            holder.imgList.setLayoutManager(new GridLayoutManager(AppointmentDetail_Guide.this, 3));
            holder.imgList.setAdapter(new ImgAdapter(imgs_temp, id));

            //评论
            JsonArray coms;
            if (temp.get("memo").getAsJsonArray().toString().equals("[{}]")) {
                coms = new JsonArray();
            } else {
                coms = temp.get("memo").getAsJsonArray();
            }
            holder.comList.setLayoutManager(new LinearLayoutManager(AppointmentDetail_Guide.this));
            holder.comList.setAdapter(new ComAdapter(coms));

            //操作
            holder.addImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the operator whose id matches the stored one may add images; adding a
                    // comment below is not restricted.
                    if (!clientoperaterid_new.equals(clientoperaterid_ori)) {
                        T.showShort(AppointmentDetail_Guide.this, "没有权限");
                    } else {
                        addImg(id);
                    }
                }
            });
            holder.addCom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCom(id);
                }
            });

            holder.text_type.setText(type);
            holder.text_name.setText(name + "[" + level + "]");
            holder.text_memo.setText(memo);
            U.displayAvatar(holder.image_avatar, url);
            // An arrivestat of 0 means not yet arrived and is drawn grey; any other value is
            // treated as arrived and drawn light blue.
            if (status == 0) {
                //unarrived
                holder.text_status.setText("未到店");
                holder.text_status.setTextColor(getResources().getColor(R.color.grey_600));
                holder.text_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.appointment_state_0_border));
            } else {
                //arrived
                holder.text_status.setText("已到店");
                holder.text_status.setTextColor(getResources().getColor(R.color.light_blue_600));
                holder.text_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.appointment_state_1_border));
            }

            // A zero sale amount hides the amount; anything else is shown with a currency sign.
            if (consume == 0) {
                holder.text_consume.setVisibility(View.GONE);
            } else {
                holder.text_consume.setVisibility(View.VISIBLE);
                holder.text_consume.setText("¥ " + consume);
            }

            // List mode: nested lists show only when non-empty, the action bar is visible and
            // tapping the row opens the member page.
            if (mode == 0) {
                holder.imgList.setVisibility(imgs_temp.size() == 0 ? View.GONE : View.VISIBLE);
                holder.comList.setVisibility(coms.size() == 0 ? View.GONE : View.VISIBLE);
                holder.action.setVisibility(View.VISIBLE);

                holder.check_select.setVisibility(View.GONE);

                holder.layout_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goVipDynamic(vipcode);
                    }
                });

                // Only rows not yet arrived can start select mode, and only for the matching
                // operator; the long press replaces both selection lists, seeds this row's
                // position and rebinds everything.
                if (status == 0) {
                    holder.layout_content.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (clientoperaterid_new.equals(clientoperaterid_ori)) {
                                positions = new ArrayList<Integer>();
                                vipcodes = new ArrayList<String>();

                                positions.add(position);
                                mode = 1;
                                adapter.notifyDataSetChanged();
                                showTools(true);
                            }
                            return true;
                        }
                    });
                }
            } else {
                // Select mode hides the nested lists and actions; arrived rows get no checkbox and
                // can't be selected.
                holder.imgList.setVisibility(View.GONE);
                holder.comList.setVisibility(View.GONE);
                holder.action.setVisibility(View.GONE);

                if (status == 0) {
                    holder.check_select.setVisibility(View.VISIBLE);

                    holder.layout_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the row toggles the box, which runs the listener below.
                            holder.check_select.setChecked(!holder.check_select.isChecked());
                        }
                    });
                    holder.check_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                if (isChecked) {
                                    // The contains checks keep both lists free of duplicates when
                                    // the same row is checked again after a rebind.
                                    if (!positions.contains(position)) {
                                        positions.add(position);
                                    }
                                    if (!vipcodes.contains(vipcode)) {
                                        vipcodes.add(vipcode);
                                    }
                                } else {
                                    // Integer.valueOf forces remove by value; remove(position)
                                    // with an int would remove by index, such as the third element
                                    // for position 2.
                                    positions.remove(Integer.valueOf(position));
                                    vipcodes.remove(vipcode);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }

            // The checkbox state is restored from positions on every bind; in select mode the
            // listener is already attached, so a state change made here also adds or removes the
            // member code, which is how the long-pressed row's code reaches vipcodes.
            if (positions.contains(position)) {
                holder.check_select.setChecked(true);
            } else {
                holder.check_select.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows both before the first load (data null) and when the server sends "[{}]"
            // for an empty day.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }
    }

    /**
     * Shows an appointment's bound posts as covers with a sold count; tapping a cover opens the
     * post with appid, the appointment's bespeakid.
     */
    private class ImgAdapter extends RecyclerView.Adapter<ImgViewHolder> {
        private JsonArray data;
        private String appid;

        private ImgAdapter(JsonArray data, String appid) {
            this.data = data;
            this.appid = appid;
        }

        @Override
        public ImgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AppointmentDetail_Guide.this)
                    .inflate(R.layout.stuff_appointmentdetail_item_img, parent, false);
            return new ImgViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImgViewHolder holder, int position) {
            final JsonObject temp = data.get(position).getAsJsonObject();

            Glide.with(AppointmentDetail_Guide.this)
                    .load(temp.get("img").getAsString())
                    .into(holder.cover);
            // The salenum value is formatted into a "sold N pieces" label.
            holder.salenum.setText("已售出" + temp.get("salenum").getAsInt() + "件");

            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPostViewer(temp.get("showid").getAsString(), appid);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class ImgViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView salenum;

        public ImgViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.cover);
            salenum = (TextView) itemView.findViewById(R.id.salenum);
        }
    }

    /**
     * Shows the appointment's remarks, each as author and department followed by a full-width
     * colon and the text from formatComment.
     */
    private class ComAdapter extends RecyclerView.Adapter<ComViewHolder> {
        private JsonArray data;

        private ComAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public ComViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AppointmentDetail_Guide.this)
                    .inflate(R.layout.stuff_appointmentdetail_dept_item_com, parent, false);
            return new ComViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ComViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String name = temp.get("inputmanname").getAsString();
            String dept = temp.get("inputmandeptname").getAsString();
            String com1 = temp.get("memomsg").getAsString();
            holder.comment.setText(formatComment(name, dept, "：" + com1));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Holds the single text view that a remark line is drawn into.
     */
    private class ComViewHolder extends RecyclerView.ViewHolder {
        private TextView comment;

        private ComViewHolder(View itemView) {
            super(itemView);
            comment = (TextView) itemView.findViewById(R.id.com);
        }
    }
}
