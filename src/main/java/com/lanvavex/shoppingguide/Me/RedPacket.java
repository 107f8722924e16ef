/*
 * Lists the user's red packets page by page, switching between not-issued ("noissue") and issued
 * ("issue"). dataInit posts one request for a 20-item page with the company identifiers, the
 * current type and the page number. On success it replaces or appends to the shared JsonArray
 * data, which ItemAdapter renders. When scrolling stops at the bottom, the next page is appended.
 * The toggle resets data and page and bumps a generation counter, so responses from requests made
 * before the switch are ignored.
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class RedPacket extends AppCompatActivity{

    /*
    * type
    * noissue ：未发放、issue：发放
    *
    * pagenum
    * 第几页
    *
    * pagecount
    * 每页个数
    *
    */


    private TextView
            text_title,
            text_change,
            nodata;
    private ImageView image_goback;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;
    private String
            type = "noissue",
            deptcode,
            clientcode,
            clientoperaterid;
    /**
     * Page number, starting at 1 and sent as pagenum. It goes up by one on each bottom-of-list
     * scroll and returns to 1 when the type is toggled.
     */
    private int page = 1;
    /**
     * Each request captures this counter and every toggle increments it. Example: a request sent
     * at generation 0 returns after the user toggled to 1; 0 != 1, so its handlers return early.
     */
    private int generation;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private LinearLayoutManager layoutManager;
    private ItemAdapter adapter;
    /**
     * Shared between the response handlers and ItemAdapter. It stays null until the first response
     * or toggle, and getItemCount treats null as empty.
     */
    private JsonArray data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_redpacket);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        text_change = (TextView) findViewById(R.id.text_pos1);
        nodata = (TextView) findViewById(R.id.nodata);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        list = (RecyclerView) findViewById(R.id.list);
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        layoutManager = new LinearLayoutManager(this);
        adapter = new ItemAdapter();
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);
        // Loading more is tried only when scrolling settles (SCROLL_STATE_IDLE) with the last item
        // fully visible. page is advanced before dataInit so the request asks for the next page.
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    if (isScrolledToBottom()) {
                        page ++;
                        // showProgress false keeps the current list on screen; add true appends
                        // the new page to data.
                        dataInit(false, true);
                    }
                }
            }
        });

        toolbarInit();
        // The first load shows the indicator and replaces data.
        dataInit(true, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }


    private void toolbarInit(){
        text_title.setText("红包");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        text_change.setVisibility(View.VISIBLE);
        // The button shows the other list's name, the one a tap switches to, while the nodata text
        // describes the list currently shown.
        text_change.setText(type.equals("noissue") ? "已发放" : "未发放");
        nodata.setText(type.equals("noissue") ? "暂无未发放红包" : "暂无已发放红包");
        text_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between the two server type values sent in the next request.
                type = type.equals("noissue") ? "issue" : "noissue";
                text_change.setText(type.equals("noissue") ? "已发放" : "未发放");
                nodata.setText(type.equals("noissue") ? "暂无未发放红包" : "暂无已发放红包");
                // Clearing data, returning to page 1 and bumping generation before the request
                // makes the new list start fresh and discards late responses for the old type.
                data = new JsonArray();
                page = 1;
                generation++;
                dataInit(true, false);
            }
        });
    }

    private void dataInit(final boolean showProgress, final boolean add){

        // Captured per request so the handlers can compare it with the live counter.
        final int requestGeneration = generation;
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type", type);
        // The request parameters take strings, so the page number is concatenated onto an empty
        // string.
        params.put("pagenum", "" + page);
        params.put("pagecount", "20");

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                // Only full loads hide the list behind the indicator; an append keeps the visible
                // rows in place.
                if(showProgress){
                    indicator.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A response from before the latest toggle is dropped so it cannot mix rows of the
                // other type into data.
                if (requestGeneration != generation) return;
                // On a flag other than "1", data is left as it was but listInit still runs, so the
                // nodata text matches whatever data already held.
                if(D.getSingleKey(content, "Ret_flag").equals("1")){
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // If data is still null, even an append falls through to assignment, which
                    // starts the list from this page.
                    if(add && data != null){
                        data.addAll(object.get("grab_msg").getAsJsonArray());
                    }else{
                        data = object.get("grab_msg").getAsJsonArray();
                    }
                }
                listInit();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if (requestGeneration != generation) return;
                // Any failure, including a load-more, replaces data with an empty array. For
                // example, if page 3 fails, the whole list becomes empty and nodata is shown.
                data = new JsonArray();
                listInit();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The stale check here keeps an old request's finish from hiding the indicator of
                // the current full load.
                if (requestGeneration != generation) return;
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_REDPACKETS, params, handler);
    }

    private void listInit(){
        adapter.notifyDataSetChanged();
        // Relies on getItemCount, so a null data, "[{}]" or an empty array all show the nodata
        // text.
        nodata.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }



    /**
     * On an empty list, findLastCompletelyVisibleItemPosition returns -1 and the item count is 0,
     * and this returns false.
     */
    private boolean isScrolledToBottom()
    {
        // Example: with 20 items, the bottom is reached when the last fully visible position is
        // 19, which equals 20 - 1.
        int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        return totalItemCount > 0 && lastVisibleItem == (totalItemCount - 1);
    }


    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder>{
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.me_redpacket_item, parent, false);
            return new ItemViewHolder(view);
        }
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Each row needs inputdate, tid, money and type. A type of "money" shows "¥ " before
            // the amount, for example "5" becomes "¥ 5"; any other type shows the value followed
            // by the points suffix.
            JsonObject temp = data.get(position).getAsJsonObject();
            String
                    time = temp.get("inputdate").getAsString(),
                    code = temp.get("tid").getAsString(),
                    value = temp.get("money").getAsString();

            holder.time.setText(time);
            holder.code.setText(code);
            holder.value.setText(temp.get("type").getAsString().equals("money") ? "¥ " + value : value + " 积分");
            // The colour follows the list's current type rather than the row: red for not-issued,
            // grey for issued.
            holder.value.setTextColor(type.equals("noissue") ?
                    getResources().getColor(R.color.red_500)
                    : getResources().getColor(R.color.grey_600));
        }
        @Override
        public int getItemCount() {
            // A JSON text of exactly "[{}]", one empty object, is counted as no items, as is a
            // null data.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }
    }
    /**
     * Holds the three row TextViews found once at creation, so binding does not search the view
     * tree again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView
                time,
                code,
                value;
        public ItemViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.time);
            code = (TextView) itemView.findViewById(R.id.code);
            value = (TextView) itemView.findViewById(R.id.value);
        }
    }
}
