package com.lanvavex.shoppingguide.Community.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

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
import com.lling.photopicker.PhotoPickerActivity;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates an outfit post (搭配) of the community: up to six photos, a description, the products it
 * is made of (款号/颜色) and the people it suits. The photos come in PATH (from the camera or the
 * picker of Index, or none from an appointment); more are added here from the picker. TYPE 0 posts
 * to the feed, TYPE 1 posts it for the appointment whose id is ID. The photos are uploaded first,
 * then the post is saved; the result is RESULT_OK once it is.
 */
public class PostCreator extends AppCompatActivity {

    /** Saves a new post: describe, imgurl, ware and suitable lists, type and bespeakid. */
    static final String UP_VOGUE_SHOW = API.server("https://www.server.example:6677/") + "api_wss/dg/UpVogueShow.aspx";

    private TextView title, add_p, add_g;
    private ImageView back, submit;
    private EditText describe;
    private NineGridImageView images;
    private TagContainerLayout tag_p, tag_g;
    private ProgressDialog progress;

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private String deptcode, clientcode, clientoperaterid;
    /** The local photos, and the links of those already uploaded, in the same order. */
    private ArrayList<String> paths, urls = new ArrayList<>();
    private ArrayList<String> wares = new ArrayList<>(), suitables = new ArrayList<>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_postcreator);
        SysApplication.getInstance().addActivity(this);

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        submit = (ImageView) findViewById(R.id.action_pos1);
        describe = (EditText) findViewById(R.id.pc_describe);
        images = (NineGridImageView) findViewById(R.id.pc_images);
        tag_p = (TagContainerLayout) findViewById(R.id.pc_wares);
        tag_g = (TagContainerLayout) findViewById(R.id.pc_suitables);
        add_p = (TextView) findViewById(R.id.pc_addware);
        add_g = (TextView) findViewById(R.id.pc_addsuitable);

        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        paths = getIntent().getStringArrayListExtra("PATH");
        if (paths == null) {
            paths = new ArrayList<>();
        }

        toolbarInit();
        controllerInit();
        imagesInit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the picker, which returns its selected paths under "picker_result".
        if (resultCode == RESULT_OK && requestCode == 1) {
            paths.addAll(data.getStringArrayListExtra("picker_result"));
            imagesInit();
        }
    }

    private void toolbarInit() {
        title.setText("新建搭配");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submit.setVisibility(View.VISIBLE);
        submit.setImageResource(R.drawable.finish);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void controllerInit() {
        images.setAdapter(new NineGridImageViewAdapter<String>() {
            @Override
            protected void onDisplayImage(Context context, ImageView imageView, String s) {
                if (s.equals("add")) {
                    imageView.setImageResource(R.drawable.plus);
                } else {
                    Glide.with(context).load(s).into(imageView);
                }
            }

            @Override
            protected void onItemImageClick(Context context, int index, List<String> list) {
                super.onItemImageClick(context, index, list);
                if (list.get(index).equals("add")) {
                    goGallery();
                } else {
                    showImageAlert(index);
                }
            }
        });
        add_p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputTag("请输入商品款号/颜色，如：A1001/黑色", wares, tag_p);
            }
        });
        add_g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputTag("请输入适合人群，如：职场女性", suitables, tag_g);
            }
        });
        tag_p.setOnTagClickListener(new RemoveTag(wares, tag_p));
        tag_g.setOnTagClickListener(new RemoveTag(suitables, tag_g));
    }

    /**
     * Shows the photos, then an "add" tile while fewer than six are chosen. Any change of the
     * photos drops the links of an earlier, failed submit, so that all are uploaded again.
     */
    private void imagesInit() {
        urls.clear();
        List<String> data = new ArrayList<>(paths);
        if (paths.size() < 6) {
            data.add("add");
        }
        images.setImagesData(data);
    }

    private void showImageAlert(final int index) {
        CharSequence[] items = new CharSequence[]{"查看大图","删除"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(PostCreator.this, FullScreenImageGalleryActivity.class);
                    intent.putExtra("position", index);
                    intent.putStringArrayListExtra("images", new ArrayList<>(paths));
                    startActivity(intent);
                } else {
                    paths.remove(index);
                    imagesInit();
                }
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    private void goGallery() {
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("select_mode", 1);
        // A post holds six photos at most.
        intent.putExtra("max_num", 6 - paths.size());
        startActivityForResult(intent, 1);
    }

    private void inputTag(String hint, final ArrayList<String> tags, final TagContainerLayout layout) {
        View view = LayoutInflater.from(this).inflate(R.layout.message_activity_alert, null);
        final EditText input = (EditText) view.findViewById(R.id.input_saysomething);
        input.setHint(hint);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(view);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tag = input.getText().toString().trim();
                if (tag.equals("")) {
                    T.showShort(PostCreator.this, "内容不能为空");
                } else {
                    tags.add(tag);
                    layout.setTags(tags);
                }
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

    /** A tap on a tag removes it. */
    private class RemoveTag implements TagView.OnTagClickListener {
        private ArrayList<String> tags;
        private TagContainerLayout layout;

        private RemoveTag(ArrayList<String> tags, TagContainerLayout layout) {
            this.tags = tags;
            this.layout = layout;
        }

        @Override
        public void onTagClick(int position, String text) {
            tags.remove(position);
            layout.setTags(tags);
        }

        @Override
        public void onTagLongClick(int position, String text) {
        }
    }

    private void submit() {
        if (paths.size() == 0) {
            T.showShort(this, "请至少添加一张图片");
            return;
        }
        if (describe.getText().toString().trim().equals("")) {
            T.showShort(this, "请输入搭配描述");
            return;
        }
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在上传图片...");
        progress.show();
        MediaManager.init(deptcode, clientcode, "", this);
        uploadImage();
    }

    /** Uploads the photos not uploaded yet, one after another, then saves the post. */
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
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("describe", describe.getText().toString().trim());
        params.put("imgurl", urls);
        params.put("ware", wares);
        params.put("suitable", suitables);
        params.put("type", getIntent().getIntExtra("TYPE", 0) + "");
        params.put("bespeakid", getIntent().getStringExtra("ID"));
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.setMessage("正在提交数据...");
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
                    T.showShort(PostCreator.this, "发布成功");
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
        client.post(UP_VOGUE_SHOW, params, handler);
    }

    private void showRetryAlert(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage(message == null ? getString(R.string.networkfailure) : message);
        alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit();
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
