/*
 * Tests sending recommendations from the members tab. In the more list, multi-select hands the
 * chosen vipcodes to the message sender. A template sent from a recommendation makes the tab
 * reload once the sender's result is delivered. In the settings screen, a switch turns a
 * recommendation type on.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend;

import static com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest;
import com.lanvavex.shoppingguide.Customer.main.sendmsg.SendMsgActivity;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.standin.StandInServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RecommendTest extends AppTest {

    @Test
    public void moreListSendsARecommendationToTheChosenMembers() {
        IndexActivity index = loggedIn();
        View pager = CustomerMainFragmentTest.membersTab(index);
        waitFor(() -> withText(pager, "查看更多") != null);
        withText(pager, "查看更多").performClick();
        RecommendMoreActivity more = next(RecommendMoreActivity.class);
        RecyclerView list = (RecyclerView) more.findViewById(R.id.recycler);
        // Three rows must be bound before the long press on the third one.
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(text(list).contains("1200.0") && text(list).contains("王芳") && text(list).contains("11月2日生日"));
        // A long press on the third row enters select mode; the other rows' checkboxes then become
        // visible.
        list.getChildAt(2).findViewById(R.id.container_child).performLongClick();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE);
        more.findViewById(R.id.tv_exchange).performClick();
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SendMsgActivity.class.getName(), send.getComponent().getClassName());
        // Only the long-pressed member is passed on, together with the recommendation's noo R01.
        assertEquals("V1001002", send.getStringExtra("vipcodestr"));
        assertEquals("R01", send.getStringExtra("noo"));

        // After check all, the codes are joined with a comma and a space, with the long-pressed
        // member first.
        more.findViewById(R.id.tv_checkall).performClick();
        more.findViewById(R.id.tv_exchange).performClick();
        assertEquals("V1001002, V1001001",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("vipcodestr"));
    }

    @Test
    public void templateSentFromTheListReloadsIt() {
        IndexActivity index = loggedIn();
        View pager = CustomerMainFragmentTest.membersTab(index);
        waitFor(() -> withText(pager, "发送祝福") != null);
        withText(pager, "发送祝福").performClick();
        SendMsgActivity send = next(SendMsgActivity.class);
        RecyclerView templates = (RecyclerView) send.findViewById(R.id.recycler);
        waitFor(() -> templates.getChildCount() == 1);
        templates.getChildAt(0).findViewById(R.id.ll_list).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        waitFor(send::isFinishing);
        // The log is cleared before the result is delivered, so the next check can match only a
        // request made after the result.
        server.clearLog();
        // The finished sender's result code and intent are passed to the index activity through
        // its shadow.
        shadowOf(index).receiveResult(send.getIntent(), shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        waitFor(() -> server.last("GETRECOMMEND") != null);
    }

    @Test
    public void settingSwitchesARecommendationTypeOn() {
        RecommendSetting setting = CustomerMainFragmentTest.openFromMenu(R.id.customer_menu_seting, RecommendSetting.class);
        RecyclerView list = (RecyclerView) setting.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(text(list).contains("生日关怀") && text(list).contains("流失预警"));
        // The second type starts off while the first starts on.
        CompoundButton off = (CompoundButton) list.getChildAt(1).findViewById(R.id.event);
        assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.event)).isChecked());
        assertFalse(off.isChecked());
        off.performClick();
        waitFor(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The most recent logged request is the one the switch made.
        StandInServer.Request sent = server.requests().get(server.requests().size() - 1);
        assertEquals("MNS", sent.field("recommendType"));
        // ShowOrHide 1 turns the MNS type on.
        assertEquals("1", sent.field("ShowOrHide"));
    }
}
