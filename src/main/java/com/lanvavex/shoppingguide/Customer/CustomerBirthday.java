/*
 * Lists members whose birthday falls on a chosen day and opens a member's dynamics page on tap.
 * Department and operator come from the DEPT and CODE extras, falling back to stored company info,
 * while the client code always comes from stored info and the day from the DATE extra. dataInit
 * posts these to the birthday endpoint; its handler swaps the shared data field for the Act_msg
 * array or null and calls listInit to redraw. The calendar button seeds a date picker from date
 * and reruns dataInit with the picked day. ListAdapter keeps no list of its own and reads data
 * directly, so every reload replaces what it shows.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class CustomerBirthday extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_date;
    private TextView nodata;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;

    /**
     * Reads the outer data field on every call, so reassigning data plus notifyDataSetChanged is
     * enough to refresh.
     */
    private ListAdapter adapter = new ListAdapter();
    /**
     * Starts as an empty array, so the list has no rows before the first response.
     */
    private JsonArray data = new JsonArray();

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    /**
     * Day in yyyyMMdd form; the date picker parses it by fixed character positions.
     */
    private String date;

    /**
     * Pads to two digits: 3 gives "03", 12 stays "12", so year plus month plus day always has the
     * fixed width the picker parser needs.
     */
    private static String numFix(int num){
        return num <= 9 ? "0" + num : "" + num;
    }

    private ProgressDialog progress;

    /*network*/
    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_birthday);

        SysApplication.getInstance().addActivity(this);

        text_title = (TextView)findViewById(R.id.text_title);
        image_goback = (ImageView)findViewById(R.id.action_goBack);
        image_date = (ImageView) findViewById(R.id.action_pos1);
        nodata = (TextView)findViewById(R.id.nodata);
        indicator = (AVLoadingIndicatorView)findViewById(R.id.indicator);
        list = (RecyclerView)findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .colorResId(R.color.dividercolor)
                        .sizeResId(R.dimen.dividersize)
                        .build());
        list.setAdapter(adapter);

        deptcode = getIntent().getStringExtra("DEPT");
        if (deptcode == null) {
            deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        }
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = getIntent().getStringExtra("CODE");
        if (clientoperaterid == null) {
            clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        }
        // No fallback here: clicking the calendar button parses date, so DATE must hold at least
        // eight digits in yyyyMMdd order.
        date = getIntent().getStringExtra("DATE");

        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在验证会员资料...");

        toolbatInit();
        // Loads immediately with the date from the intent; later loads come only from the date
        // picker.
        dataInit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbatInit(){

        text_title.setText("会员生日提醒");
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

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                    @Override

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // DatePicker months run from 0, so adding 1 restores the calendar month:
                        // monthOfYear 0 and day 7 append "01" and "07" to the year.
                        date = year + numFix(monthOfYear + 1) + numFix(dayOfMonth);
                        // Reloads with the new day; the outer date field is updated first so the
                        // next picker opens on the chosen day.
                        dataInit();
                    }

                };
                // Characters 0-4, 4-6 and 6-8 give year, month and day; one is taken from the
                // month because the dialog expects months from 0, so "03" becomes 2.
                DatePickerDialog datepicker = new DatePickerDialog(CustomerBirthday.this, listener,
                        Integer.parseInt(date.substring(0,4)), Integer.parseInt(date.substring(4,6))-1, Integer.parseInt(date.substring(6,8)));

                datepicker.show();
            }
        });
    }

    private void dataInit() {
        // Fresh params on every load so values from an earlier request don't carry over; the
        // client is also rebuilt on each call.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("day",date);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // While loading, only the indicator shows; both the list and the empty text are
                // hidden.
                nodata.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Ret_flag "1" marks success; any other value sets data to null, which the adapter
                // reports as zero rows.
                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonParser parser = new JsonParser();
                    //将JSON的String 转成一个JsonObject对象
                    JsonObject object = (JsonObject) parser.parse((content));
                    // With flag "1", Act_msg must be a JSON array, otherwise getAsJsonArray
                    // throws.
                    data = object.get("Act_msg").getAsJsonArray();
                }else{
                    data=null;
                }

                listInit();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // On failure, including the 20000 timeout, data becomes null so the empty text is
                // shown instead of old rows.
                data = null;
                listInit();
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // Hides the indicator and shows the list again; the empty text stays as listInit
                // left it.
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VIP_BIRTHDAY, params, handler);

    }

    /**
     * Must run after data is replaced: it rebinds every row, then shows the empty text only when
     * the count is 0.
     */
    private void listInit(){
        adapter.notifyDataSetChanged();
        nodata.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens CustomerDynamic for one member, identified by the VIPCODE extra.
     */
    private void goVipDynamic(String vipcode){
        Intent intent = new Intent();
        intent.setClass(CustomerBirthday.this, CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        startActivity(intent);
    }


    private class ListViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout content;
        private RoundedImageView avatar;
        private TextView name;
        private TextView date;
        private TextView age;

        public ListViewHolder(View itemView) {
            super(itemView);
            content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
            avatar = (RoundedImageView)itemView.findViewById(R.id.avatar);
            name = (TextView)itemView.findViewById(R.id.name);
            date = (TextView)itemView.findViewById(R.id.date);
            age = (TextView)itemView.findViewById(R.id.age);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_birthday_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ListViewHolder holder, int position) {

            // data is non-null here, because getItemCount returns 0 when it is null and then no
            // row is bound.
            JsonObject temp = data.get(position).getAsJsonObject();

            temp.get("VipCardID").getAsString();
            String avatar = temp.get("vipimg").getAsString();
            // The name is passed through D.decode before display, while the other fields are shown
            // as received.
            String name = D.decode(temp.get("username").getAsString());
            String date = temp.get("birthday").getAsString();
            String age = temp.get("age").getAsString();
            // BDayFlag 0 selects the first calendar label after the date; any other value selects
            // the second.
            int flag = temp.get("BDayFlag").getAsInt();
            // final so the click listener can capture it; each bind sets a new listener, so a
            // recycled row opens the member it now shows.
            final String vipcode = temp.get("vipcode").getAsString();

            U.displayAvatar(holder.avatar,avatar);
            holder.name.setText(name);
            if(flag==0)
            {
                holder.date.setText(date+"（阳历）");
            }
            else
            {
                holder.date.setText(date+"（农历）");
            }
            holder.age.setText(age+"岁");

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goVipDynamic(vipcode);
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null array counts as zero rows, and so does an array whose text is exactly "[{}]":
            // that array has size 1 but yields 0, so no row is bound to an empty object.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }
    }
}
