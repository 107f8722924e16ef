/*
 * Shows one member's appointment list from the server and lets staff create, reschedule, cancel
 * and mark arrival for appointments, and attach posts and remarks to them. onCreate reads company
 * codes from DB_Get and the member's vipcode and name from the intent, then dataInit posts the
 * list request and stores the response array in the shared field data, which ListAdapter reads on
 * every bind. Each write request (makeAppointment, updateRemote, makeArrive, updCom) rebuilds the
 * shared params, handler and client fields. When the response's Ret_flag is "1", it calls dataInit
 * again to reload the list. Dialog chains lead to these requests: the add button runs
 * showCalendar, then showAlert, then makeAppointment, and a long press on a row that is not yet
 * arrived runs showActionAlert, then remove, change or arrive.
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
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Every network call posts through its own AsyncHttpClient, and every successful write ends in a
 * full reload through dataInit rather than a local edit of the list.
 */
public class AppointmentRecords extends AppCompatActivity {
    /* Views and state */
    private TextView text_title;
    /**
     * image_add is the toolbar's second action slot; it becomes the plus button and is visible
     * only when showadd is true.
     */
    private ImageView image_goback, image_add;

    /**
     * Member name taken from the intent, used only to build the toolbar title.
     */
    private String name;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;
    private TextView hint_nodata;
    /**
     * Raw appointment array from the last successful load; it stays null until then, and
     * ListAdapter.getItemCount reports zero rows for null or for the literal "[{}]".
     */
    private JsonArray data;

    /**
     * Replaced with a new instance on each successful load, so row bindings always read the
     * current data field.
     */
    private ListAdapter adapter;

    /**
     * The three company fields are read once in onCreate and sent with every request this screen
     * makes.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    /**
     * Identifies the member whose appointments are listed; it is sent with the list request and
     * with the create, update and arrival requests.
     */
    private String vipcode;

    /**
     * The next three fields are shared by all request methods, and each method overwrites them
     * before posting, so they only describe the most recent request.
     */
    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;

    /**
     * Gates the add button, the image attachment action and the long-press actions; adding a
     * remark through addCom is not gated by it.
     */
    private boolean showadd = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with addActivity in onCreate, so the application-wide registry drops this screen
        // when it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_appointmentrecords);

        SysApplication.getInstance().addActivity(this);

        // Defaults to false when the caller passes no flag, which hides all adding and editing
        // actions except remarks.
        showadd = getIntent().getBooleanExtra("showadd", false);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_add = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        hint_nodata = (TextView) findViewById(R.id.hint_nodata);
        list = (RecyclerView) findViewById(R.id.list);

        // The outer list is vertical with divider lines; each row holds its own nested image grid
        // and remark list.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());

        /* Get userdata */
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        // The stored key is spelled "ClienCode" and must match whatever writes
        // SelectedCompanyInfo, so it is used here exactly as it stands.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        /* Get intent data */
        vipcode = getIntent().getStringExtra("vipcode");
        name = getIntent().getStringExtra("name");

