/*
 * Shows a list of quick phrases and lets the user add, edit, delete or pick one. The list starts
 * with five fixed phrases, followed by whatever DB_Get.getShortMessage returns. The plus button
 * adds a phrase; a long press on a row offers edit or delete. Each change updates the in-memory
 * list, notifies the adapter and passes the phrase text to DB_Insert, DB_Update or DB_Clear.
 * Tapping a row returns its text as the "DATA" result and closes the screen, but only when the
 * caller started it with the extra "TYPE" set to 1. The activity and its adapter share one
 * ArrayList, so every change to it must be followed by the matching notify call.
 */
package com.lanvavex.shoppingguide.Message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class EditShortMessage extends AppCompatActivity {
    private TextView text_title;
    private ImageView image_goback, image_add;
    private RecyclerView list;
    private ShortMessageAdapter adapter;
    /**
     * Indices 0 to 4 hold the fixed phrases and stored phrases follow, so newly added phrases are
     * appended after both.
     */
    private ArrayList<String> data = new ArrayList<>();
    /**
     * Shared by every dialog on this screen: each plus click, long press or edit choice replaces
     * it with a new builder before showing it.
     */
    private AlertDialog.Builder alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_editshortmessage);
        // Registered here and removed in onDestroy, so the SysApplication list only holds
        // activities that are still alive.
        SysApplication.getInstance().addActivity(this);
        toolbatInit();

        listInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
        // This empties the same list object the adapter still holds. The field is then set to
        // null, so nothing may read data after onDestroy.
        data.clear();
        data = null;
    }

    private void toolbatInit(){
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText("常用短语");
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_add = (ImageView) findViewById(R.id.action_pos1);
        image_add.setImageResource(R.drawable.plus);
        image_add.setVisibility(View.VISIBLE);
        image_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is inflated without a parent because the dialog, not the activity
                // layout, becomes its container.
                View view = LayoutInflater.from(EditShortMessage.this).inflate(R.layout.message_editshortmessage_alert, null);
                final EditText input_message = (EditText) view.findViewById(R.id.input_shortmessage);

                alert = new AlertDialog.Builder(EditShortMessage.this);
                // With cancelling turned off, the dialog can only be closed with its two buttons,
                // not by back or an outside tap.
                alert.setCancelable(false);
                alert.setMessage("新增常用短语");
                alert.setView(view);
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only space characters are stripped for this test, and the stored text
                        // keeps them. For example, "   " is rejected, while " ok " is added as "
                        // ok ".
                        if (!input_message.getText().toString().replace(" ", "").equals("")){
                            data.add(input_message.getText().toString());
                            // The new phrase goes at the end, so its index is size minus one. With
                            // 5 fixed and 2 stored phrases, it lands at index 7.
                            adapter.notifyItemInserted(data.size() - 1);
                            DB_Insert.insertValue(input_message.getText().toString());
                        }
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog is skipped if the activity is already finishing, because it needs a
                // live window.
                if (!isFinishing()) {
                    alert.show();
                }
                // With a total time and interval of 100 ms, the timer does nothing per tick and
                // only fires onFinish once. This delays A.showKeyboard until after the dialog has
                // been shown.
                new CountDownTimer(100, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        A.showKeyboard(input_message);
                    }
                }.start();
            }
        });
    }

    private void listInit(){
        data.add(0, "哦");
        data.add(1, "好了，好了，我知道了");
        data.add(2, "我现在正在忙，稍后联系你");
        data.add(3, "我正在开会");
        data.add(4, "好的");
        // The stored phrases are appended after the fixed ones, so the fixed ones always come
        // first.
        data.addAll(DB_Get.getShortMessage());
        list = (RecyclerView) findViewById(R.id.list);
        // The list and adapter use the application context rather than the activity.
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getApplicationContext()).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        adapter = new ShortMessageAdapter(data);
        list.setAdapter(adapter);
    }

    /**
     * Without the "TYPE" extra, the default 0 applies. In that case a tap does nothing, and the
     * screen only edits phrases.
     */
    private void setResultData(String content){
        if (getIntent().getIntExtra("TYPE", 0) == 1) {
            Intent intent = new Intent();
            intent.putExtra("DATA", content);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class ShortMessageAdapter extends RecyclerView.Adapter<ShortMessageViewHolder>{
        /**
         * This is the same ArrayList as the activity's data field, passed in by listInit, so
         * changes made through either name affect one list.
         */
        private final ArrayList<String> data;

        private ShortMessageAdapter(ArrayList<String> data){
            this.data = data;
        }

        @Override
        public ShortMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShortMessageViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.message_shortmessage_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ShortMessageViewHolder holder, final int position) {
            // Position is captured at bind time and used by both listeners below. It only
            // refreshes when the row is bound again.
            holder.text_message.setText(data.get(position));
            holder.layout_shortmessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The item order matches which in the handler below: 0 is edit and 1 is
                    // delete.
                    CharSequence[] items = {"编辑", "删除"};
                    alert = new AlertDialog.Builder(EditShortMessage.this);
                    alert.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0){
                                View view = LayoutInflater.from(EditShortMessage.this).inflate(R.layout.message_editshortmessage_alert, null);
                                final EditText input_message = (EditText) view.findViewById(R.id.input_shortmessage);
                                // The text before editing is kept so it can serve as the WHERE
                                // argument that finds the stored row once the list entry has
                                // changed.
                                final String oldchar = data.get(position);
                                input_message.setText(oldchar);
                                alert = new AlertDialog.Builder(EditShortMessage.this);
                                alert.setMessage("编辑常用短语");
                                alert.setView(view);
                                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newchar = input_message.getText().toString();
                                        // The same spaces-only test as for adding: an edit that
                                        // leaves only spaces is ignored, and the old text stays.
                                        if (!newchar.replace(" ", "").equals("")){
                                            data.set(position, input_message.getText().toString());
                                            adapter.notifyItemChanged(position);
                                            // This updates the ShortMessage table, setting content
                                            // to the new text wherever content equals the old
                                            // text. For example, editing "ok" to "okay" passes
                                            // "okay" and the argument "ok".
                                            DB_Update.updateValue("ShortMessage", "content", newchar, "content = ?", new String[]{oldchar});
                                        }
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
                                // The cursor is moved to the end of the prefilled text, so typing
                                // continues after it.
                                input_message.setSelection(input_message.length());
                                new CountDownTimer(100, 100) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        A.showKeyboard(input_message);
                                    }
                                }.start();
                            } else if (which == 1){
                                // The database delete is keyed by the phrase text and runs before
                                // the entry leaves the list, while data.get(position) still
                                // returns it.
                                DB_Clear.deleteRecord("ShortMessage", "content = ?", new String[]{data.get(position)});
                                adapter.notifyItemRemoved(position);
                                data.remove(position);
                                // A full refresh rebinds every row, so the listeners capture the
                                // shifted positions of the rows after the removed one.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and return a result.
                    return true;
                }
            });
            holder.layout_shortmessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResultData(data.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class ShortMessageViewHolder extends RecyclerView.ViewHolder {
        final TextView text_message;
        final RelativeLayout layout_shortmessage;

        public ShortMessageViewHolder(View itemView) {
            super(itemView);
            text_message = (TextView) itemView.findViewById(R.id.text_shortmessage);
            layout_shortmessage = (RelativeLayout) itemView.findViewById(R.id.layout_shortmessage);
        }
    }
}
