/*
 * Drives the group chat screen under Robolectric. Each test builds the intent that the group
 * screen sends, types into the message box and taps send. It then checks four things: the request
 * logged by the server, the result dialog's text, the RecentChat rows in the local database and
 * the message list. resetData runs before and after every test, so endpoint data that one test
 * changes, such as a member's wxuser, and chats stored by one test do not reach the next.
 */
package com.lanvavex.shoppingguide.Customer.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Taps;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.standin.NewAppEndpoints;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CustomerGroupChattingActivityTest extends AppTest {

    @Before
    @After
    public void resetData() {
        // The second test blanks a member's wxuser on the shared server, so the endpoint data must
        // be restored both before and after each test.
        NewAppEndpoints.reset(server);
        Taps.clearChats();
    }

    /** Opens the group chat as the group's screen does: its members, then its add and delete tiles. */
    private static CustomerGroupChattingActivity open(String... vipcodes) {
        loggedIn();
        ArrayList<HashMap<String, Object>> oridata = new ArrayList<>();
        for (String vipcode : vipcodes) {
            HashMap<String, Object> member = new HashMap<>();
            member.put("vipcode", vipcode);
            oridata.add(member);
        }
        // With two vipcodes, ORIDATA holds four entries. The two trailing maps have no vipcode,
        // and the touserid check in the first test shows that only the two real codes are sent.
        oridata.add(new HashMap<>());
        oridata.add(new HashMap<>());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerGroupChattingActivity.class)
                .putExtra("ORIDATA", oridata).putExtra("GROUPNAME", "常客群");
        return launch(Robolectric.buildActivity(CustomerGroupChattingActivity.class, intent));
    }

    private static void send(CustomerGroupChattingActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edt_content)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // Returns once any dialog text is present, which is the send's result dialog; callers then
        // read dialogText for the success or failure wording.
        waitFor(() -> !dialogText().isEmpty());
    }

    @Test
    public void oneMessageGoesToEveryMember() {
        CustomerGroupChattingActivity chat = open("V1001001", "V1001004");
        assertEquals("常客群\n", text(chat.findViewById(R.id.toolbar)));
        send(chat, "本周六店庆，全场8折");
        // All members go in one request, joined by commas in their ORIDATA order.
        assertEquals("V1001001,V1001004", server.last("SAV_SEND_VIP_MSG").field("touserid"));
        assertTrue(dialogText().contains("消息群发成功！"));
        // Each member vipcode gets its own RecentChat row, and the row keeps the message as JSON
        // with DataType txt.
        assertEquals("{\"DataType\":\"txt\",\"rcmdt_txt\":\"本周六店庆，全场8折\"}",
                DB_Get.getValue("RecentChat", "recentmessage", "vipcode = ?", new String[]{"V1001004"}));
        assertTrue(text(chat.findViewById(R.id.recyclerView)).contains("本周六店庆，全场8折"));
    }

    @Test
    public void membersWithoutWeChatAreNamedAndNotStored() {
        // 赵磊 has left the shop's WeChat (done in WeChat, outside the app).
        NewAppEndpoints.member(server, "V1001003").addProperty("wxuser", "");
        send(open("V1001001", "V1001003"), "新品到店");
        assertTrue(dialogText().contains("会员 赵磊 由于在线状态不正确导致消息发送失败，请检查上述会员的在线状态。"));
        // The failed member's recentmessage stays empty while the other member's row holds the
        // text, so a partial failure stores only the members it reached.
        assertEquals("", DB_Get.getValue("RecentChat", "recentmessage", "vipcode = ?", new String[]{"V1001003"}));
        assertTrue(DB_Get.getValue("RecentChat", "recentmessage", "vipcode = ?", new String[]{"V1001001"}).contains("新品到店"));

        // With the failing member as the only member, no one is reached and the dialog reports
        // that the whole group send failed.
        send(open("V1001003"), "新品到店");
        assertTrue(dialogText().contains("消息群发失败！"));
    }
}
