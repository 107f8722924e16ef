/*
 * Exercises the chat screen with one member against the test server: history and daily send
 * limits, a refused send and its resend, emoji input, and sending coupons, campaign wares,
 * pictures, phrases, voice and video. open() launches the screen as the member screens do and
 * waits until member info and history have loaded. send() and result() wait until a send request
 * is logged, so assertions can read the latest SAV_SEND_VIP_MSG request. Server fixtures and
 * stored chats are reset both before and after each test, because tests change member data on the
 * server.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import static com.lanvavex.shoppingguide.Taps.clearChats;
import static com.lanvavex.shoppingguide.Taps.pick;
import static com.lanvavex.shoppingguide.Taps.press;
import static com.lanvavex.shoppingguide.Taps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import com.elrimex.media.video.VideoRecorder;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Message.ActivityDetail;
import com.lanvavex.shoppingguide.Message.EditShortMessage;
import com.lanvavex.shoppingguide.Message.MessageFragmentTest;
import com.lanvavex.shoppingguide.Message.Ticket;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Taps;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.standin.NewAppEndpoints;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ChattingActivityTest extends AppTest {
    /**
     * Kept so a test can drive the open chat's lifecycle, as the rotation test does.
     */
    private ActivityController<ChattingActivity> controller;
    private ChattingActivity chat;
    private RecyclerView list;

    /**
     * Running both before and after each test keeps member data changed by one test out of the
     * next.
     */
    @Before
    @After
    public void resetData() {
        NewAppEndpoints.reset(server);
        clearChats();
    }

    /** Opens the chat with a member the way the member screens do (extras UserName, vipcode). */
    private void open(String name, String vipcode) {
        loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class)
                .putExtra("UserName", name).putExtra("vipcode", vipcode);
        chat = launch(controller = Robolectric.buildActivity(ChattingActivity.class, intent));
        // The wait that follows needs both the member info and the history requests to be logged,
        // and no dialog text showing, so loading is over.
        list = (RecyclerView) chat.findViewById(R.id.recyclerView);
        // Until the history has come, a loading dialog shows.
        waitFor(() -> server.last("GET_MY_VIP_INFO_CERTAIN") != null && server.last("GET_VIP_CHAT_MSG") != null
                && dialogText().isEmpty());
    }

    /**
     * Counts adapter items rather than drawn children, so rows scrolled out of view still count.
     */
    private int rows() {
        return list.getAdapter().getItemCount();
    }

    /** The text of the bottom row shown (the list keeps the newest message in view). */
    private String bottom() {
        return text(list.getChildAt(list.getChildCount() - 1));
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.edt_content)).setText(text);
        // Waits only until the send request is logged, not for the server's answer or the stored
        // result.
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> server.last("SAV_SEND_VIP_MSG") != null);
    }

    /** Opens the "more" panel and taps one of its entries. */
    private Intent more(int entry) {
        // The more panel must be opened before its entries can be tapped.
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(entry).performClick();
        waitFor(() -> true);
        return started();
    }

    /** Hands the picked screen's result back to the chat. */
    private void result(Intent request, Activity picker) {
        // The picker must have finished before its result code and intent are read.
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Passing the result back makes the chat send the picked item, so this also waits for the
        // send request.
        waitFor(() -> server.last("SAV_SEND_VIP_MSG") != null);
    }

    @Test
    public void openShowsHistoryAndMemberStateAndSendsText() {
        open("陈静", "V1001001");
        // The history holds three messages, and the newest one is drawn at the bottom.
        waitFor(() -> rows() == 3);
        assertTrue(bottom().contains("好的，到时候给您留好尺码。"));
        // The toolbar shows the member's name and that one message may be sent.
        assertEquals("陈静\n可发1条\n", text(chat.findViewById(R.id.toolbar)));
        assertTrue(text(chat.findViewById(R.id.layout_tip)).contains("每日只允许发送一条消息"));

        send("周末见");
        // The recipient is the member's vipcode. The text is sent as the same JSON body that
        // pushed chats carry.
        assertEquals("V1001001", server.last("SAV_SEND_VIP_MSG").field("touserid"));
        assertEquals("txt", server.last("SAV_SEND_VIP_MSG").field("msgtype"));
        assertEquals("{\"DataType\":\"txt\",\"rcmdt_txt\":\"周末见\"}", server.last("SAV_SEND_VIP_MSG").field("msgtext"));
        waitFor(() -> rows() == 4 && bottom().contains("周末见"));
        // Messages sent from this screen are stored with msgcode -1, which the test uses to find
        // them. The stored result turns to SUCCEED once the server accepts the message.
        waitFor(() -> "SUCCEED".equals(DB_Get.getValue("ChatMessage", "sendresult", "msgcode = ?", new String[]{"-1"})));
        // The input is emptied after sending.
        assertEquals("", ((EditText) chat.findViewById(R.id.edt_content)).getText().toString());
        // Offline for over 48 hours, she has had today's one message: no second one.
        waitFor(() -> text(chat.findViewById(R.id.toolbar)).equals("陈静\n不可发送\n"));
        // With no send left for the day, the send bar is hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.sendMsgLayout).getVisibility());
    }

    @Test
    public void memberWithoutWeChatCannotBeWrittenTo() {
        open("陈静", "V1001001");
        // Reopened for 王芳, then made anew (a rotation) from the intent it keeps.
        controller.newIntent(new Intent(chat.getIntent()).putExtra("UserName", "王芳").putExtra("vipcode", "V1001002"));
        controller.pause().stop().destroy();
        chat = launch(Robolectric.buildActivity(ChattingActivity.class, chat.getIntent()));
        // The toolbar marks the member as not bound, the tip gives the reason, and the send bar is
        // hidden.
        waitFor(() -> text(chat.findViewById(R.id.toolbar)).contains("未绑定"));
        assertTrue(text(chat.findViewById(R.id.layout_tip)).contains("当前会员未绑定微信账号，不允许发送消息"));
        assertEquals(View.GONE, chat.findViewById(R.id.sendMsgLayout).getVisibility());
    }

    @Test
    public void refusedSendShowsResendWhichSendsAgain() {
        open("陈静", "V1001001");
        // The member leaves WeChat meanwhile: the server refuses the message.
        NewAppEndpoints.member(server, "V1001001").addProperty("wxuser", "");
        send("在吗？");
        waitFor(() -> rows() == 4 && bottom().contains("在吗？"));
        View resend = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.chatting_item_resend);
        // The refused message stays in the list with a visible resend button and is stored as
        // FAILED.
        waitFor(() -> resend.getVisibility() == View.VISIBLE);
        assertEquals("FAILED", DB_Get.getValue("ChatMessage", "sendresult", "msgcode = ?", new String[]{"-1"}));

        NewAppEndpoints.member(server, "V1001001").addProperty("wxuser", "wx_chenjing");
        // The log is cleared so the next check reads the resend request and not the first send.
        server.clearLog();
        // Resending sends the same body. The stored row turns to SUCCEED and the button hides.
        resend.performClick();
        waitFor(() -> server.last("SAV_SEND_VIP_MSG") != null);
        assertEquals("{\"DataType\":\"txt\",\"rcmdt_txt\":\"在吗？\"}", server.last("SAV_SEND_VIP_MSG").field("msgtext"));
        waitFor(() -> "SUCCEED".equals(DB_Get.getValue("ChatMessage", "sendresult", "msgcode = ?", new String[]{"-1"})));
        assertEquals(View.GONE, resend.getVisibility());

        // The same words failing once more, then sent anew: only the new one counts as sent.
        NewAppEndpoints.member(server, "V1001001").addProperty("wxuser", "");
        send("在吗？");
        // Several sent rows now share msgcode -1, and the trailing argument picks one of them: 1
        // is the second send here, 2 the third.
        waitFor(() -> "FAILED".equals(DB_Get.getValue("ChatMessage", "sendresult", "msgcode = ?", new String[]{"-1"}, 1)));
        NewAppEndpoints.member(server, "V1001001").addProperty("wxuser", "wx_chenjing");
        // Waits until the clock reading changes, so the new send of the same text gets a time
        // different from the failed copy's.
        String failedAt = D.getCurrentTime();
        waitFor(() -> !D.getCurrentTime().equals(failedAt));
        send("在吗？");
        waitFor(() -> "SUCCEED".equals(DB_Get.getValue("ChatMessage", "sendresult", "msgcode = ?", new String[]{"-1"}, 2)));
        waitFor(() -> true);
        // After pending work runs, the earlier copy is still FAILED: the new send's success is not
        // applied to it.
        assertEquals("FAILED", DB_Get.getValue("ChatMessage", "sendresult", "msgcode = ?", new String[]{"-1"}, 1));
    }

    @Test
    public void emojiPanelTypesAndDeletesEmojis() {
        open("陈静", "V1001001");
        EditText input = (EditText) chat.findViewById(R.id.edt_content);
        // The emoji button shows the panel. Its pager's pages appear only after a wait.
        chat.findViewById(R.id.btn_emoji).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.panel_emoji).getVisibility());
        ViewGroup pager = (ViewGroup) chat.findViewById(R.id.chatting_emoji_pager);
        waitFor(() -> pager.getChildCount() > 0);
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        // Two emoji taps add four characters, two per emoji. The last cell of a page deletes one
        // emoji, taking the length back to 2.
        page.getChildAt(0).performClick();
        page.getChildAt(1).performClick();
        assertEquals(4, input.getText().length());
        page.getChildAt(page.getChildCount() - 1).performClick();
        assertEquals(2, input.getText().length());
        // With text in the field, the send button is shown.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void couponFromTheMemberListIsSentAsTicket() {
        open("陈静", "V1001001");
        // The coupon entry requests the member's coupons by card ID.
        Intent request = more(R.id.btn_more_kaquan);
        assertEquals("880010001", request.getStringExtra("VipCardID"));
        Ticket ticket = launch(Robolectric.buildActivity(Ticket.class, request));
        RecyclerView coupons = (RecyclerView) ticket.findViewById(R.id.list);
        waitFor(() -> coupons.getChildCount() == 2);
        // Two coupons are listed; the first row shows its name, amount and kind.
        assertTrue(text(coupons).startsWith("50元现金券\n¥ 50\n现金券\n"));
        coupons.getChildAt(0).findViewById(R.id.layout_ticket).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_saysomething)).setText("送您一张券");
        // Confirming the remark finishes the coupon screen. The chat then sends a ticket message
        // carrying the group id T1001 and the remark.
        press(DialogInterface.BUTTON_POSITIVE);
        result(request, ticket);
        assertEquals("ticket", server.last("SAV_SEND_VIP_MSG").field("msgtype"));
        assertTrue(server.last("SAV_SEND_VIP_MSG").field("msgtext").contains("\"GROUPid\":\"T1001\",\"rcmdt_txt\":\"送您一张券\""));
    }

    @Test
    public void wareOfACampaignIsSentFromTheMall() {
        open("陈静", "V1001001");
        // The campaigns must be fetched before the mall entry lists them in a dialog.
        waitFor(() -> server.last("Get_Act") != null);
        more(R.id.btn_more_shangcheng);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("春季新品会员专享\n积分换购\n"));
        // Picking the first campaign opens its ware list with ActId A101.
        pick(0);
        Intent request = started();
        assertEquals("A101", request.getStringExtra("ActId"));
        ActivityDetail detail = launch(Robolectric.buildActivity(ActivityDetail.class, request));
        RecyclerView wares = (RecyclerView) detail.findViewById(R.id.list);
        waitFor(() -> wares.getChildCount() == 2);
        // The second ware is picked with a remark and sent as a ware message carrying its ware
        // code.
        wares.getChildAt(1).findViewById(R.id.layout_detail).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_saysomething)).setText("这款开衫很适合您");
        press(DialogInterface.BUTTON_POSITIVE);
        result(request, detail);
        assertEquals("ware", server.last("SAV_SEND_VIP_MSG").field("msgtype"));
        assertTrue(server.last("SAV_SEND_VIP_MSG").field("msgtext").contains("\"warecode\":\"W2024002\",\"rcmdt_txt\":\"这款开衫很适合您\""));
    }

    @Test
    public void picturesFromTheAlbumAndTheCameraAreUploadedAndSent() throws Exception {
        open("陈静", "V1001001");
        more(R.id.btn_more_tupian);
        // Option 1 picks a picture with GET_CONTENT; a small file in the cache dir is returned as
        // the pick.
        pick(1);
        Intent request = started();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File photo = new File(chat.getCacheDir(), "look.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> server.last("SAV_SEND_VIP_MSG") != null);
        assertEquals("image", server.last("SAV_SEND_VIP_MSG").field("msgtype"));
        // The picture is uploaded first. The send carries the media id and the link returned by
        // the upload.
        assertTrue(server.last("SAV_SEND_VIP_MSG").field("msgtext").matches("\\{\"DataType\":\"image\",\"media_id\":\"M\\d+\",\"imglinks\":\"http.*\\.jpg\"}"));
        // No dialog is left showing after the send.
        assertEquals("", dialogText());

        server.clearLog();
        more(R.id.btn_more_tupian);
        // Option 0 takes a photo. The result comes back with no data, so the chat must read the
        // picture from the URI it put in EXTRA_OUTPUT.
        pick(0);
        Intent capture = started();
        Taps.shoot(capture);
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> server.last("SAV_SEND_VIP_MSG") != null);
        assertEquals("image", server.last("SAV_SEND_VIP_MSG").field("msgtype"));
        // The upload names the same file as the last segment of the EXTRA_OUTPUT URI.
        assertEquals(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(), server.last("UpChatMedia").field("file"));
    }

    @Test
    public void phrasePickedFillsTheInput() {
        open("陈静", "V1001001");
        Intent request = more(R.id.btn_more_duanyu);
        // The chat asks the phrase editor for a phrase with TYPE 1.
        assertEquals(1, request.getIntExtra("TYPE", 0));
        EditShortMessage phrases = launch(Robolectric.buildActivity(EditShortMessage.class, request));
        RecyclerView rows = (RecyclerView) phrases.findViewById(R.id.list);
        waitFor(() -> rows.getChildCount() == 5);
        // The third of the five phrases is tapped and lands in the chat's input.
        rows.getChildAt(2).findViewById(R.id.layout_shortmessage).performClick();
        shadowOf(chat).receiveResult(request, shadowOf(phrases).getResultCode(), shadowOf(phrases).getResultIntent());
        assertEquals("我现在正在忙，稍后联系你", ((EditText) chat.findViewById(R.id.edt_content)).getText().toString());
    }

    @Test
    public void holdToTalkDropsATooShortOrSlidAwayRecordingAndSendsAHeldOneThatPlays() {
        open("陈静", "V1001001");
        // The left button switches the input to hold to talk.
        chat.findViewById(R.id.btn_left).performClick();
        TextView talk = (TextView) chat.findViewById(R.id.btn_send_voice);
        assertEquals("按住 说话", talk.getText().toString());
        // A long press starts recording and changes the button text. The voice dialog is a child
        // fragment of the fragment in frameLayout.
        talk.performLongClick();
        waitFor(() -> true);
        assertEquals("松开 结束", talk.getText().toString());
        VoiceDialog dialog = (VoiceDialog) chat.getSupportFragmentManager().findFragmentById(R.id.frameLayout)
                .getChildFragmentManager().findFragmentByTag("VoiceDialog");
        // Releasing at once is too short: the dialog shows the too-short layout, and the button
        // text resets.
        touch(talk, MotionEvent.ACTION_UP, 0);
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.layout_too_short).getVisibility());
        assertEquals("按住 说话", talk.getText().toString());

        touch(talk, MotionEvent.ACTION_DOWN, 900);
        talk.performLongClick();
        // Moving from y 900 to y 300 while holding arms the cancel. Releasing there sends nothing.
        touch(talk, MotionEvent.ACTION_MOVE, 300);
        assertEquals("松开手指，取消发送", talk.getText().toString());
        touch(talk, MotionEvent.ACTION_UP, 300);
        waitFor(() -> true);
        assertTrue(server.last("SAV_SEND_VIP_MSG") == null);

        // Held for two seconds of the host's clock: uploaded, sent as voice, shown, stored; a tap plays it.
        touch(talk, MotionEvent.ACTION_DOWN, 900);
        talk.performLongClick();
        // Advances the main looper's clock by two seconds, so the recording counts as held long
        // enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(talk, MotionEvent.ACTION_UP, 900);
        waitFor(() -> server.last("SAV_SEND_VIP_MSG") != null);
        // The recording is uploaded as voice and sent with a media id and an mp3 link. The stored
        // content equals the body that was sent.
        assertEquals("voice", server.last("UpChatMedia").field("type"));
        assertEquals("voice", server.last("SAV_SEND_VIP_MSG").field("msgtype"));
        String sent = server.last("SAV_SEND_VIP_MSG").field("msgtext");
        assertTrue(sent, sent.matches("\\{\"DataType\":\"voice\",\"media_id\":\"M\\d+\",\"voicelinks\":\"http.*\\.mp3\"}"));
        waitFor(() -> sent.equals(DB_Get.getValue("ChatMessage", "content", "msgcode = ?", new String[]{"-1"})));
        TextView voice = (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.chatting_item_voice);
        assertEquals("语音", voice.getText().toString());
        voice.performClick();
        // Playing fetches the mp3 named in the link; for example, a link ending in upload/123.mp3
        // yields the path upload/123.mp3 looked up in the log. The row reads as playing until
        // playback ends.
        assertTrue(server.last(sent.replaceAll(".*(upload/\\d+\\.mp3).*", "$1")) != null);
        assertEquals("正在播放...", voice.getText().toString());
        waitFor(() -> voice.getText().toString().equals("语音"));
    }

    private static void touch(View view, int action, float y) {
        // Builds a touch at x 0 and the given y, with zero times and no meta state. Only y
        // matters, for sliding away to cancel.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
    }

    @Test
    public void videoIsRecordedUploadedAndSentAsVideo() {
        open("陈静", "V1001001");
        Intent request = more(R.id.btn_more_shipin);
        // The video entry starts the media library's VideoRecorder.
        assertEquals(VideoRecorder.class.getName(), request.getComponent().getClassName());
        VideoRecorder recorder = launch(Robolectric.buildActivity(VideoRecorder.class, request));
        // Closing the first recorder only finishes it. A second recorder is launched from the same
        // request.
        recorder.findViewById(com.elrimex.media.R.id.close).performClick();
        assertTrue(recorder.isFinishing());

        // Recording held for two seconds of the host's clock, then confirmed.
        recorder = launch(Robolectric.buildActivity(VideoRecorder.class, request));
        View record = recorder.findViewById(com.elrimex.media.R.id.record);
        // Recording is held for two seconds of looper time, then released and confirmed. The
        // recorder finishes and a video message is sent.
        touch(record, MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(record, MotionEvent.ACTION_UP, 0);
        recorder.findViewById(com.elrimex.media.R.id.confirm).performClick();
        assertTrue(recorder.isFinishing());
        waitFor(() -> server.last("SAV_SEND_VIP_MSG") != null);
        assertEquals("video", server.last("UpChatMedia").field("type"));
        assertEquals("video", server.last("SAV_SEND_VIP_MSG").field("msgtype"));
        String sent = server.last("SAV_SEND_VIP_MSG").field("msgtext");
        // The body holds the media id and an mp4 link, and may hold other fields between them.
        assertTrue(sent, sent.matches("\\{\"DataType\":\"video\",\"media_id\":\"M\\d+\",.*\"videolinks\":\"http[^\"]*\\.mp4\".*"));
        waitFor(() -> sent.equals(DB_Get.getValue("ChatMessage", "content", "msgcode = ?", new String[]{"-1"})));
        View row = list.getChildAt(list.getChildCount() - 1);
        // The new bottom row shows a play mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.chatting_item_play).getVisibility());
    }

    @Test
    public void pushWhileOpenIsShownReadOnlyForThisMember() throws Exception {
        open("陈静", "V1001001");
        waitFor(() -> rows() == 3);
        // Two pushes: one from the open member, one from another member of the same operator.
        MessageFragmentTest.push(MessageFragmentTest.chat("V1001001", "2101", "我到店了", "K9101"));
        MessageFragmentTest.push(MessageFragmentTest.chat("V1001004", "2101", "风衣还有吗", "K9102"));
        // Only the open member's message is added to the list. It is stored as read, while the
        // other member's stays unread.
        waitFor(() -> rows() == 4 && bottom().contains("我到店了"));
        assertEquals("read", DB_Get.getValue("ChatMessage", "readstate", "msgcode = ?", new String[]{"K9101"}));
        assertEquals("unread", DB_Get.getValue("ChatMessage", "readstate", "msgcode = ?", new String[]{"K9102"}));
    }
}
