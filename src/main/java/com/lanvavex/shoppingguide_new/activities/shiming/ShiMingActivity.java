/*
 * Collects both sides of an identity card and submits the recognized data. Each card button sets
 * mZhengMian for the side, then a dialog offers camera or album. onActivityResult compresses the
 * chosen image into a new file and sends it to checkImage with the key from the passed
 * ShiMingBean. Recognized fields and the returned image URLs accumulate in mShiMingCommitInfo, and
 * the front is accepted only when its name equals the bean's real name. done() submits once isDone
 * reports the info complete and returns the card number under ARG_SHIMING_CODE, read by getResult.
 * mCameraImagePath and mZhengMian are saved and restored so a pending capture still resolves after
 * recreation.
 */
package com.lanvavex.shoppingguide_new.activities.shiming;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide_new.NewConfig;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.bean.ShiMingBean;
import com.lanvavex.shoppingguide_new.data.model.BaseResult;
import com.lanvavex.shoppingguide_new.data.model.CheckImageResult;
import com.lanvavex.shoppingguide_new.helper.ToastHelper;
import com.lanvavex.shoppingguide_new.utils.ImageUtils;
import com.lanvavex.shoppingguide_new.utils.ImgUrlUtils;
import com.lanvavex.shoppingguide_new.utils.PictureUtils;
import com.google.gson.Gson;

import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.util.List;

public class ShiMingActivity extends BaseActivity {

    private static final String ARG_SHIMING_BEAN = "ARG_SHIMING_BEAN";

    private static final String ARG_SHIMING_CODE = "ARG_SHIMING_CODE";

    public static final int REQUEST_CODE = 2001;

    private ShiMingBean mShiMingBean;
    private ShiMingCommitInfo mShiMingCommitInfo;

    private CardView mBtnZhengmian;
    private ImageView mImgZhengmian;
    private CardView mBtnBeimian;
    private ImageView mImgBeimian;
    private AppCompatButton mBtnDone;

