/*
 * Shows a member's favourite products and switches between a plain list and a selection mode.
 * Company identifiers come from stored company info, and the member from the VIPCODE and VIPCARDID
 * extras. dataInit posts them; its handler stores the returned array or null in data and calls
 * listInit. VIEWMODE is shared state: 0 is the plain list and 1 is selection. A long press on a
 * row switches to 1, while the back arrow or system back in mode 1 returns to 0 instead of
 * leaving. listInit shows the menu button only in mode 1, the adapter shows checkboxes only in
 * mode 1, and the menu opens only when there are rows.
 */
package com.lanvavex.shoppingguide.Customer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

public class CustomerFavProducts extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_turn;

    private AVLoadingIndicatorView indicator;
    private TextView nodata;
    private RecyclerView list;

    /**
     * Null until the first response, which getItemCount treats as zero rows.
     */
    private JsonArray data;
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private String vipcode;
    private String vipcardid;

    private ItemAdapter adapter;

    /**
     * 0 is the plain list and 1 is selection mode; onBindViewHolder and listInit both read it, so
     * change it only together with a listInit call.
     */
    private int VIEWMODE = 0;

    /*network*/
    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_favproducts);

        SysApplication.getInstance().addActivity(this);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        vipcode=getIntent().getStringExtra("VIPCODE");
        vipcardid=getIntent().getStringExtra("VIPCARDID");

        text_title = (TextView)findViewById(R.id.text_title) ;
        image_goback = (ImageView)findViewById(R.id.action_goBack);
        image_turn = (ImageView)findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.nodata);
        adapter = new ItemAdapter();
        list = (RecyclerView)findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .colorResId(R.color.dividercolor)
                        .sizeResId(R.dimen.dividersize)
                        .build());
        list.setAdapter(adapter);
        // Tells RecyclerView that adapter changes never change the list's own size.
        list.setHasFixedSize(true);

        toolbarInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only from mode 0; in mode 1, back just returns to the plain list and
        // redraws it.
        if(VIEWMODE==0)
        {
            super.onBackPressed();
        }
        else
        {
            VIEWMODE=0;
            listInit();
        }
    }

    private void toolbarInit()
    {
        text_title.setText("喜好商品");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as onBackPressed, so the toolbar arrow and system back behave alike.
                if(VIEWMODE==0)
                {
                    finish();
                }
                else
                {
                    VIEWMODE=0;
                    listInit();
                }
            }
        });
        // Its visibility is set by listInit, which shows it only in selection mode.
        image_turn.setImageResource(R.drawable.turnfront);
        image_turn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
    }

    private void dataInit()
    {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        // Each load builds new params and a new client, so repeated calls don't share request
        // state.
        params.put("vipcardid",vipcardid);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // While loading, only the indicator shows; the list and the empty text are hidden.
                indicator.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Only Ret_flag "1" keeps the returned array; any other value clears data so the
                // list shows as empty.
                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    data = object.get("TODO").getAsJsonArray();
                }else{
                    data = null;
                }

                listInit();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A failed request also clears data, so no stale rows remain after an error.
                data=null;
                listInit();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success or failure to hide the indicator and show the list again.
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.TODO, params, handler);
    }

    private void listInit()
    {
        // Shown only when VIEWMODE is 1, so the menu is only reachable during selection.
        image_turn.setVisibility(VIEWMODE==0 ? View.GONE : View.VISIBLE);

        // Rebinds every row so each one picks the checkbox visibility and long-press handling for
        // the current mode.
        adapter.notifyDataSetChanged();

        // Only shows the empty text and never hides it; hiding is left to onStart at the next
        // load, so switching modes with rows present leaves it unchanged.
        if(adapter.getItemCount()==0){
            nodata.setVisibility(View.VISIBLE);
        }
    }

    private void showMenu(){
        final CharSequence[] items = {"转为销售单","转为预售单"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // Shown only if the activity is not finishing, since showing a dialog on a finishing
        // activity can throw, and only when at least one row exists.
        if(!this.isFinishing()&&adapter.getItemCount()!=0) {
            alert.show();
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_favproducts_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {

            data.get(position).getAsJsonObject();

            if(VIEWMODE==0)
            {
                // In mode 0 the checkbox is hidden, and a long press enters selection mode.
                holder.check.setVisibility(View.GONE);

                holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Switches to selection, then listInit rebinds every row to show
                        // checkboxes and reveals the menu button.
                        VIEWMODE=1;
                        listInit();
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            }
            else
            {
                holder.check.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            // Null data or an array that prints as "[{}]" gives zero rows: one empty object is
            // treated as no data even though its size is 1.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }
    }

    /**
     * Caches the views of one inflated row so binding doesn't search the layout again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout root;
        private ImageView image;
        private TextView name;
        private TextView code;
        private TextView price;
        private TextView cas;
        private CheckBox check;

        public ItemViewHolder (View itemView) {
            super(itemView);

            root = (RelativeLayout) itemView.findViewById(R.id.root);
            image =(ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            code = (TextView) itemView.findViewById(R.id.code);
            price = (TextView) itemView.findViewById(R.id.price);
            cas = (TextView) itemView.findViewById(R.id.cas);
            check = (CheckBox) itemView.findViewById(R.id.check);
        }
    }

}
