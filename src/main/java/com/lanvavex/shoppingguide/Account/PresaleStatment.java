/*
 * Shows one day's presale report for the selected company: order counts and item amounts for
 * finished, unfinished and deleted orders, a total, and a horizontal bar chart of amounts per
 * operator. onCreate reads the stored company ids, sets up the toolbar and chart, then getData
 * formats the calendar's day and posts it to API.GET_PRE_SALE. The reply is split into PreInfo_msg
 * for showTop, ZSInfo_msg for showTotal and OperaInfo_msg for showChart. Choosing a new day in
 * changeDate moves the shared calendar and calls getData again. Tapping one of the three summary
 * rows opens StatementDetail with the matching type, a title and the last requested date.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PresaleStatment extends AppCompatActivity implements View.OnClickListener{

    private TextView text_title,text_finishnum,text_unfinishnum,text_deletenum,text_totalnum;
    private ImageView image_goback,image_choosedate;
    private LinearLayout layout_finish,layout_unfinish,layout_delete;

    private AVLoadingIndicatorView indicator;
    private ScrollView layout_content;
    private HorizontalBarChart chart;

    /**
     * date holds the yyyyMMdd string of the most recent request, and it is what the detail screen
     * receives even if that request has not answered yet.
     */
    private String deptcode,clientcode,clientoperaterid,date;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;

    /**
     * One calendar is shared by getData, which formats it, and changeDate, which opens the picker
     * on it and moves it; it starts at the current time.
     */
    private Calendar calendar;
    private DatePickerDialog datepicker;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_presalestatement);
        SysApplication.getInstance().addActivity(this);

        text_title=(TextView)findViewById(R.id.text_title);
        image_goback=(ImageView)findViewById(R.id.action_goBack);
        image_choosedate=(ImageView)findViewById(R.id.action_pos1);
        indicator=(AVLoadingIndicatorView)findViewById(R.id.indicator);
        layout_content=(ScrollView)findViewById(R.id.layout_content);
        layout_finish=(LinearLayout)findViewById(R.id.layout_finish);
        layout_unfinish=(LinearLayout)findViewById(R.id.layout_unfinish);
        layout_delete=(LinearLayout)findViewById(R.id.layout_delete);
        chart=(HorizontalBarChart)findViewById(R.id.chart);
        text_finishnum=(TextView)findViewById(R.id.text_finishnum);
        text_unfinishnum=(TextView)findViewById(R.id.text_unfinishnum);
        text_deletenum=(TextView)findViewById(R.id.text_deletenum);
        text_totalnum=(TextView)findViewById(R.id.text_totalnum);

        // Only these three layouts use this activity as their listener, so onClick sees no other
        // views; the toolbar icons have their own listeners.
        layout_finish.setOnClickListener(this);
        layout_unfinish.setOnClickListener(this);
        layout_delete.setOnClickListener(this);

        deptcode= DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode=DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid=DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

        // Must be set before getData, which formats it straight away.
        calendar=Calendar.getInstance();

        toolbarInit();
        chartInit();
        getData();
    }

    private void toolbarInit(){
        text_title.setText("预售报表");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_choosedate.setVisibility(View.VISIBLE);
        image_choosedate.setImageResource(R.drawable.clock);
        image_choosedate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate();
            }
        });
    }

    private void chartInit(){
        chart.setGridBackgroundColor(getResources().getColor(R.color.grey_100));
        chart.setBackgroundColor(getResources().getColor(R.color.grey_100));
        chart.setBorderColor(getResources().getColor(R.color.grey_300));
        chart.setBottom(16*4);
        chart.setDescription("");
        chart.setNoDataText("暂无统计数据");
        chart.setBorderWidth(1);
        chart.setDrawBorders(true);
        // All zooming and scaling are turned off, so the chart keeps the fixed height that each
        // reply sets from its number of bars.
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setDrawValueAboveBar(false);

        chart.getAxisLeft().setEnabled(false);

        chart.getAxisRight().setEnabled(true);
        chart.getAxisRight().setTextColor(getResources().getColor(R.color.grey_600));

        chart.getXAxis().setEnabled(true);
        chart.getXAxis().setTextColor(getResources().getColor(R.color.grey_600));
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);

        chart.getLegend().setEnabled(false);
    }

    private void getData(){
        // Year, month and day are joined with no separators into an eight-digit string, using the
        // default locale and time zone.
        date=new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());

        params=D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("date",date);
        // A new handler replaces the field on every call, and each callback below compares itself
        // with that field and returns early once a newer request has started. This way a slow
        // reply for an earlier day cannot overwrite or hide the current one.
        handler=new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();

                // Runs on every request, including retries and date changes, so the old figures
                // are hidden while new ones load.
                indicator.setVisibility(View.VISIBLE);
                layout_content.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(this!=handler) return;

                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonParser parser=new JsonParser();
                    // The whole body goes through D.decode before parsing, while the flag check
                    // above reads the undecoded content.
                    JsonObject object=(JsonObject)parser.parse(D.decode(content));
                    JsonArray topData=object.get("PreInfo_msg").getAsJsonArray();
                    // Only the first element of ZSInfo_msg is read as the total.
                    JsonObject totalData=object.get("ZSInfo_msg").getAsJsonArray().get(0).getAsJsonObject();
                    JsonArray chartData=object.get("OperaInfo_msg").getAsJsonArray();

                    // showTop reads fixed positions 0 to 2, so PreInfo_msg must hold at least
                    // three entries for these three calls to finish and the chart to be resized.
                    showTop(topData);
                    showTotal(totalData);
                    showChart(chartData);

                    // one 36dp row per operator bar
                    chart.setLayoutParams(new LinearLayout.LayoutParams(-1, D.dp2px(PresaleStatment.this, 36)*chartData.size()));
                }else {
                    // This clears the previous values and reveals the empty content. onFinish
                    // only toggles visibility, so calling it more than once does no harm.
                    text_finishnum.setText("");
                    text_unfinishnum.setText("");
                    text_deletenum.setText("");
                    text_totalnum.setText("");
                    chart.clear();
                    T.showShort(PresaleStatment.this, "获取数据失败");
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if(this!=handler) return;

                indicator.setVisibility(View.GONE);
                layout_content.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if(this!=handler) return;

                AlertDialog.Builder alert=new AlertDialog.Builder(PresaleStatment.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                // Retry calls getData again for the same calendar day, and the handler it creates
                // becomes the current one.
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        getData();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Pending requests for the application context are cancelled, with
                        // interruption allowed, before the activity closes.
                        client.cancelRequests(getApplicationContext(), true);
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client=new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_PRE_SALE, params, handler);
    }

    private void changeDate(){
        DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so the values pass straight
                // through; the time of day is left as it was, which has no effect because only the
                // date is formatted.
                calendar.set(year, monthOfYear, dayOfMonth);

                getData();
            }
        };
        // The picker opens on the day last chosen, which is today only until the user changes it.
        datepicker=new DatePickerDialog(this,listener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        datepicker.show();
    }

    /**
     * Positions are fixed: 0 is finished, 1 unfinished, 2 deleted. Each label joins num and
     * Amount, so num 3 and Amount 7 give "3单7件".
     */
    private void showTop(JsonArray array){
        JsonObject finish=array.get(0).getAsJsonObject();
        JsonObject unfinish=array.get(1).getAsJsonObject();
        JsonObject delete=array.get(2).getAsJsonObject();
        text_finishnum.setText(finish.get("num").getAsString()+"单"+finish.get("Amount").getAsString()+"件");
        text_unfinishnum.setText(unfinish.get("num").getAsString()+"单"+unfinish.get("Amount").getAsString()+"件");
        text_deletenum.setText(delete.get("num").getAsString()+"单"+delete.get("Amount").getAsString()+"件");
    }

    private void showTotal(JsonObject object){
        text_totalnum.setText(object.get("num").getAsString()+"单"+object.get("Amount").getAsString()+"件");
    }

    private void showChart(JsonArray array){
        // An empty object in the first slot means no operator data; its JSON text equals "{}" only
        // when it has no fields. clear() then shows the no-data text set in chartInit, while the
        // caller still sizes the chart for one row.
        if(array.get(0).toString().equals("{}")){
            chart.clear();
        }else {
            ArrayList<String> xVals=new ArrayList<>();
            ArrayList<BarEntry> entries=new ArrayList<>();
            // Bar i takes operator i's Amount as its value and i as its x index, which matches
            // label i in xVals; two operators with Amount 4 and 9 give entries (4, 0) and (9, 1).
            for (int i=0;i<array.size();i++){
                JsonObject object=array.get(i).getAsJsonObject();
                xVals.add(object.get("Operatername").getAsString());
                entries.add(new BarEntry(object.get("Amount").getAsInt(), i));
            }

            BarDataSet set=new BarDataSet(entries,"");
            set.setHighlightEnabled(false);
            set.setColor(getResources().getColor(R.color.target2));
            set.setValueTextColor(getResources().getColor(R.color.white));
            set.setValueTextSize(8);
            BarData data=new BarData(xVals,set);

            chart.setData(data);
            // invalidate redraws with the new data, then animateY grows the bars over 500 ms.
            chart.invalidate();
            chart.animateY(500);
        }
    }

    /**
     * Reads date from the field rather than the calendar, so the detail screen uses the last
     * requested day.
     */
    private void goStatementDetailActivity(String type,String title){
        Intent intent=new Intent(this, StatementDetail.class);
        intent.putExtra("TYPE",type);
        intent.putExtra("TITLE",title);
        intent.putExtra("DATE",date);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Starts with the finished values, which stay in place only if the switch matches none of
        // the three layouts.
        String type="finish";
        String title="已结算订单";
        switch (v.getId()){
            case R.id.layout_finish:
                type="finish";
                title="已结算订单";
                break;
            case R.id.layout_unfinish:
                type="notfinish";
                title="未结算订单";
                break;
            case R.id.layout_delete:
                type="delete";
                title="已删除订单";
                break;
        }
        goStatementDetailActivity(type, title);
    }
}
