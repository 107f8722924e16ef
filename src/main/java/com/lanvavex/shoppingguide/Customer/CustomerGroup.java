/*
 * Shows the member groups of the selected company in a RecyclerView. At creation the company
 * identifiers are read from the local SelectedCompanyInfo record and posted to GET_MY_VIP_GROUP. A
 * success flag stores the returned array through DB_Update, and after a one-second timer the rows
 * are read back from DB_Get into the shared data list that the adapter draws. Any other flag
 * clears the local table and shows the empty hint, while a network failure opens a dialog offering
 * retry or exit. Pull-to-refresh and coming back to this screen both fetch again; the plus button
 * opens GroupSelect and a row opens CustomerGroupDetail.
 */
package com.lanvavex.shoppingguide.Customer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerGroup extends AppCompatActivity {
    private RecyclerView list;
    private ImageView image_goback;
    private ImageView image_add;
    private TextView text_title;
    private GroupAdapter adapter;
    private SwipeRefreshLayout swipe;

    /**
     * Rows shared by the fetch callbacks and the adapter. The field is reassigned rather than
     * edited, so the adapter always reads whichever list it currently points to.
     */
    private List<Map<String, Object>> data = new ArrayList<>();
    private String clientcode;
    private String deptcode;
    private String clientoperaterid;

    /**
     * Set in onPause and consumed in onResume, so only a return to this screen triggers a new
     * fetch, not the first resume after onCreate.
     */
    private boolean refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_group);

        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_add = (ImageView) findViewById(R.id.action_pos1);
        list = (RecyclerView) findViewById(R.id.list);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        // Read once per activity instance. Every later fetch and every detail bundle reuse these
        // values.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // Created here but only attached to the list in listInit or through swapAdapter, once data
        // has been loaded.
        adapter = new GroupAdapter();

        toolbarInit();
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title.setText("会员分组");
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
                goCustomerGroupSelectActivity();
            }
        });

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

        list.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getApplicationContext())
                        .colorResId(R.color.dividercolor)
                        .sizeResId(R.dimen.dividersize)
                        .build());
    }

    private void getData() {
        // The shared request parameters from D plus the three company identifiers.
        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout in milliseconds: 20 * 1000 = 20 seconds.
        client.setTimeout(20 * 1000);
        client.post(API.GET_MY_VIP_GROUP, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The flag is read from the raw response, while the group array below is parsed
                // from the D.decode output of the same content.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonArray VipGradePara_msg = ((JsonObject) parser.parse(D.decode(content)))
                            .getAsJsonArray("VipGradePara_msg");
                    DB_Update.updateCustomerGroupInfo(VipGradePara_msg);

                    // The list is filled from the local store after this update, not directly from
                    // the response.
                    makeData();
                } else {
                    // Clearing the table stops old groups from reappearing on a later read from
                    // the local store.
                    DB_Clear.clearTable("CustomerGroupInfo");
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                    findViewById(R.id.indicator).setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                    // A fresh empty list makes getItemCount return 0, so the notify below empties
                    // the screen.
                    data = new ArrayList<>();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGroup.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getData();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Skips the dialog when the activity is already closing.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        });
    }

    private void makeData() {
        // With both the total and the interval at 1000 ms, onTick does nothing useful and onFinish
        // runs once after about one second, which delays the read from the local store.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                data = DB_Get.getCustomerGroupItems();
                adapter.notifyDataSetChanged();
                if (data == null || data.size() == 0) {
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                    findViewById(R.id.indicator).setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                    // Passing true removes and recycles the views already shown, so rows from a
                    // previous load are dropped.
                    list.swapAdapter(adapter, true);
                } else {
                    listInit();
                }
            }
        }.start();
    }

    /**
     * Called only when the stored read returned at least one group. It stops the refresh spinner
     * and hides both the loading indicator and the empty hint.
     */
    private void listInit() {
        swipe.setRefreshing(false);
        findViewById(R.id.indicator).setVisibility(View.GONE);
        findViewById(R.id.hint_nodata).setVisibility(View.GONE);
        list.setAdapter(adapter);
    }

    private void goCustomerGroupSelectActivity() {
        Intent intent = new Intent(this, GroupSelect.class);
        // ACTION tells GroupSelect it was opened to add a group.
        intent.putExtra("ACTION", "ADDGROUP");
        startActivity(intent);
    }

    private void goCustomerGroupDetailActivity(Bundle bundle) {
        Intent intent = new Intent(getApplicationContext(), CustomerGroupDetail.class);
        // The bundle from the row click supplies the company identifiers and the group name, and
        // ACTION marks the member-editing mode.
        intent.putExtra("ACTION", "EDITMEMBER");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView text_groupName;
        final TextView text_num;
        final LinearLayout layout_group;

        public GroupViewHolder(View itemView) {
            super(itemView);
            text_groupName = (TextView) itemView.findViewById(R.id.text_groupName);
            text_num = (TextView) itemView.findViewById(R.id.text_num);
            layout_group = (LinearLayout) itemView.findViewById(R.id.layout_group);
        }
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            GroupViewHolder holder = new GroupViewHolder(LayoutInflater
                    .from(CustomerGroup.this
                            .getApplicationContext())
                    .inflate(R.layout.customer_group_list, parent, false));

            return holder;
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            // Values in each row map are cast to String. The name is final so the click listener
            // can capture it.
            final String groupname = (String) data.get(position).get("GroupName");
            String num = (String) data.get(position).get("num");

            holder.text_groupName.setText(groupname);
            holder.text_num.setText(num);

            // The listener is set again on every bind, so a recycled row opens the group it
            // currently shows.
            holder.layout_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("clientcode", clientcode);
                    bundle.putString("deptcode", deptcode);
                    bundle.putString("clientoperaterid", clientoperaterid);
                    bundle.putString("groupname", groupname);
                    goCustomerGroupDetailActivity(bundle);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any pause, such as opening GroupSelect or a group detail, marks the list for reloading
        // on return.
        refresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is reset before fetching, so each return fetches only once.
        if (refresh) {
            refresh = false;
            getData();
        }
    }
}
