/*
 * Fetches the display guide entries for the selected company, operator and department in one
 * request of up to 1000 items, copies each JSON entry into a string map and shows the maps as
 * cards in a RecyclerView. Tapping a card opens DisplayGuideSerial with that entry's name and id.
 * While the request runs, the list is hidden and the indicator shown. A reply whose Ret_flag is
 * not "1" shows the no-data hint, and a network failure offers a retry or leaving the screen.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

public class DisplayGuide extends AppCompatActivity {
    private ImageView image_goback;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private TextView text_title;
    /**
     * Read from the stored SelectedCompanyInfo row in onCreate and sent with every request.
     */
    private String clientcode, clientoperaterid, deptcode;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_displayguide);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        list = (RecyclerView) findViewById(R.id.list);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        toolbatInit();
        // The toolbar and the stored codes must be set before getDisplayData, which sends the
        // codes.
        getDisplayData();
    }

    private void toolbatInit() {
        text_title.setText("陈列指南");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getDisplayData() {
        // Each call starts from the loading state, so a retry hides the old list and shows the
        // indicator again.
        list.setVisibility(View.GONE);
        indicator.setVisibility(View.VISIBLE);
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("deptcode", deptcode);
        params.put("pagenum", "1");
        // Page 1 with 1000 per page asks for every entry at once; no later page is ever requested.
        params.put("pagecount", "1000");
        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // On success the hint and indicator are hidden and the UnUseClient_msg array is
                // turned into list data.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    findViewById(R.id.hint_nodata).setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    indicator.setVisibility(View.GONE);
                    JsonParser parser = new JsonParser();
                    JsonArray array = ((JsonObject) parser.parse(D.decode(content))).getAsJsonArray("UnUseClient_msg");
                    makeDisplayData(array);
                } else {
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    indicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(DisplayGuide.this);
                alert.setMessage(R.string.networkfailure);
                // The dialog can't be dismissed, so the user must choose between retrying and
                // closing the screen.
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reruns the whole request, including the reset to the loading
                        // state.
                        getDisplayData();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The dialog is shown only while the activity is not finishing, because it needs a
                // live window.
                if (!DisplayGuide.this.isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_SHOW_ROOWFAB, params, handler);
    }

    /**
     * Copies five fields from each JSON entry into a map under shorter keys (SRid to id, SRname to
     * name, SRtype to type, inputdate to date, SRmainimgurl to cover); an empty array gives an
     * empty list.
     */
    private void makeDisplayData(JsonArray array) {
        final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", object.get("SRid").getAsString());
            map.put("name", object.get("SRname").getAsString());
            map.put("type", object.get("SRtype").getAsString());
            map.put("date", object.get("inputdate").getAsString());
            map.put("cover", object.get("SRmainimgurl").getAsString());
            data.add(map);
        }
        showList(data);
    }

    private void showList(final List<Map<String, String>> data) {
        // Each call sets a new layout manager and adapter, so a later successful request replaces
        // the whole list; the layout manager is the app's own class from its View package.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DisplayGuideAdapter(data));
    }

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
     * Holds the row views; layout_content is the card that takes the click.
     */
    private class DisplayGuideViewHolder extends RecyclerView.ViewHolder {
        final TextView text_name, text_date;
        final ImageView image_cover;
        final CardView layout_content;

        public DisplayGuideViewHolder(View itemView) {
            super(itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_date = (TextView) itemView.findViewById(R.id.text_date);
            image_cover = (ImageView) itemView.findViewById(R.id.image_cover);
            layout_content = (CardView) itemView.findViewById(R.id.layout_content);
        }
    }

    private class DisplayGuideAdapter extends RecyclerView.Adapter<DisplayGuideViewHolder> {
        final List<Map<String, String>> data;

        public DisplayGuideAdapter(List<Map<String, String>> data) {
            this.data = data;
        }

        @Override
        public DisplayGuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DisplayGuideViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_displayguide_item, parent, false));
        }

        @Override
        public void onBindViewHolder(DisplayGuideViewHolder holder, int position) {
            // name and id are final so the click listener below can capture them.
            final String name = data.get(position).get("name");
            final String id = data.get(position).get("id");
            String date = data.get(position).get("date");
            String cover = data.get(position).get("cover");
            holder.text_name.setText(name);
            holder.text_date.setText(date);
            // The cover URL is handed to U.displayChatImage along with the row's image view.
            U.displayChatImage(holder.image_cover, cover);
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card opens DisplayGuideSerial, passing the entry's name and id as
                    // extras.
                    Intent intent = new Intent(DisplayGuide.this, DisplayGuideSerial.class);
                    intent.putExtra("name", name);
                    intent.putExtra("id", id);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per map built by makeDisplayData.
            return data.size();
        }
    }
}