    public static void startActivityForResult(Activity activity, ShiMingBean bean) {
        Intent intent = new Intent(activity, ShiMingActivity.class);
        intent.putExtra(ARG_SHIMING_BEAN, bean);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Reads the card number that done() puts into the result intent on success.
     */
    public static String getResult(Intent data) {
        return data.getStringExtra(ARG_SHIMING_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shiming_activity);
        showToolbarWithBackBtn((Toolbar) findViewById(R.id.toolbar));
        mShiMingCommitInfo = new ShiMingCommitInfo();
        mShiMingBean = getIntent().getParcelableExtra(ARG_SHIMING_BEAN);
        // Restored before any result is delivered, so onActivityResult sees the side and photo
        // path chosen before recreation.
        if (savedInstanceState != null) {
            mCameraImagePath = savedInstanceState.getString(STATE_CAMERA_IMAGE_PATH);
            mZhengMian = savedInstanceState.getBoolean(STATE_ZHENGMIAN);
        }
        mBtnZhengmian = (CardView) findViewById(R.id.btn_zhengmian);
        mImgZhengmian = (ImageView) findViewById(R.id.img_zhengmian);
        mBtnBeimian = (CardView) findViewById(R.id.btn_beimian);
        mImgBeimian = (ImageView) findViewById(R.id.img_beimian);
        mBtnDone = (AppCompatButton) findViewById(R.id.btn_done);

        mBtnZhengmian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZhengMian = true;
                showChoosePhotoDialog();
            }
        });
        mBtnBeimian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZhengMian = false;
                showChoosePhotoDialog();
            }
        });
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    /**
     * Request codes that tell album and camera results apart in onActivityResult.
     */
    private final int ALBUM_REQUESTCODE = 9001;
    private final int CAPTURE_REQUESTCODE = 9002;

    /**
     * true for the front, false for the back; set by the tapped button and read when the check
     * result arrives.
     */
    private boolean mZhengMian;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera is ignored and no loading is shown.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ALBUM_REQUESTCODE:
                    showLoading("正在验证图片信息...");
                    Uri uri = data.getData();
                    String absolutePath = ImgUrlUtils.getRealPathFromUri(this, uri);
                    checkFaceImg(absolutePath);
                    break;
                case CAPTURE_REQUESTCODE:
                    showLoading("正在验证图片信息...");
                    // The camera wrote into the file created in openCamera, so the path stored
                    // then is checked.
                    checkFaceImg(mCameraImagePath);
                    break;
            }
        }
    }

    private void done() {
        // Nothing is sent until mShiMingCommitInfo reports all required parts present.
        if (mShiMingCommitInfo.isDone()) {
            showLoading("提交身份信息");
            getDataRepository().savOpreIDInfo(mShiMingCommitInfo, newSingleObserver("savOpreIDInfo", new DisposableSingleObserver<BaseResult>() {
                @Override
                public void onSuccess(BaseResult value) {
                    if ("1".equals(value.getRetcode())) {
                        showToast("实名信息提交成功");
                        Intent intent = new Intent();
                        // The card number comes from the front side parsed in bindZhengMianInfo.
                        intent.putExtra(ARG_SHIMING_CODE, mShiMingCommitInfo.getNum());
                        setResult(Activity.RESULT_OK, intent);
                        hideLoading();
                        finish();
                    } else {
                        hideLoading();
                        showToast(value.getRetmsg());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    hideLoading();
                    showToast(e.getMessage());
                }
            }));
        } else {
            showToast("身份信息不完整，请继续上传图片");
        }
    }

    private void checkFaceImg(String absolutePath) {
        // Each check compresses into a fresh file; if compression fails no request is made and
        // loading is hidden.
        final String imagePath = NewConfig.getNewRealNameFile(ShiMingActivity.this).getPath();
        if (PictureUtils.imageCompress(absolutePath, imagePath)) {
            getDataRepository().checkImage(new File(imagePath), mShiMingBean.getMini_program_key(), mZhengMian, newSingleObserver("checkImage", new DisposableSingleObserver<CheckImageResult>() {
                @Override
                public void onSuccess(CheckImageResult result) {
                    // Here a retCode of "0" means the image was recognized, unlike the "1" used by
                    // the save calls.
                    if ("0".equals(result.getRetCode())) {
                        if (mZhengMian) {
                            // The front image and data are stored only when the names match;
                            // otherwise nothing changes and the user must retry.
                            if (!bindZhengMianInfo(result, imagePath)) {
                                showToast("身份证姓名与导购员姓名不相符,认证失败");
                            }
                        } else {
                            // For the back, the image and its URL are stored even if the outputs
                            // hold no parsable data.
                            ImageUtils.load(mImgBeimian, imagePath);
                            mShiMingCommitInfo.setFanmian_url(result.getRetImgUrl());
                            bindBeiMianInfo(result.getRetData().getOutputs());
                        }
                    } else {
                        ToastHelper.getInstance().show(ShiMingActivity.this, result.getRetMsg());
                    }
                    // Loading is hidden after every success branch, including a rejected front.
                    hideLoading();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    hideLoading();
                    ToastHelper.getInstance().show(ShiMingActivity.this, e.getMessage());
                }
            }));
        } else {
            showToast("图像资源获取失败");
            hideLoading();
        }
    }

    /**
     * Parses the first output's JSON as front-side data and returns true only when its name equals
     * the expected real name, copying the fields, preview and URL in that case; missing outputs or
     * empty JSON return false.
     */
    private boolean bindZhengMianInfo(CheckImageResult result, String localImage) {
        List<CheckImageResult.OutputsBean> outputs = result.getRetData().getOutputs();
        if (outputs != null && outputs.size() > 0) {
            String json = outputs.get(0).getOutputValue().getDataValue();
            if (!TextUtils.isEmpty(json)) {
                CheckImageResult.ZhengMianBean zhengMianBean = new Gson().fromJson(json, CheckImageResult.ZhengMianBean.class);
                //姓名相同
                if (TextUtils.equals(mShiMingBean.getRealName(), zhengMianBean.getName())) {
                    mShiMingCommitInfo.setAddress(zhengMianBean.getAddress());
                    mShiMingCommitInfo.setBirth(zhengMianBean.getBirth());
                    mShiMingCommitInfo.setName(zhengMianBean.getName());
                    mShiMingCommitInfo.setNationality(zhengMianBean.getNationality());
                    mShiMingCommitInfo.setNum(zhengMianBean.getNum());
                    mShiMingCommitInfo.setSex(zhengMianBean.getSex());
                    ImageUtils.load(mImgZhengmian, localImage);
                    mShiMingCommitInfo.setZhengmian_url(result.getRetImgUrl());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies validity dates and issuer from the first output; absent outputs or empty JSON leave
     * those fields unchanged.
     */
    private void bindBeiMianInfo(List<CheckImageResult.OutputsBean> outputs) {
        if (outputs != null && outputs.size() > 0) {
            String json = outputs.get(0).getOutputValue().getDataValue();
            if (!TextUtils.isEmpty(json)) {
                CheckImageResult.BeiMianBean beiMianBean = new Gson().fromJson(json, CheckImageResult.BeiMianBean.class);
                mShiMingCommitInfo.setStart_date(beiMianBean.getStart_date());
                mShiMingCommitInfo.setEnd_date(beiMianBean.getEnd_date());
                mShiMingCommitInfo.setIssue(beiMianBean.getIssue());
            }
        }
    }

    private String mCameraImagePath;

    private static final String STATE_CAMERA_IMAGE_PATH = "STATE_CAMERA_IMAGE_PATH";
    private static final String STATE_ZHENGMIAN = "STATE_ZHENGMIAN";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CAMERA_IMAGE_PATH, mCameraImagePath);
        outState.putBoolean(STATE_ZHENGMIAN, mZhengMian);
    }

    /**
     * Creates a new target file and stores its path before launching, so the result can find it.
     * The FileProvider authority is the package name.
     */
    private void openCamera() {
        File file = NewConfig.getNewRealNameFile(this);
        mCameraImagePath = file.getAbsolutePath();
        Uri mContentUri = FileProvider.getUriForFile(
                this,
                this.getPackageName(),
                file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Write access is granted by API level: from Lollipop the intent flag suffices, from Jelly
        // Bean the URI is also attached as ClipData so the flag applies, and before that each
        // activity able to handle the intent is granted access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clip = ClipData.newUri(getContentResolver(), "A photo", mContentUri);
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, mContentUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mContentUri);
        startActivityForResult(intent, CAPTURE_REQUESTCODE);
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The action is switched to GET_CONTENT while the image type set above is kept.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, ALBUM_REQUESTCODE);
    }

    private void showChoosePhotoDialog() {
        CharSequence[] items = {"拍照", "相册"};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the camera item and index 1 the album item, matching the items array.
                if (which == 0) {
                    openCamera();
                } else if (which == 1) {
                    openAlbum();
                }
            }
        }).show();
    }
}
