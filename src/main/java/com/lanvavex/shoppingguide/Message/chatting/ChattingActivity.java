package com.lanvavex.shoppingguide.Message.chatting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide_new.BaseActivity;

/**
 * The one-to-one chat with the member in the extras UserName and vipcode, through
 * ChattingPresenter (the group twin is CustomerGroupChattingActivity). Chat messages pushed while
 * it is open (MESSAGE_CHAT) go to the presenter first; the broadcast then goes on to the message
 * list.
 */
public class ChattingActivity extends BaseActivity {

    private ChattingPresenter mPresenter;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mPresenter.initInfo(intent.getStringExtra("UserName"), intent.getStringExtra("vipcode"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);
        SysApplication.getInstance().addActivity(this);
        String userName = getIntent().getStringExtra("UserName");
        String vipCode = getIntent().getStringExtra("vipcode");
        // After a restore the fragment manager has re-added ChattingFragment: only a new presenter
        // is linked to it.
        if (savedInstanceState == null) {
            ChattingFragment fragment = new ChattingFragment();
            mPresenter = new ChattingPresenter(fragment, userName, vipCode);
            fragment.setPresenter(mPresenter);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout, fragment)
                    .commit();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            if (fragment instanceof ChattingContract.View) {
                mPresenter = new ChattingPresenter((ChattingContract.View) fragment, userName, vipCode);
                ((ChattingContract.View) fragment).setPresenter(mPresenter);
            }
        }
        receiverInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
        unregisterReceiver(mReceiver);
    }

    private void receiverInit() {
        IntentFilter filter = new IntentFilter("MESSAGE_CHAT");
        // Ahead of MessageFragment (99), which lists the message among the recent chats.
        filter.setPriority(100);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPresenter.receiveMessage(intent.getExtras().getString("CONTENT"));
            }
        };
        U.registerAppReceiver(this, mReceiver, filter);
    }
}
