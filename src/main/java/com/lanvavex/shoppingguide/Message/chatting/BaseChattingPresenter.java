/*
 * Base presenter for a chat screen. It turns text, coupons, wares, images, voice and video into
 * JSON payloads via ChattingFormatUtils and hands them to the subclass's sendMessage, always with
 * type "2". Company identifiers come from DB_Get once in the constructor. The VIP code and card id
 * come from the subclass on demand. start re-runs MediaManager.init and reloads the mall link list
 * whenever the VIP code changes. The voice and video managers are created lazily on first use and
 * torn down in stop. Upload callbacks post the resulting message to the UI thread.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.ThreadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrimex.media.MediaListener;
import com.elrimex.media.MediaManager;
import com.elrimex.media.video.IChatActivityVideoClickListener;
import com.elrimex.media.video.VideoManager;
import com.elrimex.media.video.VideoRecorder;
import com.elrimex.media.voice.VoiceManager;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseChattingPresenter implements ChattingContract.Presenter {

    private ChattingContract.View mChattingView;

    private AsyncHttpClient mClient;

    /**
     * The three company values are fixed at construction. mVipCode holds the code seen by the last
     * start call and is null before the first one.
     */
    private String mClientCode, mDeptcode, mClientOperaterId, mVipCode;

    private VideoManager mVideoManager;
    /**
     * Shared by the video recorder and both uploadImage overloads. A successful upload is routed
     * by the accessId suffix: "a.mp4" becomes a video message, and anything else, such as "a.jpg",
     * becomes an image message.
     */
    private MediaListener mVideoListener = new MediaListener() {
        @Override
        public void onRecordSuccess(File mediaFile) {
        }

        @Override
        public void onUploadSuccess(final String id, final String name, final String accessId, final String url) {
            if (accessId.endsWith(".mp4")) {
                final String jsonData = ChattingFormatUtils.FormatVideo("video", id, name, "", "", accessId, url);
                // Posting through ThreadUtils.runOnUiThread keeps sendMessage and the dialog
                // change on the UI thread, whatever thread delivers the callback.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(jsonData, "video", "2");
                        mChattingView.hideLoadingDialog();
                    }
                });
            }
            else {
                final String jsonData = ChattingFormatUtils.FormatImage("image", id, accessId);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(jsonData, "image", "2");
                        mChattingView.hideLoadingDialog();
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable e) {
            e.printStackTrace();
            // Closes the upload progress dialog before showing the error text, so the two dialogs
            // do not stack.
            mChattingView.hideLoadingDialog();
            mChattingView.showHintDialog(e.getMessage());
        }
    };
    private VoiceManager mVoiceManager;
    private MediaListener mVoiceListener = new MediaListener() {
        @Override
        public void onRecordSuccess(File mediaFile) {

        }

        @Override
        public void onUploadSuccess(final String id, final String name, final String accessId, final String url) {
            final String jsonData = ChattingFormatUtils.FormatVoice("voice", id, accessId);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendMessage(jsonData, "voice", "2");
                    mChattingView.hideLoadingDialog();
                }
            });
        }

        @Override
        public void onFailure(Throwable e) {
            // The exact message "start failed." only closes the recording dialog. Any other
            // failure text is shown to the user as a hint.
            if ("start failed.".equals(e.getMessage())) {
                mChattingView.hideVoiceDialog();
            }
            else {
                mChattingView.showHintDialog(e.getMessage());
            }
        }
    };

    /**
     * Replaced by an empty list on each updateLinkData and filled when the response arrives. Until
     * then, clickShangChengBtn sees it as empty.
     */
    private List<ChattingContract.LinkData> mLinkList;

    public BaseChattingPresenter(ChattingContract.View view) {
        mChattingView = view;

        mClientCode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        mDeptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        mClientOperaterId = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
    }

    @Override
    public void start() {
        String vipcode = getVipCode();
        // TextUtils.equals treats two nulls as equal. On the first start, mVipCode is null, so any
        // non-null code triggers the reload and MediaManager.init; a null code on the first start
        // triggers neither.
        if (!TextUtils.equals(vipcode, mVipCode)) {
            updateLinkData();
            MediaManager.init(mDeptcode, mClientCode, vipcode, mChattingView.getContext());
        }
        mVipCode = vipcode;

        viewStart();
    }

    @Override
    public void stop() {
        // Nulling the managers makes the next record call build new ones with the VIP code current
        // at that time. The static VideoRecorder click listener is cleared along with the video
        // manager.
        if (mVideoManager != null) {
            mVideoManager.destroy();
            mVideoManager = null;
            VideoRecorder.setIChatActivityVideoClickListener(null);
        }
        if (mVoiceManager != null) {
            mVoiceManager.destroy();
            mVoiceManager = null;
        }

        viewStop();
    }

    @Override
    public void sendText(String msg) {
        final String jsonData = ChattingFormatUtils.FormatText(msg);
        // Unlike media, text is sent straight away, because no upload is needed first.
        sendMessage(jsonData, "txt", "2");
    }

    @Override
    public void sendTicket(Bundle bundle) {
        final String jsonData = ChattingFormatUtils.FormatTicket(bundle);
        sendMessage(jsonData, "ticket", "2");
    }

    @Override
    public void sendWare(Bundle bundle) {
        final String jsonData = ChattingFormatUtils.FormatWare(bundle);
        sendMessage(jsonData, "ware", "2");
    }

    @Override
    public void sendVoice() {
        // Stopping the recorder leads to an upload whose result arrives in mVoiceListener, which
        // sends the voice message.
        getVoiceManager(getVipCode()).stop();
        mChattingView.hideVoiceDialog();
    }

    @Override
    public void recordVideo() {
        getVideoManager(getVipCode()).start();
    }

    @Override
    public void recordVoice() {
        // The second getVoiceManager call returns the instance just started, because the manager
        // is only built while the field is null.
        getVoiceManager(getVipCode()).start();

        mChattingView.showVoiceDialog(getVoiceManager(getVipCode()));
        mChattingView.scrollToBottom();
    }

    @Override
    public void cancelRecordVoice() {
        getVoiceManager(getVipCode()).cancel();
    }

    @Override
    public void uploadImage(Uri uri) {
        mChattingView.showLoadingDialog("正在上传图片...");
        // Images use mVideoListener, whose onUploadSuccess sends them as image messages because
        // their accessId does not end in ".mp4".
        MediaManager.getInstance().upload("image", uri, mVideoListener, mChattingView.getContext());
    }

    @Override
    public void uploadImage(String path) {
        mChattingView.showLoadingDialog("正在上传图片...");
        MediaManager.getInstance().upload("image", new File(path), mVideoListener, mChattingView.getContext());
    }

    @Override
    public void clickTicketBtn() {
        mChattingView.goTicketActivity(mClientCode, mDeptcode, getVipCardId(), mClientOperaterId);
    }

    @Override
    public void clickShangChengBtn() {
        // Names are copied in list order, so index i chosen in the dialog maps to
        // mLinkList.get(i).id.
        if (mLinkList != null && !mLinkList.isEmpty()) {
            int size = mLinkList.size();
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                names[i] = mLinkList.get(i).name;
            }
            mChattingView.showListDialog(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ClientCode", mClientCode);
                    bundle.putString("DeptCode", mDeptcode);
                    bundle.putString("VipCardID", getVipCardId());
                    bundle.putString("ActId", mLinkList.get(i).id);

                    mChattingView.goDetailActivity(bundle);
                }
            });
        }
        else {
            mChattingView.showHintDialog("无商城信息");
        }
    }

    private void updateLinkData() {
        // The handler fills this local list, not the field. A response arriving after a newer
        // updateLinkData call therefore adds to a list that mLinkList no longer points to.
        final List<ChattingContract.LinkData> linkList = new ArrayList<>();
        mLinkList = linkList;
        RequestParams params = D.getCommonParams(mChattingView.getContext());
        params.put("ClientCode", mClientCode);
        params.put("DeptCode", mDeptcode);
        params.put("VipCardID", getVipCardId());
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag of "1" adds entries. Any other value leaves the list empty, and
                // clickShangChengBtn then shows the no-mall hint.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser jsonParser = new JsonParser();
                    JsonArray jsonArray = ((JsonObject) jsonParser.parse(D.decode(content))).getAsJsonArray("Act_msg");

                    for (int i = 0; i < jsonArray.size(); i++) {
                        ChattingContract.LinkData linkData = new ChattingContract.LinkData();
                        linkData.name = D.getSingleKey(jsonArray.get(i).toString(), "ActName");
                        // String concatenation always yields a String; a null ActId becomes
                        // "null".
                        linkData.id = "" + D.getSingleKey(jsonArray.get(i).toString(), "ActId");
                        linkList.add(linkData);
                    }
                }
            }
        };

        getHttpClient().post(API.Get_Act, params, handler);
    }

    public abstract String getVipCode();

    public abstract String getVipCardId();

    public abstract void viewStart();

    public abstract void viewStop();

    /**
     * content is the JSON built by ChattingFormatUtils, and msgtype is one of "txt", "ticket",
     * "ware", "image", "video" or "voice". This class always passes "2" as type.
     */
    public abstract void sendMessage(String content, String msgtype, String type);

    /**
     * One client is built on first use and reused for all later requests, with a 20-second
     * timeout.
     */
    protected AsyncHttpClient getHttpClient() {
        if (mClient == null) {
            mClient = new AsyncHttpClient();
            mClient.setSSLSocketFactory(D.getSSLSocketFactory());
            mClient.setTimeout(20000);
        }
        return mClient;
    }

    /**
     * vipcode is used only when the manager is created. Later calls return the existing instance
     * until stop clears it.
     */
    private VideoManager getVideoManager(String vipcode) {
        if (mVideoManager == null) {
            mVideoManager = new VideoManager();
            mVideoManager.create(mChattingView.getContext(), mDeptcode, mClientCode, vipcode, mVideoListener);

            // Registered on the static VideoRecorder, so it stays in effect until stop sets it
            // back to null.
            VideoRecorder.setIChatActivityVideoClickListener(new IChatActivityVideoClickListener() {
                @Override
                public void onClick() {
                    mChattingView.showLoadingDialog("正在上传音频文件...");
                }
            });
        }
        return mVideoManager;
    }

    /**
     * Same lazy pattern as the video manager: created once with the current VIP code and kept
     * until stop.
     */
    private VoiceManager getVoiceManager(String vipcode) {
        if (mVoiceManager == null) {
            mVoiceManager = new VoiceManager();
            mVoiceManager.create(mChattingView.getContext(), mDeptcode, mClientCode, vipcode, mVoiceListener);
        }
        return mVoiceManager;
    }

    private void requestRemoteData() {

    }
}
