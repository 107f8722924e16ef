package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class SignInDetail extends AppCompatActivity {

    private String clientcode, deptcode, clientoperaterid;

    private TextView text_title;
    private ImageView image_goback;
    private AVLoadingIndicatorView indicator;
    private OutterScrollView content;

    private TextView text_date, text_time, text_type;
    private RecyclerView list;
    private ListAdapter adapter;

    //网络通讯初始化
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private JsonArray data;

    @Override
    protected void onDestroy() {

        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_signindetail);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);

        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        content = (OutterScrollView) findViewById(R.id.content);

        text_date = (TextView) findViewById(R.id.date);
        text_time = (TextView) findViewById(R.id.time);
        text_type = (TextView) findViewById(R.id.type);

        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        adapter = new ListAdapter();
        list.setAdapter(adapter);
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        toolbarInit();
        dataInit();
    }

    private void toolbarInit() {

        text_title.setText("打卡统计");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void dataInit() {
        /**
         * 初始化网络通讯相关内容
         */
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("day", getIntent().getStringExtra("DATE"));
        params.put("kqtypeid", getIntent().getStringExtra("TYPE"));
        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                String flag = D.getSingleKey(content, "Ret_flag");
                if (flag.equals("1")) {

                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    JsonObject info = object.get("basic_msg").getAsJsonArray().get(0).getAsJsonObject();
                    //信息部分初始化
                    infoInit(info.get("date").getAsString(), info.get("settime").getAsString(), info.get("kqname").getAsString());
                    data = object.get("operkq_msg").getAsJsonArray();
                    listInit();

                } else {
                    String msg = D.getSingleKey(content, "Ret_msg");
                    onFailure(null, D.decode(msg));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(SignInDetail.this);
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }

                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!SignInDetail.this.isFinishing())
                    alert.show();

            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(5 * 1000);
        client.post(API.GET_KQ_MESSAGE, params, handler);
    }

    private void infoInit(String date, String time, String type) {
        text_date.setText(D.decode(date));
        text_time.setText(D.decode(time));
        text_type.setText(D.decode(type));

    }

    private void listInit() {
        adapter.notifyDataSetChanged();
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_signindetail_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();

            String name = D.decode(temp.get("operaname").getAsString());
            String time = D.decode(temp.get("kqtime").getAsString());
            String state = D.decode(temp.get("state").getAsString());
            String avatar = D.decode(temp.get("operaimg").getAsString()).replace(" ", "");
            holder.name.setText(name);
            holder.time.setText(time);
            holder.state.setText(state);
            if (!avatar.equals("")) {
                U.displayActivityImage(holder.avatar,avatar);
            } else {
                holder.avatar.setImageDrawable(null);
            }
            int color;
            Drawable drawable;
            switch (state) {
                case "正常":
                    color = getResources().getColor(R.color.green_500);
                    drawable = getResources().getDrawable(R.drawable.signin_detail_normal);
                    break;
                case "早退":
                    color = getResources().getColor(R.color.deep_orange_500);
                    drawable = getResources().getDrawable(R.drawable.signin_detail_warn);
                    break;
                case "迟到":
                    color = getResources().getColor(R.color.deep_orange_500);
                    drawable = getResources().getDrawable(R.drawable.signin_detail_warn);
                    break;
                case "未打卡":
                    color = getResources().getColor(R.color.grey_500);
                    drawable = getResources().getDrawable(R.drawable.signin_detail_none);
                    break;
                default:
                    color = getResources().getColor(R.color.green_500);
                    drawable = getResources().getDrawable(R.drawable.signin_detail_normal);
                    break;
            }
            holder.time.setTextColor(color);
            holder.state.setTextColor(color);
            holder.state.setBackgroundDrawable(drawable);
        }

        @Override
        public int getItemCount() {
            return (data != null && !data.toString().equals("[{}]")) ? data.size() : 0;
        }
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView name, time, state;

        public ListViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
            state = (TextView) itemView.findViewById(R.id.stat);
        }
    }
}
