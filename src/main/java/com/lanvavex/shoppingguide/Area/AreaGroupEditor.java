/*
 * Lets the user create or rename a shop group and choose which shops belong to it. onCreate reads
 * the company codes and the AREA and NAMES extras sent by AreaGroup, then dataInit loads every
 * shop with its "stat" flag for that area into mAllData, decoding each "deptname" in place. The
 * adapter shows either mAllData or a filtered array built by doSearch. The filtered array holds
 * the same JsonObject instances, so ticking a checkbox also updates "stat" in mAllData. The save
 * button runs checkName, which checks the name against NAMES, and then saveGroup, which posts the
 * checked deptcodes and returns RESULT_OK on success.
 */
package com.lanvavex.shoppingguide.Area;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class AreaGroupEditor extends AppCompatActivity {
    /**
     * Group names already listed on the calling screen, used only for the duplicate check in
     * checkName.
     */
    private ArrayList<String> namesIntent;
    /**
     * areaIntent is "" for a new group and the current name when editing; it is sent as "area"
     * both when loading and when saving.
     */
    private String areaIntent, deptcode, clientcode, clientoperaterid;
    private TextView tvTitle;
    private ImageView ivBack, ivSave;
    private EditText etName;
    private LinearLayout mLayoutSearch;
    private EditText mEdtSearch;
    private AVLoadingIndicatorView mIndicator;
    private RecyclerView mList;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private ItemAdapter mAdapter;
    /**
     * The full decoded shop list with live "stat" flags. It stays null until the load succeeds,
     * and both doSearch and saveGroup handle that case.
     */
    private JsonArray mAllData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_groupeditor);
        tvTitle = this.findViewById(R.id.text_title);
        ivBack = this.findViewById(R.id.action_goBack);
        ivSave = this.findViewById(R.id.action_pos1);
        etName = this.findViewById(R.id.input);
        mLayoutSearch = this.findViewById(R.id.layout_search);
        mEdtSearch = this.findViewById(R.id.edt_search);
        mAdapter = new ItemAdapter();
        mIndicator = this.findViewById(R.id.indicator);
        mList = this.findViewById(R.id.list);
        mList.setNestedScrollingEnabled(false);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mList.setAdapter(mAdapter);
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        areaIntent = getIntent().getStringExtra("AREA");
        namesIntent = getIntent().getStringArrayListExtra("NAMES");
        etName.setText(areaIntent);
        // The name field is locked for "重点关注", so checkName receives the unchanged name and the
        // duplicate check passes because it equals areaIntent.
        etName.setEnabled(!areaIntent.equals("重点关注"));
        toolbarInit();
        dataInit();
        mEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed and upper-cased to match the upper-cased pinyin string in
                // doSearch; upper-casing leaves Chinese characters unchanged.
                doSearch(s.toString().trim().toUpperCase());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * An empty query, or a list that has not loaded yet, restores mAllData, and a null mAllData
     * shows no rows. Otherwise a new array keeps each shop whose decoded deptname or upper-cased
     * D.getAllPinyin value contains the query. For example, typing "ab" becomes "AB" and matches a
     * row whose pinyin value contains "AB" even when the name itself does not.
     */
    private void doSearch(String searchContent) {
        if (TextUtils.isEmpty(searchContent) || mAllData == null) {
            mAdapter.setData(mAllData);
            mAdapter.notifyDataSetChanged();
        } else {
            JsonArray jsonArray = new JsonArray();
            for (JsonElement jsonElement : mAllData) {
                String name = jsonElement.getAsJsonObject().get("deptname").getAsString();
                // Rows with an empty name are never matched by a non-empty query.
                if (!TextUtils.isEmpty(name)) {
                    String namePy = D.getAllPinyin(name).toUpperCase();
                    if (name.contains(searchContent) || namePy.contains(searchContent)) {
                        jsonArray.add(jsonElement);
                    }
                }
            }
            mAdapter.setData(jsonArray);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void toolbarInit() {
        tvTitle.setText("分组编辑");
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivSave.setVisibility(View.VISIBLE);
        ivSave.setImageResource(R.drawable.finish);
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkName();
            }
        });
    }

    private void dataInit() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("area", areaIntent);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    mAllData = object.get("dcgroup_msg").getAsJsonArray();
                    // Each name is decoded once here and written back over the stored value, so
                    // the adapter, doSearch and the save step all read the decoded name.
                    for (JsonElement jsonElement : mAllData) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        jsonElement.getAsJsonObject().addProperty("deptname", D.decode(jsonObject.get("deptname").getAsString()));
                    }
                    mAdapter.setData(mAllData);
                    mAdapter.notifyDataSetChanged();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(AreaGroupEditor.this);
                alert.setCancelable(false);
                alert.setMessage(error.getMessage());
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                // Cancel only dismisses the dialog, leaving the editor open with whatever list it
                // already had, which may be none.
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The spinner is hidden after either outcome.
                mIndicator.setVisibility(View.GONE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_DC_HOME_DEPT_GROP_LIST, params, handler);
    }

    /**
     * Spaces are removed from the whole name, not only the ends, so "A B" becomes "AB". A new
     * group (empty areaIntent) fails on any existing name; a rename may keep its own name but
     * fails on another group's name. A name left empty after stripping shows the prompt, and any
     * other name goes to saveGroup.
     */
    private void checkName() {
        String groupName = etName.getText().toString().trim().replace(" ", "");
        if (TextUtils.isEmpty(areaIntent)) {
            if (namesIntent.contains(groupName)) {
                alertExist();
                return;
            }
        } else {
            if (!areaIntent.equals(groupName) && namesIntent.contains(groupName)) {
                alertExist();
                return;
            }
        }
        if (TextUtils.isEmpty(groupName)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("请输入长度大于零小于十的分组名！");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) {
                alert.show();
            }
        } else {
            groupName = groupName.replace(" ", "");
            saveGroup(groupName);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        private JsonArray mData;

        public void setData(JsonArray data) {
            mData = data;
        }

        public JsonArray getData() {
            return mData;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.area_groupeditor_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            // Each row must carry "deptname" and "stat"; a stat of "1" shows as checked.
            JsonObject temp = mData.get(position).getAsJsonObject();
            String deptname = temp.get("deptname").getAsString();
            String stat = temp.get("stat").getAsString();
            holder.checkBox.setText(deptname);
            holder.checkBox.setChecked(stat.equals("1"));
            // Writes the new state into the row's JsonObject, which is shared with mAllData, so
            // saveGroup also sees selections made while a search filter is active.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read when the box changes rather than captured at bind time,
                    // because the holder may have moved since it was bound.
                    int n = holder.getLayoutPosition();
                    mData.get(n).getAsJsonObject().addProperty("stat", isChecked ? "1" : "0");
                }
            });
        }

        @Override
        public int getItemCount() {
            // A single empty object, "[{}]", is treated as having no rows.
            return (mData == null || mData.toString().equals("[{}]")) ? 0 : mData.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private CheckBox checkBox;

            public ItemViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkbox);
            }
        }
    }

    private void alertExist() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("该分组已存在！");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Builds depts from every checked deptcode, each followed by a comma, so checked codes 01 and
     * 05 give "01,05,". If nothing is checked or no list has loaded, a prompt is shown instead of
     * posting. The request sends the old name as "area" and the new one as "alarea"; on Ret_flag
     * "1" it returns RESULT_OK, which makes AreaGroup reload.
     */
    private void saveGroup(final String newname) {
        String depts = "";
        for (JsonElement element : mAllData == null ? new JsonArray() : mAllData) {
            // stat is stored as the string "1" or "0"; Gson's getAsInt parses such numeric
            // strings.
            if (element.getAsJsonObject().get("stat").getAsInt() == 1) {
                depts = depts + element.getAsJsonObject().get("deptcode").getAsString() + ",";
            }
        }
        if (depts.equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("请选择分组成员！");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) {
                alert.show();
            }
        } else {
            final ProgressDialog progress = new ProgressDialog(this);
            // Not cancelable: it is shown in onStart and dismissed in onFinish, so it stays up for
            // the whole request.
            progress.setCancelable(false);
            progress.setMessage("正在保存分组...");
            params = D.getCommonParams(getApplicationContext());
            params.put("deptcode", deptcode);
            params.put("clientcode", clientcode);
            params.put("clientoperaterid", clientoperaterid);
            params.put("depts", depts);
            params.put("area", areaIntent);
            params.put("alarea", newname);
            handler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    AlertDialog.Builder alert = new AlertDialog.Builder(AreaGroupEditor.this);
                    alert.setCancelable(false);
                    alert.setMessage(error.getMessage());
                    alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry rebuilds depts from the current checkbox selection and posts
                            // again with the same new name.
                            saveGroup(newname);
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    progress.show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    progress.dismiss();
                }
            };
            client = new AsyncHttpClient();
            client.setSSLSocketFactory(D.getSSLSocketFactory());
            client.post(API.SAV_DEPT_GROP, params, handler);
        }
    }
}
