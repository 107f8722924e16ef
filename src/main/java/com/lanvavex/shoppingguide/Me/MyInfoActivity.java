/*
 * Builds one label/value row per entry of ITEMS and fills each value from the database table and
 * field that the entry names, plus the avatar from UserInfo.OperaterUrl. onCreate creates the rows
 * once. onResume reloads every value, so an edit saved in ChangeUserDataActivity shows up on
 * return. Rows with an ACTION open that editor with the value as currently shown.
 */
package com.lanvavex.shoppingguide.Me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;

/**
 * 个人信息, from the profile row of MeFragment: the stored user and company data. Tapping an
 * editable row opens ChangeUserDataActivity with its ACTION and the current value as DEFVALUE; the
 * values are read again from the database on every resume.
 */
public class MyInfoActivity extends AppCompatActivity {

    // 标签, 表, 字段, ChangeUserDataActivity 的 ACTION (null: 不可修改)
    private static final String[][] ITEMS = {
            {"公司", "SelectedCompanyInfo", "ClientName", null},
            {"店铺", "SelectedCompanyInfo", "deptname", null},
            {"岗位", "UserInfo", "dgClass", null},
            {"姓名", "UserInfo", "Name", "ChangeFullName"},
            {"昵称", "UserInfo", "NikeName", "ChangeNickName"},
            {"工号", "UserInfo", "GH", "ChangeEmID"},
            {"手机", "UserInfo", "MobileTel", "ChangePhoneNumber"},
            {"身份证", "UserInfo", "ID", "ChangeIDCard"},
            {"工资卡", "UserInfo", "BankAccount", "ChangeBankCard"},
            {"紧急联系人", "UserInfo", "UrgencyContact", "ChangeEmergencyContact"},
            {"紧急联系人电话", "UserInfo", "UrgencyContactTel", "ChangeEmergencyContactPhoneNumber"}
    };

    private TextView text_title;
    private ImageView action_goBack, image_avatar;
    /**
     * Parallel to ITEMS: text_values[i] is the value view of row i, set in onCreate and read by
     * onResume and the click handlers.
     */
    private TextView[] text_values = new TextView[ITEMS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_myinfo);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        image_avatar = (ImageView) findViewById(R.id.image_myinfo_avatar);
        LinearLayout layout_items = (LinearLayout) findViewById(R.id.layout_myinfo_items);

        text_title.setText("个人信息");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Rows are added in ITEMS order, so reordering the table reorders the screen.
        for (int i = 0; i < ITEMS.length; i++) {
            View item = LayoutInflater.from(this).inflate(R.layout.me_myinfo_item, layout_items, false);
            ((TextView) item.findViewById(R.id.text_item_label)).setText(ITEMS[i][0]);
            text_values[i] = (TextView) item.findViewById(R.id.text_item_value);
            // Rows whose fourth column is null get no click listener, so 公司, 店铺 and 岗位 cannot be
            // tapped.
            if (ITEMS[i][3] != null) {
                // A final copy of i for the anonymous listener; it picks the action and the value
                // view of this row.
                final int index = i;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is read at tap time, so DEFVALUE is the value shown since the
                        // last onResume; for example, the phone number for 手机.
                        goChangeUserDataActivity(ITEMS[index][3], text_values[index].getText().toString());
                    }
                });
            }
            layout_items.addView(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is where the values first appear.
        U.displayAvatar(image_avatar, DB_Get.getValue("UserInfo", "OperaterUrl"));
        for (int i = 0; i < ITEMS.length; i++) {
            // Each value is looked up by table ITEMS[i][1] and field ITEMS[i][2]; for example,
            // ITEMS[6] (手机) reads UserInfo.MobileTel.
            text_values[i].setText(DB_Get.getValue(ITEMS[i][1], ITEMS[i][2]));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void goChangeUserDataActivity(String action, String defValue) {
        Intent intent = new Intent(this, ChangeUserDataActivity.class);
        intent.putExtra("ACTION", action);
        intent.putExtra("DEFVALUE", defValue);
        startActivity(intent);
    }
}
