/*
 * Lists daily work-log entries for a department, one page of days per request. dataInit posts a
 * day cursor: an empty string loads the first page, and otherwise it sends the minday of the last
 * loaded row. addDay flattens each day group's daylist into single rows stamped with that group's
 * day and minday. The result then either replaces AllDchome_msg or is appended to it. The scroll
 * listener asks for the next page when scrolling stops with the last row visible, and
 * pull-to-refresh reloads from the first page. The adapter shows the date header only on the first
 * row of each day, and tapping a row opens DailyRecord for that person and day.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.DailyRecord;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lling.photopicker.Application;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class CheckDailyRecord extends AppCompatActivity {

    private TextView title;
    private ImageView back;
    private SwipeRefreshLayout swipe;
    private RecyclerView content_list;
    private AVLoadingIndicatorView indicator;

    private String deptcode, clientcode, clientoperaterid;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private boolean isLoadMore;
    private LinearLayoutManager mManager;
    private ItemAdapter adapter=new ItemAdapter();
    /**
     * Updated on every scroll movement and read again when scrolling becomes idle.
     */
    private int   lastVisibleItem;
    /**
     * The flattened rows, shared by the response handler, the scroll listener and the adapter; it
     * stays null until the first successful response, and every row carries "day" and "minday".
     */
    private JsonArray AllDchome_msg;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_checkdailyrecord);
        SysApplication.getInstance().addActivity(this);

        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        content_list = (RecyclerView) findViewById(R.id.content_list);


        //适配器
        mManager = new LinearLayoutManager(this);
        content_list.setLayoutManager(mManager);
        content_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        content_list.setAdapter(adapter);


        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        toolbarInit();
        // The empty day requests the first page; the listeners are attached right after, while the
        // response is still pending.
        dataInit("");
        initEvent();
        scrollRecycleView();
    }

    private void dataInit(final String day) {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        // The "CODE" extra from the launching intent is sent with every page request, including
        // retries.
        params.put("code",getIntent().getStringExtra("CODE"));
        params.put("day",day);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The indicator is hidden here and in onFailure, so either outcome ends the
                // loading state.
                indicator.setVisibility(View.GONE);
                content_list.setVisibility(View.VISIBLE);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonObject temp = (JsonObject) new JsonParser().parse(content);
                    JsonArray dchome_msg=temp.get("dchome_msg").getAsJsonArray();
                    // The rows are flattened before the append-or-replace decision, so
                    // AllDchome_msg only ever holds single-entry rows.
                    JsonArray jsonElements=addDay(dchome_msg);
                    // A response asked for with a real day is appended only when that day is still
                    // the last row's minday, and is dropped otherwise. A first-page response
                    // replaces the whole list.
                    if (!(day.trim().equals(""))){
                        if (AllDchome_msg!=null && AllDchome_msg.size()>0 && day.equals(AllDchome_msg.get(AllDchome_msg.size()-1).getAsJsonObject().get("minday").getAsString())){
                            AllDchome_msg.addAll(jsonElements);
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        AllDchome_msg=null;
                        AllDchome_msg=jsonElements;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Passes a null error so that the dialog falls back to showing the decoded
                    // server message.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error);
                indicator.setVisibility(View.GONE);
                AlertDialog.Builder alert = new AlertDialog.Builder(CheckDailyRecord.this);
                alert.setCancelable(false);
                // A transport error shows its localized message, and a server rejection shows the
                // content string instead.
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry always reloads from the first page, even when the request that
                        // failed was for a later page.
                        dataInit("");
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
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_DC_SHOP_TASK_DEPT_DAY_KNOT, params, handler);
    }

    /**
     * Example: [{day:d1,minday:m1,daylist:[a,b]},{day:d2,minday:m2,daylist:[c]}] becomes [a,b,c],
     * with a and b given d1/m1 and c given d2/m2. A group with an empty daylist adds no rows. The
     * entry objects are changed in place and are not copied.
     */
    private JsonArray addDay(@NonNull JsonArray AllDchome_msg){
        JsonArray array=new JsonArray();
        for (JsonElement i:AllDchome_msg){
            String day=i.getAsJsonObject().get("day").getAsString();
            String minday=i.getAsJsonObject().get("minday").getAsString();
            for (JsonElement j:i.getAsJsonObject().getAsJsonArray("daylist")){
                JsonObject object=j.getAsJsonObject();
                object.addProperty("day",day);
                object.addProperty("minday",minday);
                array.add(object);
            }
        }
        return array;
    }

    private void toolbarInit() {
        title.setText("工作日志");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });
    }


    private void  scrollRecycleView(){
        content_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //获取最后一个显示的ItemPosition
                if (newState==RecyclerView.SCROLL_STATE_IDLE &&AllDchome_msg!=null){
                    lastVisibleItem =mManager.findLastVisibleItemPosition();
                    // For example, with 10 rows the last visible index 9 gives 9+1 == 10, which
                    // counts as reaching the bottom.
                    if ((lastVisibleItem+1)==adapter.getItemCount()){
                        // The last row's minday is the cursor for the next page; an empty or blank
                        // minday means no further page is requested.
                        String minday=AllDchome_msg.get(AllDchome_msg.size()-1).getAsJsonObject().get("minday").getAsString();
                        if (!(minday.trim().equals(""))){
                            isLoadMore=true;
                            dataInit(minday);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = mManager.findLastVisibleItemPosition();
            }
        });
    }


    private void initEvent() {
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isLoadMore=false;
                dataInit("");
                // The spinner is cleared straight away instead of waiting for the response; the
                // list updates later, when onSuccess runs.
                swipe.setRefreshing(false);
            }
        });
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView imgIcon;
        private TextView name;
        private TextView job;
        private TextView grade;
        private TextView submit_status;
        private LinearLayout wrap_layout;
        private TextView date;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imgIcon = (RoundedImageView) itemView.findViewById(R.id.imgIcon);
            name = (TextView) itemView.findViewById(R.id.name);
            job = (TextView) itemView.findViewById(R.id.job);
            grade = (TextView) itemView.findViewById(R.id.grade);
            submit_status = (TextView) itemView.findViewById(R.id.submit_status);
            wrap_layout=(LinearLayout)itemView.findViewById(R.id.wrap_layout);
            date=(TextView)itemView.findViewById(R.id.date);
        }

    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.area_checkdailyrecord_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Rows are read by position from the shared array; getItemCount returns 0 while that
            // array is null, so binding does not start before data exists.
            final JsonObject temp_r = AllDchome_msg.get(position).getAsJsonObject();
            String day_l=null;
            String day_r=temp_r.get("day").getAsString();
            if (position!=0){
                // The first row has no previous row, so day_l stays null and its date header is
                // always shown.
                day_l=AllDchome_msg.get(position-1).getAsJsonObject().get("day").getAsString();
            }
            int stat = temp_r.get("stat").getAsInt();
            Glide.with(holder.imgIcon.getContext()).load(temp_r.get("operurl").getAsString()).placeholder(R.drawable.defavatar).error(R.drawable.defavatar).into(holder.imgIcon);
            holder.name.setText(temp_r.get("name").getAsString());
            holder.job.setText(temp_r.get("position").getAsString());
            holder.grade.setText(temp_r.get("getscore").getAsString());
            // A stat of 1 shows the submitted label in green, and any other value shows the
            // not-submitted label in red.
            holder.submit_status.setText(stat == 1?"已提交":" 未提交");
            holder.submit_status.setTextColor(stat == 1? Color.GREEN: Color.RED);
            holder.date.setText(temp_r.get("day").getAsString());
            // For example, rows with days d1, d1, d2 show the header on rows 0 and 2 and hide it
            // on row 1.
            holder.date.setVisibility(day_r.equals(day_l)?View.GONE:View.VISIBLE);

       // The listener is set again on every bind so that a recycled view opens the row it now
       // shows, using the captured temp_r.
       holder.wrap_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(CheckDailyRecord.this, DailyRecord.class);
                    intent.putExtra("day",temp_r.get("day").getAsString());
                    intent.putExtra("operid",temp_r.get("operid").getAsString());
                    intent.putExtra("name",temp_r.get("name").getAsString());
                    startActivity(intent);


                }
            });
        }

        @Override
        public int getItemCount() {
            // Same rule as the other adapter: a lone empty object serialised as "[{}]" counts as
            // zero rows.
            return (AllDchome_msg != null && !AllDchome_msg.toString().equals("[{}]")) ? AllDchome_msg.size()
                    : 0;
        }

    }

}
