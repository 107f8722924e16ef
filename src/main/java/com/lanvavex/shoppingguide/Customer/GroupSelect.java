/*
 * Lets the user tick customers in a scrolling list and hands the ticked ones on, either back to
 * the calling screen or into a new group screen. onCreate reads the ACTION extra, then
 * actionbarInit, variableInit and controllerInit run in that chain: title and buttons first, then
 * customer rows loaded into newdata, then the RecyclerView, adapter and fast scroller. Ticks are
 * kept in selectedList as row positions into newdata. The finish button runs makeData, which turns
 * those positions into maps, and pendingData then returns or forwards them according to ACTION
 * before closing.
 */
package com.lanvavex.shoppingguide.Customer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.RecyclerViewFastScroller;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSelect extends AppCompatActivity {
    private ImageView image_goback;
    private ImageView image_finish;
    /**
     * Static, so one value is shared by every instance of this activity; each onCreate overwrites
     * it.
     */
    private static String ACTION;
    private TextView text_title;
    private MyAdapter adapter;
    private RecyclerView list;
    private RecyclerViewFastScroller scroller;
    private LinearLayoutManager manager;

    /**
     * Holds adapter positions (indices into newdata), not customer codes, kept in the order the
     * boxes were ticked.
     */
    private ArrayList<Integer> selectedList;

    private AlertDialog.Builder alert;
    /**
     * oridata is the list DB_Get returns; newdata is a separate list holding the same row maps,
     * and it is the one the adapter and makeData read.
     */
    private List<Map<String, Object>> oridata;
    private List<Map<String, Object>> newdata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_group_select);
        SysApplication.getInstance().addActivity(this);
        // The caller must supply ACTION, since every later step calls ACTION.equals on it.
        ACTION = getIntent().getStringExtra("ACTION");
        actionbarInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void actionbarInit() {
        image_goback = (ImageView) findViewById(R.id.action_goBack);

        text_title = (TextView) findViewById(R.id.text_title);
        // Only these three actions are handled; any other value leaves the title and back icon as
        // the layout defines them.
        if (ACTION.equals("ADDMEMBER")) {
            text_title.setText("添加成员");
            image_goback.setImageResource(R.drawable.close);
        } else if (ACTION.equals("ADDGROUP")) {
            text_title.setText("新建分组");
            image_goback.setImageResource(R.drawable.action_goback);
        } else if (ACTION.equals("SELECT")) {
            text_title.setText("选择会员");
            image_goback.setImageResource(R.drawable.action_goback);
        }

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image_finish = (ImageView) findViewById(R.id.action_pos1);
        image_finish.setImageResource(R.drawable.finish);

        image_finish.setVisibility(View.VISIBLE);
        image_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ADDGROUP insists on at least one member; ADDMEMBER and SELECT return an
                // empty list if nothing is ticked.
                if (ACTION.equals("ADDGROUP")) {
                    if (selectedList.size() == 0) {
                        alert = new AlertDialog.Builder(GroupSelect.this);
                        alert.setMessage("分组内至少要有一个成员。");
                        alert.setCancelable(false);
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The dialog is shown only while the activity is not finishing, since it
                        // needs a live window to attach to.
                        if (!GroupSelect.this.isFinishing()) {
                            alert.show();
                        }
                    } else {
                        makeData();
                    }
                } else {
                    makeData();
                }
            }
        });
        // variableInit runs last here, and it creates selectedList, so the finish listener can
        // only be used after the list exists.
        variableInit();
    }

    private void variableInit() {
        if (ACTION.equals("ADDMEMBER") || ACTION.equals("SELECT")) {
            // ADDMEMBER and SELECT pass on the caller's vipcodeNotIn extra as the query argument,
            // while ADDGROUP passes the fixed "Nofav" argument.
            oridata = DB_Get.getCustomerItems(getIntent().getCharSequenceExtra("vipcodeNotIn"));
        } else if (ACTION.equals("ADDGROUP")) {
            oridata = DB_Get.getCustomerItems("Nofav");
        }
        newdata = new ArrayList<>();
        newdata.addAll(oridata);

        selectedList = new ArrayList<>();

        controllerInit();
    }

    private void makeData() {
        List<Map<String, Object>> pendingData = new ArrayList<>();
        // Output follows tick order, not list order: ticking row 5 and then row 2 yields the entry
        // for 5 first.
        for (int i = 0; i < selectedList.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            String vipcode = newdata.get(selectedList.get(i)).get("vipcode").toString();
            String vipcardid = newdata.get(selectedList.get(i)).get("customerID").toString();
            String img = newdata.get(selectedList.get(i)).get("customerAvatar").toString();
            String username = newdata.get(selectedList.get(i)).get("customerName").toString();
            // Keys are renamed for the receiver: customerID becomes vipcardid, customerAvatar
            // becomes img and customerName becomes username.
            map.put("vipcode", vipcode);
            map.put("vipcardid", vipcardid);
            map.put("img", img);
            map.put("username", username);
            pendingData.add(map);
        }
        pendingData(pendingData);
    }

    private void pendingData(List<Map<String, Object>> pendingData) {
        // The list goes back to the caller as the DATA extra with RESULT_OK; the cast works
        // because the list built in makeData is an ArrayList of HashMaps, both Serializable.
        if (ACTION.equals("ADDMEMBER") || ACTION.equals("SELECT")) {
            Intent data=new Intent();
            data.putExtra("DATA", (Serializable) pendingData);
            setResult(RESULT_OK,data);
        } else if (ACTION.equals("ADDGROUP")) {
            Intent intent = new Intent(GroupSelect.this, CustomerGroupDetail.class);
            intent.putExtra("ACTION", "ADDGROUP");
            intent.putExtra("DATA", (Serializable) pendingData);
            Bundle bundle=new Bundle();
            // The new group starts with an empty name, and its company, department and operator
            // codes are read from the SelectedCompanyInfo store.
            bundle.putString("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
            bundle.putString("deptcode",DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
            bundle.putString("clientoperaterid",DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
            bundle.putString("groupname","");
            intent.putExtras(bundle);
            startActivity(intent);
        }
        // Reached for every action, so the picker always closes after handing off its data.
        finish();
    }

    private void controllerInit() {
        adapter = new MyAdapter();
        list = (RecyclerView) findViewById(R.id.list);
        scroller = (RecyclerViewFastScroller) findViewById(R.id.scroller);
        // The fast scroller is shown only when the list sits at the top and has more rows than
        // fit. For example, 30 rows with rows 0 to 11 visible gives itemsShown 12, which is less
        // than 30, so it is shown. A first position of -1 means nothing is laid out, so it is
        // hidden. Any other scrolled position leaves the visibility unchanged.
        manager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                if (firstVisibleItemPosition != 0) {
                    if (firstVisibleItemPosition == -1) {
                        scroller.setVisibility(View.GONE);
                    }
                    return;
                }
                int lastVisibleItemPosition = findLastVisibleItemPosition();
                int itemsShown = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                if (adapter.getItemCount() > itemsShown) {
                    scroller.setVisibility(View.VISIBLE);
                } else {
                    scroller.setVisibility(View.GONE);
                }
            }
        };
        list.setLayoutManager(manager);
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getApplicationContext())
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setHasFixedSize(true);
        list.setAdapter(adapter);
        scroller.setRecyclerView(list);
        scroller.setViewsToUse();
    }

    protected class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView text_group;
        final CheckBox check_select;
        final ImageView image_avatar;
        final TextView text_name;
        final LinearLayout layout_top;
        final LinearLayout layout_info;

        public MyViewHolder(View itemView) {
            super(itemView);
            text_group = (TextView) itemView.findViewById(R.id.text_group);
            check_select = (CheckBox) itemView.findViewById(R.id.check_select);
            image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            layout_top = (LinearLayout) itemView.findViewById(R.id.layout_top);
            layout_info = (LinearLayout) itemView.findViewById(R.id.layout_info);
            // Holders are not reused for other positions, so a checkbox listener attached in an
            // earlier binding cannot fire with a stale position when setChecked runs during a new
            // binding.
            setIsRecyclable(false);
        }
    }

    protected class MyAdapter extends RecyclerView.Adapter<MyViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_group_select_list, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final String group = (String) newdata.get(position).get("customerGroup");
            String group_l;
            int showIndex;
            // The group header appears only on the first row of each run of equal customerGroup
            // values. For rows A, A, B, headers show at positions 0 and 2. Row 0 is compared with
            // an empty string so that it normally gets a header.
            if (position == 0) {
                group_l = "";
            } else {
                group_l = (String) newdata.get(position - 1).get("customerGroup");
            }
            if (group_l.equals(group)) {
                showIndex = View.GONE;
            } else {
                // For the first row of a group, the row's own showIndex value is used directly as
                // the header's visibility constant.
                showIndex = (Integer) newdata.get(position).get("showIndex");
            }
            holder.text_group.setText(group);
            holder.layout_top.setVisibility(showIndex);

            String avatar = (String) newdata.get(position).get("customerAvatar");
            U.displayAvatar(holder.image_avatar, avatar);

            final String name = (String) newdata.get(position).get("customerName");
            holder.text_name.setText(name);

            // Tapping the info area toggles the box, which in turn runs the checked-change
            // listener set below.
            holder.layout_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.check_select.setChecked(!holder.check_select.isChecked());
                }
            });

            // The checked state is restored from selectedList before the listener is attached, so
            // restoring it does not add or remove entries.
            if (!selectedList.isEmpty()) {
                holder.check_select.setChecked(selectedList.contains(position));
            } else {
                holder.check_select.setChecked(false);
            }

            // The tag holds the boxed position, so contains compares Integer to Integer. The
            // (Integer) cast in remove selects remove(Object) rather than removing by index.
            holder.check_select.setTag(position);
            holder.check_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!selectedList.contains(holder.check_select.getTag())) {
                            selectedList.add(position);
                        }
                    } else {
                        if (selectedList.contains(holder.check_select.getTag())) {
                            selectedList.remove((Integer) position);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return newdata.size();
        }

        @Override
        public String getTextToShowInBubble(int pos) {
            // The bubble letter comes from the first character of customerPy. Starred members show
            // a star, '@' is kept, digits collapse to "#", and anything else is uppercased, so
            // "zhang" shows "Z".
            Character c = newdata.get(pos).get("customerPy").toString().charAt(0);
            if (newdata.get(pos).get("customerGroup").toString().equals("★ 星标会员")) {
                return "★";
            }
            if (c == '@') {
                return "@";
            }
            if (Character.isDigit(c)) {
                return "#";
            }
            return c.toString().toUpperCase();
        }
    }
}
