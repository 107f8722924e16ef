/*
 * Lets a user view and edit per-guide target levels for one month and post them to the server. The
 * intent's "DATA" list holds the overall total at index 0 and one map per guide after it. The
 * adapter shows only the guide rows, and editing any row shifts the total in the header by the
 * same amount. With "PERMISSION" set, tapping the total opens three dialogs in turn (new total,
 * guide selection, split type), ending in updateView, which rewrites the checked guides' levels by
 * an even or weighted split. The confirm icon packs every guide row into one string and posts it;
 * on success it returns RESULT_OK and closes.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SetLevel extends AppCompatActivity {
    private TextView text_title, input_level, hint_total;
    private ImageView image_goback, image_ok;
    private RecyclerView list;
    /**
     * target is built from scratch on each upload and sent as one request parameter.
     */
    private String deptcode, clientcode, clientoperaterid, target = "";
    private RequestParams params;
    /**
     * Index 0 is the total row; indices 1 and up are guide rows read through keys such as "id",
     * "name", "level", "stat", "checkstate" and "bl". The adapter and every loop here skip index
     * 0.
     */
    private List<Map<String, Object>> data;
    private LevelAdapter adapter;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    /**
     * Read from the intent; it controls the confirm icon, whether the total can be tapped, and
     * whether row fields are editable.
     */
    private boolean permission;
    private RelativeLayout setLevel;
    private ProgressDialog progress;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate so the shared registry never keeps this finished
        // activity.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_setlevel);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_ok = (ImageView) findViewById(R.id.action_pos1);
        setLevel = (RelativeLayout) findViewById(R.id.setlevel);
        input_level = (TextView) findViewById(R.id.input_level);
        list = (RecyclerView) findViewById(R.id.list);
        list.setHasFixedSize(true);
        // Must be assigned before toolbarInit and viewInit, which read data.get(0) and
        // data.size().
        data = (List<Map<String, Object>>) getIntent().getSerializableExtra("DATA");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        hint_total = (TextView) findViewById(R.id.hint_totallevel);
        permission = getIntent().getBooleanExtra("PERMISSION", false);
        hint_total.setText(permission ? "总指标(点击修改)" : "总指标");
        toolbarInit();
        viewInit();
    }

    private void toolbarInit() {
        text_title.setText(getIntent().getStringExtra("TITLE") + "指标设定");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without permission the confirm icon is hidden, so no upload can start from this screen.
        image_ok.setVisibility(permission ? View.VISIBLE : View.GONE);
        image_ok.setImageResource(R.drawable.finish);
        image_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.hideKeyboard(input_level);
                // Focus moves to the root so no row field keeps focus while the values are
                // collected and sent.
                findViewById(R.id.layout_root).requestFocus();
                uploadData();
            }
        });
        // Touching the content area hides the keyboard; returning false lets the touch carry on to
        // other handlers.
        findViewById(R.id.layout_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                findViewById(R.id.layout_root).requestFocus();
                return false;
            }
        });
        input_level.setText((CharSequence) data.get(0).get("level"));
        // Only with permission does tapping the total start the dialog chain.
        if (permission)
            setLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSetLevelAlert(input_level.getText().toString());
                }
            });
    }

    private void viewInit() {
        adapter = new LevelAdapter();
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /**
     * Despite the name, this returns the remainder of total divided by num, e.g. 10 and 3 give
     * 1.0; updateView subtracts it so the even share divides exactly.
     */
    private double getGAverage(double total, int num) {
        return total % num;
    }

    /**
     * Weighted share is the total times the guide's "bl" ratio, e.g. 100 × 0.3 gives 30.0.
     */
    private double getPAverage(double total, double ratio) {
        return total * ratio;
    }

    /**
     * Non-numeric text yields 0, so the row watcher's arithmetic treats bad input as zero instead
     * of throwing.
     */
    private static double parseLevel(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * type is the index picked in showDisTypeAlert: 0 for an even split, 1 for weighted. The
     * header is refreshed from row 0 first, because showDisTypeAlert has just stored the new total
     * there.
     */
    private void updateView(int type) {
        input_level.setText((CharSequence) data.get(0).get("level"));
        if (type == 0) {
            int num = 0;
            for (int i = 1; i < data.size(); i++)    //计算总共选择了多少个导购(参与)，以确保最后的值相加=输入框中的值
                if ("1".equals(data.get(i).get("checkstate"))) num++;
            // With no checked guides the even split is skipped, and every level stays at the "0"
            // showDisTypeAlert set.
            if (num != 0) {
                double total = Double.parseDouble(input_level.getText().toString());
                Double total_remainder = getGAverage(total, num);     //得到平分后剩余的部分
                // Example: total 10 over 3 guides gives remainder 1.0 and share 3.0; the last
                // checked guide gets 4.0, so the shares add up to 10.
                Double total_value = (total - total_remainder) / num;
                int checkNum = 0;
                for (int i = 1; i < data.size(); i++) {
                    Map<String, Object> map = data.get(i);
                    if ("1".equals(map.get("checkstate"))) {     //判断该导购是否被勾选
                        checkNum++;
                        if (checkNum == num)  //判断当前被勾选导购是否为最后一个(若是，拿出前面剩余的值附加上最后一个值)
                            map.put("level", total_value + total_remainder);
                        else
                            map.put("level", total_value);
                        // The map was changed in place; set writes the same reference back.
                        data.set(i, map);
                    }
                }
            }
        }
        if (type == 1) {
            for (int i = 1; i < data.size(); i++) {
                Map<String, Object> map = data.get(i);
                if ("1".equals(map.get("checkstate"))) {     //判断该导购是否被勾选
                    // Each checked guide gets total × bl; these only add up to the total when the
                    // checked guides' bl values sum to 1.
                    Double value = getPAverage(Double.parseDouble(input_level.getText().toString()), Double.parseDouble(map.get("bl").toString()));
                    map.put("level", value);
                    data.set(i, map);
                }
            }
        }
        // Rebinding reads checkstate, so unchecked rows display 0.
        adapter.notifyDataSetChanged();
    }

    /**
     * 提交数据到服务器
     */
    private void uploadData() {
        // Reset so a retry after failure does not append to the earlier string.
        target = "";
        // Every guide row is sent, checked or not, as "id,level|"; e.g. ids 7 and 9 with levels
        // 3.0 and 4.0 give "7,3.0|9,4.0|". Row 0 is left out.
        for (Map<String, Object> map : data.subList(1, data.size()))
            target += map.get("id").toString() + "," + map.get("level").toString() + "|";
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("morth", getIntent().getStringExtra("MONTH"));
        params.put("target", target);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog is created here and dismissed in onFinish, so onFinish depends on
                // onStart having run first.
                progress = ProgressDialog.show(SetLevel.this, null, "正在提交数据...");
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Log.i("INFOXXX", D.decode(content));
                // The caller receives RESULT_OK only after a successful post.
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(SetLevel.this);
                alert.setCancelable(false);
                alert.setMessage(R.string.networkfailure);
                // Retry calls uploadData again, which rebuilds target, params and the client from
                // the current data.
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadData();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Skipped while the activity is closing, so no dialog is attached to a window that
                // is going away.
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout in milliseconds, i.e. 20 seconds.
        client.setTimeout(20000);
        client.post(API.SAV_SETTARGETS, params, handler);
    }

    /**
     * First dialog of the chain, prefilled with the current total; blank input ends the chain,
     * anything else goes on to guide selection.
     */
    private void showSetLevelAlert(String orilevel) {
        View view = LayoutInflater.from(this).inflate(R.layout.stuff_setlevel_alert_set, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setText(orilevel);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(view);
        alert.setCancelable(false);
        alert.setTitle("请输入总指标");
        alert.setPositiveButton("下一步", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final String level = editText.getText().toString();
                if (!level.equals(""))
                    showSelectGuideAlert(level);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!SetLevel.this.isFinishing()) {
            alert.show();
        }
    }

    /**
     * 显示可供选择的导购列表
     */
    private void showSelectGuideAlert(final String level) {
        // Only guides with stat "1" are offered, and all start selected; selectArray follows
        // positions in this filtered list, not indices in data.
        ArrayList<CharSequence> names = new ArrayList<>();
        Map<String, Object> temp;
        for (int i = 1; i < data.size(); i++) {
            temp = data.get(i);
            if (temp.get("stat").toString().equals("1")) {
                names.add((CharSequence) temp.get("name"));
            }
            Log.i("INFO", String.valueOf(temp));
        }
        final CharSequence[] nameArray = new CharSequence[names.size()];
        final boolean[] selectArray = new boolean[names.size()];
        for (int i = 0; i < names.size(); i++) {
            nameArray[i] = names.get(i);
            selectArray[i] = true;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(SetLevel.this);
        alert.setCancelable(false);
        alert.setTitle("请选择导购员");
        alert.setMultiChoiceItems(nameArray, selectArray, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                // Keeps the array in step with each toggle so the next dialog sees the final
                // choices.
                selectArray[i] = b;
            }
        });
        alert.setPositiveButton("下一步", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showDisTypeAlert(level, nameArray, selectArray);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * 显示分配方式列表
     */
    private void showDisTypeAlert(String level, CharSequence[] names, boolean[] selected) {
        Map<String, Object> temp;
        // The new total is stored in row 0 as a string, which updateView then shows and parses.
        data.get(0).put("level", level);
        // Choices are matched back to rows by name, so rows sharing a listed name get the same
        // state. Each matched row's level is reset to "0" first, so unchecked guides end at zero
        // after the split.
        for (int i = 0; i < names.length; i++) {
            CharSequence name = names[i];
            for (int j = 1; j < data.size(); j++) {
                temp = data.get(j);
                if (name.toString().equals(temp.get("name").toString())) {
                    temp.put("level", "0");
                    temp.put("checkstate", selected[i] ? "1" : "0");
                }
            }
        }
        findViewById(R.id.layout_root).requestFocus();
        // The item's position becomes updateView's type, so the order of these two labels matters.
        CharSequence[] items = new CharSequence[]{"平均分配", "加权分配"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateView(which);
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    private class LevelViewHolder extends RecyclerView.ViewHolder {
        private TextView text_name;
        private EditText input_level;

        public LevelViewHolder(View itemView) {
            super(itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            input_level = (EditText) itemView.findViewById(R.id.input_level);
            // Holders are not reused for other positions, so the watcher added in onBindViewHolder
            // and the row map it captures stay tied to one row.
            setIsRecyclable(false);
        }
    }

    private class LevelAdapter extends RecyclerView.Adapter<LevelViewHolder> {
        @Override
        public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_setlevel_item, parent, false);
            return new LevelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final LevelViewHolder holder, final int position) {
            // Adapter position 0 maps to data index 1, past the total row.
            final Map<String, Object> temp = data.get(position + 1);
            holder.text_name.setText(temp.get("name").toString());
            // A level stored as the double zero prints as "0.0"; it is shown as "0".
            if (temp.get("level").toString().equals("0.0")) {
                holder.input_level.setText("0");
            } else {
                holder.input_level.setText(temp.get("level").toString());
            }
            // Unscheduled guides are forced unchecked, so neither split gives them a share.
            if (temp.get("stat").toString().trim().equals("0")) {       //stat=0，表未排班
                holder.input_level.setEnabled(false);
                holder.text_name.setText(temp.get("name").toString() + "(未排班)");
                temp.put("checkstate", "0");
                data.set(position + 1, temp);
            } else {
                // An existing checkstate wins; unchecked rows always display 0.
                if (temp.get("checkstate") != null) {
                    if (temp.get("checkstate").toString().equals("0")) {
                        holder.input_level.setText("0");
                    }
                } else {
                    // On the first binding, with no checkstate yet, a nonzero level marks the
                    // guide as checked.
                    if (temp.get("level").toString().equals("0.0")) {
                        holder.input_level.setEnabled(true);
                        temp.put("checkstate", "0");
                        data.set(position + 1, temp);
                    } else {
                        temp.put("checkstate", "1");
                        data.set(position + 1, temp);
                        holder.input_level.setEnabled(true);
                    }

                }
            }
            holder.input_level.addTextChangedListener(new TextWatcher() {
                private String inputLevel, beforeHolderLevel;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    beforeHolderLevel = holder.input_level.getText().toString();
                    // input_level here is the activity's total field, not the row's field.
                    inputLevel = input_level.getText().toString().trim();
                    if (beforeHolderLevel.trim().equals(""))
                        beforeHolderLevel = "0";
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    double a = parseLevel(inputLevel);
                    double c = parseLevel(beforeHolderLevel);
                    if (charSequence.toString().trim().equals(""))
                        charSequence = "0";
                    double b = parseLevel(charSequence.toString());
                    // Example: total 10, row was 3, user types 5, giving 10 − 3 + 5 = 12. A blank
                    // row counts as 0, so clearing a field subtracts its old value.
                    double level = a - c + b;
                    input_level.setText(level + "");
                    // The raw CharSequence is stored; uploadData and binding turn it into text
                    // with toString.
                    temp.put("level", charSequence);
                    data.set(position + 1, temp);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // After the checks above, whether the field is enabled depends on permission alone.
            holder.input_level.setEnabled(permission);
        }

        @Override
        public int getItemCount() {
            // One fewer than the list size, because row 0 holds the total.
            return data.size() - 1;
        }
    }
}
