/*
 * Shows the user's shop page in a WebView. viewInit looks up the views and reads the page address
 * stored under CommonInfo/MyShopUrl. methodInit then enables JavaScript and loads that address
 * once. The WebView stays hidden behind the loading indicator until the first page finishes
 * loading. The back button closes the screen.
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

public class MyShopActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView text_title;
    private ImageView action_goBack;
    private WebView web_myShop;
    private String myShopUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_myshop);
        SysApplication.getInstance().addActivity(this);

        viewInit();
        methodInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void viewInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        web_myShop = (WebView) findViewById(R.id.web_myShop);

        // Read once in viewInit; methodInit loads it, so viewInit must run first or loadUrl
        // receives null.
        myShopUrl = DB_Get.getValue("CommonInfo", "MyShopUrl");
    }

    private void methodInit() {
        text_title.setText("我的店铺");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(this);

        // JavaScript is off by default in a WebView, so the shop page's scripts would not run
        // without this.
        web_myShop.getSettings().setJavaScriptEnabled(true);
        web_myShop.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                web_myShop.setVisibility(View.VISIBLE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
            }
        });
        web_myShop.setWebChromeClient(new WebChromeClient());
        web_myShop.loadUrl(myShopUrl);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, so only that id needs a case.
        switch (view.getId()){
            case R.id.action_goBack:
                finish();
                break;
        }
    }

}
