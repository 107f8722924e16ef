/*
 * Shows the sales performance records of one day and lets the user pick another day from a
 * calendar. onCreate reads the day (as yyyyMMdd) and a TYPE from the intent, and reads the company
 * identifiers through DB_Get. dataInit then posts them all to API.GET_SALE_OPER_YJ. A reply whose
 * Ret_flag is "1" fills the list from its "yj_msg" array through listInit. Any other reply goes
 * through the same onFailure path as a network error, which empties the list. Choosing a date in
 * changeDate rewrites the date field and calls dataInit again.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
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
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class PerformanceDetail extends AppCompatActivity {
    private RequestParams params;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;

    private TextView tvTitle;
    private TextView tvError;
    private ImageView ivBack, ivDate;
    private AVLoadingIndicatorView lvIndicator;
    private RecyclerView rvList;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private String date;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_performancedetail);

        tvTitle = findViewById(R.id.text_title);
        ivBack = findViewById(R.id.action_goBack);
        ivDate = findViewById(R.id.action_pos1);
        lvIndicator = findViewById(R.id.indicator);
        rvList = findViewById(R.id.list);
        tvError = findViewById(R.id.error);

        rvList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvList.setLayoutManager(new LinearLayoutManager(this));

        date = getIntent().getStringExtra("DATE");
        type = getIntent().getStringExtra("TYPE");
        // These identifiers are read once per screen and sent unchanged with every request,
        // including the ones after a date change.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        toolbarInit();
        // Must follow the reads above, because dataInit copies date, type and the company codes
        // into the request.
        dataInit();
    }

    //toolbar初始化
    private void toolbarInit(){
        tvTitle.setText("业绩详情");
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PerformanceDetail.this.finish();
            }
        });
        ivDate.setVisibility(View.VISIBLE);
        ivDate.setImageResource(R.drawable.calendar);
        ivDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate();
            }
        });
    }

    //数据初始化
    private void dataInit(){
        // Params, handler and client are rebuilt on each call, so a repeat call after a date
        // change sends the current date field.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("day", date);
        params.put("type", type);
        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                lvIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                lvIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A reply counts as success only when Ret_flag is the string "1". Otherwise the
                // decoded Ret_msg becomes the error text.
                if (D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonParser parser = new JsonParser();
                    JsonArray array = ((JsonObject) parser.parse(content)).get("yj_msg").getAsJsonArray();
                    listInit(array);
                }else {
                    // Calls the handler's own onFailure, so server-side refusals and transport
                    // errors both clear the list and show a toast.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content,"Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Clearing the adapter stops an earlier day's rows from staying visible after a
                // failed request.
                rvList.setAdapter(null);
                T.showShort(PerformanceDetail.this, error == null ? null : error.getMessage());
            }
        };
        client = new AsyncHttpClient();
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_SALE_OPER_YJ,params,handler);
    }

    //列表初始化
    private void listInit(JsonArray data){
        rvList.swapAdapter(rvList.getAdapter(), true);
        rvList.setAdapter(new ListAdapter(data));
        // An array that prints as exactly "[{}]" is treated as no records. The error text is shown
        // for it, and ListAdapter counts it as zero rows.
        tvError.setVisibility(data.toString().equals("[{}]")?View.VISIBLE:View.GONE);
    }

    //选择日期
    private void changeDate(){
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker month is zero-based, hence the +1. Month index 2 with day 5 becomes
                // "03" and "05", appended to the four-digit year to give yyyyMMdd.
                date = year + prefix(monthOfYear+1) + prefix(dayOfMonth);
                dataInit();
            }
        };
        // Opens on the current date. This requires date to hold at least eight digits in yyyyMMdd
        // form, with the month converted back to zero-based by the -1.
        DatePickerDialog picker = new DatePickerDialog(this, listener,
                Integer.parseInt(date.substring(0,4)),
                Integer.parseInt(date.substring(4,6))-1,
                Integer.parseInt(date.substring(6,8)));
        picker.show();
    }

    //前缀
    private String prefix(int num){
        // Pads single-digit values to two characters, for example 7 becomes "07" while 12 stays
        // "12".
        return num <= 9 ? "0" + num : "" + num;
    }

    //列表Adapter
    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder>{

        private JsonArray data;

        private ListAdapter(JsonArray data){
            this.data = data;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_performancedetail_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            holder.orderid.setText(temp.get("salenum").getAsString());
            holder.name.setText(temp.get("opername").getAsString());
            holder.date.setText(temp.get("inputdate").getAsString());
            // For "oper" the row shows the personal amount grmoney plus the order total zyjmoney.
            // For any other type, zyjmoney is the main amount and the total line is hidden. type
            // is fixed for the activity, so every row takes the same branch.
            if (type.equals("oper")){
                holder.person.setText("¥ " + temp.get("grmoney").getAsString());
                holder.total.setText("单总业绩 ¥ " + temp.get("zyjmoney").getAsString());
            }else {
                holder.person.setText("¥ " + temp.get("zyjmoney").getAsString());
                holder.total.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null array or the "[{}]" marker yields no rows, so onBindViewHolder never reads
            // the empty object's missing fields.
            return (data == null || data.toString().equals("[{}]")) ? 0 : data.size();
        }
    }
    //列表ViewHolder
    private class ListViewHolder extends RecyclerView.ViewHolder{
        private TextView orderid;
        private TextView name;
        private TextView person;
        private TextView total;
        private TextView date;

        public ListViewHolder(View itemView) {
            super(itemView);
            orderid = itemView.findViewById(R.id.orderid);
            name = itemView.findViewById(R.id.name);
            person = itemView.findViewById(R.id.person);
            total = itemView.findViewById(R.id.total);
            date = itemView.findViewById(R.id.date);
        }
    }
}
