/*
 * Shows a settlement screen with a title bar, a back arrow that closes it, and a link that opens
 * PresaleStatment. The activity registers itself with the SysApplication singleton in onCreate and
 * unregisters in onDestroy, so those two calls stay paired over its life.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;

public class AccountStatement extends AppCompatActivity {
    private ImageView image_goback;
    private TextView text_title,go_presalestatement;

    @Override
    protected void onDestroy(){
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_statement);
        // Registered right after the layout is set; the matching removeActivity call is in
        // onDestroy.
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView)findViewById(R.id.text_title);
        image_goback = (ImageView)findViewById(R.id.action_goBack);
        go_presalestatement = (TextView) findViewById(R.id.go_presalestatement);
        go_presalestatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPresaleSatment();
            }
        });

        // toolbarInit has to run after the findViewById calls above, because it uses text_title
        // and image_goback.
        toolbarInit();
    }

    private void toolbarInit(){
        text_title.setText("结算报表");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Starts PresaleStatment on top of this activity without finishing it, so going back there
     * returns here.
     */
    private void goPresaleSatment(){
        Intent intent = new Intent(this,PresaleStatment.class);
        startActivity(intent);
    }

    /**
     * These three overrides only call super and add no behaviour of their own.
     */
    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
