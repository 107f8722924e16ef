/*
 * Runs one chat screen between the operator and a single member. It reads identities and avatars
 * from the local database, shows the stored messages, then asks the server for earlier history,
 * the member's contact state and a read-state update. Outgoing messages are appended to the list
 * and stored locally at once, then uploaded, and the upload callback marks the stored row SUCCEED
 * or FAILED. Incoming messages either join the open list or are stored as unread. mInfo and mData
 * are the shared state, and viewStart must run before sendMessage, because sendMessage and the
 * history callback add to mData without a null check.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.CountDownTimer;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.N;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;
import java.util.Map;

public class ChattingPresenter extends BaseChattingPresenter {

    /**
     * Identity and avatar data for the current member, replaced as a whole by initInfo.
     */
    private ChattingInfo mInfo;
    /**
     * Only created in the default contact state of upDateView; kept so cancelSubTitleTimer can
     * stop it.
     */
    private CountDownTimer mSubTitleTimer;
    /**
     * Forces a reload on the next viewStart; set by shouldUpdate, or by initInfo when it replaces
     * an earlier mInfo.
     */
    private boolean mShouldUpdate;
    /**
     * Backing list for the view's adapter; null until the first viewStart loads it from the
     * database.
     */
    private List<Map<String, Object>> mData;
    private ChattingContract.View mChattingView;

    public ChattingPresenter(ChattingContract.View chattingView, String customerName, String vipCode) {
        super(chattingView);
        mChattingView = chattingView;
        initInfo(customerName, vipCode);
    }

    public void initInfo(String customerName, String vipCode) {
        ChattingInfo info = new ChattingInfo();
        info.customerName = customerName;
        info.vipcode = vipCode;
        info.clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        info.deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        info.clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        info.customeravatarpath = DB_Get.getValue("CustomerInfo", "Img", "vipcode = ?", new String[]{info.vipcode});
        info.useravatar = DB_Get.getValue("UserInfo", "OperaterUrl");
        // The oldest stored send time for this operator and member; getChatMessageRemote later
        // sends it as msgdate.
        info.msgdate = DB_Get.getOldestSendTime(info.clientoperaterid, info.vipcode);
        info.vipcardid = DB_Get.getValue("CustomerInfo", "VipCardID", "vipcode = ?", new String[]{info.vipcode});
        // From the constructor mInfo is still null, so this stays false, and the first viewStart
        // loads anyway because mData is null. A later call for another member sets it so that the
        // next viewStart reloads.
        mShouldUpdate = mInfo != null;
        mInfo = info;
    }

    @Override
    public void viewStart() {
        // The reload runs on the first start or after shouldUpdate or initInfo. An ordinary resume
        // leaves the list, title and requests alone, but the unread count and notifications below
        // are handled on every start.
        if (mData == null || mShouldUpdate) {
            mShouldUpdate = false;
            // mData must be assigned before getChatMessageRemote, whose callback prepends to it.
            mData = getLocalData();
            mChattingView.showList(mData, mInfo.customeravatarpath, mInfo.useravatar, mInfo.clientoperaterid, mInfo.vipcode);
            mChattingView.showTitle(mInfo.customerName);
            // A placeholder until the updateSubTitle reply arrives; the three requests below run
            // concurrently and their callbacks may come back in any order.
            mChattingView.showSubTitle("...");
            updateSubTitle();
            updateRemoteReadState();
            getChatMessageRemote();
        }
        //更新未读信息个数
        DB_Update.updateUnreadNum(mInfo.vipcode);
        //隐藏通知ICON
        NotificationManager manager = (NotificationManager) mChattingView.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // cancelAll removes every notification this app has posted, not only this member's.
            manager.cancelAll();
        }
    }

    @Override
    public void viewStop() {
        // viewStart only starts a new timer when a reload runs updateSubTitle again.
        cancelSubTitleTimer();
    }

    @Override
    public void sendMessage(String jsonData, String messageType, String type) {
        // The list row, the local insert and the upload all use this one sendtime string. It is
        // also part of the where clause that later marks the row SUCCEED or FAILED, so the three
        // must share it.
        String sendtime = D.getCurrentTime();
        Map<String, Object> tempmap = ChattingFormatUtils.wrapMessage(mInfo.clientoperaterid, mInfo.vipcode, jsonData,
                sendtime, type);
        // The row is shown before the upload result is known; a failure only rewrites the stored
        // row and redraws the list.
        mData.add(tempmap);
        mChattingView.notifyItemInserted(mData.size() - 1);
        mChattingView.scrollToBottom();
        saveData(jsonData, sendtime);
        updateRecentChat(jsonData, sendtime);
        uploadChatMessage(jsonData, messageType, sendtime);
    }

    @Override
    public String getVipCode() {
        return mInfo.vipcode;
    }

    @Override
    public String getVipCardId() {
        return mInfo.vipcardid;
    }

    @Override
    public void receiveMessage(String message) {
        String messagefrom, messageto, content, msgcode, sendtime;
        messagefrom = D.getSingleKey(message, "SendUser");
        messageto = D.getSingleKey(message, "ClientOperaterID");
        content = D.getSingleKeyFuck(message, "text");
        msgcode = D.getSingleKey(message, "code");
        // The local receive time is used, not a time taken from the message.
        sendtime = D.getCurrentTime();
        // The message belongs to the open chat only when it comes from this member to this
        // operator. Only then is it shown, stored as read, reported read to the server and made
        // this chat's recent message; anything else is stored as unread (MessageFragment lists it).
        if (messagefrom.equals(mInfo.vipcode) && messageto.equals(mInfo.clientoperaterid)) {
            Map<String, Object> tempmap = ChattingFormatUtils.wrapMessage(messagefrom, messageto, content, sendtime, "2");
            tempmap.put("readstate", "read");
            // mData is still null if a message arrives before the first viewStart; the row is then
            // only stored and shows up when getLocalData runs.
            if (mData != null) {
                mData.add(tempmap);
                mChattingView.notifyItemInserted(mData.size() - 1);
                mChattingView.scrollToBottom();
            }
            DB_Insert.insertChatMessage(messagefrom, messageto, content, sendtime, "2", "read", mInfo.deptcode, mInfo.clientcode, msgcode);
            updateRemoteReadState();
            updateRecentChat(content, sendtime);
        } else {
            DB_Insert.insertChatMessage(messagefrom, messageto, content, sendtime, "2", "unread", mInfo.deptcode, mInfo.clientcode, msgcode);
        }
        N.showHiddenNotification(mChattingView.getContext());
    }

    @Override
    public void resendMessage(String content, String dataType, String sendTime) {
        uploadChatMessage(content, dataType, sendTime);
    }

    @Override
    public void shouldUpdate() {
        // Takes effect only on the next viewStart.
        mShouldUpdate = true;
    }

    private void updateRecentChat(String jsonData, String time) {
        // Counts every unread ChatMessage row sent by this member, whatever its messageto, and
        // passes it on as a string; a count of 3 becomes "3".
        String unreadnum = "" + DB_Get.getCount("ChatMessage", "messagefrom = ? AND readstate = ?", new String[]{mInfo.vipcode, "unread"});
        DB_Update.updateRecentChat(mInfo.vipcode, jsonData, time, unreadnum, mInfo.deptcode, 2, mInfo.clientcode);
    }

    private void saveData(String jsonData, String sendTime) {
        // Outgoing rows go in as already read with code "-1"; sendresult is not set here and is
        // written only by the upload callback.
        DB_Insert.insertChatMessage(mInfo.clientoperaterid, mInfo.vipcode, jsonData, sendTime, "2", "read", mInfo.deptcode, mInfo.clientcode, "-1");
    }

    private void updateRemoteReadState() {
        // Posts to the same endpoint as getChatMessageRemote but without msgdate or pagecount. The
        // plain handler ignores the reply, so nothing local changes whatever the server answers.
        RequestParams params = D.getCommonParams(mChattingView.getContext());
        params.put("clientcode", mInfo.clientcode);
        params.put("deptcode", mInfo.deptcode);
        params.put("clientoperaterid", mInfo.clientoperaterid);
        params.put("vipcode", mInfo.vipcode);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler();
        getHttpClient().post(API.GET_VIP_CHAT_MSG, params, handler);
    }

    /*****************************************************************************************
     *
     * 加载本地数据
     * @return List<Map<String, Object>>
     *
     *****************************************************************************************/
    private List<Map<String, Object>> getLocalData() {
        return DB_Get.getChatMessage(mInfo.clientoperaterid, mInfo.vipcode);
    }

    private void uploadChatMessage(final String message, final String msgtype, final String sendTime) {
        RequestParams params = D.getCommonParams(mChattingView.getContext());
        params.put("clientcode", mInfo.clientcode);
        params.put("deptcode", mInfo.deptcode);
        params.put("clientoperaterid", mInfo.clientoperaterid);
        params.put("fromuserid", mInfo.clientoperaterid);
        params.put("touserid", mInfo.vipcode);
        params.put("msgtext", message);
        params.put("msgtype", msgtype);
        params.put("sendname", DB_Get.getValue("UserInfo", "NikeName"));
        // A reply whose Ret_flag is "1" refreshes the subtitle and marks the row SUCCEED. Any
        // other reply, or a network failure, marks it FAILED and redraws the list. Rows are
        // matched by sender, recipient, content, dept, client and send time, so two identical
        // messages with the same time string are marked together.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    updateSubTitle();
                    sendMessageSucceed(message, sendTime);
                } else {
                    sendMessageFailed(message, sendTime);
                    mChattingView.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                error.printStackTrace();
                sendMessageFailed(message, sendTime);
                mChattingView.notifyDataSetChanged();
            }

            private void sendMessageFailed(String message, String sendTime) {
                String table = "ChatMessage";
                String set = "sendresult";
                String value = "FAILED";
                String whereClause = "messagefrom = ? AND messageto = ? AND content = ? AND deptcode = ? AND clientcode = ? AND sendtime = ?";
                String[] whereArgs = {mInfo.clientoperaterid, mInfo.vipcode, message, mInfo.deptcode, mInfo.clientcode, sendTime};
                DB_Update.updateValue(table, set, value, whereClause, whereArgs);
            }

            private void sendMessageSucceed(String message, String sendTime) {
                String table = "ChatMessage";
                String set = "sendresult";
                String value = "SUCCEED";
                String whereClause = "messagefrom = ? AND messageto = ? AND content = ? AND deptcode = ? AND clientcode = ? AND sendtime = ?";
                String[] whereArgs = {mInfo.clientoperaterid, mInfo.vipcode, message, mInfo.deptcode, mInfo.clientcode, sendTime};
                DB_Update.updateValue(table, set, value, whereClause, whereArgs);
            }
        };
        getHttpClient().post(API.SAV_SEND_VIP_MSG, params, handler);
    }

    //更新聊天时的title，比如最后和发起方联系的时间和聊天时的次数限制提示
    private void updateSubTitle() {
        RequestParams params = D.getCommonParams(mChattingView.getContext());
        params.put("deptcode", mInfo.deptcode);
        params.put("clientcode", mInfo.clientcode);
        params.put("clientoperaterid", mInfo.clientoperaterid);
        params.put("code", mInfo.vipcode);
        AsyncHttpResponseHandler httpHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser jsonParser = new JsonParser();
                    JsonObject object = (JsonObject) jsonParser.parse(D.decode(content));
                    JsonObject object1 = object.get("MyVipInFo_msg").getAsJsonArray().get(0).getAsJsonObject();
                    String wxuser = object1.get("wxuser").getAsString();
                    int lastActiveSeconds = object1.get("LastvisitDate").getAsInt();
                    int lastMutualSeconds = object1.get("maxdate").getAsInt();
                    upDateView(wxuser, lastActiveSeconds, lastMutualSeconds);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("wxuser", wxuser);
                    contentValues.put("LastvisitDate", lastActiveSeconds);
                    contentValues.put("maxdate", lastMutualSeconds);
                    DB_Update.updateValue("CustomerInfo", contentValues, "vipcode = ?", new String[]{mInfo.vipcode});
                } else {
                    // onFailure(null) only reaches the base handler, so the subtitle keeps its
                    // previous text ("..." on a first load).
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            private void upDateView(final String wxuser, final int lastActiveSeconds, final int lastMutualSeconds) {
                // The state string picks the branch. NOTBINDED and CANSENDZERO hide the send bar,
                // and CANSENDONCE shows it with a one-message-per-day tip. Any other value is
                // shown as the subtitle itself. cancelSubTitleTimer runs first, so a repeated
                // reply does not leave two timers running.
                String state = DB_Get.getCustomerState(wxuser, lastActiveSeconds, lastMutualSeconds);
                cancelSubTitleTimer();
                switch (state) {
                    case "NOTBINDED":
                        mChattingView.showSubTitle("未绑定");
                        mChattingView.showTip("当前会员未绑定微信账号，不允许发送消息");
                        mChattingView.hideSendMessageBar();
                        break;
                    case "CANSENDZERO":
                        mChattingView.showSubTitle("不可发送");
                        mChattingView.showTip("当前会员不在线超过48小时，每日只允许发送一条消息");
                        mChattingView.hideSendMessageBar();
                        break;
                    case "CANSENDONCE":
                        mChattingView.showSubTitle("可发1条");
                        mChattingView.showTip("当前会员不在线超过48小时，每日只允许发送一条消息");
                        mChattingView.showSendMessageBar();
                        break;
                    default:
                        // onTick recomputes the state from the three values captured from this
                        // reply and shows it as the subtitle. The timer is kept in mSubTitleTimer
                        // so that viewStop and later replies can cancel it.
                        mSubTitleTimer = new CountDownTimer(Long.MAX_VALUE, 60000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                String state = DB_Get.getCustomerState(wxuser, lastActiveSeconds, lastMutualSeconds);
                                mChattingView.showSubTitle(state);
                            }

                            @Override
                            public void onFinish() {
                                start();
                            }
                        };
                        mSubTitleTimer.start();
                        mChattingView.showSendMessageBar();
                        break;
                }
            }
        };
        getHttpClient().post(API.GET_MY_VIP_INFO_CERTAIN, params, httpHandler);
    }

    /*****************************************************************************************
     *
     * 到远程获取缺失的聊天记录
     *
     *****************************************************************************************/
    private void getChatMessageRemote() {
        // The dialog is hidden on every path below: a reply with or without Ret_flag "1", and a
        // failure.
        mChattingView.showLoadingDialog("加载中...");
        RequestParams params = D.getCommonParams(mChattingView.getContext());
        params.put("clientcode", mInfo.clientcode);
        params.put("deptcode", mInfo.deptcode);
        params.put("clientoperaterid", mInfo.clientoperaterid);
        params.put("vipcode", mInfo.vipcode);
        // initInfo fixed msgdate, so repeated viewStart reloads send the same anchor until
        // initInfo runs again.
        params.put("msgdate", mInfo.msgdate);
        params.put("pagecount", "10");
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser jsonParser = new JsonParser();
                    JsonObject object = jsonParser.parse(content).getAsJsonObject();
                    JsonArray jsonArray = object.getAsJsonArray("MyVipChat_msg");
                    // DB_Insert stores the fetched messages and returns them as rows. The rows are
                    // inserted at index 0, ahead of everything loaded locally, and the whole list
                    // is then redrawn; a reply without Ret_flag "1" changes nothing.
                    mData.addAll(0, DB_Insert.insertChatMessage(jsonArray, mInfo.deptcode, mInfo.clientcode));
                    mChattingView.notifyDataSetChanged();
                    mChattingView.scrollToBottom();
                }
                mChattingView.hideLoadingDialog();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mChattingView.hideLoadingDialog();
            }
        };
        getHttpClient().post(API.GET_VIP_CHAT_MSG, params, handler);
    }

    private void cancelSubTitleTimer() {
        // Nulling the field makes a second call a no-op and lets upDateView's default branch
        // create a fresh timer.
        if (mSubTitleTimer != null) {
            mSubTitleTimer.cancel();
            mSubTitleTimer = null;
        }
    }

    /**
     * A plain field holder. initInfo fills it, and each request and database write in the
     * presenter reads from it.
     */
    public static class ChattingInfo {
        public String customerName, vipcode, clientcode, clientoperaterid, customeravatarpath, useravatar, msgdate, deptcode, vipcardid;
    }
}
