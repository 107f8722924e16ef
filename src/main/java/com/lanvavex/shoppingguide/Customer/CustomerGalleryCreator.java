package com.lanvavex.shoppingguide.Customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrimex.media.MediaListener;
import com.elrimex.media.MediaManager;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a new album of the member VIPCODE from the photos chosen on CustomerGallery (IMAGES, up to
 * six), under a title that may stay empty (the gallery then shows "未命名"). The photos are uploaded
 * first, then the album is saved through UP_VIP_IMG_INFO with an empty id and its image links in
 * imgpath0 to imgpath5. The result is RESULT_OK once it is saved.
 */
public class CustomerGalleryCreator extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback, image_save;
    private EditText input_title;
    private NineGridImageView images;
    private ProgressDialog progress;

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private String deptcode, clientcode, clientoperaterid, vipcode;
    /** The local photos, and the links of those already uploaded, in the same order. */
    private ArrayList<String> paths, urls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_gallerycreator);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_save = (ImageView) findViewById(R.id.action_pos1);
        input_title = (EditText) findViewById(R.id.cgc_title);
        images = (NineGridImageView) findViewById(R.id.cgc_images);

        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        vipcode = getIntent().getStringExtra("VIPCODE");
        paths = getIntent().getStringArrayListExtra("IMAGES");

        toolbarInit();
        images.setAdapter(new NineGridImageViewAdapter<String>() {
            @Override
            protected void onDisplayImage(Context context, ImageView imageView, String s) {
                Glide.with(context).load(s).into(imageView);
            }

            @Override
            protected void onItemImageClick(Context context, int index, List<String> list) {
                super.onItemImageClick(context, index, list);
                showImageAlert(index);
            }
        });
        images.setImagesData(paths);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title.setText("新建相册");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_save.setVisibility(View.VISIBLE);
        image_save.setImageResource(R.drawable.finish);
        image_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void showImageAlert(final int index) {
        CharSequence[] items = new CharSequence[]{"查看大图","删除"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(CustomerGalleryCreator.this, FullScreenImageGalleryActivity.class);
                    intent.putExtra("position", index);
                    intent.putStringArrayListExtra("images", paths);
                    startActivity(intent);
                } else {
                    // Links of an earlier, failed save no longer match the photos.
                    paths.remove(index);
                    urls.clear();
                    images.setImagesData(paths);
                }
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    private void save() {
        if (paths.size() == 0) {
            T.showShort(this, "请至少保留一张图片");
            return;
        }
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在上传图片...");
        progress.show();
        MediaManager.init(deptcode, clientcode, vipcode, this);
        uploadImage();
    }

    /** Uploads the photos not uploaded yet, one after another, then saves the album. */
    private void uploadImage() {
        if (urls.size() == paths.size()) {
            dataUpload();
            return;
        }
        MediaManager.getInstance().upload("image", new File(paths.get(urls.size())), new MediaListener() {
            @Override
            public void onRecordSuccess(File mediaFile) {
            }

            @Override
            public void onUploadSuccess(String id, String name, String accessId, String url) {
                urls.add(accessId);
                uploadImage();
            }

            @Override
            public void onFailure(Throwable e) {
                progress.dismiss();
                showRetryAlert(e.getMessage());
            }
        }, this);
    }

    private void dataUpload() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        // An empty id makes a new album; slots without a photo are sent empty.
        params.put("id", "");
        params.put("title", input_title.getText().toString().trim());
        for (int i = 0; i < 6; i++) {
            params.put("imgpath" + i, i < urls.size() ? urls.get(i) : "");
        }
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.setMessage("正在保存相册...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                showRetryAlert(error.getMessage());
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UP_VIP_IMG_INFO, params, handler);
    }

    private void showRetryAlert(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage(message == null ? getString(R.string.networkfailure) : message);
        alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }
}
