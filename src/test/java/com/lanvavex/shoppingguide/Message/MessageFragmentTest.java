/*
 * Drives the main screen's message list with JPush custom messages broadcast to the app, and
 * checks the rows, the stored unread counts and the tab badges. push() and chat() are public so
 * the chat screen tests can deliver member messages the same way. One test follows a member chat
 * from arrival, through the badge, to opening the chat, which clears its count. The other counts
 * company notices and helper messages, and checks that a push for another operator or company, or
 * any push after logout, changes nothing.
 */
package com.lanvavex.shoppingguide.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Message.chatting.ChattingActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Taps;
import com.lanvavex.shoppingguide.Stuff.CompanyNotice;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import cn.jpush.android.api.JPushInterface;
import java.net.URLEncoder;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class MessageFragmentTest extends AppTest {

    /**
     * Each test starts with no stored chats, so the list holds only its two fixed rows at the
     * start.
     */
    @Before
    public void clear() {
        Taps.clearChats();
    }

    /** A JPush custom message as the push service hands it to the app's receiver. */
    public static void push(String json) {
        // The action and category are those of a JPush custom message delivered to this package,
        // so the app's receiver handles it like a real push.
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        intent.addCategory("com.lanvavex.shoppingguide");
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, json);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The condition is already met; the wait only lets the broadcast be handled before the
        // caller asserts.
        waitFor(() -> true);
    }

    /** A member's chat message pushed to the operator (text URL-encoded, as the server sends values). */
    public static String chat(String vipcode, String operator, String text, String code) throws Exception {
        // The body is JSON in its own right, so the whole body is URL-encoded into the text field.
        // For example, chat("V1001001", "2101", "在吗", "K9003") yields Rctype KFMsg, SendUser
        // V1001001, ClientOperaterID 2101, code K9003, and the encoded body
        // {"DataType":"txt","rcmdt_txt":"在吗"}.
        String payload = "{\"DataType\":\"txt\",\"rcmdt_txt\":\"" + text + "\"}";
        return "{\"Rctype\":\"KFMsg\",\"SendUser\":\"" + vipcode + "\",\"ClientOperaterID\":\"" + operator
                + "\",\"text\":\"" + URLEncoder.encode(payload, "UTF-8") + "\",\"code\":\"" + code + "\"}";
    }

    private static String navbar(IndexActivity index) {
        return text(index.findViewById(R.id.layout_navbar));
    }

    @Test
    public void pushedChatIsListedUnreadWithTheTabBadgeAndOpensTheChat() throws Exception {
        IndexActivity index = loggedIn();
        RecyclerView list = (RecyclerView) index.findViewById(R.id.list_recentchat);
        // The two fixed rows for company notices and the helper must be drawn before the pushed
        // chat can be counted as a third row.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("公司公告\n运营助手\n", text(list));

        push(chat("V1001001", "2101", "新款风衣有M码吗？", "K9001"));
        waitFor(() -> list.getChildCount() == 3);
        // The new row shows the member's name, an hh:mm time, the text and an unread count of 1.
        // The actual row text is the failure message.
        assertTrue(text(list.getChildAt(2)), text(list.getChildAt(2)).matches("陈静\n\\d\\d:\\d\\d\n新款风衣有M码吗？\n1\n"));
        // The message tab's badge shows 1, directly after its label and before the next tab.
        assertTrue(navbar(index), navbar(index).startsWith("消息\n1\n店务\n"));

        list.getChildAt(2).performClick();
        // Clicking the row starts the chat screen, with the member's name and vipcode as extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("陈静", started.getStringExtra("UserName"));
        assertEquals("V1001001", started.getStringExtra("vipcode"));

        // Reading the chat clears its count; back on the list the tab shows no badge.
        launch(Robolectric.buildActivity(ChattingActivity.class, started));
        // Opening the chat sets this member's stored unread count to 0.
        assertEquals("0", DB_Get.getValue("RecentChat", "unreadnum", "vipcode = ?", new String[]{"V1001001"}));
        // The list, the chat and the tabs take these pushes from the app alone, not from other apps.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // A receiver for the app's internal MESSAGE_CHAT or MESSAGE_RUSH actions passes only
            // if it is registered as not exported.
            assertTrue(!(receiver.intentFilter.hasAction("MESSAGE_CHAT") || receiver.intentFilter.hasAction("MESSAGE_RUSH"))
                    || (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
        // The badge is checked again only after the main screen is resumed, as it would be on
        // returning from the chat.
        new Instrumentation().callActivityOnResume(index);
        assertTrue(navbar(index), navbar(index).startsWith("消息\n店务\n"));
    }

    @Test
    public void noticesCountOnTheirRowAndOtherOperatorsOrShopsAreIgnored() throws Exception {
        IndexActivity index = loggedIn();
        RecyclerView list = (RecyclerView) index.findViewById(R.id.list_recentchat);
        // Two company notices and one helper message are pushed, each counted on its own row.
        push("{\"Rctype\":\"CompanyMsg\",\"title\":\"春季盘点通知\"}");
        push("{\"Rctype\":\"CompanyMsg\",\"title\":\"周会通知\"}");
        push("{\"Rctype\":\"MarketHelperMsg\",\"title\":\"本周任务\"}");
        // Each kind of push keeps a single row, with a fixed preview line and the count of its
        // pushes: 2 company notices, 1 helper message.
        waitFor(() -> text(list).contains("\n您有一条新的公司公告\n2\n运营助手\n")
                && text(list).endsWith("\n您有一条新的运营助手消息\n1\n"));
        // The stored unread notice count for company C1001 equals the two notices pushed.
        assertEquals(2, DB_Get.getUnreadCompanyNoticeNum("C1001"));
        // After the three pushes, both the message tab and the shop affairs tab show a badge of 3.
        assertTrue(navbar(index), navbar(index).startsWith("消息\n3\n店务\n3\n"));

        // A chat for the operator of the other company, a rush order of another shop.
        push(chat("V2001001", "3105", "在吗", "K9002"));
        // A rush order for company C2002, which is not the logged-in company C1001.
        push("{\"Rctype\":\"Grab\",\"type\":1,\"DeptCode\":\"D0201\",\"ClientCode\":\"C2002\"}");
        // Neither foreign push adds a row, changes a badge or leads to a MESSAGE_RUSH broadcast.
        assertEquals(2, list.getChildCount());
        assertTrue(navbar(index).startsWith("消息\n3\n店务\n3\n"));
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertTrue(!"MESSAGE_RUSH".equals(sent.getAction()));
        }

        // Nothing is passed on once the user has logged out.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        // The broadcast count is taken before logout, so the only new broadcast allowed is the one
        // push() sends itself.
        U.logOut(0);
        push(chat("V1001001", "2101", "在吗", "K9003"));
        assertEquals(sent + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

        // The first row, company notices, opens the notice screen.
        list.getChildAt(0).performClick();
        assertEquals(CompanyNotice.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
