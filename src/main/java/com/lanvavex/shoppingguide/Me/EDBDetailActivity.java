/*
 * Fetches the selected company's list of credit and debit entries from API.GET_TOLLDETAIL and
 * shows them in a RecyclerView titled "E店币明细", with a help icon that opens EDBIntro. onCreate sets
 * up the toolbar and calls getData. On a Ret_flag of "1" the handler stores the reply's Toll_msg
 * array in the shared data field. The handler's onFinish then hides the loading indicator and
 * calls viewInit to attach the adapter, which reads rows straight from data. Until data is set, or
 * when it holds only an empty object, the adapter reports no rows.
 */
package com.lanvavex.shoppingguide.Me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class EDBDetailActivity extends AppCompatActivity {
    private TextView text_title;
    private ImageView action_goBack, image_help;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;

    /**
     * Written by the response handler and read by the adapter; it stays null unless a reply with
     * Ret_flag "1" has been parsed.
     */
    private JsonArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_edbdetail);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        image_help = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        list = (RecyclerView) findViewById(R.id.list);

        toolbarInit();
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title.setText("E店币明细");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_help.setVisibility(View.VISIBLE);
        image_help.setImageResource(R.drawable.help);
        image_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EDBDetailActivity.this, EDBIntro.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Called only from the response handler's onFinish, so the list gets its layout manager,
     * divider and adapter after the request ends and the adapter sees the data already stored.
     */
    private void viewInit() {
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build()
        );
        list.setAdapter(new EDBAdapter());
    }

    private void getData() {
        RequestParams params = D.getCommonParams(getApplicationContext());
        // All three request values come from the SelectedCompanyInfo table.
        params.put("operaterid", DB_Get.getValue("SelectedCompanyInfo", "OperaterID"));
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag is read from the reply as received, while the array is parsed from the
                // decoded reply on the next line.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Toll_msg must be a JSON array of objects; getAsJsonArray throws if it is
                    // another JSON type.
                    data = new JsonParser().parse(D.decode(content)).getAsJsonObject()
                            .get("Toll_msg").getAsJsonArray();
                }


            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The indicator is hidden and the adapter attached here, after the handler's other
                // callbacks, so the list is set up whether or not data was filled.
                indicator.setVisibility(View.GONE);
                viewInit();
            }
        };


        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20*1000);
        client.post(API.GET_TOLLDETAIL, params, handler);
    }

    private class EDBAdapter extends RecyclerView.Adapter<EDBViewHolder> {

        @Override
        public EDBViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(EDBDetailActivity.this).inflate(R.layout.me_edbdetail_item, parent, false);
            return new EDBViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EDBViewHolder holder, int position) {
            // Each entry must carry the string fields inpudate, name, type and num, read below.
            JsonObject temp = data.get(position).getAsJsonObject();
            holder.text_time.setText(temp.get("inpudate").getAsString());
            holder.text_reason.setText(temp.get("name").getAsString());
            // A type of "in" with num 5 shows "+ 5" in red and "out" shows "- 5" in green; any
            // other type sets neither the text nor the colour.
            if (temp.get("type").getAsString().equals("in")) {
                holder.text_value.setText(new StringBuilder().append("+ ").append(temp.get("num").getAsString()));
                holder.text_value.setTextColor(getResources().getColor(R.color.red_500));
            }
            if (temp.get("type").getAsString().equals("out")) {
                holder.text_value.setText(new StringBuilder().append("- ").append(temp.get("num").getAsString()));
                holder.text_value.setTextColor(getResources().getColor(R.color.green_500));
            }
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // A reply whose array prints as "[{}]" (one empty object) counts as zero rows instead
            // of one, so onBindViewHolder never reads fields from an empty entry.
            return data == null || data.toString().equals("[{}]") ? 0 : data.size();
        }
    }

    private class EDBViewHolder extends RecyclerView.ViewHolder {
        private TextView text_time, text_reason, text_value;
        private RelativeLayout layout_content;

        public EDBViewHolder(View itemView) {
            super(itemView);
            text_time = (TextView) itemView.findViewById(R.id.text_time);
            text_reason = (TextView) itemView.findViewById(R.id.text_reason);
            text_value = (TextView) itemView.findViewById(R.id.text_value);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        }
    }
}
