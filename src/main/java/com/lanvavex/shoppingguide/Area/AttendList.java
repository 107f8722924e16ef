/*
 * Shows one category of attendance records and opens a record's detail when its row is tapped. The
 * records arrive as JSON text in the DATA extra and the category as the TYPE extra (0 to 4). TYPE
 * picks the title and decides whether each row shows its message field. Tapping a row starts
 * AttendanceDetail with the row's operid as CODE and passes on DEPT and DATE from this screen's
 * own intent.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.AttendanceDetail;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class AttendList extends AppCompatActivity {
    private TextView title;
    private ImageView back;

    private RecyclerView list;
    private ItemAdapter adapter = new ItemAdapter();

    /**
     * Read in onCreate before the adapter creates any holder, because ItemViewHolder's constructor
     * uses it to show or hide the message field.
     */
    private int TYPE;
    private JsonArray DATA;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.area_attendlist);
        SysApplication.getInstance().addActivity(this);

        TYPE = getIntent().getIntExtra("TYPE", 0);
        // DATA must be the text of a JSON array for this cast to succeed.
        DATA = (JsonArray) new JsonParser().parse(getIntent().getStringExtra("DATA"));

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);

        list = (RecyclerView) findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);

        toolbarInit();
        listInit();
    }

    private void toolbarInit() {
        // A TYPE outside 0 to 4 leaves the title as the layout sets it.
        switch (TYPE) {
            case 0:
                title.setText("正常打卡");
                break;
            case 1:
                title.setText("申诉正常");
                break;
            case 2:
                title.setText("迟到记录");
                break;
            case 3:
                title.setText("早退记录");
                break;
            case 4:
                title.setText("缺卡记录");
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

    private void listInit() {
        adapter.setData(DATA);
    }

    /**
     * DEPT and DATE are passed on unchanged from the intent that opened this screen; only the
     * employee code comes from the row.
     */
    private void goAttendanceDetail(String code) {
        Intent intent = new Intent(AttendList.this, AttendanceDetail.class);
        intent.putExtra("DEPT", getIntent().getStringExtra("DEPT"));
        intent.putExtra("CODE", code);
        intent.putExtra("DATE", getIntent().getStringExtra("DATE"));
        startActivity(intent);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        private JsonArray data;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AttendList.this).inflate(R.layout.area_attendlist_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
            // Each record needs string fields imgurl, name, zw, sbsj, message and operid; message
            // is filled in even when its view is hidden.
            final JsonObject temp = data.get(position).getAsJsonObject();
            String avatar = temp.get("imgurl").getAsString();
            String name = temp.get("name").getAsString();
            String job = temp.get("zw").getAsString();
            String work = temp.get("sbsj").getAsString();
            String message = temp.get("message").getAsString();
            // Copied into a final local so the click listener can use it; each rebind installs a
            // new listener with the newly bound row's code.
            final String code = temp.get("operid").getAsString();
            U.displayAvatar(itemViewHolder.avatar, avatar);
            itemViewHolder.name.setText(name);
            itemViewHolder.job.setText(job);
            itemViewHolder.work.setText(work);
            itemViewHolder.message.setText(message);
            itemViewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goAttendanceDetail(code);
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null array or the single-empty-object form gives no rows.
            return data == null || data.toString().equals("[{}]") ? 0 : data.size();
        }

        public void setData(JsonArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout root;
            private ImageView avatar;
            private TextView name, job, work, message;

            private ItemViewHolder(View itemView) {
                super(itemView);
                root = (RelativeLayout) itemView.findViewById(R.id.root);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                name = (TextView) itemView.findViewById(R.id.name);
                job = (TextView) itemView.findViewById(R.id.job);
                work = (TextView) itemView.findViewById(R.id.work);
                message = (TextView) itemView.findViewById(R.id.message);
                // Visibility is set once per holder from the screen-wide TYPE, which never
                // changes, so recycled holders stay correct. Only the late (2) and early-leave (3)
                // lists show the message; an unknown TYPE keeps the layout's default.
                switch (TYPE) {
                    case 0:
                    case 1:
                    case 4:
                        message.setVisibility(View.GONE);
                        break;
                    case 2:
                    case 3:
                        message.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }
}
