/*
 * Shows the shop groups returned by the group list endpoint and lets the user pick, add, edit or
 * delete one. onCreate first runs initView, which binds the views and reads the company codes
 * stored under "SelectedCompanyInfo". It then sets up the toolbar and calls initData, which posts
 * those codes and passes the "dcgroup_msg" array to initList; initList fills both the names list
 * and the adapter. Tapping a non-empty group returns it to the caller through onResult, and
 * long-pressing a non-system group offers edit or delete. The editor is started with request code
 * 0, and a RESULT_OK from it reloads the list, as does a successful delete; params, handler and
 * client are overwritten by every request.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class AreaGroup extends AppCompatActivity {
    AVLoadingIndicatorView mIndicator;
    private TextView text_title;
    private ImageView image_goback, image_add;
    /**
     * Decoded names of the groups currently listed, rebuilt by initList and passed to the editor
     * so it can reject a duplicate name; empty until the first successful load.
     */
    private ArrayList<String> names = new ArrayList<>();
    private RequestParams params;
    private RecyclerView mList;
    private AsyncHttpResponseHandler handler;
    private ItemAdapter mAdapter;
    private AsyncHttpClient client;
    /**
     * Company identifiers read once in initView and sent with every request, so initView must run
     * before initData.
     */
    private String deptcode, clientcode, clientoperaterid;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only goAreaGroupEditor uses request code 0, so a RESULT_OK here means the editor saved a
        // group and the list must be fetched again.
        if (resultCode == RESULT_OK && requestCode == 0) {
            initData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_group);
        initView();
        toolbarInit();
        initData();
    }

    private void toolbarInit() {
        text_title.setText("店铺分组");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_add.setVisibility(View.VISIBLE);
        image_add.setImageResource(R.drawable.plus);
        image_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty area tells the editor it is creating a new group rather than renaming
                // an existing one.
                goAreaGroupEditor("");
            }
        });
    }

    private void initData() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success; any other value is routed through onFailure, so the
                // server's Ret_msg reaches the same retry dialog as a network error.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    initList(object.getAsJsonArray("dcgroup_msg"));
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(AreaGroup.this);
                // Not cancelable, so the user must choose either retry, which calls initData
                // again, or exit, which finishes the screen.
                alert.setCancelable(false);
                alert.setMessage(error.getMessage());
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initData();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The response can arrive after the activity has begun finishing, and showing a
                // dialog on a finishing activity can throw.
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the loading spinner is hidden
                // in either case.
                mIndicator.setVisibility(View.GONE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is 20000 ms, which is 20 seconds.
        client.setTimeout(20000);
        client.post(API.GET_DC_HOME_DEPT_GROP, params, handler);
    }

    /**
     * Walks the array once to collect each element's "area" and then hands the same raw array to
     * the adapter, so names and the rows share the same order and count.
     */
    private void initList(JsonArray data) {
        names = new ArrayList<>();
        for (JsonElement element : data) {
            names.add(D.decode(element.getAsJsonObject().get("area").getAsString()));
        }
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    private void initView() {
        text_title = (TextView) this.findViewById(R.id.text_title);
        image_goback = (ImageView) this.findViewById(R.id.action_goBack);
        image_add = (ImageView) this.findViewById(R.id.action_pos1);
        mList = (RecyclerView) this.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mIndicator = (AVLoadingIndicatorView) this.findViewById(R.id.indicator);
        mList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getApplicationContext())
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        // These values are read here, before initData runs in onCreate, because every request
        // includes them.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        mAdapter = new ItemAdapter();
        mList.setAdapter(mAdapter);
    }

    /**
     * Returns the choice to the caller. GROUP is false only for the "全部店铺" row (see bindItem),
     * which lets the caller tell that entry apart from a real group, and AREA carries the decoded
     * name.
     */
    private void onResult(boolean group, String area) {
        Intent intent = new Intent();
        intent.putExtra("GROUP", group);
        intent.putExtra("AREA", area);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    private void showEditMenu(final String area) {
        CharSequence[] items;
        // The "重点关注" group offers only edit, so its menu has a single item and which can only be
        // 0.
        if (area.equals("重点关注")) {
            items = new CharSequence[]{"编辑"};
        } else {
            items = new CharSequence[]{"编辑", "删除"};
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is edit in both menus; any other index is the delete item.
                if (which == 0) {
                    goAreaGroupEditor(area);
                } else {
                    deleteGroup(area);
                }
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    private void goAreaGroupEditor(String area) {
        Intent intent = new Intent(this, AreaGroupEditor.class);
        intent.putExtra("AREA", area);
        // names is an ArrayList<String>, which the editor reads back with getStringArrayListExtra.
        intent.putExtra("NAMES", names);
        startActivityForResult(intent, 0);
    }

    /**
     * Sends the area with an empty depts value to the SAV_DEPT_GROP endpoint that the editor also
     * saves through. On Ret_flag "1" the list is reloaded via initData; a failure shows a
     * cancelable dialog with OK only and no retry.
     */
    private void deleteGroup(String area) {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("depts", "");
        params.put("area", area);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    initData();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(AreaGroup.this);
                alert.setMessage(error.getMessage());
                // A null listener just closes the dialog when OK is pressed.
                alert.setPositiveButton(android.R.string.ok, null);
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.SAV_DEPT_GROP, params, handler);
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The raw dcgroup_msg array. It is null before the first load, and getItemCount reports 0
         * while it is null.
         */
        private JsonArray data;

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * Field initializers run after super(view) has set itemView, so these lookups find the
             * row's views.
             */
            LinearLayout layout_group = (LinearLayout) itemView.findViewById(R.id.layout_group);
            TextView text_groupName = (TextView) itemView.findViewById(R.id.text_groupName);

            public ItemViewHolder(View view) {
                super(view);
            }

            private void bindItem(JsonObject dcgroup_msg) {
                // Each element must carry "area", "num" and "type"; a missing key makes get return
                // null and the getAs call throw.
                final String area = D.decode(dcgroup_msg.get("area").getAsString());
                int num = dcgroup_msg.get("num").getAsInt();
                String type = dcgroup_msg.get("type").getAsString();
                // For example, an area "A" with num 3 is shown as "A(3)".
                text_groupName.setText(area + "(" + num + ")");
                // A group with num 0 cannot be chosen. The listener is cleared explicitly because
                // a recycled holder may still carry one from an earlier row.
                if (num != 0) {
                    layout_group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // GROUP is true for every area except "全部店铺".
                            onResult(!area.equals("全部店铺"), area);
                        }
                    });
                } else {
                    layout_group.setOnClickListener(null);
                }
                // System groups are shown in red and get no long-press menu; setting null again
                // removes a listener left on a recycled holder.
                if (type.equals("system")) {
                    text_groupName.setTextColor(Color.RED);
                    layout_group.setOnLongClickListener(null);
                } else {
                    text_groupName.setTextColor(Color.BLACK);
                    layout_group.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showEditMenu(area);
                            // Returning true consumes the long press, so no click fires after it.
                            return true;
                        }
                    });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.area_group_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.bindItem(data.get(position).getAsJsonObject());
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        public void setData(JsonArray data) {
            this.data = data;
        }
    }
}
