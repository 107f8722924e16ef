/*
 * Shows the launch screen, waits half a second, then asks the authorization endpoint whether a
 * newer build exists, and either offers that update or routes to the welcome, index or login
 * screen. onCreate empties the CustomerGroupMember table, stores the Wi-Fi MAC address and starts
 * the timer; the timer's onFinish calls checkUpdate. The success handler writes the latest
 * version, download URL and APK path into CommonInfo before it compares versions. The update path
 * runs showForceDialog, then downloadFile, then installUpdate, with a retry dialog after each
 * network failure; when vuPflag is "9", declining or cancelling finishes the activity instead of
 * continuing to isFirstLaun. Every async callback checks isFinishing first, because onPause
 * finishes this activity as soon as anything covers it.
 */
package com.lanvavex.shoppingguide.Main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.UpdateDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.FileHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.File;

public class SplashActivity extends InstrumentedActivity {
    /**
     * Kept in a field so its own button listeners can dismiss it.
     */
    private UpdateDialog mUpdateDialog;
    /**
     * Kept in a field so the download callbacks and the cancel button can dismiss it.
     */
    private AlertDialog mDownloadDialog;
    /**
     * Kept so onDestroy can cancel it; otherwise onFinish could still call checkUpdate after the
     * activity is gone.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_splash);
        SysApplication.getInstance().addActivity(this);

        // Runs on every launch, before the version check and routing.
        DB_Clear.clearTable("CustomerGroupMember");
        saveDeviceMAC();

        appInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
        // onCreate always calls appInit, so mTimer is set here; cancelling it stops a splash
        // destroyed within 500 ms from firing checkUpdate.
        mTimer.cancel();


    }

    /**
     * Back is swallowed so the user cannot leave while the check runs or an update dialog is up.
     */
    @Override
    public void onBackPressed() {
        //不做任何处理
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once another activity or the installer covers the splash, it is finished rather than
        // kept, which is why the async callbacks test isFinishing.
        finish();
    }

