/*
 * Shows one day's takings for the selected company: a total, a grid of amounts per category drawn
 * as donut rings, and a grid of amounts per payment name drawn as bars. onCreate reads company
 * codes from DB_Get and the date and type from the Intent, and then dataInit posts them to
 * API.GET_GATHERING_INFO. On a success flag, the handler stores the sum object and the two arrays
 * in fields and refreshes the header and both adapters. The adapters read those shared fields and
 * scale each amount against total, which sumsInit sets before they are notified. Picking a new
 * date reruns the same request, and the failure dialog can either retry it or close the screen.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class Account_Info extends AppCompatActivity {
    private ImageView image_date, image_goback;
    private TextView text_title, text_date, text_all, nodata0, nodata1;
    private AVLoadingIndicatorView indicator;
    private RecyclerView varsList, typeList;
    private VarsAdapter varsAdapter;
    private TypeAdapter typeAdapter;
    private OutterScrollView root;
    /**
     * Two 16-colour palettes filled by makeColors; colors1 holds the same colours as colors0 in
     * reverse order.
     */
    private int[] colors0, colors1;

    /**
     * day must be an eight-digit year, month, day string, since changeDate and sumsInit cut it at
     * offsets 4, 6 and 8; val is either "oper" or "shop".
     */
    private String deptcode, clientcode, clientoperaterid, day, val;
    /**
     * Always holds the handler of the most recently started request; each handler's onSuccess
     * compares itself with this field.
     */
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private AsyncHttpClient client;
    /**
     * Last successful response, read directly by sumsInit and both adapters; these stay null until
     * the first success, and getItemCount then reports zero rows.
     */
    private JsonObject sums;
    private JsonArray vars, type;
    /**
     * Divisor for both charts, set only in sumsInit and never left at zero.
     */
    private double total;

    @Override
    protected void onDestroy(){
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView)findViewById(R.id.text_title);
        image_goback = (ImageView)findViewById(R.id.action_goBack);
        image_date = (ImageView)findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView)findViewById(R.id.indicator);
        root = (OutterScrollView) findViewById(R.id.root);
        text_date = (TextView)findViewById(R.id.text_date);
        text_all = (TextView)findViewById(R.id.text_all);
        nodata0 = (TextView)findViewById(R.id.nodata0);
        nodata1 = (TextView)findViewById(R.id.nodata1);
        varsList = (RecyclerView) findViewById(R.id.list_vars);
        varsAdapter = new VarsAdapter();
        varsList.setLayoutManager(new GridLayoutManager(this, 3));
        varsList.setAdapter(varsAdapter);
        typeList = (RecyclerView) findViewById(R.id.list_type);
        typeAdapter = new TypeAdapter();
        typeList.setLayoutManager(new GridLayoutManager(this, 4));
        typeList.setAdapter(typeAdapter);

        // Read once from the stored SelectedCompanyInfo record and resent unchanged with every
        // request from this screen.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        day = getIntent().getStringExtra("DATE");
        // TYPE defaults to true, so an Intent without this extra requests "oper".
        val = getIntent().getBooleanExtra("TYPE", true) ? "oper" : "shop";

        toolbarInit();
        dataInit(day, val);
        makeColors();
    }

    private void toolbarInit(){
        text_title.setText("结算详情");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        image_date.setVisibility(View.VISIBLE);
        image_date.setImageResource(R.drawable.calendar);
        image_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDate();
            }
        });
    }

    /**
     * Each call builds new params, a new handler and a new client, and replaces the handler field,
     * so a retry or a date change supersedes any earlier request's onSuccess.
     */
    private void dataInit(final String day, final String val){
        params = D.getCommonParams(getApplicationContext());

        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("day", day);
        params.put("type", val);

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart(){
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                root.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content){
                super.onSuccess(content);
                // Drops the result of a superseded request: if the date is changed twice in quick
                // succession, only the handler for the latest date gets past this check and fills
                // the fields.
                if(this != handler){
                    return;
                }
                // Ret_flag "1" means success; any other value goes to onFailure with a null error
                // and the decoded Ret_msg as the dialog text.
                if(D.getSingleKey(content, "Ret_flag").equals("1")){
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // Only the first element of sum_msg is used for the total.
                    sums = object.get("sum_msg").getAsJsonArray().get(0).getAsJsonObject();
                    vars = object.get("type_msg").getAsJsonArray();
                    type = object.get("payname_msg").getAsJsonArray();

                    // sumsInit must run first because it sets total, which both adapters divide by
                    // when they bind rows.
                    sumsInit();
                    varsInit();
                    typeInit();
                }else{
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content){
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(Account_Info.this);
                // Not cancelable, so the user has to choose either retry or exit.
                alert.setCancelable(false);
                alert.setMessage(content);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retries with the day and val captured by this dataInit call, not the
                        // current fields.
                        dataInit(day, val);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                // Skips the dialog when the activity is already finishing, for example after the
                // exit button or the back arrow.
                if(!isFinishing()){
                    alert.show();
                }
            }

            @Override
            public void onFinish(){
                super.onFinish();
                indicator.setVisibility(View.GONE);
                root.setVisibility(View.VISIBLE);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_GATHERING_INFO, params, handler);
    }

    private void changeDate(){
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The listener's month is zero-based, so 1 is added and prefix pads to two digits:
                // monthOfYear 2 with dayOfMonth 5 appends "0305" after the year.
                day = year + "" + prefix((monthOfYear+1)) + prefix(dayOfMonth);

                dataInit(day, val);
            }
        };
        // Opens the picker on the current day; the month taken from day is converted back to
        // zero-based by subtracting 1.
        DatePickerDialog picker = new DatePickerDialog(this, listener, Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)) - 1, Integer.parseInt(day.substring(6, 8)));
        picker.show();
    }

    private void sumsInit(){
        // Builds the header from the eight-digit day string, inserting the year, month and day
        // markers between its parts.
        text_date.setText(day.substring(0, 4) + "年" + day.substring(4, 6) + "月" + day.substring(6, 8) + "日");
        // A missing sum object or an empty money string shows 0.00; otherwise, money "250.5" shows
        // "¥ 250.5" and sets total to 250.5.
        if(sums != null && !sums.get("money").getAsString().equals("")){
            text_all.setText("¥ " + sums.get("money").getAsDouble());
            total = sums.get("money").getAsDouble();
        }else{
            text_all.setText("¥ 0.00");
            total = 0;
        }
        // fallback divisor so the charts never divide by zero
        if(total == 0){
            total = 10000;
        }
    }

    private void varsInit(){
        varsAdapter.notifyDataSetChanged();
        // The placeholder shows only when the adapter reports no rows, including before any
        // response or for an empty array.
        nodata0.setVisibility(varsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void typeInit(){
        typeAdapter.notifyDataSetChanged();
        nodata1.setVisibility(typeAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void makeColors(){
        colors0 = new int[]{
                getResources().getColor(R.color.orange_400),
                getResources().getColor(R.color.cyan_400),
                getResources().getColor(R.color.green_400),
                getResources().getColor(R.color.pink_400),
                getResources().getColor(R.color.indigo_400),
                getResources().getColor(R.color.amber_400),
                getResources().getColor(R.color.light_blue_400),
                getResources().getColor(R.color.red_400),
                getResources().getColor(R.color.purple_400),
                getResources().getColor(R.color.blue_400),
                getResources().getColor(R.color.yellow_400),
                getResources().getColor(R.color.dark_purple_400),
                getResources().getColor(R.color.deep_orange_400),
                getResources().getColor(R.color.light_green_400),
                getResources().getColor(R.color.brown_400),
                getResources().getColor(R.color.teal_400)
        };

        colors1 = new int[]{
                getResources().getColor(R.color.teal_400),
                getResources().getColor(R.color.brown_400),
                getResources().getColor(R.color.light_green_400),
                getResources().getColor(R.color.deep_orange_400),
                getResources().getColor(R.color.dark_purple_400),
                getResources().getColor(R.color.yellow_400),
                getResources().getColor(R.color.blue_400),
                getResources().getColor(R.color.purple_400),
                getResources().getColor(R.color.red_400),
                getResources().getColor(R.color.light_blue_400),
                getResources().getColor(R.color.amber_400),
                getResources().getColor(R.color.indigo_400),
                getResources().getColor(R.color.pink_400),
                getResources().getColor(R.color.green_400),
                getResources().getColor(R.color.cyan_400),
                getResources().getColor(R.color.orange_400)
        };
    }

    /**
     * Pads values below 10 with a leading zero: 7 gives "07", 12 stays "12".
     */
    private String prefix(int num){
        return num <= 9 ? "0" + num : "" + num;
    }


    private class VarsViewHolder extends RecyclerView.ViewHolder{
        private TextView name, val;
        private DonutProgress ring;

        public VarsViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            val = (TextView) itemView.findViewById(R.id.val);
            ring = (DonutProgress) itemView.findViewById(R.id.ring);
        }
    }

    private class VarsAdapter extends RecyclerView.Adapter<VarsViewHolder>{
        @Override
        public VarsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_info_item0, parent, false);
            return new VarsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VarsViewHolder holder, int position) {
            JsonObject temp = vars.get(position).getAsJsonObject();
            String name = temp.get("typename").getAsString();
            double val = temp.get("money").getAsDouble();
            // Percent of the day's total, truncated and with the sign dropped: money 50 against
            // total 200 gives 25, while against the 10000 fallback it gives 0.
            int progress = Math.abs((int) (100 * val / total));
            holder.name.setText(name);
            holder.val.setText("¥ " + val);
            holder.ring.setProgress(progress);
            // Colour is chosen by row index from a 16-entry palette, wrapping around after 16
            // rows.
            holder.ring.setFinishedStrokeColor(colors0[position % colors0.length]);
        }

        @Override
        public int getItemCount() {
            // Treats a null array, or one whose only element is an empty object, as having no
            // rows.
            return vars != null && !vars.toString().equals("[{}]") ? vars.size() : 0;
        }
    }

    private class TypeViewHolder extends RecyclerView.ViewHolder{
        private TextView name, val, bar;

        public TypeViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            val = (TextView) itemView.findViewById(R.id.val);
            bar = (TextView) itemView.findViewById(R.id.bar);
        }
    }

    private class TypeAdapter extends RecyclerView.Adapter<TypeViewHolder>{
        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_info_item1, parent, false);
            return new TypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TypeViewHolder holder, int position) {
            JsonObject temp = type.get(position).getAsJsonObject();
            String name = temp.get("payname").getAsString();
            double val = temp.get("money").getAsDouble();
            // Height in pixels is the amount's share of 136 dp: with total 200 and money 50 the
            // bar is a quarter of 136 dp, truncated and made non-negative.
            int abs = Math.abs((int) (val / total * D.dp2px(getApplicationContext(), 136.0F)));

            holder.name.setText(name);
            holder.val.setText("¥ " + val);
            // Amounts whose absolute value is 5 or less get a fixed 5-pixel bar instead of the
            // scaled height.
            holder.bar.setHeight(Math.abs(val) <= 5 ? 5 : abs);
            // Same 16-entry palette as colors0, read in reverse order and wrapping the same way.
            holder.bar.setBackgroundColor(colors1[position % colors1.length]);
        }

        @Override
        public int getItemCount() {
            // Uses the same empty rule as VarsAdapter, applied to the payment-name array.
            return type != null && !type.toString().equals("[{}]") ? type.size() : 0;
        }
    }
}
