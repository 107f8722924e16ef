/*
 * Lists the items returned for one series id as cards, and opens a gallery of a card's images when
 * it is tapped. onCreate reads the series name and id from the launching Intent and three company
 * values from the SelectedCompanyInfo store. It then sets up the toolbar and posts a single
 * request. A response whose Ret_flag is "1" is turned into a list of maps (name, count, image
 * array) that the inner adapter binds; any other outcome hides the loading indicator and shows the
 * no-data hint. The activity registers itself with SysApplication when created and unregisters
 * when destroyed.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.etiennelawlor.imagegallery.library.activities.ImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayGuideSerial extends AppCompatActivity {

    private ImageView image_goback;
    private TextView text_title;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;
    /**
     * title comes from the Intent extra "name" and id from "id"; getStringExtra gives null when an
     * extra is absent.
     */
    private String title;
    private String id;
    /**
     * Company values are read once in onCreate and sent with the series request.
     */
    private String clientcode;
    private String clientoperaterid;
    private String deptcode;
    /**
     * Request objects are rebuilt on each call to getDisplaySerialData and only kept here as
     * fields.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate so the application-wide registry does not
        // keep holding this destroyed activity.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_displayguideserial);

        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        list = (RecyclerView) findViewById(R.id.list);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        title = getIntent().getStringExtra("name");
        id = getIntent().getStringExtra("id");
        // The stored key is spelled ClienCode, the same as in EndApproveFg, and the lookup only
        // works with that exact spelling.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");

        // title must already be read when toolbatInit runs, because it copies title into
        // text_title.
        toolbatInit();
        getDisplaySerialData();
    }

    /**
     * Shows the back arrow, which only finishes this activity.
     */
    private void toolbatInit() {
        text_title.setText(title);
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The list is hidden and the indicator is shown until a callback runs; the callbacks then
     * decide between showing the list and showing the no-data hint.
     */
    private void getDisplaySerialData() {
        list.setVisibility(View.GONE);
        indicator.setVisibility(View.VISIBLE);
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("deptcode", deptcode);
        params.put("srid", id);
        // Page 1 with a page size of 1000, so the whole series is expected in one response and no
        // later page is ever requested.
        params.put("pagenum", "1");
        params.put("pagecount", "1000");

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag is read from the raw content, while the array is parsed from
                // D.decode(content); any flag other than "1" is handled like a failure.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    list.setVisibility(View.VISIBLE);
                    indicator.setVisibility(View.GONE);
                    JsonParser parser = new JsonParser();
                    JsonArray array = ((JsonObject) parser.parse(D.decode(content)))
                            .getAsJsonArray("UserInfo_msg");
                    makeDisplaySerialData(array);
                } else {
                    indicator.setVisibility(View.GONE);
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                indicator.setVisibility(View.GONE);
                findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout is 1000 * 20 = 20 000 ms.
        client.setTimeout(1000 * 20);
        client.post(API.GET_SHOW_ROOWFAB_ITEM, params, handler);
    }

    /**
     * Each element's ImgItemName, maxnum (kept as a string) and ImgUrl array are stored under the
     * keys name, num and img. onBindViewHolder reads those keys back with matching casts, so a key
     * or type changed here must also be changed there.
     */
    private void makeDisplaySerialData(final JsonArray array) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            Map<String, Object> map = new HashMap<>();
            map.put("name", object.get("ImgItemName").getAsString());
            map.put("num", object.get("maxnum").getAsString());
            map.put("img", object.get("ImgUrl").getAsJsonArray());
            data.add(map);
        }
        showList(data);
    }

    private void showList(List<Map<String, Object>> data) {
        // The layout manager and adapter are attached only once data exists, so the RecyclerView
        // has no adapter while the request is in flight.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DisplayGuideSerialAdapter(data));
    }

    /**
     * onPause, onResume and dispatchTouchEvent only call through to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Binds the map list built by makeDisplaySerialData, one card per map, in the same order as
     * the response array.
     */
    private class DisplayGuideSerialAdapter extends RecyclerView.Adapter<DisplayGuideSerialViewHolder> {

        final List<Map<String, Object>> data;

        public DisplayGuideSerialAdapter(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public DisplayGuideSerialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DisplayGuideSerialViewHolder(
                    LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_displayguide_item, parent, false));
        }

        @Override
        public void onBindViewHolder(DisplayGuideSerialViewHolder holder, final int position) {
            final String name = (String) data.get(position).get("name");
            final String num = (String) data.get(position).get("num");
            final JsonArray imgs = (JsonArray) data.get(position).get("img");

            holder.text_name.setText(name);
            // The count line is 共 N 张 with N taken from maxnum; for example, maxnum "12" gives 共
            // 12 张.
            holder.text_date.setText("共 " + num + " 张");
            // The cover is the imgurl of the first element of the item's image array.
            U.displayChatImage(holder.image_cover, imgs.get(0)
                    .getAsJsonObject().get("imgurl").getAsString());

            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery list is built at tap time from every imgurl, in array order, so
                    // the cover image comes first.
                    ArrayList<String> images = new ArrayList<String>();
                    for (int i = 0; i < imgs.size(); i++) {
                        images.add(imgs.get(i).getAsJsonObject().get("imgurl").getAsString());
                    }

                    Intent intent = new Intent(DisplayGuideSerial.this, ImageGalleryActivity.class);
                    intent.putStringArrayListExtra("images", images);
                    intent.putExtra("title", name);
                    // type 2 and clientcode are passed to ImageGalleryActivity along with the
                    // image list and the item name as title.
                    intent.putExtra("type", 2);
                    intent.putExtra("clientcode", clientcode);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Looks up the four item views once per inflated row, so binding does not repeat findViewById.
     */
    private class DisplayGuideSerialViewHolder extends RecyclerView.ViewHolder {

        final TextView text_name;
        final TextView text_date;
        final ImageView image_cover;
        final CardView layout_content;

        public DisplayGuideSerialViewHolder(View itemView) {
            super(itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_date = (TextView) itemView.findViewById(R.id.text_date);
            image_cover = (ImageView) itemView.findViewById(R.id.image_cover);
            layout_content = (CardView) itemView.findViewById(R.id.layout_content);
        }
    }
}
