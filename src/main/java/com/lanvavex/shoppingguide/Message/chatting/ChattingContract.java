/*
 * Declares the two sides of the chat screen. View holds what a presenter may show, open or ask of
 * the screen, and Presenter holds the actions the screen and its activity call on it. LinkData
 * carries one named entry for a list choice.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.elrimex.media.voice.VoiceManager;

import java.util.List;
import java.util.Map;

/**
 * The chat screen's view and presenter, as ChattingFragment and the chat presenters use them.
 */
public interface ChattingContract {

    /**
     * showList takes the same values in the same order as ChattingAdapter's constructor, with the
     * context left out and supplied by getContext.
     */
    interface View {
        void setPresenter(Presenter presenter);

        void showTitle(String title);

        void showSubTitle(String subTitle);

        void showTip(String message);

        void showList(List<Map<String, Object>> data, String customeravatarpath, String useravatar, String clientoperaterid, String vipcode);

        void showSendMessageBar();

        void hideSendMessageBar();

        void scrollToBottom();

        void notifyItemInserted(int position);

        void notifyDataSetChanged();

        void showHintDialog(String hint);

        void showLoadingDialog(String title);

        void hideLoadingDialog();

        void showListDialog(String[] strs, DialogInterface.OnClickListener listener);

        void showVoiceDialog(VoiceManager voiceManager);

        void hideVoiceDialog();

        void goTicketActivity(String clientcode, String deptcode, String vipcardid, String clientoperaterid);

        void goDetailActivity(Bundle bundle);

        Context getContext();
    }

    /**
     * receiveMessage takes the CONTENT extra of a MESSAGE_CHAT broadcast, and resendMessage takes
     * the content, DataType and send time that the adapter's resend button passes on.
     */
    interface Presenter {
        void start();

        void stop();

        void sendText(String msg);

        void sendTicket(Bundle bundle);

        void sendWare(Bundle bundle);

        void sendVoice();

        void recordVideo();

        void recordVoice();

        void cancelRecordVoice();

        void uploadImage(Uri uri);

        void uploadImage(String path);

        void clickTicketBtn();

        void clickShangChengBtn();

        void receiveMessage(String message);

        void resendMessage(String content, String dataType, String sendTime);

        void shouldUpdate();
    }

    /**
     * One mall entry of the "商城" list: the activity's name and id (Get_Act).
     */
    class LinkData {
        public String name, id;
    }
}