        // Both calls must follow the reads above: toolbarInit needs name for the title, and
        // dataInit sends the company codes and vipcode.
        toolbarInit();
        dataInit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful returns reload; a cancelled PostCreator or Search leaves the list as it
        // is.
        if (resultCode == RESULT_OK) {
            // Request codes 0 and 500 are the ones addImg uses when it starts PostCreator and
            // Search, so returning from either refreshes the attached images.
            if (requestCode == 0 || requestCode == 500) {
                dataInit();
            }
        }
    }

    /* Toolbar initialize */
    private void toolbarInit() {
        // The title is the member name followed by a fixed suffix; if the intent carried no name,
        // Java string concatenation renders the null as the text "null".
        text_title.setText(name + "的预约记录");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Visibility follows showadd, but the click listener below is attached regardless; a
        // hidden view simply cannot be tapped.
        image_add.setVisibility(showadd == true ? View.VISIBLE : View.GONE);
        image_add.setImageResource(R.drawable.plus);
        image_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendar();
            }
        });
    }

    /* Get list data & display */
    private void dataInit() {
        // Starts from a fresh set of common parameters from D.getCommonParams and then adds the
        // company codes and vipcode, so nothing from an earlier request carries over.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);

        /* Handle the result */
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // Spinner on and list off while loading; onFinish later restores the list unless
                // the no-data hint was shown.
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Ret_flag is read from the raw content, but the full body is passed through
                // D.decode before JSON parsing; any flag other than "1" is treated as an empty
                // result.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    // The appointment rows are expected under BespeakInfo_msg; the previous array
                    // is replaced wholesale.
                    data = object.get("BespeakInfo_msg").getAsJsonArray();
                    listInit();
                } else {
                    hintNodata();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // A network failure shows the same no-data hint as a rejected request, so the user
                // cannot tell the two apart.
                hintNodata();
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // onFinish runs after either onSuccess or onFailure, so the spinner is always
                // hidden, and the list is made visible unless the no-data hint is showing.
                indicator.setVisibility(View.GONE);
                list.setVisibility(hint_nodata.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        };

        // Each request uses a new client with a 20000 ms (20 second) timeout and the socket
        // factory from D.getSSLSocketFactory.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VIP_BESPEAK_PERSON, params, handler);
    }

    /* Display list data */
    private void listInit() {
        // A new ListAdapter reading the freshly assigned data is installed here.
        list.swapAdapter(adapter, true);
        adapter = new ListAdapter();
        list.setAdapter(adapter);
        // Hiding the hint matters for order: onFinish runs after this and shows the list only when
        // the hint is not visible, so a success following an earlier empty result brings the list
        // back.
        hint_nodata.setVisibility(View.GONE);
    }

    /* Display nodata */
    private void hintNodata() {
        // Hides the list and shows the hint; onFinish then keeps the list hidden because the hint
        // is visible.
        list.setVisibility(View.GONE);
        hint_nodata.setVisibility(View.VISIBLE);
    }

    /* Go to PostViewer */
    private void goPostViewer(String postid, String appid) {
        // Opens a single post; appid is the appointment id passed through ImgAdapter, sent as
        // APPID.
        Intent intent = new Intent(this, PostViewer.class);
        intent.putExtra("ID", postid);
        intent.putExtra("APPID", appid);
        startActivity(intent);
    }

    /* Show calendar for choosing date */
    private void showCalendar() {
        // Today as an eight-digit yyyyMMdd string; it is both split for the picker's starting date
        // and compared as a number in the listener below.
        final String date = new SimpleDateFormat("yyyyMMdd").format(new Date());

        int year = Integer.parseInt(date.substring(0, 4));
        // DatePickerDialog expects a zero-based month, so the month digits at positions four and
        // five are reduced by one.
        int month = Integer.parseInt(date.substring(4, 6)) - 1;
        int day = Integer.parseInt(date.substring(6, 8));

        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                String newdate = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
                // Eight-digit yyyyMMdd values sort numerically in date order because every field
                // has a fixed width: a later year always adds more than any month or day can.
                // Picking today gives a equal to b, which is allowed; only a strictly earlier date
                // is refused with a toast.
                int a = Integer.parseInt(date);
                int b = Integer.parseInt(newdate);
                if (a > b) {
                    T.showShort(getApplicationContext(), "只允许预约到今天及之后的日期");
                } else {
                    showAlert(newdate);
                }
            }
        };

        // The picker opens on today, and it is shown only while the activity is not finishing, so
        // no dialog is attached to a window that is going away.
        DatePickerDialog dialog = new DatePickerDialog(this, listener, year, month, day);
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    /* Show alert to input appointment remark */
    private void showAlert(final String newdate) {
        // The remark dialog reuses a shared layout; the LengthFilter stops typing past 70
        // characters.
        View view = LayoutInflater.from(AppointmentRecords.this).inflate(R.layout.message_activity_alert, null);
        final EditText input_saysomething = view.findViewById(R.id.input_saysomething);
        input_saysomething.setHint("请输入备注...");
        input_saysomething.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});

        AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);

        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage("请输入预约备注");

        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the filter in place this branch should not normally be reached; if it is, a
                // warning dialog appears and its button reopens showAlert with the same date, so
                // the chosen date is kept.
                if (input_saysomething.getText().toString().length() > 70) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);
                    alert.setCancelable(false);
                    alert.setMessage("预约备注不能超过70字！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showAlert(newdate);
                        }
                    });
                    if (!AppointmentRecords.this.isFinishing()) {
                        alert.show();
                    }
                } else {
                    // A remark of up to 70 characters, including an empty one, goes straight to
                    // makeAppointment with the chosen yyyyMMdd date.
                    makeAppointment(newdate, input_saysomething.getText().toString());
                }
            }
        });
        // Skip creates the appointment with an empty remark, which gives the same request as
        // confirming with an empty field.
        alert.setNeutralButton("跳过", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                makeAppointment(newdate, "");
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        if (!AppointmentRecords.this.isFinishing()) {
            alert.show();
        }

        // A single 100 ms countdown delays A.showKeyboard on the field until after alert.show has
        // run; the tick callback is intentionally empty.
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

    /* Show action alert for an appointment */
    private void showActionAlert(final int apdayStr, final int todayStr) {
        // The options depend on the appointment date compared with today, both as yyyyMMdd
        // integers. A future date offers cancel and change. Today offers cancel, change and mark
        // arrived. A past date offers only mark arrived.
        CharSequence[] items = null;

        if (apdayStr > todayStr) {
            items = new CharSequence[]{"取消预约", "更改日期"};
        } else if (apdayStr == todayStr) {
            items = new CharSequence[]{"取消预约", "更改日期", "标为已到店"};
        } else {
            items = new CharSequence[]{"标为已到店"};
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);

        // A final copy is needed because the click listener below reads the chosen array from
        // inside an anonymous class.
        final CharSequence[] sequences = items;
        alert.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 means cancel in the future and today lists but mark arrived in the past
                // list, so the first label decides which one runs. Index 1 is always change, and
                // index 2 exists only in today's list.
                switch (which) {
                    case 0:
                        if (sequences[0].equals("取消预约")) {
                            remove(apdayStr);
                        } else {
                            arrive(apdayStr);
                        }
                        break;

                    case 1:
                        change(apdayStr, todayStr);
                        break;

                    case 2:
                        arrive(apdayStr);
                        break;
                }
            }
        });

        if (!AppointmentRecords.this.isFinishing()) {
            alert.show();
        }
    }

    /* Show alert to update appointment info */
    private void showUpdateAlert(final int type, final String oldDate, final String newDate) {
        // type 1 is cancel; any other type uses the change message, and both need a remark before
        // anything is sent.
        String alertMsg = "确认更改预约日期";
        if (type == 1) {
            alertMsg = "确认取消预约";
        }

        View view = LayoutInflater.from(AppointmentRecords.this).inflate(R.layout.message_activity_alert, null);
        final EditText input_saysomething = view.findViewById(R.id.input_saysomething);
        input_saysomething.setHint("请输入备注...");
        input_saysomething.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});

        AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);

        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage(alertMsg);

        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a remark that is non-empty after removing spaces is submitted; otherwise
                // the dialog still closes, since AlertDialog buttons dismiss by default, and no
                // request is made.
                if ((input_saysomething.getText().toString().replace(" ", "")).length() > 0) {
                    A.hideKeyboard(input_saysomething);
                    updateRemote(type, oldDate, newDate, input_saysomething.getText().toString());
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        if (!AppointmentRecords.this.isFinishing()) {
            alert.show();
        }

        // Same 100 ms delay as in showAlert, so the keyboard call comes after the dialog is shown.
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

    /* Request to update appointment info */
    private void updateRemote(final int type, String oldDate, String newDate, String remark) {
        // The progress dialog cannot be cancelled, so the user waits until onFinish dismisses it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        // type maps to the server's type value: 0 gives "up", 1 gives "delete" and 2 gives
        // "memomsg". Any other value sends no type at all.
        if (type == 0) {
            params.put("type", "up");
        }
        if (type == 1) {
            params.put("type", "delete");
        }
        if (type == 2) {
            params.put("type", "memomsg");
        }
        // day is the current appointment date and newday the replacement; a cancel passes an empty
        // newday.
        params.put("day", oldDate);
        params.put("newday", newDate);
        params.put("memomsg", remark);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // The progress dialog appears only while the activity is alive; dismiss in
                // onFinish runs either way.
                if (!AppointmentRecords.this.isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The list is reloaded from the server rather than patched, so the row's date
                    // or removal shows only after the new response arrives.
                    dataInit();
                } else {
                    // A server rejection shows Ret_msg from the decoded body, and the list is
                    // not reloaded.
                    T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // onFinish follows both success and failure, so the blocking dialog always closes;
                // a failure shows no message.
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UP_VIP_BESPEAK, params, handler);
    }

    /* Request to make an appointment */
    private void makeAppointment(String day, String memomsg) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("正在提交数据...");

        // Unlike the update calls, a new appointment sends its remark as memomsg together with the
        // chosen day and no type field.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("day", day);
        params.put("vipcode", vipcode);
        params.put("memomsg", memomsg);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (!AppointmentRecords.this.isFinishing()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // On rejection the decoded body's Ret_msg is passed to T.showShort; on success a
                // creation message is shown and the list reloads.
                if (!D.getSingleKey(content, "Ret_flag").equals("1")) {
                    T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
                } else {
                    T.showShort(getApplicationContext(), "预约创建成功");
                    dataInit();
                }
            }

            // A network failure adds nothing beyond the base handler; onFinish still dismisses the
            // progress dialog and no message is shown.
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();

                dialog.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VIP_BESPEAK, params, handler);
    }

    /* Request to make an arrive */
    private void makeArrive(int apdayStr) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");

        // Marks arrival for the member's appointment on the given day; the int date is turned into
        // its decimal string, which is the same yyyyMMdd digits.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        params.put("day", "" + apdayStr);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (!AppointmentRecords.this.isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The same pattern as the other writes: reload on "1", otherwise pass the decoded
                // Ret_msg to T.showShort.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    dataInit();
                } else {
                    T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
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

    /* Remove or change appointment */
    private void remove(int apdayStr) {
        // Cancelling goes through the remark dialog as type 1 with an empty new date; nothing is
        // sent until a non-blank remark is confirmed.
        showUpdateAlert(1, "" + apdayStr, "");
    }

    private void change(final int apdayStr, final int todayStr) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Rebuilds a yyyyMMdd string from the picker: monthOfYear is zero-based, so 1 is
                // added, and prefix pads to two digits. For example, month index 2 and day 5
                // become "03" and "05" after the four-digit year.
                String newdate = year + "" + prefix(monthOfYear + 1) + prefix(dayOfMonth);
                // The new date must be strictly after today, unlike showCalendar, which also
                // accepts today.
                if (Integer.parseInt(newdate) <= todayStr) {
                    T.showShort(AppointmentRecords.this, "只能修改为今天以后的日期");
                } else {
                    showUpdateAlert(0, "" + apdayStr, newdate);
                }
            }
        };

        Date date = new Date();
        // The picker starts in the appointment's year (the first four digits of apdayStr), with
        // the current month and day from the Date getters getMonth (zero-based) and getDate (day
        // of month).
        DatePickerDialog dialog = new DatePickerDialog(this, listener,
                Integer.parseInt(("" + apdayStr).substring(0, 4)),
                date.getMonth(),
                date.getDate());
        dialog.show();
    }

    /**
     * Asks for confirmation before calling makeArrive with the same yyyyMMdd date; choosing cancel
     * only closes the dialog.
     */
    private void arrive(final int date) {
        AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);
        alert.setMessage("您确定要将这些会员标为已到店吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                makeArrive(date);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!AppointmentRecords.this.isFinishing()) {
            alert.show();
        }
    }

    /* Add image for appointment */
    private void addImg(final String id) {
        // Two ways to attach images to an appointment: create a new post, or pick from the library
        // search.
        CharSequence[] items = new CharSequence[]{"新建搭配", "爱尚秀秀资料库"};

        AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // PostCreator gets an empty PATH list, the appointment id and TYPE 1, and
                    // starts for result with code 0, which onActivityResult reloads on.
                    Intent intent = new Intent(AppointmentRecords.this, PostCreator.class);
                    ArrayList<String> path = new ArrayList<>();
                    intent.putStringArrayListExtra("PATH", path);
                    intent.putExtra("ID", id);
                    intent.putExtra("TYPE", 1);
                    startActivityForResult(intent, 0);
                } else {
                    // Search opens in bind mode with an empty query and the appointment id as
                    // APPID; code 500 reloads the list on a successful return.
                    Intent intent = new Intent(AppointmentRecords.this, Search.class);
                    intent.putExtra("WHAT", "");
                    intent.putExtra("BINDMODE", true);
                    intent.putExtra("APPID", id);
                    startActivityForResult(intent, 500);
                }
            }
        });
        if (!AppointmentRecords.this.isFinishing()) {
            alert.show();
        }
    }

    /* Add comment for appointment */
    private void addCom(final String id) {
        // Same remark dialog as showAlert, but it sends the text to updCom for an existing
        // appointment, and the over-length path reopens addCom with the same id.
        View view = LayoutInflater.from(AppointmentRecords.this).inflate(R.layout.message_activity_alert, null);
        final EditText input_saysomething = view.findViewById(R.id.input_saysomething);
        input_saysomething.setHint("请输入备注...");
        input_saysomething.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});

        AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);

        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage("请输入预约备注");

        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input_saysomething.getText().toString().length() > 70) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentRecords.this);
                    alert.setCancelable(false);
                    alert.setMessage("预约备注不能超过70字！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            addCom(id);
                        }
                    });
                    if (!AppointmentRecords.this.isFinishing()) {
                        alert.show();
                    }
                } else {
                    // Unlike showUpdateAlert, an empty remark is sent here as well.
                    updCom(id, input_saysomething.getText().toString());
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        if (!AppointmentRecords.this.isFinishing()) {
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

    /* Request to upload appointment comment */
    private void updCom(String id, String message) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        // A remark is attached by appointment id (bespeakid) rather than by vipcode and day as in
        // the other writes.
        params.put("bespeakid", id);
        params.put("memo", message);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (!AppointmentRecords.this.isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    dataInit();
                } else {
                    T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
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

    /* Get integer date like yyyyMMdd */
    private int getIntDate(String date) {
        // Removes dashes and parses the rest, so "yyyy-MM-dd" and plain "yyyyMMdd" both give the
        // same eight-digit number; any other non-digit character makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(date.replace("-", ""));
    }

    /**
     * Pads single-digit values to two characters for yyyyMMdd strings: 5 gives "05", while 12
     * stays "12". The check is num <= 9, so 0 gives "00".
     */
    private String prefix(int num) {
        if (num <= 9) {
            // The empty string between the char and the number forces string concatenation; '0' +
            // num alone would add the char code to the number and give an int.
            return '0' + "" + num;
        } else {
            return num + "";
        }
    }

    /* Format appointment comment */
    private SpannableStringBuilder formatComment(String oper, String dept, String comm) {
        // Only the "oper[dept]" prefix is coloured, and the span covers exactly its length; the
        // remark text is appended after it without styling.
        SpannableString name = new SpannableString(oper + "[" + dept + "]");
        name.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.comment)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return new SpannableStringBuilder().append(name).append(comm);
    }

    /**
     * Holds the single text view of one remark row in a nested remark list.
     */
    private class ComViewHolder extends RecyclerView.ViewHolder {
        private TextView comment;

        private ComViewHolder(View itemView) {
            super(itemView);

            comment = itemView.findViewById(R.id.com);
        }
    }

    /**
     * Lists the remarks of one appointment from the array given at construction; it does not read
     * the activity's data field.
     */
    private class ComAdapter extends RecyclerView.Adapter<ComViewHolder> {
        private JsonArray data;

        private ComAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public ComViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AppointmentRecords.this).inflate(R.layout.stuff_appointmentdetail_dept_item_com, parent, false);
            return new ComViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ComViewHolder holder, int position) {
            // Each remark needs inputmanname, inputmandeptname and memomsg; a missing key makes
            // get return null and the getAsString call fails.
            JsonObject temp = data.get(position).getAsJsonObject();
            String name = temp.get("inputmanname").getAsString();
            String dept = temp.get("inputmandeptname").getAsString();
            String com = temp.get("memomsg").getAsString();

            // The full-width colon is added here, so formatComment receives the separator as part
            // of the remark text.
            holder.comment.setText(formatComment(name, dept, "：" + com));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * One cell of an appointment's image grid: the cover image and a sold-count label.
     */
    private class ImgViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private TextView salenum;

        public ImgViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.cover);
            salenum = itemView.findViewById(R.id.salenum);
        }
    }

    /**
     * Shows an appointment's attached posts; appid is the appointment id, which goPostViewer sends
     * along when a cover is tapped.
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
            View view = LayoutInflater.from(AppointmentRecords.this).inflate(R.layout.stuff_appointmentdetail_item_img, parent, false);
            return new ImgViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImgViewHolder holder, int position) {
            final JsonObject temp = data.get(position).getAsJsonObject();
            // Glide loads the img URL into the cover; the label puts salenum between fixed text.
            Glide.with(AppointmentRecords.this).load(temp.get("img").getAsString()).into(holder.cover);
            holder.salenum.setText("已售出" + temp.get("salenum").getAsInt() + "件");

            // temp is final so the listener can read this cell's showid when the cover is tapped.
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

    /**
     * One appointment row; check_select is always hidden in this screen.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView text_type, text_name, text_memo, text_consume, text_status;
        private ImageView image_avatar;
        private RelativeLayout layout_content;
        private CheckBox check_select;
        private BetterRecyclerView imgList;
        private RecyclerView comList;
        private LinearLayout addImg, addCom;

        public ListViewHolder(View itemView) {
            super(itemView);

            text_type = itemView.findViewById(R.id.text_type);
            text_name = itemView.findViewById(R.id.text_name);
            text_memo = itemView.findViewById(R.id.text_memo);
            text_consume = itemView.findViewById(R.id.text_consume);
            text_status = itemView.findViewById(R.id.text_status);
            image_avatar = itemView.findViewById(R.id.image_avatar);
            layout_content = itemView.findViewById(R.id.layout_content);
            check_select = itemView.findViewById(R.id.check_select);
            imgList = itemView.findViewById(R.id.imgList);
            comList = itemView.findViewById(R.id.comList);
            addImg = itemView.findViewById(R.id.addImg);
            addCom = itemView.findViewById(R.id.addCom);

            // Tells RecyclerView not to reuse this holder for other positions, so the nested
            // adapters and listeners set during binding stay with their row.
            setIsRecyclable(false);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Row views are inflated with the application context, while the nested adapters use
            // the activity.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_appointmentdetail_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Reads one appointment from the shared data array by position; each key listed must
            // be present, or the get calls fail.
            final JsonObject temp = data.get(position).getAsJsonObject();
            String type = temp.get("rvtype").getAsString();
            String name = temp.get("vipname").getAsString();
            String memo = temp.get("message").getAsString();
            String url = temp.get("vipimg").getAsString();
            final int status = temp.get("arrivestat").getAsInt();
            double consume = temp.get("salemoney").getAsDouble();
            String level = temp.get("praconnent").getAsString();
            final String id = temp.get("bespeakid").getAsString();
            final String day = temp.get("day").getAsString();
            JsonArray imgs_temp;
            // The server may return the literal "[{}]" for an empty show list; it is replaced with
            // an empty array so the size check below hides the grid instead of binding an empty
            // object.
            if (temp.get("show").getAsJsonArray().toString().equals("[{}]")) {
                imgs_temp = new JsonArray();
            } else {
                imgs_temp = temp.get("show").getAsJsonArray();
            }
            JsonArray coms;
            // The memo array gets the same "[{}]" handling, so a row without remarks hides its
            // remark list.
            if (temp.get("memo").getAsJsonArray().toString().equals("[{}]")) {
                coms = new JsonArray();
            } else {
                coms = temp.get("memo").getAsJsonArray();
            }

            if (imgs_temp.size() == 0) {
                holder.imgList.setVisibility(View.GONE);
            } else {
                holder.imgList.setVisibility(View.VISIBLE);
                // Images appear three per row; each ImgAdapter receives this appointment's
                // bespeakid for later viewing.
                holder.imgList.setLayoutManager(new GridLayoutManager(AppointmentRecords.this, 3));
                holder.imgList.setAdapter(new ImgAdapter(imgs_temp, id));
            }

            if (coms.size() == 0) {
                holder.comList.setVisibility(View.GONE);
            } else {
                holder.comList.setVisibility(View.VISIBLE);
                holder.comList.setLayoutManager(new LinearLayoutManager(AppointmentRecords.this));
                holder.comList.setAdapter(new ComAdapter(coms));
            }

            // Attaching images is refused with a toast unless showadd is set, whereas the remark
            // button below is always available.
            holder.addImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!showadd) {
                        T.showShort(AppointmentRecords.this, "没有权限");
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

            // The type line shows the raw day string from the server, and the name line appends
            // the praconnent value in brackets.
            holder.text_type.setText(type + " [" + day + "]");
            holder.text_name.setText(name + "[" + level + "]");
            holder.text_memo.setText(memo);
            U.displayAvatar(holder.image_avatar, url);
            // arrivestat 0 means not arrived (grey badge); any other value is shown as arrived
            // (blue badge).
            if (status == 0) {
                holder.text_status.setText("未到店");
                holder.text_status.setTextColor(getResources().getColor(R.color.grey_600));
                holder.text_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.appointment_state_0_border));
            } else {
                holder.text_status.setText("已到店");
                holder.text_status.setTextColor(getResources().getColor(R.color.light_blue_600));
                holder.text_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.appointment_state_1_border));
            }

            // A consumption amount of exactly 0 hides the label; any other value is shown after a
            // currency sign.
            if (consume == 0) {
                holder.text_consume.setVisibility(View.GONE);
            } else {
                holder.text_consume.setVisibility(View.VISIBLE);
                holder.text_consume.setText("¥ " + consume);
            }

            holder.check_select.setVisibility(View.GONE);
            holder.layout_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Actions exist only for rows not yet arrived and only with showadd; the
                    // listener returns true in every case, so the long press is consumed even when
                    // nothing opens.
                    if (showadd && status == 0) {
                        // Both the appointment day and today are turned into yyyyMMdd integers so
                        // showActionAlert can compare them numerically.
                        showActionAlert(getIntDate(day), getIntDate(new SimpleDateFormat("yyyyMMdd").format(new Date())));
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports zero rows before the first load (data still null) and when the server
            // returns the literal "[{}]", so onBindViewHolder never reads a placeholder object.
            if (data == null || data.toString().equals("[{}]"))
                return 0;
            else
                return data.size();
        }
    }
}
