package com.lanvavex.shoppingguide.Main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;

/**
 * Back is ignored, so the login button is the only way forward. Any pause or destroy also calls
 * U.logOut(0); any pause, or a destroy not caused by the login button, also calls the SysApplication exit.
 */
public class CertActivity extends AppCompatActivity {

    private Button login;
    private TextView title;
    private boolean toLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_certactivity);
        SysApplication.getInstance().addActivity(this);
        title=(TextView)findViewById(R.id.text_title);
        title.setText("账号安全提醒");
        login=(Button)findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                U.logOut(0);
                toLogin = true;
                Intent intent = new Intent(CertActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing after startActivity keeps this screen off the back stack, so
                // LoginActivity cannot return to it.
                finish();
            }
        });



    }

    @Override
    public void onBackPressed() {
        //禁用返回按钮
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        U.logOut(0);
        if (!toLogin) {
            System.exit(0);
            SysApplication.getInstance().exit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause时注销并退出应用
        U.logOut(0);
        SysApplication.getInstance().exit();
    }


}
