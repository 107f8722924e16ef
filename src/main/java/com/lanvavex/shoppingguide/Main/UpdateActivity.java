/*
 * Shows a new-version screen that downloads the APK from the DownloadUrl stored in CommonInfo to
 * the stored DownloadPath, then launches the installer. The required UpdateType extra controls
 * leaving: "9" hides the back arrow and makes Back send the task to the background, while other
 * values let the screen finish. Tapping the download area starts the button animation and
 * downloadFile. Progress callbacks drive the ArrowDownloadButton, success disables the tap target
 * and installs, and failure offers retry or exit.
 */
package com.lanvavex.shoppingguide.Main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.ArrowDownloadButton;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.FileHttpResponseHandler;

import java.io.File;

/**
 * 更新页面
 */
public class UpdateActivity extends AppCompatActivity {
    // 接收Bundle对象
    private Bundle bundle;

    // 获取控件
    private TextView text_title;
    /**
     * Shown with a finish listener only when UpdateType is not "9".
     */
    private ImageView action_goBack;
    private RelativeLayout action_download;
    private ArrowDownloadButton progress_download;
    private TextView hint_download;

    /**
     * Rebuilt on each download failure.
     */
    private AlertDialog.Builder alert;

    // 下载器
    private FileHttpResponseHandler downloadHandler;
    private AsyncHttpClient downloadClient;

    // 变量参数
    private String updateType;
    private String downloadPath;
    private String downloadUrl;
    /**
     * A float, but it is filled from long integer division, so it only ever holds whole
     * percentages.
     */
    private float downloadProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_update);
        SysApplication.getInstance().addActivity(this);
        // Assumes the extras and UpdateType are present; onBackPressed and viewInit call equals on
        // the value without checks.
        bundle = getIntent().getExtras();
        updateType = bundle.getString("UpdateType");

        // Both values come from rows SplashActivity writes after a successful authorization
        // response.
        downloadPath = DB_Get.getValue("CommonInfo", "DownloadPath");
        downloadUrl = DB_Get.getValue("CommonInfo", "DownloadUrl");

        viewInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);


    }

    // 重写后退按键方法
    // 强制更新后不能后退，只能退出。
    @Override
    public void onBackPressed() {
        if (updateType.equals("9")) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    /***
     * 页面初始化
     */
    private void viewInit() {
        text_title = (TextView)findViewById(R.id.text_title);
        action_goBack = (ImageView)findViewById(R.id.action_goBack);
        action_download = (RelativeLayout)findViewById(R.id.action_download);
        progress_download = (ArrowDownloadButton)findViewById(R.id.progress_download);
        hint_download = (TextView)findViewById(R.id.hint_download);

        text_title.setText("发现新版本");

        action_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation starts on every tap; downloadFile begins a new download each time
                // until success disables the area.
                progress_download.startAnimating();
                downloadFile();
            }
        });

        if (!updateType.equals("9")) {
            action_goBack.setVisibility(View.VISIBLE);
            action_goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            action_goBack.setVisibility(View.GONE);
        }
    }

    /***
     * 下载文件
     */
    private void downloadFile() {
        // An existing file at the path is deleted so the handler writes a fresh APK.
        if (D.isFileExist(downloadPath)) {
            D.delFile(downloadPath);
        }
        downloadHandler = new FileHttpResponseHandler(downloadPath) {
            @Override
            public void onProgress(long totalSize, long currentSize, long speed) {
                super.onProgress(totalSize, currentSize, speed);
                // For example, 990 of 1000 bytes gives 99, which the next branch shows as 100.
                downloadProgress = currentSize * 100 / totalSize;
                hint_download.setText("正在下载...");
                if (downloadProgress != 99) {
                    progress_download.setProgress(downloadProgress);
                } else {
                    progress_download.setProgress(100);
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Blocks further taps so a finished download is not started again while the
                // installer opens.
                action_download.setClickable(false);
                installUpdate(downloadPath);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                alert = new AlertDialog.Builder( UpdateActivity.this );
                alert.setMessage("安装包下载失败，请检查您的网络连接！");
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry runs downloadFile again, which builds a new handler and client.
                        downloadFile();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    finish();
                    }
                } );
                // The dialog is only shown while the activity is not finishing.
                if (!UpdateActivity.this.isFinishing()) {
                    alert.show();
                }

            }
        };
        downloadClient = new AsyncHttpClient();
        downloadClient.download(downloadUrl, downloadHandler);
    }

    /***
     * 安装APK
     */
    private void installUpdate(String filePath) {
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        intent.setData(Uri.fromFile(new File(filePath)));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Unlike the splash, this screen finishes itself right after starting the installer.
        finish();
    }
}
