/*
 * Shows the installed version and, when the check-update text is tapped, asks the server for the
 * latest release and offers it if newer. checkUpdate posts the request; on a "1" flag it saves the
 * latest version, download URL and target path with DB_Update, then either shows a toast or opens
 * an UpdateDialog listing the change log. Accepting the dialog calls downloadFile, which shows a
 * non-cancelable progress dialog and, on success, hands the saved APK to installUpdate. The two
 * dialog fields are shared between these callbacks so that later steps can close dialogs opened
 * earlier.
 */
package com.lanvavex.shoppingguide.Me;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.UpdateDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.FileHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.File;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView text_title,text_ver,tv_checkUpdate;
    private ImageView action_goBack;
    /**
     * Kept in a field because the button listeners are attached while the dialog is still being
     * built, so they can only reach it through this field.
     */
    private UpdateDialog mUpdateDialog;
    /**
     * Shared by downloadFile's callbacks and the retry dialog; each retry overwrites it with the
     * newly shown progress dialog.
     */
    private AlertDialog mDownloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_about);
        // Registration here is paired with removeActivity in onDestroy.
        SysApplication.getInstance().addActivity(this);
        // initView must run before initToolBar, which uses text_title and action_goBack looked up
        // here.
        initView();
        initToolBar();
    }

    private void initView() {
        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);

        text_ver = (TextView) findViewById(R.id.text_ver);
        tv_checkUpdate = (TextView) findViewById(R.id.tv_checkUpdate);

        text_ver.setText("当前系统版本：" + A.getCurrentVersion(this));
        // tv_checkUpdate is the only view given this activity as its listener, so onClick does not
        // check which view was tapped.
        tv_checkUpdate.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void initToolBar(){
        text_title.setText("关于");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        checkUpdate();
    }


    /**
     * The version sent as "sysversion" is the same value that is later compared against the
     * server's "VersionNo".
     */
    private void checkUpdate(){
        RequestParams updateParams = D.getCommonParams(this);
        updateParams.put("sysversion", A.getCurrentVersion(this));

        AsyncHttpResponseHandler updateHandler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                JsonObject object = (JsonObject) new JsonParser().parse(content);
                // Any other flag ends the check silently, with no toast or dialog.
                if(object.get("Ret_flag").getAsString().equals("1")){
                    // Only the first element of the "Authorization_msg" array is read.
                    JsonObject Authorization_msg = object.getAsJsonArray("Authorization_msg").get(0).getAsJsonObject();

                    String currentVersion = A.getCurrentVersion(AboutActivity.this);
                    int curentCode = A.getCurentCode(AboutActivity.this);
                    String latestVersion = Authorization_msg.get("VersionNo").getAsString();
                    int latestVersionCode = Authorization_msg.get("VersionCode").getAsInt();
                    String downloadUrl = Authorization_msg.get("apkdownload").getAsString();
                    JsonArray versionUPlog = Authorization_msg.get("VersionUPlog").getAsJsonArray();
                    // getName keeps only the part after the last separator, so "2.1" gives
                    // .../Download/ShoppingGuide_2.1.apk and "x/2.1" gives the same file name.
                    String downloadPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            + File.separator + "ShoppingGuide_" + new File(latestVersion).getName() + ".apk";

                    // The three values are stored before the comparison, so they are saved even
                    // when no update is offered.
                    DB_Update.updateValue("CommonInfo","LatestVersion", latestVersion);
                    DB_Update.updateValue("CommonInfo", "DownloadUrl", downloadUrl);
                    DB_Update.updateValue("CommonInfo", "DownloadPath", downloadPath);


                    // Both tests must pass: current "1.0"/code 3 against latest "1.1"/code 3 shows
                    // the up-to-date toast because the codes are equal.
                    if(!currentVersion.equals(latestVersion) && curentCode < latestVersionCode){
                        showForceDialog(downloadPath, downloadUrl, versionUPlog);
                    }else{
                        T.showShort(AboutActivity.this, "您当前已为最新版本");
                    }

                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Retry re-runs checkUpdate with a new client and handler, while Exit closes this
                // screen.
                T.showDialog(AboutActivity.this,R.string.networkfailure)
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
                        } )
                        .show();
            }
        };

        AsyncHttpClient updateClient = new AsyncHttpClient();
        updateClient.setSSLSocketFactory(D.getSSLSocketFactory());
        updateClient.setTimeout(20000);
        updateClient.post(this, API.GET_DG_AUTHORIZATION, updateParams, updateHandler);
    }

    /**
     * The message joins each entry's "remark" followed by a newline; an empty log gives an empty
     * message.
     */
    private void showForceDialog(final String downloadPath, final String downloadUrl, JsonArray versionUPlog) {

        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < versionUPlog.size(); i++){
            String remark = versionUPlog.get(i).getAsJsonObject().get("remark").getAsString();
            buffer.append(remark).append("\n");
        }

        mUpdateDialog = new UpdateDialog(this)
                .setMessage(buffer.toString())
                .setOnNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUpdateDialog.dismiss();
                    }
                })
                .setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any existing file at the target path is removed before the download
                        // starts, so the handler writes to a fresh file.
                        if(D.isFileExist(downloadPath)){
                            D.delFile(downloadPath);
                        }
                        downloadFile(downloadPath, downloadUrl);
                        mUpdateDialog.dismiss();
                    }
                });

        mUpdateDialog.show();

    }

    private void downloadFile(final String downloadPath, final String downloadUrl) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_download, null, false);
        final ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);
        final TextView tv_progress = (TextView)view.findViewById(R.id.tv_progress);
        // Because the dialog is not cancelable, it closes only through onSuccess or the buttons of
        // the failure dialog.
        mDownloadDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view)
                .show();

        FileHttpResponseHandler downloadHandler = new FileHttpResponseHandler(downloadPath){
            @Override
            public void onProgress(long totalSize, long currentSize, long speed) {
                super.onProgress(totalSize, currentSize, speed);
                // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                // 51200 / 2048 = 25, whereas 512 / 2048 * 100 would be 0.
                long downloadProgress = (currentSize * 100) / totalSize;
                progress.setProgress((int)downloadProgress);
                tv_progress.setText(downloadProgress + "%");
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The progress dialog is closed before the installer screen is launched.
                mDownloadDialog.dismiss();
                installUpdate(downloadPath);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showDialog(AboutActivity.this,"安装包下载失败，检查一下网络呗~")
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The old progress dialog is dismissed first because downloadFile
                                // shows a new one and replaces the field.
                                mDownloadDialog.dismiss();
                                downloadFile(downloadPath, downloadUrl);
                            }
                        })
                        .setNegativeButton("取消",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDownloadDialog.dismiss();
                            }
                        })
                        .show();
            }
        };

        AsyncHttpClient downloadClient = new AsyncHttpClient();
        downloadClient.download(downloadUrl, downloadHandler);
    }

    private void installUpdate(String filePath) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // The installer receives a file URI that points at the path the download handler wrote to.
        intent.setData(Uri.fromFile(new File(filePath)));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
