/*
 * Shows the settings screen. It sets the title and makes the back button visible, and that button
 * closes the screen. Like the other screens here, it registers itself with SysApplication in
 * onCreate and removes itself in onDestroy.
 */
package com.lanvavex.shoppingguide.Me;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView text_title;
    private ImageView action_goBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_settings);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);

        init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void init(){
        text_title.setText("设置");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The back button is the only view given this listener, so it is the only case handled.
        switch (view.getId()){
            case R.id.action_goBack:
                finish();
                break;
        }
    }
}
