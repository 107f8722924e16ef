/*
 * Shows one staff member's attendance for a chosen month: four summary counts and a timeline of
 * the late, left-early and missed-punch records behind them. onCreateView wires the views and the
 * month picker, sets `month` to the current month and calls dateViewInit then dataInit. dataInit
 * posts the department, client, operator and month to the sign-in report endpoint. Its handler
 * fills the counts and merges the three record arrays into `listJson`, which ListAdapter renders.
 * Tapping a row opens AttendanceDetail for that day. `month`, `listJson`, `dataJson`, `deptcode`
 * and `clientoperaterid` are the state these steps share.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alorma.timeline.TimelineView;
import com.bigkoo.pickerview.OptionsPickerView;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.AttendanceDetail;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AreaDetail_Stuff_Guid extends Fragment {
    private AreaDetail parent;
    /**
     * deptcode and clientoperaterid are re-read from the host activity on every dataInit; they are
     * kept here so goAttendanceDetail can forward them.
     */
    private String deptcode;
    private String clientoperaterid;
    /**
     * Six-or-more-character string whose first four characters are the year and next two the
     * month; dateViewInit slices it at 4 and 6, and it is also sent as the request's month
     * parameter.
     */
    private String month;
    private String clientcode;
    private JsonObject dataJson;
    private LinearLayout error;
    private CardView cv_date;
    private TextView tv_year;
    private RequestParams params;
    private TextView tv_month;
    private RecyclerView list;
    private TextView nm_normal;
    private TextView nm_late;
    private TextView nm_before;
    private TextView nm_lost;
    private OutterScrollView root;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private AVLoadingIndicatorView indicator;
    /**
     * Created with the fragment so the RecyclerView can be attached in onCreateView before any
     * data has arrived; getItemCount reports 0 until then.
     */
    private ListAdapter adapter = new ListAdapter();
    /**
     * Stays null until the first successful response; onBindViewHolder and getItemCount both read
     * it.
     */
    private JsonArray listJson = null;
    private OptionsPickerView picker;
    /**
     * Filled once at construction; the picker's selected index maps straight back into this list.
     */
    private ArrayList<String> pickerData = D.getLast12Months();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host activity is an AreaDetail; the cast throws otherwise, and dataInit
        // relies on its DATA holding "dept" and "code".
        parent = (AreaDetail)getActivity();
        View view = inflater.inflate(R.layout.fragment_areadetail_stuff_guid, container, false);
        indicator = (AVLoadingIndicatorView) view.findViewById(R.id.indicator);
        root = (OutterScrollView) view.findViewById(R.id.root);
        error = (LinearLayout) view.findViewById(R.id.error);
        // The error panel doubles as a retry button and reissues the same request with the current
        // month.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataInit();
            }
        });
        list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        cv_date = (CardView) view.findViewById(R.id.cv_date);
        cv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.show();
            }
        });
        tv_year = (TextView) view.findViewById(R.id.tv_year);
        tv_month = (TextView) view.findViewById(R.id.tv_month);
        // Built after cv_date's listener is set, which is fine because that listener only runs on
        // a click once this method has returned.
        picker = new OptionsPickerView<>(getContext());
        picker.setPicker(pickerData);
        picker.setTitle("请选择月份");
        picker.setCyclic(false);
        picker.setCancelable(true);
        picker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Strips the year and month suffix characters from the chosen label, leaving the
                // digits that dateViewInit and the request use; the header is refreshed before
                // reloading.
                month = pickerData.get(options1).replace("年", "").replace("月", "");
                dateViewInit();
                dataInit();
            }
        });
        nm_normal = (TextView) view.findViewById(R.id.nm_normal);
        nm_late = (TextView) view.findViewById(R.id.nm_late);
        nm_before = (TextView) view.findViewById(R.id.nm_before);
        nm_lost = (TextView) view.findViewById(R.id.nm_lost);
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        // Defaults to the current month in yyyyMM form, so the first load and header match the
        // present month.
        month = new SimpleDateFormat("yyyyMM").format(new Date());
        dateViewInit();
        dataInit();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment's first display goes through both onCreateView and onResume, so dataInit
        // runs from each and two posts go out.
        dataInit();
    }

    public void dataInit() {
        deptcode = parent.DATA.get("dept").getAsString();
        clientoperaterid = parent.DATA.get("code").getAsString();
        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("month", month);
        // A fresh handler and client are built per call, so each request's callbacks act on the
        // same shared views.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Content and error panels are both hidden while loading; only the indicator shows
                // until a result decides which panel reappears.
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
                // Ret_flag "1" marks success; any other value routes the decoded Ret_msg through
                // onFailure so the error panel is shown.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    try {
                        if (getResources() != null) {
                            JsonParser parser = new JsonParser();
                            JsonObject object = (JsonObject) parser.parse(content);
                            // Only the first element of report_msg is read; it must carry normal,
                            // belate, leaveearly and miss as integers for dataViewInit.
                            dataJson = object.get("report_msg").getAsJsonArray().get(0).getAsJsonObject();
                            dataViewInit();
                            makeListJson(object);
                            // Reached only after counts and list are bound; any exception above is
                            // caught silently, leaving root hidden.
                            root.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {}
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // The qualified name is needed because the callback parameter named error shadows
                // the fragment's error field.
                AreaDetail_Stuff_Guid.this.error.setVisibility(View.VISIBLE);
                if (isAdded()) {
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(50000);
        client.post(API.GET_SIGNIN_INFO_REPORT, params, handler);
    }

    private void dataViewInit() {
        nm_normal.setText(dataJson.get("normal").getAsInt() + "天");
        nm_late.setText(dataJson.get("belate").getAsInt() + "次");
        nm_before.setText(dataJson.get("leaveearly").getAsInt() + "次");
        nm_lost.setText(dataJson.get("miss").getAsInt() + "次");
    }

    private void dateViewInit() {
        // Throws StringIndexOutOfBoundsException if month is shorter than six characters.
        tv_year.setText(month.substring(0, 4) + "年");
        tv_month.setText(month.substring(4, 6) + "月");
    }

    // Merges the three record lists, tagging each entry: 0 = late, 1 = left early, 2 = missed punch
    private void makeListJson(JsonObject object) {
        listJson = new JsonArray();
        // A one-element array holding an empty object counts as "no records", so that list is
        // skipped entirely.
        if (!object.get("belate_msg").getAsJsonArray().toString().equals("[{}]")) {
            for (JsonElement element : object.get("belate_msg").getAsJsonArray()) {
                element.getAsJsonObject().addProperty("type", "0");
            }
            // The tagged objects are added as they are, so each element in listJson now carries
            // the added "type" field. Appending late, left-early, then missed keeps equal types
            // contiguous, which the timeline grouping in onBindViewHolder depends on.
            listJson.addAll(object.get("belate_msg").getAsJsonArray());
        }
        if (!object.get("leaveearly_msg").getAsJsonArray().toString().equals("[{}]")) {
            for (JsonElement element : object.get("leaveearly_msg").getAsJsonArray()) {
                element.getAsJsonObject().addProperty("type", "1");
            }
            listJson.addAll(object.get("leaveearly_msg").getAsJsonArray());
        }
        if (!object.get("miss_msg").getAsJsonArray().toString().equals("[{}]")) {
            for (JsonElement element : object.get("miss_msg").getAsJsonArray()) {
                element.getAsJsonObject().addProperty("type", "2");
            }
            listJson.addAll(object.get("miss_msg").getAsJsonArray());
        }
        listViewInit();
    }

    private void listViewInit() {
        adapter.notifyDataSetChanged();
    }

    /**
     * date is the record's "days" value; operator and department come from the last dataInit.
     */
    private void goAttendanceDetail(String date) {
        Intent intent = new Intent(getContext(), AttendanceDetail.class);
        intent.putExtra("DATE", date);
        intent.putExtra("CODE", clientoperaterid);
        intent.putExtra("DEPT", deptcode);
        startActivity(intent);
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.stuff_attendance_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Final so the click listener below can capture it and pass this row's "days" value.
            final JsonObject temp = listJson.get(position).getAsJsonObject();
            int type = temp.get("type").getAsInt();
            String time = temp.get("days").getAsString() + " (" + temp.get("week").getAsString() + ") " + temp.get("inputdate").getAsString();
            String message = temp.get("message").getAsString();
            switch (type) {
                case 0:
                    holder.type.setText("迟到");
                    break;
                case 1:
                    holder.type.setText("早退");
                    break;
                case 2:
                    holder.type.setText("缺卡");
                    break;
            }
            holder.time.setText(time);
            // Missed-punch rows with an empty message fall back to the same text as their type
            // label.
            holder.message.setText(message.equals("") && type == 2 ? "缺卡" : message);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goAttendanceDetail(temp.get("days").getAsString());
                }
            });
            // A row whose predecessor has the same type hides its label and draws a continuing
            // line (2); the first row of each type group shows the label with line type 1.
            // Example: types [0,0,1] give label shown, hidden, shown.
            if (position != 0 && listJson.get(position - 1).getAsJsonObject().get("type").getAsInt() == type) {
                holder.type.setVisibility(View.GONE);
                holder.line.setTimelineType(2);
            } else {
                holder.type.setVisibility(View.VISIBLE);
                holder.line.setTimelineType(1);
            }
            // Position overrides override grouping: the first row always gets 0 and the last gets
            // 3, so [0,0,1] ends as 0, 2, 3. A single row takes 0 because the first check wins.
            if (position == 0) {
                holder.line.setTimelineType(0);
            } else if (position == getItemCount() - 1) {
                holder.line.setTimelineType(3);
            }
        }

        @Override
        public int getItemCount() {
            // Mirrors the empty-list marker used in makeListJson and covers the null state before
            // any successful load.
            return (listJson == null || listJson.toString().equals("[{}]")) ? 0 : listJson.size();
        }
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView type;
        private TextView time;
        private TextView message;
        private TimelineView line;
        private RelativeLayout root;
        /**
         * Each row's views are looked up once here and reused on every bind.
         */
        public ListViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout)itemView.findViewById(R.id.root);
            line = (TimelineView) itemView.findViewById(R.id.line);
            type = (TextView) itemView.findViewById(R.id.type);
            time = (TextView) itemView.findViewById(R.id.time);
            message = (TextView) itemView.findViewById(R.id.message);
        }
    }
}
