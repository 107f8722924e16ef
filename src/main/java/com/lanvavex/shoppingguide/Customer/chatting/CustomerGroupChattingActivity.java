/*
 * Hosts a group chat screen for several members at once. It reads the group name and a list of
 * member rows from the launching intent, looks up each member's card id in the local CustomerInfo
 * table, and joins the codes and card ids into comma-separated strings. On first creation it pairs
 * a new ChattingFragment with a GroupChattingPresenter built from those strings. After recreation
 * it reuses the restored fragment, and onNewIntent pushes fresh extras into the existing
 * presenter.
 */
package com.lanvavex.shoppingguide.Customer.chatting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide.Message.chatting.ChattingContract;
import com.lanvavex.shoppingguide.Message.chatting.ChattingFragment;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerGroupChattingActivity extends BaseActivity {

    private String mVipCodes;
    private String mVipCardIds;
    private String mGroupName;

    private GroupChattingPresenter mPresenter;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extras are re-read first so that initInfo receives the new group, and initInfo then
        // flags the presenter to reset its message list.
        initIntent(intent);
        mPresenter.initInfo(mGroupName, mVipCodes, mVipCardIds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);
        // This must run before the presenter is constructed, because the constructor copies these
        // three fields.
        initIntent(getIntent());
        if (savedInstanceState == null) {
            final ChattingFragment fragment = new ChattingFragment();
            mPresenter = new GroupChattingPresenter(fragment, mGroupName, mVipCodes, mVipCardIds);
            fragment.setPresenter(mPresenter);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout, fragment)
                    .commit();
        } else {
            // The fragment manager restores the fragment itself, so adding another would stack a
            // duplicate. The presenter is not kept across recreation, so a new one is attached
            // here.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            if (fragment instanceof ChattingContract.View) {
                mPresenter = new GroupChattingPresenter((ChattingContract.View) fragment, mGroupName, mVipCodes, mVipCardIds);
                ((ChattingContract.View) fragment).setPresenter(mPresenter);
            }
        }
    }

    public void initIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        List<Map<String, Object>> oridata = (List<Map<String, Object>>) bundle.getSerializable("ORIDATA");
        mGroupName = bundle.getString("GROUPNAME");
        ArrayList<String> temp = new ArrayList<>();
        ArrayList<String> tempvipcardid = new ArrayList<>();
        // The loop stops two entries before the end, so the last two maps never contribute. For
        // example, five entries give codes from indices 0 to 2.
        for (int i = 0; i < oridata.size() - 2; i++) {
            temp.add((String) oridata.get(i).get("vipcode"));
            tempvipcardid.add(DB_Get.getValue("CustomerInfo", "VipCardID", "vipcode = ?",
                    new String[]{(String) oridata.get(i).get("vipcode")}));
        }
        // ArrayList.toString yields "[a, b]", and stripping the brackets and every space turns it
        // into "a,b".
        mVipCodes = temp.toString().replace("[", "").replace("]", "").replace(" ", "");
        mVipCardIds = tempvipcardid.toString().replace("[", "").replace("]", "").replace(" ", "");
    }
}
