/*
 * Opens the company payroll page: the URL at CommonInfo.MyPayrollUrl is loaded into a WebView with
 * JavaScript on, and the title-bar back arrow finishes the activity. The WebView stays out of
 * sight until onPageFinished first fires. At that point it is shown and the R.id.indicator view is
 * removed from the layout.
 */
package com.lanvavex.shoppingguide.Me;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;

/**
 * 我的工资 (my payroll), from MeFragment's wage card: the selected company's payroll page,
 * CommonInfo.MyPayrollUrl, in a WebView that shows once the page has loaded.
 */
public class MyPayrollActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView text_title;
    private ImageView action_goBack;
    private WebView web_payroll;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_mypayroll);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        web_payroll = (WebView) findViewById(R.id.web_payroll);
        // Looked up once per creation of the activity; a URL changed in the database later is used
        // only when this screen is opened again.
        url = DB_Get.getValue("CommonInfo", "MyPayrollUrl");

        text_title.setText("我的工资");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(this);

        web_payroll.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient makes followed links load in web_payroll itself, and its
        // onPageFinished is the only place that ends the loading state.
        web_payroll.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                web_payroll.setVisibility(View.VISIBLE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
            }
        });
        web_payroll.setWebChromeClient(new WebChromeClient());
        web_payroll.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onClick(View view) {
        // The back arrow is the only view wired to this listener, so no other id reaches the
        // switch.
        switch (view.getId()) {
            case R.id.action_goBack:
                finish();
                break;
        }
    }
}
