/*
 * Loads the URL stored at CommonInfo.SalesGuideUrl into a WebView with JavaScript enabled, under a
 * title bar whose back arrow finishes the activity. Only the WebViewClient's onPageFinished makes
 * the WebView visible and hides the R.id.indicator view. Until the first page finishes loading,
 * the indicator is what the user sees.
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
 * 帮助 (help), from MeFragment: the selected company's sales-guide page, CommonInfo.SalesGuideUrl,
 * in a WebView that shows once the page has loaded.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView text_title;
    private ImageView action_goBack;
    private WebView web_help;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_help);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        web_help = (WebView) findViewById(R.id.web_help);
        // Read once in onCreate; a new value in the database takes effect only the next time this
        // activity is created.
        url = DB_Get.getValue("CommonInfo", "SalesGuideUrl");

        text_title.setText("帮助");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(this);

        web_help.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links load inside this WebView. onPageFinished runs for every
        // page that finishes, and showing a view that is already visible changes nothing.
        web_help.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                web_help.setVisibility(View.VISIBLE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
            }
        });
        web_help.setWebChromeClient(new WebChromeClient());
        web_help.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow has this activity as its click listener, so it is the only id
        // handled.
        switch (view.getId()) {
            case R.id.action_goBack:
                finish();
                break;
        }
    }
}
