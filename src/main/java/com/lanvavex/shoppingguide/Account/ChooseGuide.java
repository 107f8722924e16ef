/*
 * Shows the operators of the selected department, fetched from the server, as a checkable list and
 * returns the checked ones to the caller. onCreate reads the department, client and operator codes
 * from the stored company info and the caller's "SELECTED" codes, then guidedataInit posts the
 * request. On success makeData turns the JSON array into maps with name, code, img and a
 * "selected" flag, and viewInit hands them to GuideAdapter. Row taps flip that flag in the shared
 * data list and in selectedList, and the toolbar's finish icon passes the list to makeReturnData.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseGuide extends AppCompatActivity {

    private RecyclerView list;
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_ok;

    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AVLoadingIndicatorView indicator;
    private GuideAdapter adapter;

    /**
     * Codes the caller has already chosen, from the "SELECTED" extra; the adapter reads this list
     * on bind and adds or removes codes on every tap.
     */
    private ArrayList<String> selectedList;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate so the application-wide activity registry drops this
        // screen when it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_chooseguide);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_ok = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        // The key is read as "ClienCode", as it is stored.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        selectedList = getIntent().getStringArrayListExtra("SELECTED");
        list = (RecyclerView) findViewById(R.id.guidelist);
        toolbarInit();
        guidedataInit();
    }

    private void toolbarInit() {
        text_title.setText("选择导购");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image_ok.setVisibility(View.VISIBLE);
        image_ok.setImageResource(R.drawable.finish);
        image_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list may not have been loaded yet
                if (adapter != null) {
                    // adapter.data is the same list the row clicks rewrite, so it carries the
                    // current "selected" flags.
                    makeReturnData(adapter.data);
                }
            }
        });
    }

    /**
     * Keeps only rows whose "selected" flag is "1"; e.g. flags 1, 0, 1 return two maps. Every row
     * has the key, because makeData and the adapter always set it. The result goes back as "DATA"
     * with RESULT_OK and the screen closes.
     */
    private void makeReturnData(List<Map<String, String>> data) {
        List<Map<String, String>> intentData = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).get("selected").equals("1")) {
                intentData.add(data.get(i));
            }
        }
        Intent intent = new Intent();
        // The ArrayList of HashMaps is serializable, which the cast relies on to fit the extra.
        intent.putExtra("DATA", (Serializable) intentData);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds fresh params, handler and client on each call, so the retry button can call it again
     * without leftover state.
     */
    private void guidedataInit() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag of "1" builds the list; any other value does nothing, so the
                // loading indicator stays on screen.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    // The body is decoded with D.decode before parsing, and the operator records
                    // are read from the "Act_msg" array.
                    JsonArray array = ((JsonObject) parser.parse(D.decode(content))).get("Act_msg").getAsJsonArray();
                    makeData(array);
                    indicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(ChooseGuide.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                // Retry repeats the whole request; the dialog cannot be cancelled, so the user
                // must choose retry or exit.
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        guidedataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Showing a dialog for an activity that is finishing would fail, so it is skipped
                // then.
                if (!ChooseGuide.this.isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        // Timeout in milliseconds, 20 seconds.
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_DEPT_OPERATER, params, handler);
    }

    /**
     * Maps each JSON record to name/code/img and pre-marks the row whose OperaterID equals the
     * stored ClientOperaterID. For example, with a stored "07", only the record with OperaterID
     * "07" gets selected "1".
     */
    private void makeData(JsonArray array) {
        List<Map<String, String>> data = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            Map<String, String> map = new HashMap<>();
            map.put("name", object.get("Name").getAsString());
            map.put("code", object.get("OperaterID").getAsString());
            map.put("img", object.get("OperaterUrl").getAsString());
            if (object.get("OperaterID").getAsString().equals(DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"))) {
                map.put("selected", "1");
            } else {
                map.put("selected", "0");
            }
            data.add(map);
        }
        viewInit(data);
    }

    /**
     * Runs once per successful load; the adapter keeps the same list object, so later edits reach
     * makeReturnData.
     */
    private void viewInit(List<Map<String, String>> data) {
        adapter = new GuideAdapter(data);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);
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

    private class GuideAdapter extends RecyclerView.Adapter<GuideViewHolder> {

        private List<Map<String, String>> data;
        /**
         * The stored current operator; its row is always shown checked and cannot be unchecked.
         */
        private String currentcode;

        private GuideAdapter(List<Map<String, String>> data) {
            this.currentcode = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
            this.data = data;
        }

        @Override
        public GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_group_select_list, parent, false);
            return new GuideViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GuideViewHolder holder, final int position) {
            Map<String, String> temp = data.get(position);
            final String name = temp.get("name");
            final String code = temp.get("code");
            final String img = temp.get("img");
            String selected = temp.get("selected");
            holder.text_name.setText(name);
            U.displayAvatar(holder.image_avatar, img);
            // A row is checked if it is the current operator, was chosen by the caller, or was
            // already flagged in data.
            if (code.equals(currentcode) || selectedList.contains(code) || selected.equals("1")) {
                holder.check_select.setChecked(true);
            } else {
                holder.check_select.setChecked(false);
            }
            // Codes chosen by the caller get flag "1" written into data when the row is bound, so
            // makeReturnData returns them even if the user never taps them. This covers only rows
            // that have been bound.
            if (selectedList.contains(code)) {
                Map<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("code", code);
                map.put("img", img);
                map.put("selected", "1");
                data.set(position, map);
            }
            holder.layout_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current operator's row only shows a dialog and changes neither
                    // the checkbox nor the data.
                    if (code.equals(currentcode)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ChooseGuide.this);
                        alert.setMessage("不允许取消当前导购员！");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        if (!ChooseGuide.this.isFinishing()) {
                            alert.show();
                        }
                    } else {
                        // Toggles the box, then replaces the row map with a new one carrying the
                        // matching flag and adds the code to selectedList or removes it, so later
                        // binds and the returned data agree.
                        holder.check_select.setChecked(!holder.check_select.isChecked());
                        if (holder.check_select.isChecked()) {
                            Map<String, String> map = new HashMap<>();
                            map.put("name", name);
                            map.put("code", code);
                            map.put("img", img);
                            map.put("selected", "1");
                            data.set(position, map);
                            selectedList.add(code);
                        } else {
                            Map<String, String> map = new HashMap<>();
                            map.put("name", name);
                            map.put("code", code);
                            map.put("img", img);
                            map.put("selected", "0");
                            data.set(position, map);
                            selectedList.remove(code);
                        }
                    }
                }
            });
            // The checkbox itself ignores clicks, so only taps on layout_info go through the rules
            // above.
            holder.check_select.setClickable(false);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class GuideViewHolder extends RecyclerView.ViewHolder {

        private CheckBox check_select;
        private ImageView image_avatar;
        private TextView text_name;
        private LinearLayout layout_info;

        public GuideViewHolder(View itemView) {
            super(itemView);
            check_select = (CheckBox) itemView.findViewById(R.id.check_select);
            image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            layout_info = (LinearLayout) itemView.findViewById(R.id.layout_info);
            // Holders are never reused, so each row keeps its own views and the position and
            // holder captured by its click listener stay matched.
            setIsRecyclable(false);
        }
    }
}
