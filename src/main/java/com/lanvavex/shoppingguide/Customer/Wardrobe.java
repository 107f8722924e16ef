/*
 * Shows a member's wardrobe as three horizontal item lists, loaded by one POST request, with a
 * button that switches the request between the "sale" and "like" sets. onCreate reads company
 * codes from DB_Get and the member id from the intent, binds the views and attaches one
 * ItemAdapter per list, then dataInit sends the request. The response handler fills data_top,
 * data_mid and data_btm, and listInit hands them to the adapters and sets each no-data label.
 * Header taps show or hide each list panel, tracked by the isShown flags. Tapping an item loads
 * its image into that section's GestureImageView and hides the panel.
 */
package com.lanvavex.shoppingguide.Customer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.GestureImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class Wardrobe extends AppCompatActivity {

    private ImageView image_goback;
    private TextView text_title, text_subtitle, action_change;
    private String deptcode, clientcode, clientoperaterid, vipcode;
    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AVLoadingIndicatorView indicator;
    private LinearLayout layout_content;
    private LinearLayout act_top, act_mid, act_btm;
    private RecyclerView lst_top, lst_mid, lst_btm;
    private RelativeLayout layout_top, layout_mid, layout_btm;
    private TextView nodata_top, nodata_mid, nodata_btm;

    /**
     * Stay null until the first response arrives; listInit and getItemCount both treat null as
     * empty.
     */
    private JsonArray data_top, data_mid, data_btm;
    /**
     * Either "sale" or "like"; it is sent as the request's type parameter and picks the subtitle
     * text.
     */
    private String type = "sale";
    private ItemAdapter adapter_top, adapter_mid, adapter_btm;

    private FrameLayout layout_root;
    private GestureImageView iv_top, iv_mid, iv_btm;

    /**
     * Mirror whether each list panel is showing; starting at false means the first header tap
     * makes the panel visible.
     */
    private boolean isShown_top = false, isShown_mid = false, isShown_btm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_wardrobe);
        // Registered here and removed again in onDestroy, so the application only tracks live
        // instances.
        SysApplication.getInstance().addActivity(this);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        vipcode = getIntent().getStringExtra("VIPID");

        text_title = (TextView) findViewById(R.id.text_title);
        text_subtitle = (TextView) findViewById(R.id.text_lefttime);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        action_change = (TextView) findViewById(R.id.text_pos1);
        layout_content = (LinearLayout) findViewById(R.id.layout_content);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        layout_top = (RelativeLayout) findViewById(R.id.layout_top);
        layout_mid = (RelativeLayout) findViewById(R.id.layout_mid);
        layout_btm = (RelativeLayout) findViewById(R.id.layout_btm);
        nodata_top = (TextView) findViewById(R.id.nodata_top);
        nodata_mid = (TextView) findViewById(R.id.nodata_mid);
        nodata_btm = (TextView) findViewById(R.id.nodata_btm);
        lst_top = (RecyclerView) findViewById(R.id.lst_top);
        lst_mid = (RecyclerView) findViewById(R.id.lst_mid);
        lst_btm = (RecyclerView) findViewById(R.id.lst_btm);
        act_top = (LinearLayout) findViewById(R.id.act_top);
        act_mid = (LinearLayout) findViewById(R.id.act_mid);
        act_btm = (LinearLayout) findViewById(R.id.act_btm);
        // Each section scrolls sideways, one row of items per section.
        lst_top.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        lst_mid.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        lst_btm.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The index 0, 1 or 2 tells the adapter which image view and panel a tapped item targets.
        adapter_top = new ItemAdapter(0);
        adapter_mid = new ItemAdapter(1);
        adapter_btm = new ItemAdapter(2);
        lst_top.setAdapter(adapter_top);
        lst_mid.setAdapter(adapter_mid);
        lst_btm.setAdapter(adapter_btm);

        layout_root = (FrameLayout) findViewById(R.id.layout_root);
        iv_top = (GestureImageView) findViewById(R.id.iv_top);
        iv_mid = (GestureImageView) findViewById(R.id.iv_mid);
        iv_btm = (GestureImageView) findViewById(R.id.iv_btm);

        // The views must be bound before dataInit, because its callbacks touch them; toolbarInit
        // reads type for the subtitle.
        dataInit();
        toolbarInit();
        controllerInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With handler null, every pending callback fails its identity check, so a response that
        // arrives after destroy leaves the views alone.
        handler = null;
        SysApplication.getInstance().removeActivity(this);
    }

    private void dataInit() {
        // The parameters are rebuilt on each call, so a reload after switching sends the current
        // type.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        params.put("type", type);

        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // Only the handler created by the latest dataInit call may update the views;
                // callbacks from a request it replaced return here.
                if (this != Wardrobe.this.handler) return;

                // Content and image area are hidden while loading; onFinish shows them again.
                layout_content.setVisibility(View.GONE);
                layout_root.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (this != Wardrobe.this.handler) return;

                // A Ret_flag of "1" means success; the three arrays are read from array1, array2
                // and array3 for the top, middle and bottom sections.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    data_top = object.get("array1").getAsJsonArray();
                    data_mid = object.get("array2").getAsJsonArray();
                    data_btm = object.get("array3").getAsJsonArray();
                } else {
                    // Any other flag leaves every section empty, so the no-data labels show.
                    data_top = new JsonArray();
                    data_mid = new JsonArray();
                    data_btm = new JsonArray();
                }

                // Runs for both branches, so the adapters always receive the latest arrays.
                listInit();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if (this != Wardrobe.this.handler) return;

                // A failed request is shown the same way as an empty result.
                data_top = new JsonArray();
                data_mid = new JsonArray();
                data_btm = new JsonArray();

                listInit();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (this != Wardrobe.this.handler) return;

                // Runs after success or failure, so the loading indicator never stays on.
                layout_content.setVisibility(View.VISIBLE);
                layout_root.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }
        };

        // A new client is made for each load, with a 20000 ms (20 s) timeout.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_WARDROBE, params, handler);
    }

    private void toolbarInit() {
        text_title.setText("会员衣橱");
        text_subtitle.setVisibility(View.VISIBLE);
        // The subtitle tracks type; toolbarInit and the switch handler use the same rule.
        text_subtitle.setText(type.equals("sale") ? "TA买过的" : "TA喜欢的");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        action_change.setVisibility(View.VISIBLE);
        action_change.setText("切换");
        action_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the enlarged images from the previous set so they don't stay over data of
                // the other type.
                iv_top.setImageBitmap(null);
                iv_mid.setImageBitmap(null);
                iv_btm.setImageBitmap(null);
                // Flips the type, e.g. "sale" becomes "like" and a second tap brings back "sale".
                type = type.equals("sale") ? "like" : "sale";
                text_subtitle.setText(type.equals("sale") ? "TA买过的" : "TA喜欢的");
                // dataInit installs a new handler, so a still-pending response for the old type is
                // ignored.
                dataInit();
            }
        });
    }

    private void controllerInit() {
        act_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with isShown_top false the panel is set VISIBLE and the flag becomes
                // true; the next tap hides it again.
                layout_top.setVisibility(isShown_top ? View.GONE : View.VISIBLE);
                isShown_top = !isShown_top;
            }
        });

        act_mid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_mid.setVisibility(isShown_mid ? View.GONE : View.VISIBLE);
                isShown_mid = !isShown_mid;
            }
        });

        act_btm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_btm.setVisibility(isShown_btm ? View.GONE : View.VISIBLE);
                isShown_btm = !isShown_btm;
            }
        });
    }

    private void listInit() {
        // setData calls notifyDataSetChanged, so each list redraws right away.
        adapter_top.setData(data_top);
        adapter_mid.setData(data_mid);
        adapter_btm.setData(data_btm);

        // an empty array, or one holding only an empty object, counts as no data
        nodata_top.setVisibility(data_top == null || data_top.size() == 0 || data_top.toString().equals("[{}]") ? View.VISIBLE : View.GONE);
        nodata_mid.setVisibility(data_mid == null || data_mid.size() == 0 || data_mid.toString().equals("[{}]") ? View.VISIBLE : View.GONE);
        nodata_btm.setVisibility(data_btm == null || data_btm.size() == 0 || data_btm.toString().equals("[{}]") ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds one section's JsonArray to item cards; where decides which image view and panel a tap
     * acts on.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private JsonArray data;
        private int where;

        private ItemAdapter(int where) {
            this.where = where;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_wardrobe_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Each element must be an object with imgurl, specification, colorname and inputdate
            // read as strings.
            JsonObject temp = data.get(position).getAsJsonObject();
            final String image = temp.get("imgurl").getAsString();
            String code = temp.get("specification").getAsString();
            String color = temp.get("colorname").getAsString();
            String date = temp.get("inputdate").getAsString();

            // An empty URL skips loading, so no request is made for items without a picture.
            if (!image.equals(""))
                U.displayActivityImage(holder.image, image);
            // For example, specification "S01" and colorname "Black" show as "S01-Black".
            holder.codecolor.setText(code + "-" + color);
            holder.date.setText(date);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GestureImageView imageView;
                    RelativeLayout layout;
                    // Any value other than 0, 1 or 2 falls back to the top section.
                    switch (where) {
                        case 0:
                            imageView = iv_top;
                            layout = layout_top;
                            // The panel is hidden below, so the flag is reset to keep the next
                            // header tap in step and reopen it.
                            isShown_top = false;
                            break;
                        case 1:
                            imageView = iv_mid;
                            layout = layout_mid;
                            isShown_mid = false;
                            break;
                        case 2:
                            imageView = iv_btm;
                            layout = layout_btm;
                            isShown_btm = false;
                            break;
                        default:
                            imageView = iv_top;
                            layout = layout_top;
                            isShown_top = false;
                    }
                    // The three image views share layout_root, so bringing this one forward puts
                    // the tapped item's picture above the other sections' images.
                    imageView.bringToFront();
                    U.displayActivityImage(imageView, image);
                    layout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Null and "[{}]" give 0, the same rule listInit uses for the no-data labels; for
            // example, "[{}]" gives no cards though size() is 1.
            return data == null || data.toString().equals("[{}]") ? 0 : data.size();
        }

        public void setData(JsonArray data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the card's views, looked up once when the card is inflated.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;
        private ImageView image;
        private TextView codecolor, date;

        public ItemViewHolder(View itemView) {
            super(itemView);

            root = (LinearLayout) itemView.findViewById(R.id.root);
            image = (ImageView) itemView.findViewById(R.id.image);
            codecolor = (TextView) itemView.findViewById(R.id.codecolor);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