    private void appInit() {

        setVersionText();

        // A single 500 ms delay before the network check; onTick is left empty, so the 100 ms tick
        // interval has no visible effect.
        mTimer = new CountDownTimer(500, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                checkUpdate();
            }
        }.start();
    }

    private void checkUpdate() {
        RequestParams updateParams = D.getCommonParams(this);
        // Request body is the params from D.getCommonParams plus sysversion taken from
        // A.getCurrentVersion.
        updateParams.put("sysversion", A.getCurrentVersion(this));

        AsyncHttpResponseHandler updateHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The response may arrive after onPause or an exit button has finished the
                // activity, so no dialog or navigation is started then.
                if (isFinishing()) {
                    return;
                }
                // Only Ret_flag "1" continues; any other value shows D.decode of Ret_msg with a
                // single exit button.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonArray Authorization_msgArray = ((JsonObject) parser.parse(content)).getAsJsonArray("Authorization_msg");
                    // Only the first element of Authorization_msg is read.
                    JsonObject Authorization_msg = Authorization_msgArray.get(0).getAsJsonObject();
                    String currentVersion = A.getCurrentVersion(SplashActivity.this);
                    int curentCode = A.getCurentCode(SplashActivity.this);
                    String vuPflag = Authorization_msg.get("VUPflag").getAsString();
                    String latestVersion = Authorization_msg.get("VersionNo").getAsString();
                    int latestVersionCode = Authorization_msg.get("VersionCode").getAsInt();
                    JsonArray versionUPlog = Authorization_msg.get("VersionUPlog").getAsJsonArray();
                    String downloadUrl = Authorization_msg.get("apkdownload").getAsString();
                    // getName keeps only the text after the last separator; for example, VersionNo
                    // "2.1.0" gives ShoppingGuide_2.1.0.apk in the app's external Downloads
                    // directory.
                    String downloadPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "ShoppingGuide_" + new File(latestVersion).getName() + ".apk";
                    //更新数据库
                    DB_Update.updateValue("CommonInfo", "LatestVersion", latestVersion);
                    // These CommonInfo rows are written whether or not an update is needed;
                    // UpdateActivity reads DownloadUrl and DownloadPath back from them.
                    DB_Update.updateValue("CommonInfo", "DownloadUrl", downloadUrl);
                    DB_Update.updateValue("CommonInfo", "DownloadPath", downloadPath);
                    //判断是否更新
                    if (currentVersion.equals(latestVersion) || curentCode >= latestVersionCode) {
                        // Either test is enough to skip the update. Installed "2.0" with code 13
                        // against server "2.1" with code 13 goes straight to routing; only
                        // differing version strings plus a lower installed code (12 < 13) reach
                        // the dialog.
                        isFirstLaun();
                    } else {
                        showForceDialog(vuPflag, downloadPath, downloadUrl, versionUPlog);
                    }
                } else {
                    T.showDialog(SplashActivity.this, D.decode(D.getSingleKey(content, "Ret_msg")))
                            .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if (isFinishing()) {
                    return;
                }
                // Retry calls checkUpdate again, which builds fresh params, a new handler and a
                // new client; exit only finishes the splash.
                T.showDialog(SplashActivity.this, R.string.networkfailure)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkUpdate();
                            }
                        })
                        .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        };

        AsyncHttpClient updateClient = new AsyncHttpClient();
        updateClient.setSSLSocketFactory(D.getSSLSocketFactory());
        // Request timeout is 20000 ms; the post is tied to this activity as its context.
        updateClient.setTimeout(20000);
        updateClient.post(this, API.GET_DG_AUTHORIZATION, updateParams, updateHandler);
        Log.i("testjsonarray", API.GET_DG_AUTHORIZATION);
    }

    private void isFirstLaun() {
        // A first launch takes priority. Otherwise the index screen needs both U.isLogin and
        // U.isCompanyChosen; failing either clears UserInfo and opens login. Each go method
        // finishes the splash.
        if (A.isFirstLaunch(this)) {
            goWelcomeActivity();
        } else if (U.isLogin() && U.isCompanyChosen()) {
            goIndexActivity();
        } else {
            DB_Clear.clearTable("UserInfo");
            goLoginActivity();
        }
    }

    private void showForceDialog(final String vuPflag, final String downloadPath, final String downloadUrl, JsonArray versionUPlog) {
        StringBuffer buffer = new StringBuffer();
        // Each remark is followed by a newline, so three log entries give three lines; an empty
        // log gives an empty message.
        for (int i = 0; i < versionUPlog.size(); i++) {
            JsonObject jsonObject = versionUPlog.get(i).getAsJsonObject();
            String remark = jsonObject.get("remark").getAsString();
            buffer.append(remark).append("\n");
        }

        mUpdateDialog = new UpdateDialog(this).setMessage(buffer.toString())
                .setOnNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With flag "9", declining closes the app screen; any other flag dismisses
                        // the dialog and continues normal routing.
                        if (vuPflag.equals("9")) {
                            finish();
                        } else {
                            mUpdateDialog.dismiss();
                            isFirstLaun();
                        }
                    }
                })
                .setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A leftover APK at the same path is removed so the new download starts
                        // from an empty file.
                        if (D.isFileExist(downloadPath)) {
                            D.delFile(downloadPath);
                        }
                        downloadFile(vuPflag, downloadPath, downloadUrl);
                        mUpdateDialog.dismiss();
                    }
                });
        mUpdateDialog.show();
    }

    private void downloadFile(final String vuPflag, final String downloadPath, final String downloadUrl) {
        // Called again on each retry, so every attempt inflates and shows its own progress dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_download, null, false);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        final TextView tv_progress = (TextView) view.findViewById(R.id.tv_progress);

        // Not cancelable, so the only ways out are success or the failure dialog.
        mDownloadDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view)
                .show();

        FileHttpResponseHandler downloadHandler = new FileHttpResponseHandler(downloadPath) {
            @Override
            public void onProgress(long totalSize, long currentSize, long speed) {
                super.onProgress(totalSize, currentSize, speed);
                // Whole-number percent via long integer division; for example, 512 of 2048 bytes
                // gives 25.
                long downloadProgress = currentSize * 100 / totalSize;
                progress.setProgress((int) downloadProgress);
                tv_progress.setText(downloadProgress + "%");
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (isFinishing()) {
                    return;
                }
                mDownloadDialog.dismiss();
                // Dismissed before the installer starts; the splash itself is finished by onPause
                // once the installer covers it.
                installUpdate(downloadPath);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if (isFinishing()) {
                    return;
                }
                T.showDialog(SplashActivity.this, "安装包下载失败，检查一下网络呗~")
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadFile(vuPflag, downloadPath, downloadUrl);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Mirrors the decline rule: "9" finishes, other flags go on to
                                // routing and drop the progress dialog.
                                if (vuPflag.equals("9")) {
                                    finish();
                                } else {
                                    isFirstLaun();
                                    mDownloadDialog.dismiss();
                                }
                            }
                        })
                        .show();
            }
        };

        AsyncHttpClient downloadClient = new AsyncHttpClient();
        downloadClient.download(downloadUrl, downloadHandler);
    }

    private void installUpdate(String filePath) {
        // Hands the downloaded file to the system installer through a file URI.
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        intent.setData(Uri.fromFile(new File(filePath)));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void setVersionText() {
        TextView textShow_version = (TextView) findViewById(R.id.textShow_version);
        textShow_version.setText(A.getCurrentVersion(this));
    }

    private void goLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void goIndexActivity() {
        Intent intent = new Intent(this, IndexActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void goWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void saveDeviceMAC() {
        // Whatever getMacAddress returns is stored under CommonInfo.DeviceMAC without any check.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        DB_Update.updateValue("CommonInfo", "DeviceMAC", mac);
    }

}
