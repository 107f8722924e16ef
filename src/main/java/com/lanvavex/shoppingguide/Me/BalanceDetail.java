/*
 * Shows the balance transaction list for the company selected earlier, whose codes are read from
 * "SelectedCompanyInfo" in local storage. dataInit posts a single request asking for page 1 with
 * up to 1000 rows and, when the flag is "1", replaces the data array with "Ret_data". ItemAdapter
 * reads that array directly at bind time, so listInit only has to notify it and update the
 * empty-state text. The loading indicator and the list swap visibility between the request's start
 * and finish callbacks.
 */
package com.lanvavex.shoppingguide.Me;

import android.os.Bundle;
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
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class BalanceDetail extends AppCompatActivity{
    /**
     * B_TYPE picks the "type" parameter (0 means "money", any other value "gold"); V_TYPE defaults
     * to 1 and is sent as the "flag" string.
     */
    private int B_TYPE,V_TYPE;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private String deptcode,clientcode,clientoperaterid;
    /**
     * The adapter is created here and bound to this activity's data field, so replacing data and
     * then notifying is enough to refresh the list.
     */
    private ItemAdapter adapter = new ItemAdapter();
    private RecyclerView list;
    /**
     * An empty array to start with makes getItemCount return 0 before any response arrives.
     */
    private JsonArray data = new JsonArray();
    private AVLoadingIndicatorView indicator;
    private TextView nodata,title;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balancedetail);
        SysApplication.getInstance().addActivity(this);

        B_TYPE = getIntent().getIntExtra("B_TYPE", 0);
        V_TYPE = getIntent().getIntExtra("V_TYPE",1);
        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.nodata);
        list = (RecyclerView) findViewById(R.id.list) ;
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration
                .Builder(this).colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        // toolbarInit runs after title and back are looked up, and dataInit runs last because its
        // callbacks use list, indicator and nodata.
        toolbarInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit(){
        title.setText("余额流水");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void dataInit(){
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type",B_TYPE == 0?"money":"gold");
        params.put("flag",String.valueOf(V_TYPE));
        // Only one page is requested, so at most 1000 rows are ever shown.
        params.put("pagenum","1");
        params.put("pagecount","1000");

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                // The list is hidden while loading, and onFinish restores it whether the request
                // succeeded or failed.
                list.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                list.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonObject temp = (JsonObject) new JsonParser().parse(content);
                    // The whole array is replaced rather than appended to.
                    data = temp.get("Ret_data").getAsJsonArray();
                    listInit();
                }else {
                    // On a non-"1" flag the previous data is kept, and the empty-state text
                    // appears only if nothing is already listed.
                    nodata.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE:View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // On failure only a toast is shown, and the list and empty-state text keep their
                // previous state.
                T.showShort(BalanceDetail.this,"您的网络开小差啦，检查一下吧～");
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_OPERA_BALANCE_LIST,params,handler);
    }

    private void listInit(){
        // Notifying first means getItemCount on the next line reflects the new array.
        adapter.notifyDataSetChanged();
        nodata.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE:View.GONE);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder>{

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(BalanceDetail.this).inflate(R.layout.me_edbdetail_item,parent,false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String time = temp.get("inputdate").getAsString();
            String description = temp.get("abstract").getAsString();
            // "agemoney" is read as a double, so whole numbers display with a decimal, as in 8
            // showing as "+8.0".
            double value = temp.get("agemoney").getAsDouble();

            holder.description.setText(description);
            holder.time.setText(time);
            // Sign and colour follow the amount: -12.5 shows "-12.5" in green, 0 shows "0.0" in
            // grey, 8 shows "+8.0" in red.
            if(value < 0){
                holder.value.setText("-"+String.valueOf(Math.abs(value)));
                holder.value.setTextColor(getResources().getColor(R.color.green_500));
            }else if(value == 0){
                holder.value.setText(String.valueOf(value));
                holder.value.setTextColor(getResources().getColor(R.color.grey_600));
            }else {
                holder.value.setText("+"+String.valueOf(value));
                holder.value.setTextColor(getResources().getColor(R.color.red_500));
            }
        }

        @Override
        public int getItemCount() {
            // An array whose JSON text is exactly "[{}]" (one empty object) counts as empty, so
            // onBindViewHolder never reads fields that are not there; null also gives 0.
            return data == null || data.toString().equals("[{}]") ? 0:data.size();
        }
    }

    /**
     * Caches the time, reason and amount text views of one me_edbdetail_item row.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView time;
        private TextView description;
        private TextView value;
        public ItemViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.text_time);
            description = (TextView) itemView.findViewById(R.id.text_reason);
            value = (TextView) itemView.findViewById(R.id.text_value);
        }
    }
}
