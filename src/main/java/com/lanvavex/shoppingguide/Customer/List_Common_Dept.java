/*
 * Shows a four-column bar chart of member counts per operator in one store, where the member
 * category (MODE) picks both the screen title and the query item sent to the server. onCreate
 * reads the mode, store code and operator id from the launching intent, falling back to stored
 * company info, then runs argInit, toolbarInit and dataInit in that order. The response handler
 * fills the shared data field, listInit sums the counts into total, and the adapter sizes each bar
 * by its share of that total. The toolbar menu switches MODE and reruns the same three steps, and
 * tapping a bar opens a detail list for that operator.
 */
package com.lanvavex.shoppingguide.Customer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.GridspaceItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class List_Common_Dept extends AppCompatActivity {
    //会员的模式，可以为：
    //ADD           店铺新增会员
    //BIR           店铺生日会员
    //CSM           店铺消费会员
    //DPT           店铺会员
    //NDHY          年度会员
    //ARR           到店会员
    //PRE           待回访会员
    //MNS           流失会员
    private String MODE;
    /**
     * Set only by argInit from MODE; an unrecognised MODE leaves both at their previous values,
     * which are null on the first run.
     */
    private String TITLE;
    private String ARG;

    /**
     * Taken from the intent extra DEPT when present, otherwise from the stored company info; it is
     * also forwarded to the detail screens.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private ImageView image_goback;
    private ImageView image_mode;
    private TextView text_title;
    private TextView nodata;
    private RecyclerView list;
    private AVLoadingIndicatorView indicator;

    /**
     * Holds the server's per-operator rows, or null when the request failed or returned a
     * non-success flag; the adapter reads it directly.
     */
    private JsonArray data;
    /**
     * Created with the activity so the RecyclerView can be attached before any data arrives;
     * getItemCount reports 0 while data is null.
     */
    private List_Common_Dept.TypeAdapter adapter = new List_Common_Dept.TypeAdapter();

    /**
     * Denominator for bar heights, recomputed by listInit and never left at 0 once listInit has
     * run.
     */
    private double total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_list_common_dept);
        SysApplication.getInstance().addActivity(this);
        MODE = getIntent().getStringExtra("MODE");
        deptcode = getIntent().getStringExtra("DEPT");
        if (deptcode == null) {
            deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        }
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");

        clientoperaterid = getIntent().getStringExtra("CODE");
        if (clientoperaterid == null) {
            clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        }

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_mode = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.nodata);

        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        // The column count here matches the span count of 4 that getItemCount pads to.
        list.addItemDecoration(new GridspaceItemDecoration(4, D.dp2px(this, 1), false));
        list.setAdapter(adapter);

        // argInit must run first because toolbarInit shows TITLE and dataInit sends ARG as the
        // itempara value.
        argInit();
        toolbarInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void argInit() {
        switch (MODE) {
            case "ADD":
                TITLE = "店铺新增会员";
                ARG = "VipAdd";
                break;
            case "MNS":
                TITLE = "店铺流失会员";
                ARG = "VipWarning";
                break;
            case "PRE":
                TITLE = "店铺待回访会员";
                ARG = "VipVisIted";
                break;
            case "BIR":
                TITLE = "店铺生日会员";
                ARG = "VipBirthday";
                break;
            case "CSM":
                TITLE = "店铺消费会员";
                ARG = "SalesVip";
                break;
            case "DPT":
                TITLE = "店铺会员";
                ARG = "VipDept";
                break;
            case "NDHY":
                TITLE = "年度会员";
                ARG = "ExclusiveVip";
                break;
            case "ARR":
                TITLE = "到店会员";
                ARG = "VipToShop";
                break;
        }
    }

    private void toolbarInit() {
        text_title.setText(TITLE);
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_mode.setVisibility(View.VISIBLE);
        image_mode.setImageResource(R.drawable.action_showmenu);
        image_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    private void dataInit() {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("itempara", ARG);

        // A new handler is built on every call and replaces the field, so the identity checks
        // below can tell the current request from older ones.
        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Drops responses from a request started before a later mode switch, so an older
                // category cannot overwrite data for the one now selected.
                if (this != List_Common_Dept.this.handler) {
                    return;
                }
                // Only a Ret_flag of "1" is read as success; any other flag clears data so the
                // empty-state text appears.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    data = object.get("OperCountListInfo_msg").getAsJsonArray();
                } else {
                    data = null;
                }
                listInit();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (this != List_Common_Dept.this.handler) {
                    return;
                }
                data = null;
                listInit();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (this != List_Common_Dept.this.handler) {
                    return;
                }
                // Runs after either success or failure, so the spinner is always hidden once the
                // current request ends.
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout is in milliseconds, so 1000 * 20 gives 20 seconds.
        client.setTimeout(1000 * 20);
        client.post(API.GET_VIP_ITEM_OPER_COUNT_LIST, params, handler);
    }

    private void listInit() {
        // Counts are summed as doubles so each bar can be scaled as a fraction of the whole.
        total = 0;
        if (data != null) {
            for (JsonElement element : data) {
                total += element.getAsJsonObject().get("val").getAsDouble();
            }
        }
        // A zero total, from no rows or all-zero counts, becomes 100 so the division in
        // onBindViewHolder never divides by zero; with all counts at 0 every bar is 0 / 100, which
        // gives a height of 0.
        if (total == 0) {
            total = 100;
        }
        adapter.notifyDataSetChanged();
        // getItemCount is already padded, so the empty text shows only when it returns 0 for null
        // or "[{}]" data.
        nodata.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showMenu() {
        // The index of each label is the which value mapped to a mode code below, so reordering
        // this array changes which category each entry loads.
        final CharSequence[] items = {"新增会员", "生日会员", "消费会员", "店铺会员", "年度会员", "到店会员", "流失会员", "待回访会员"};
        AlertDialog.Builder alert = new AlertDialog.Builder(List_Common_Dept.this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        MODE = "ADD";
                        break;
                    case 1:
                        MODE = "BIR";
                        break;
                    case 2:
                        MODE = "CSM";
                        break;
                    case 3:
                        MODE = "DPT";
                        break;
                    case 4:
                        MODE = "NDHY";
                        break;
                    case 5:
                        MODE = "ARR";
                        break;
                    case 6:
                        MODE = "MNS";
                        break;
                    case 7:
                        MODE = "PRE";
                        break;
                }
                // Repeats the onCreate sequence for the new MODE; dataInit replaces the handler,
                // so any reply still pending for the old mode is ignored.
                argInit();
                toolbarInit();
                dataInit();
            }
        });
        // Avoids showing a dialog on an activity that is already closing.
        if (!List_Common_Dept.this.isFinishing()) {
            alert.show();
        }
    }

    private void goCustomerTypeActivity(String clientoperaterid) {
        // The MODE in effect at tap time decides the target: ARR, BIR, NDHY, PRE and MNS open
        // CustomerTypeList, and ADD, CSM, DPT and any other value open List_Common. Both receive
        // the same three extras.
        switch (MODE) {
            case "ARR":
            case "BIR":
            case "NDHY":
            case "PRE":
            case "MNS":
                Intent intent = new Intent(this, CustomerTypeList.class);
                intent.putExtra("MODE", MODE);
                intent.putExtra("CODE", clientoperaterid);
                intent.putExtra("DEPT", deptcode);
                startActivity(intent);
                break;
            default:
                Intent intent1 = new Intent(this, List_Common.class);
                intent1.putExtra("CODE", clientoperaterid);
                intent1.putExtra("MODE", MODE);
                intent1.putExtra("DEPT", deptcode);
                startActivity(intent1);
                break;
        }
    }

    /**
     * Holds the views of one grid cell: the operator name, the count label, and a TextView used as
     * a bar whose height encodes the count.
     */
    private class TypeViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout root;
        private TextView name;
        private TextView val;
        private TextView bar;

        public TypeViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            name = (TextView) itemView.findViewById(R.id.name);
            val = (TextView) itemView.findViewById(R.id.val);
            bar = (TextView) itemView.findViewById(R.id.bar);
        }
    }

    private class TypeAdapter extends RecyclerView.Adapter<List_Common_Dept.TypeViewHolder> {

        @Override
        public List_Common_Dept.TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_info_item1, parent, false);
            return new List_Common_Dept.TypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(List_Common_Dept.TypeViewHolder holder, int position) {
            try {
                // Positions past data.size() are padding cells; get throws there, so they fall
                // through to the catch block.
                final JsonObject temp = data.get(position).getAsJsonObject();
                // The operator name comes from the server encoded and is passed through D.decode
                // before display.
                final String name = D.decode(temp.get("clientoperatername").getAsString());
                // The count is read as an int and widened, so fractional values are truncated here
                // even though listInit sums them as doubles.
                double val = temp.get("val").getAsInt();
                // For example, with two operators at 30 and 10 the total is 40, so the first bar
                // is 30 / 40 of 256dp, which is 192dp, and the second is 64dp.
                final int height = (int) (val / total * D.dp2px(List_Common_Dept.this, 256));
                holder.name.setText(name);
                // The count is shown as a whole number followed by the unit character 人.
                holder.val.setText((int) val + "人");
                holder.bar.setHeight(height);
                holder.bar.setBackgroundColor(getResources().getColor(R.color.target));
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes this row's operator id, so the detail screen lists members for
                        // that operator rather than for the one opened at launch.
                        goCustomerTypeActivity(temp.get("clientoperaterid").getAsString());
                    }
                });
            } catch (Exception e) {
                // Padding cells past the end of the data stay blank
                holder.name.setText("");
                holder.val.setText("");
                holder.bar.setHeight(0);
                holder.root.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // Round up to a full grid row of 4
            if (data == null || data.toString().equals("[{}]")) {
                return 0;
            } else {
                // For example, 5 rows give 5 + 4 - 1 = 8 cells, filling two rows of four, while 8
                // rows stay at 8.
                return data.size() % 4 == 0 ? data.size() : data.size() + 4 - (data.size() % 4);
            }
        }

    }
}
