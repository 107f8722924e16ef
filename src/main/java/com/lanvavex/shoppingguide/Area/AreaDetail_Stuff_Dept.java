/*
 * Shows a department's shop-task dashboard for the code held by the host AreaDetail activity,
 * using two chained POST requests. dataInit runs on create, on resume and on tapping the error
 * view; its success fills the four to-do counters and the top-three list, then calls dataInit_Sub.
 * dataInit_Sub fetches attendance for the day held in the shared day calendar and fills the ring
 * and five bars. The content area is shown only after that second request succeeds. The date
 * picker reruns just the second request, and each tapped row starts another activity.
 */
package com.lanvavex.shoppingguide.Area;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.Attendance;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AreaDetail_Stuff_Dept extends Fragment {
    /**
     * Host activity cast in onCreateView; its DATA object supplies "code" for requests and "dept"
     * for the launched screens, so the fragment only works inside AreaDetail.
     */
    private AreaDetail parent;

    private LinearLayout p1,p2,p3,p4,p5;
    private ProgressBar pp1,pp2,pp3,pp4,pp5;
    private TextView vv1,vv2,vv3,vv4,vv5;

    private TextView n1,n2,n3,n4;

    private LinearLayout top,top1,top2,top3;
    private RelativeLayout viewall;
    private ImageView iv1,iv2,iv3;
    private TextView nm1,nm2,nm3;

    private RelativeLayout change;
    /**
     * Day whose attendance is requested and shown; starts as now and is changed only by the date
     * picker. It also feeds the top-list month heading and the date passed to AttendList.
     */
    private Calendar day = Calendar.getInstance();
    private TextView h_month,date;
    private TextView attratio;
    private DonutProgress ring;

    private AVLoadingIndicatorView indicator;
    /**
     * root holds the loaded content, error is the retry view, and indicator shows while a request
     * runs; the handlers switch between these three.
     */
    private LinearLayout root,error;
    private LinearLayout l1,l2,l3,l4;

    /**
     * Read once in onCreateView from the selected-company record and sent with every request from
     * this fragment.
     */
    private String deptcode,clientcode,clientoperaterid;
    /**
     * Rebuilt on each request, so the two requests never share parameters even though they reuse
     * these fields.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (AreaDetail) getActivity();
        View view = inflater.inflate(R.layout.fragment_areadetail_stuff_dept, container, false);

        l1 = view.findViewById(R.id.check);
        l2 = view.findViewById(R.id.notice);
        l3 = view.findViewById(R.id.helper);
        l4 = view.findViewById(R.id.display);

        n1 = view.findViewById(R.id.n1);
        n2 = view.findViewById(R.id.n2);
        n3 = view.findViewById(R.id.n3);
        n4 = view.findViewById(R.id.n4);

        top = view.findViewById(R.id.toplist);
        viewall = view.findViewById(R.id.viewall);
        h_month = view.findViewById(R.id.h_month);
        top1 = view.findViewById(R.id.first);
        top2 = view.findViewById(R.id.second);
        top3 = view.findViewById(R.id.third);
        iv1 = view.findViewById(R.id.iv1);
        iv2 = view.findViewById(R.id.iv2);
        iv3 = view.findViewById(R.id.iv3);
        nm1 = view.findViewById(R.id.nm1);
        nm2 = view.findViewById(R.id.nm2);
        nm3 = view.findViewById(R.id.nm3);

        change = view.findViewById(R.id.changedate);
        date = view.findViewById(R.id.h_date);
        attratio = view.findViewById(R.id.num);
        ring = view.findViewById(R.id.ring);
        p1 = view.findViewById(R.id.p1);
        p2 = view.findViewById(R.id.p2);
        p3 = view.findViewById(R.id.p3);
        p4 = view.findViewById(R.id.p4);
        p5 = view.findViewById(R.id.p5);
        pp1 = view.findViewById(R.id.pp1);
        pp2 = view.findViewById(R.id.pp2);
        pp3 = view.findViewById(R.id.pp3);
        pp4 = view.findViewById(R.id.pp4);
        pp5 = view.findViewById(R.id.pp5);
        vv1 = view.findViewById(R.id.vv1);
        vv2 = view.findViewById(R.id.vv2);
        vv3 = view.findViewById(R.id.vv3);
        vv4 = view.findViewById(R.id.vv4);
        vv5 = view.findViewById(R.id.vv5);

        indicator = view.findViewById(R.id.indicator);
        root = view.findViewById(R.id.root);
        error = view.findViewById(R.id.error);

        // Tapping the error view restarts the whole chain, not just the request that failed.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataInit();
            }
        });

        // The key "ClienCode" is spelled as stored and must stay so, or the lookup returns a
        // different value.
        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

        // These three values must be read before this call, since dataInit puts them into its
        // request.
        dataInit();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        dataInit();
    }

    /**
     * First request of the chain: summary counts and top list; its success handler starts
     * dataInit_Sub, so this also refreshes attendance.
     */
    public void dataInit() {
        params = D.getCommonParams(getContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("code",parent.DATA.get("code").getAsString());
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Hides both content and error before each attempt, so a retry never leaves stale
                // content or an old error showing.
                root.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                // Only a Ret_flag of "1" counts as success; any other value goes to onFailure with
                // the Ret_msg value passed through D.decode.
                if(D.getSingleKey(content,"Ret_flag").equals("1")) {
                    try {
                        if (getResources() != null) {
                            // Parsing and the two loaders run inside the try, so a malformed body
                            // or a missing key ends in onFailure and shows the error view instead
                            // of crashing.
                            JsonObject object = (JsonObject) new JsonParser().parse(content);
                            loadTopTodo(object.get("dchome_msg").getAsJsonArray());
                            loadTopList(object.get("dcdept_msg").getAsJsonArray());
                            // Runs only after both loaders succeed, so the attendance request is
                            // never sent when the summary fails.
                            dataInit_Sub();
                        }
                    } catch (Exception e) {
                        onFailure(e);
                    }
                }else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content,"Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                // Shows the retry view; root stays hidden from onStart, so the screen shows only
                // the error.
                error.setVisibility(View.VISIBLE);
                if (isAdded()) {
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 50000 ms here, compared with 20000 ms for the day request.
        client.setTimeout(50000);
        client.post(API.GET_DC_SHOP_TASK_DEPT, params, handler);
    }

    /**
     * Second request: attendance for the selected day. It is run both by dataInit's success and by
     * a date chosen in the picker.
     */
    private void dataInit_Sub() {
        params = D.getCommonParams(getContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("code",parent.DATA.get("code").getAsString());
        // The day goes out as year, month and day digits with no separators, taken from the shared
        // calendar.
        params.put("day",new SimpleDateFormat("yyyyMMdd").format(day.getTime()));
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                root.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content,"Ret_flag").equals("1")) {
                    try {
                        if(getResources() != null) {
                            JsonObject object = (JsonObject) new JsonParser().parse(content);
                            loadAttends(object);
                            // The content area becomes visible only here, so the whole dashboard
                            // shows only once both requests have succeeded.
                            root.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        onFailure(e, null);
                    }
                }else {
                    // A failing Ret_flag passes a null Throwable together with the decoded
                    // message.
                    onFailure(null, D.decode(D.getSingleKey(content,"Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e);
                // Same retry view as the first request; tapping it reruns both requests.
                error.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_DC_SHOP_TASK_DEPT_DAY, params, handler);
    }

    /**
     * Opens a picker preset to the current day; choosing a date updates the calendar and reloads
     * only the attendance section.
     */
    private void changeDate() {
        DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month is zero-based like Calendar's, so it can be passed straight
                // to set without adjustment.
                AreaDetail_Stuff_Dept.this.day.set(year,month,day);
                dataInit_Sub();
            }
        };
        DatePickerDialog datePicker=new DatePickerDialog(getContext(), listener, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Skips showing the dialog while the host activity is finishing.
        if(!getActivity().isFinishing())
            datePicker.show();
    }

    @SuppressLint("SetTextI18n")
    private void loadTopTodo(JsonArray data) {
        JsonObject temp = data.get(0).getAsJsonObject();

        final int appeal = temp.get("appeal").getAsInt();
        final int cmpyNotice = temp.get("cmpynotice").getAsInt();
        final int serviceHelper = temp.get("servicehelper").getAsInt();
        // The key "showroowfab" is spelled as the response sends it.
        final int showRoom = temp.get("showroowfab").getAsInt();

        n1.setText(""+appeal);
        n2.setText(""+cmpyNotice);
        n3.setText(""+serviceHelper);
        n4.setText(""+showRoom);

        // The daily-record row always opens its screen, while the other three rows open only when
        // their count is not zero.
        l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goCheckDailyRecord(parent.DATA.get("code").getAsString());
            }
        });
        l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types 0, 1 and 2 tell UnreadList which of notices, helper or showroom entries to
                // list, matching the rows l2, l3 and l4.
                if(cmpyNotice!=0)
                    goUnreadList(parent.DATA.get("code").getAsString(),0);
            }
        });
        l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(serviceHelper!=0)
                    goUnreadList(parent.DATA.get("code").getAsString(),1);
            }
        });
        l4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showRoom!=0)
                    goUnreadList(parent.DATA.get("code").getAsString(),2);
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void loadTopList(JsonArray data) {
        // A null array or one holding only an empty object, serialized as "[{}]", hides the whole
        // top-list block.
        if(data!=null && !data.toString().equals("[{}]")) {
            top.setVisibility(View.VISIBLE);
            viewall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goTopList();
                }
            });
            // Calendar months are zero-based, so a MONTH of 2 shows as "3" in the heading.
            h_month.setText((day.get(Calendar.MONTH)+1)+"月勤奋榜");
            // Sizes 1 to 3 decide how many of the three slots are visible; other sizes leave their
            // visibility as it was.
            switch (data.size()) {
                case 1:
                    top1.setVisibility(View.VISIBLE);
                    top2.setVisibility(View.GONE);
                    top3.setVisibility(View.GONE);
                    break;
                case 2:
                    top1.setVisibility(View.VISIBLE);
                    top2.setVisibility(View.VISIBLE);
                    top3.setVisibility(View.GONE);
                    break;
                case 3:
                    top1.setVisibility(View.VISIBLE);
                    top2.setVisibility(View.VISIBLE);
                    top3.setVisibility(View.VISIBLE);
                    break;
            }
            // Each slot is filled in its own try, so a missing entry or field leaves that slot
            // unchanged while the others are still filled.
            try {
                final JsonObject temp = data.get(0).getAsJsonObject();
                U.displayAvatar(iv1, temp.get("operaterurl").getAsString());
                nm1.setText(temp.get("name").getAsString());
                top1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each slot's listener captures its own entry, so a tap opens the
                        // attendance of that listed person by "operid".
                        goAttendance(temp.get("operid").getAsString());
                    }
                });
            } catch (Exception e) {
            }
            try {
                final JsonObject temp = data.get(1).getAsJsonObject();
                U.displayAvatar(iv2, temp.get("operaterurl").getAsString());
                nm2.setText(temp.get("name").getAsString());
                top2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goAttendance(temp.get("operid").getAsString());
                    }
                });
            } catch (Exception e) {
            }
            try {
                final JsonObject temp = data.get(2).getAsJsonObject();
                U.displayAvatar(iv3, temp.get("operaterurl").getAsString());
                nm3.setText(temp.get("name").getAsString());
                top3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goAttendance(temp.get("operid").getAsString());
                    }
                });
            } catch (Exception e) {
            }
        }else
            top.setVisibility(View.GONE);
    }

    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    private void loadAttends(final JsonObject data) {
        final JsonObject temp = data.get("dcdept_msg").getAsJsonArray().get(0).getAsJsonObject();

        final int totalCount = temp.get("total").getAsInt();
        final int attendance = temp.get("attendance").getAsInt();

        final int normal = temp.get("normal").getAsInt();
        final int checkNormal = temp.get("checknormal").getAsInt();
        final int belate = temp.get("belate").getAsInt();
        final int leaveEarly = temp.get("leaveearly").getAsInt();
        final int miss = temp.get("miss").getAsInt();
        // Bars share one maximum, the sum of the five statuses. With normal 6, checknormal 1,
        // belate 2, leaveearly 0 and miss 1, total is 10 and the first bar fills to 6/10.
        final int total = normal+checkNormal+belate+leaveEarly+miss;

        // The listener is set here rather than in onCreateView, so the date can be changed only
        // after one successful load.
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate();
            }
        });

        // Angle brackets are literal text around the dashed date.
        date.setText(new SimpleDateFormat("< yyyy-MM-dd >").format(day.getTime()));
        attratio.setText(attendance+"/"+totalCount);

        // The ring uses the response's own total and attendance, separate from the bar sum; with 8
        // of 10 it shows 8/10.
        ring.setMax(totalCount);
        ring.setProgress(attendance);

        pp1.setMax(total);
        pp1.setProgress(normal);
        vv1.setText(normal+"");

        pp2.setMax(total);
        pp2.setProgress(checkNormal);
        vv2.setText(checkNormal+"");

        pp3.setMax(total);
        pp3.setProgress(belate);
        vv3.setText(belate+"");

        pp4.setMax(total);
        pp4.setProgress(leaveEarly);
        vv4.setText(leaveEarly+"");

        pp5.setMax(total);
        pp5.setProgress(miss);
        vv5.setText(miss+"");

        // Taps on a bar with a zero count do nothing; otherwise the matching *_msg array and a
        // type from 0 to 4 in bar order go to AttendList.
        p1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(normal!=0) {
                    goAttendList(data.get("normal_msg").getAsJsonArray(), 0);
                }
            }
        });
        p2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkNormal!=0) {
                    goAttendList(data.get("checknormal_msg").getAsJsonArray(), 1);
                }
            }
        });
        p3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(belate!=0) {
                    goAttendList(data.get("belate_msg").getAsJsonArray(), 2);
                }
            }
        });
        p4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(leaveEarly!=0) {
                    goAttendList(data.get("leaveearly_msg").getAsJsonArray(), 3);
                }
            }
        });
        p5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(miss!=0) {
                    goAttendList(data.get("miss_msg").getAsJsonArray(), 4);
                }
            }
        });
    }

    /**
     * Opens the daily-record screen for the given code; it is called only by the first to-do row.
     */
    private void goCheckDailyRecord(String code) {
        Intent intent = new Intent(getContext(), CheckDailyRecord.class);
        intent.putExtra("CODE",code);
        startActivity(intent);
    }

    /**
     * Passes the department from the host's DATA, not the request code, as CODE.
     */
    private void goTopList() {
        Intent intent = new Intent(getContext(), TopList.class);
        intent.putExtra("CODE",parent.DATA.get("dept").getAsString());
        startActivity(intent);
    }

    private void goUnreadList(String code,int type) {
        Intent intent = new Intent(getContext(), UnreadList.class);
        intent.putExtra("CODE",code);
        intent.putExtra("TYPE",type);
        startActivity(intent);
    }

    @SuppressLint("SimpleDateFormat")
    private void goAttendList(JsonArray data,int type) {
        Intent intent = new Intent(getContext() ,AttendList.class);
        intent.putExtra("DEPT",parent.DATA.get("dept").getAsString());
        // The JSON array travels as its string form, since the Intent carries it as a plain String
        // extra.
        intent.putExtra("DATA",String.valueOf(data));
        intent.putExtra("TYPE",type);
        // Dashed format here, compared with the undashed one sent in the day request.
        intent.putExtra("DATE",new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
        startActivity(intent);
    }

    @SuppressLint("SimpleDateFormat")
    private void goAttendance(String code) {
        Intent intent = new Intent(getContext(), Attendance.class);
        intent.putExtra("DEPT",parent.DATA.get("dept").getAsString());
        intent.putExtra("CODE",code);
        // Uses the real current month, not the picked day, so a person's month view does not
        // follow the date picker.
        intent.putExtra("DATE",new SimpleDateFormat("yyyyMM").format(new Date()));
        startActivity(intent);
    }
}
