/*
 * Loads and shows one category of customer records, chosen by the MODE intent extra, as expandable
 * groups. onCreate reads the intent extras and the stored company info, then calls toolbarInit and
 * dataInit in that order. toolbarInit turns MODE into the request type ARGS and sets the title,
 * and dataInit posts the request. The response handler switches between the loading indicator, the
 * empty-state text and the list, then either builds the adapter through listInit or shows a
 * retry/exit dialog. The nested adapter reads each group and child straight from the JSON array,
 * and tapping a child opens CustomerDynamic with that record's code.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

/**
 * Screen for one customer category; a retry rebuilds the request, handler and client from the
 * current field values.
 */
public class CustomerTypeList extends AppCompatActivity {
    //  控件
    private TextView title, nodata;
    private ImageView back;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;
    private ProgressDialog progress;
    //  网络请求
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    //  其他参数
    private String deptcode, clientcode, MODE, CODE, CODE_O, ARGS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_typelist);
        SysApplication.getInstance().addActivity(this);
        // MODE must be present: toolbarInit switches on it, and a switch on a null String throws
        // NullPointerException.
        MODE = getIntent().getStringExtra("MODE");
        CODE = getIntent().getStringExtra("CODE");
        // Stored operator id; it replaces CODE below when the CODE extra is missing.
        CODE_O = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.nodata);
        list = (RecyclerView) findViewById(R.id.list);
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在验证会员资料...");
        deptcode = getIntent().getStringExtra("DEPT");
        // A DEPT extra overrides the department stored for the selected company.
        if (deptcode == null) deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        if (CODE == null) CODE = CODE_O;
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        // toolbarInit must run first, because dataInit puts ARGS into the request as "type".
        toolbarInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        // An unrecognised MODE matches no case, so ARGS stays null, the title keeps its layout
        // text, and the request goes out with a null type.
        switch (MODE) {
            case "ARR":
                ARGS = "VipToShop";
                title.setText("到店会员");
                break;
            case "MNS":
                ARGS = "VipWarning";
                title.setText("流失会员");
                break;
            case "PRE":
                ARGS = "VipVisIted";
                title.setText("待回访会员");
                break;
            case "BIR":
                ARGS = "VipBirthday";
                title.setText("生日会员");
                break;
            case "NDHY":
                ARGS = "ExclusiveVip";
                title.setText("年度会员");
                break;
            default:
                break;
        }
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void dataInit() {
        // Parameters are rebuilt on each call, so a retry from the failure dialog sends the
        // current field values again.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", CODE);
        params.put("type", ARGS);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // While the request runs, both the empty text and the list are hidden behind the
                // indicator.
                indicator.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                // The list is shown only when nodata is not visible, so an empty result marked by
                // listInit keeps the list hidden.
                if (nodata.getVisibility() != View.VISIBLE) list.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // A Ret_flag of "1" means success and the UserInfo_msg array feeds the list. Any
                // other flag sends the decoded Ret_msg to onFailure with a null error, so the
                // dialog shows the server's message.
                if (D.getSingleKey(result, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(result);
                    listInit(object.get("UserInfo_msg").getAsJsonArray());
                } else onFailure(null, D.decode(D.getSingleKey(result, "Ret_msg")));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A failure first switches the screen to its empty state, and then asks the user
                // to retry or leave.
                listInit(null);
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerTypeList.this);
                alert.setCancelable(false);
                // With a null error (the server-rejection path above), the dialog falls back to
                // the content text.
                alert.setMessage(error != null ? error.getMessage() : content);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry calls dataInit again, which creates a new params object, handler
                        // and client, and posts again.
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The dialog is skipped once the activity is finishing, so it is never attached to
                // a closing window.
                if (!isFinishing()) alert.show();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is in milliseconds, so it is 20 seconds.
        client.setTimeout(20000);
        client.post(API.GET_SORT_VIP_INFO, params, handler);
    }

    private void listInit(JsonArray data) {
        // A null array (the failure path) and an array holding one empty object, "[{}]", both
        // count as no data.
        if (data == null || data.toString().equals("[{}]")) {
            nodata.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            RecyclerViewExpandableItemManager itemManager = new RecyclerViewExpandableItemManager(null);
            // Every group starts expanded, so all records are visible at first.
            itemManager.setDefaultGroupsExpandedState(true);
            itemManager.attachRecyclerView(list);
            ListAdapter adapter = new ListAdapter(data);
            // Stable ids come from getGroupId and getChildId below.
            adapter.setHasStableIds(true);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
            // The RecyclerView gets the manager's wrapped adapter, not ListAdapter directly, so
            // the manager handles expand and collapse.
            list.setAdapter(itemManager.createWrappedAdapter(adapter));
        }
    }

    private void goVipDynamic(String code) {
        Intent intent = new Intent();
        intent.setClass(this, CustomerDynamic.class);
        intent.putExtra("VIPCODE", code);
        startActivity(intent);
    }

    private class ListAdapter extends AbstractExpandableItemAdapter<GroupViewHolder, ChildViewHolder> {
        private JsonArray data;

        private ListAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public int getGroupCount() {
            return data.size();
        }

        @Override
        public int getChildCount(int groupPosition) {
            // The child count comes from "num", not from the length of the "vip" array. Children
            // are fetched from "vip" by index, so "num" must not exceed that array's length.
            return data.get(groupPosition).getAsJsonObject().get("num").getAsInt();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The id is the class name's hash with integer division by 100, which truncates. For
            // example, hashes 12345 and 12399 both give 123, so different names can share an id.
            return data.get(groupPosition).getAsJsonObject().get("classname").getAsString().hashCode() / 100;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            JsonObject temp = data.get(groupPosition).getAsJsonObject().get("vip").getAsJsonArray().get(childPosition).getAsJsonObject();
            // The id key combines the card id with both positions; card "A" at group 0, child 2
            // gives "A{0|2}", which is then hashed and divided by 100 like the group id.
            return (temp.get("vipcardid").getAsString() + "{" + groupPosition + "|" + childPosition + "}").hashCode() / 100;
        }

        @Override
        public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, @IntRange(from = -8388608L, to = 8388607L) int viewType) {
            View view = LayoutInflater.from(CustomerTypeList.this).inflate(R.layout.customer_typelist_item_group, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, @IntRange(from = -8388608L, to = 8388607L) int viewType) {
            View view = LayoutInflater.from(CustomerTypeList.this).inflate(R.layout.customer_typelist_item_child, parent, false);
            return new ChildViewHolder(view);
        }

        @Override
        public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, @IntRange(from = -8388608L, to = 8388607L) int viewType) {
            JsonObject temp = data.get(groupPosition).getAsJsonObject();
            String type = temp.get("classname").getAsString();
            int num = temp.get("num").getAsInt();
            // The expand-state flags come from the expandable manager and tell whether this group
            // is expanded and whether that state has changed.
            int state = holder.getExpandStateFlags();
            holder.itemView.setClickable(true);
            holder.type.setText(type + "（" + num + "人）");
            // The icon is reset only when the update flag is set. An expanded group gets
            // status_collapsed and a collapsed group gets status_expanded.
            if ((state & RecyclerViewExpandableItemManager.STATE_FLAG_IS_UPDATED) != 0) {
                int stateRes;
                if ((state & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED) != 0)
                    stateRes = R.drawable.status_collapsed;
                else stateRes = R.drawable.status_expanded;
                holder.state.setImageResource(stateRes);
            }
        }

        @Override
        public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition, @IntRange(from = -8388608L, to = 8388607L) int viewType) {
            JsonObject temp = data.get(groupPosition).getAsJsonObject().get("vip").getAsJsonArray().get(childPosition).getAsJsonObject();
            // This value is read but not used.
            temp.get("vipcardid").getAsString();
            String image = temp.get("phoneimage").getAsString();
            // Only the user name goes through D.decode; the other fields are shown as received.
            String name = D.decode(temp.get("username").getAsString());
            String level = temp.get("gradename").getAsString();
            String remind = temp.get("message").getAsString();
            String time = temp.get("inputdate").getAsString();
            // Declared final so the click listener below can capture it; it becomes the VIPCODE
            // extra.
            final String vipCode = temp.get("code").getAsString();

            U.displayAvatar(holder.image, image);
            holder.name.setText(name);
            holder.level.setText(level);
            holder.remind.setText(remind);
            holder.time.setText(time);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(vipCode);
                }
            });
            JsonElement label = temp.get("label");
            // The label is optional: when the key is missing or its text is empty, the tag view is
            // hidden, so a recycled holder does not show a stale label.
            if (label == null || TextUtils.isEmpty(label.getAsString())) {
                holder.text_customerType.setVisibility(View.GONE);
            } else {
                holder.text_customerType.setText(label.getAsString());
                holder.text_customerType.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
            // Groups always allow toggling, so a tap anywhere on a group header expands or
            // collapses it.
            return true;
        }
    }

    /**
     * Holds the group row's title text, which shows the class name and head count, and its
     * expand-state icon.
     */
    private class GroupViewHolder extends AbstractExpandableItemViewHolder {
        private TextView type;
        private ImageView state;

        public GroupViewHolder(View itemView) {
            super(itemView);
            type = (TextView) itemView.findViewById(R.id.type);
            state = (ImageView) itemView.findViewById(R.id.state);
        }
    }

    /**
     * Holds the child row's views; root is the whole row and receives the click that opens the
     * record's dynamic screen.
     */
    private class ChildViewHolder extends AbstractExpandableItemViewHolder {
        private ImageView image;
        private TextView name, text_customerType, level, remind, time;
        private RelativeLayout root;

        public ChildViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.root);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            text_customerType = (TextView) itemView.findViewById(R.id.text_customerType);
            level = (TextView) itemView.findViewById(R.id.level);
            remind = (TextView) itemView.findViewById(R.id.remind);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }
}
