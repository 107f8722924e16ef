/*
 * Tests the member page. open launches it with a VIPCODE extra and returns once the scroll view is
 * visible, and other tests reuse open. The first test reads an own member's card, tags and action
 * posts and waits for the recommended ware's image. It then sends a template message and checks
 * the result the sender returns. The second test checks the controls hidden for another guide's
 * member without a phone and the intent that the stored-value box starts. It also checks that an
 * unknown code ends the page after its error dialog.
 */
package com.lanvavex.shoppingguide.Customer.main.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.experience.CustomerExperience;
import com.lanvavex.shoppingguide.Customer.main.sendmsg.SendMsgActivity;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CustomerDynamicTest extends AppTest {

    /** Opens a member's page as the member list, the search and the other callers do: extra VIPCODE. */
    public static CustomerDynamic open(String vipcode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerDynamic.class).putExtra("VIPCODE", vipcode);
        CustomerDynamic page = launch(Robolectric.buildActivity(CustomerDynamic.class, i));
        // The unknown-member case in the second test does not use open, because its page ends in
        // an error dialog instead of showing the scroll view.
        waitFor(() -> page.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void ownMemberShowsCardTagsAndActionsAndSendsATemplateMessage() {
        loggedIn();
        CustomerDynamic page = open("V1001001");
        // The page's load request sends the vipcode it was opened with.
        assertEquals("V1001001", server.last("DINAMIC").field("vipcode"));
        assertEquals("陈静", ((android.widget.TextView) page.findViewById(R.id.text_title)).getText().toString());
        String shown = text(page.findViewById(R.id.scrollview));
        // Card values such as 1200.0 and 350.5 are shown with a decimal part.
        assertTrue(shown, shown.contains("1200.0") && shown.contains("350.5") && shown.contains("生日月"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.send_msg).getVisibility());
        RecyclerView actions = (RecyclerView) page.findViewById(R.id.recycler);
        // Three action posts are expected, and the third holds its own nested list of wares.
        waitFor(() -> actions.getChildCount() == 3);
        assertTrue(text(actions).contains("5月18日生日"));
        // The 为她推荐 post shows the recommended ware's picture, fetched from the stand-in.
        RecyclerView wares = (RecyclerView) actions.getChildAt(2).findViewById(R.id.recycler);
        // The image drawable may be set after the row binds, so the test waits for the drawable as
        // well as the row.
        waitFor(() -> wares.getChildCount() == 1 && ((ImageView) wares.getChildAt(0).findViewById(R.id.img)).getDrawable() != null);
        assertEquals("CS2402\n常买白色上衣，M码\n", text(wares.getChildAt(0)));
        // A request for the ware's image must appear in the server log.
        assertNotNull(server.last("img/CS2402-01.png"));
        // The first post's follow button opens the template sender.
        actions.getChildAt(0).findViewById(R.id.go_follow).performClick();

        SendMsgActivity send = next(SendMsgActivity.class);
        RecyclerView templates = (RecyclerView) send.findViewById(R.id.recycler);
        waitFor(() -> templates.getChildCount() == 1);
        assertTrue(text(templates).contains("亲爱的会员，祝您生日快乐！"));
        templates.getChildAt(0).findViewById(R.id.ll_list).performClick();
        assertTrue(dialogText().contains("确认发送此模版消息？"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        waitFor(send::isFinishing);
        assertEquals("V1001001", server.last("SENDREBTNFUNMES").field("vipcodestr"));
        assertEquals("T01", server.last("SENDREBTNFUNMES").field("id"));
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // getLongExtra returns 0 when the extra is absent, so this check passes only if the sender
        // set interval.
        assertEquals(1700000000L, shadowOf(send).getResultIntent().getLongExtra("interval", 0));
    }

    @Test
    public void otherGuidesMemberWithoutPhoneHidesSendAndDialAndOpensCardRecords() {
        loggedIn();
        CustomerDynamic page = open("V1001002");
        assertEquals(View.GONE, page.findViewById(R.id.send_msg).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.dial_phone).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_change_card).getVisibility());
        page.findViewById(R.id.stored).performClick();
        // Robolectric records the started intent without running the screen, so its target and
        // extras are read directly.
        Intent experience = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomerExperience.class.getName(), experience.getComponent().getClassName());
        assertEquals("StoredValue", experience.getStringExtra("type"));
        assertEquals("V1001002", experience.getStringExtra("vipcode"));

        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerDynamic.class).putExtra("VIPCODE", "V9999999");
        CustomerDynamic unknown = launch(Robolectric.buildActivity(CustomerDynamic.class, i));
        waitFor(() -> dialogText().contains("数据获取失败"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-2).performClick();
        // The negative button on the error dialog finishes the page.
        waitFor(unknown::isFinishing);
    }
}
