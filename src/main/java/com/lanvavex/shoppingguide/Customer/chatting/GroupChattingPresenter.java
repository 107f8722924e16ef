/*
 * Presents a one-to-many chat where one operator sends the same message to a group of members.
 * initInfo snapshots the group name, the comma-joined member codes and card ids, and company and
 * user values from the local database into an Info object. viewStart shows the title and hands the
 * view an empty list whenever it starts for the first time or after an update. sendMessage appends
 * the message locally, scrolls, and posts it to the server for all members, and the server's flag
 * decides which members get a local chat record and which dialog appears. The receive, resend and
 * stop callbacks do nothing here.
 */
package com.lanvavex.shoppingguide.Customer.chatting;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Message.chatting.BaseChattingPresenter;
import com.lanvavex.shoppingguide.Message.chatting.ChattingContract;
import com.lanvavex.shoppingguide.Message.chatting.ChattingFormatUtils;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GroupChattingPresenter extends BaseChattingPresenter {

    private ChattingContract.View mChattingView;
    private List<Map<String, Object>> mData;

    private Info mInfo;

    /**
     * This is set when info is replaced after construction or when shouldUpdate is called, and
     * viewStart clears it after rebuilding the list.
     */
    private boolean mShouldUpdate;

    GroupChattingPresenter(ChattingContract.View view, String groupName, String vipcodes, String vipcardids) {
        super(view);
        mChattingView = view;
        initInfo(groupName, vipcodes, vipcardids);
    }

    public void initInfo(String groupName, String vipcodes, String vipcardids) {
        Info info = new Info();
        info.groupName = groupName;
        info.vipcodes = vipcodes;
        info.vipcardids = vipcardids;
        info.clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        info.deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        info.clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        info.useravatar = DB_Get.getValue("UserInfo", "OperaterUrl");

        // The constructor's call sees mInfo as null, so no update is flagged. Later calls, such as
        // from onNewIntent, force the next viewStart to start an empty list. The check must run
        // before mInfo is replaced.
        mShouldUpdate = mInfo != null;
        mInfo = info;
    }

    @Override
    public void viewStart() {
        mChattingView.showTitle(mInfo.groupName);
        if (mData == null || mShouldUpdate) {
            // No history is loaded, so the list holds only messages sent since the last reset.
            mData = new ArrayList<>();
            mShouldUpdate = false;
            mChattingView.showList(mData, "", mInfo.useravatar, mInfo.clientoperaterid, mInfo.vipcodes);
        }
    }

    @Override
    public void viewStop() {

    }

    @Override
    public void receiveMessage(String message) {

    }

    @Override
    public void resendMessage(String content, String dataType, String sendTime) {

    }

    @Override
    public void sendMessage(String json, String messageType, String messageTag) {
        String sendtime = D.getCurrentTime();
        Map<String, Object> tempmap = ChattingFormatUtils.wrapMessage(mInfo.clientoperaterid, mInfo.vipcodes, json, sendtime, messageTag);
        mData.add(tempmap);
        // The new message is always the last element, so its index is size minus one.
        mChattingView.notifyItemInserted(mData.size() - 1);
        mChattingView.scrollToBottom();
        uploadChatMessage(json, messageType);
    }

    @Override
    public String getVipCode() {
        return mInfo.vipcodes;
    }

    @Override
    public String getVipCardId() {
        return mInfo.vipcardids;
    }

    @Override
    public void shouldUpdate() {
        mShouldUpdate = true;
    }

    private void uploadChatMessage(final String message, final String msgtype) {
        // This starts with every member code and is trimmed only in the partial-failure branch
        // below.
        final List<String> succeed = new ArrayList<>();
        Collections.addAll(succeed, mInfo.vipcodes.split(","));

        RequestParams params = D.getCommonParams(mChattingView.getContext());
        params.put("clientcode", mInfo.clientcode);
        params.put("deptcode", mInfo.deptcode);
        params.put("clientoperaterid", mInfo.clientoperaterid);
        params.put("fromuserid", mInfo.clientoperaterid);
        params.put("touserid", mInfo.vipcodes);
        params.put("msgtext", message);
        params.put("msgtype", msgtype);
        params.put("sendname", DB_Get.getValue("UserInfo", "NikeName"));

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A flag of "1" means every member received the message and "0" means none did.
                // Any other value is treated as partial delivery, where nothingToUserId lists the
                // codes that failed. For example, with vipcodes "A,B,C" and "B" failing, only A
                // and C are saved with type 1, and the dialog names B.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    updateDataBase(succeed, message, 0);
                } else if (D.getSingleKey(content, "Ret_flag").equals("0")) {
                    mChattingView.showHintDialog("消息群发失败！");
                } else {
                    List<String> failed = new ArrayList<>();
                    Collections.addAll(failed, D.getSingleKey(D.decode(content), "nothingToUserId").split(","));
                    succeed.removeAll(failed);
                    updateDataBase(succeed, message, 1);
                    String info = "会员 ";
                    for (String s : failed) {
                        info += DB_Get.getValue("CustomerInfo", "UserName", "vipcode = ?", new String[]{s}) + "、";
                    }
                    // The substring drops the trailing "、" left after the last name.
                    mChattingView.showHintDialog(info.substring(0, info.length() - 1) + " 由于在线状态不正确导致消息发送失败，请检查上述会员的在线状态。");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mChattingView.showHintDialog("消息群发失败！");
            }
        };
        getHttpClient().post(API.SAV_SEND_VIP_MSG, params, handler);
    }

    /**
     * For each member this inserts one chat record and refreshes that member's recent-chat entry,
     * all with the same timestamp. Type 0 shows the success dialog, and any other type stays
     * silent because the caller shows its own message.
     */
    private void updateDataBase(List<String> succeed, String content, int type) {
        String sendtime = D.getCurrentTime();
        for (int i = 0; i < succeed.size(); i++) {
            String vipcode = succeed.get(i);
            DB_Insert.insertChatMessage(mInfo.clientoperaterid,
                    vipcode,
                    content,
                    sendtime,
                    "2",
                    "read",
                    mInfo.deptcode,
                    mInfo.clientcode,
                    "-1");

            DB_Update.updateRecentChat(vipcode,
                    content,
                    sendtime,
                    "0",
                    mInfo.deptcode,
                    0,
                    mInfo.clientcode);
        }
        if (type == 0)
            mChattingView.showHintDialog("消息群发成功！");
    }

    /**
     * This holds one snapshot of the group and session values, which initInfo replaces as a whole
     * rather than editing field by field.
     */
    public static class Info {
        public String vipcodes;
        public String vipcardids;
        public String clientcode;
        public String deptcode;
        public String useravatar;
        public String clientoperaterid;
        public String groupName;
    }
}
