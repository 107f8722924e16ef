/*
 * Tests the operations-assistant message list. Opening a message marks it read on the server and
 * in the local database, and read-all clears the rest. The filter dialog narrows the list to one
 * message type. Each kind of message opens its own screen: sign-in detail, text detail, customer
 * dynamic or appointment creator. Rows are addressed by position, so the tests depend on the six
 * messages the server returns keeping their order. fromMessage opens the screen behind any given
 * row.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OperatorHelperTest extends StuffTest {

    /**
     * Waits until the list is on screen and has exactly that many children. On the tall screen set
     * for these tests every row is bound, so the child count equals the number of messages shown.
     */
    private static RecyclerView loaded(OperatorHelper helper, int rows) {
        RecyclerView list = (RecyclerView) helper.findViewById(R.id.list);
        waitFor(() -> list.isShown() && list.getChildCount() == rows);
        return list;
    }

    /** Logs in, opens the operations assistant from the 店务 tab and taps the message of that row; returns the screen it opens. */
    public static <T extends Activity> T fromMessage(int row, Class<T> screen) {
        RecyclerView list = (RecyclerView) open(R.id.go_operatorHelper, OperatorHelper.class).findViewById(R.id.list);
        // Unlike loaded, this waits on the adapter's item count rather than on bound children. It
        // then scrolls, because the requested row may lie beyond what has been laid out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > row);
        list.scrollToPosition(row);
        // scrollToPosition only requests a layout; the view holder for the row exists once that
        // layout has run.
        waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.layout_notice).performClick();
        return next(screen);
    }

    @Test
    public void openingAnUnreadMessageReadsItThenReadAllClearsTheRest() {
        IndexActivity index = loggedIn();
        // Two pushes before the tab opens make the header count read 2条 further down.
        push("MESSAGE_OPERATERHELPER");
        push("MESSAGE_OPERATERHELPER");
        stuffTab(index).findViewById(R.id.go_operatorHelper).performClick();
        OperatorHelper helper = next(OperatorHelper.class);
        RecyclerView list = loaded(helper, 6);
        assertTrue(text(list).contains("会员姓名\n陈静"));
        assertEquals("未读消息共：2条\n", text(helper.findViewById(R.id.all_unReadNum)));
        // Row 2 is an unread sign-in message. Opening it sends UP_SERVICE_HELPER for H03 and
        // lowers the local unread count from 2 to 1.
        list.getChildAt(2).findViewById(R.id.layout_notice).performClick();
        SignInDetail detail = next(SignInDetail.class);
        assertEquals("H03", server.last("UP_SERVICE_HELPER").field("SvcHid"));
        assertEquals(1, DB_Get.getUnreadHelperNoticeNum("C1001"));
        RecyclerView people = (RecyclerView) detail.findViewById(R.id.list);
        waitFor(() -> people.getChildCount() == 3);
        assertTrue(text(detail.findViewById(R.id.content)).contains("上班打卡"));
        assertTrue(text(people).contains("陈晨\n09:12\n迟到"));
        // Read-all is tapped on the list screen still held in memory behind the detail screen. Its
        // wrap hides once no unread message remains, and the local count drops to 0.
        helper.findViewById(R.id.btn_read_all).performClick();
        waitFor(() -> !helper.findViewById(R.id.all_readWrap).isShown());
        assertEquals("C1001", server.last("SAV_SERVICE_HELPERREAD").field("ClientCode"));
        assertEquals(0, DB_Get.getUnreadHelperNoticeNum("C1001"));
    }

    @Test
    public void plainTextMessageOpensItsDetail() {
        OperatorHelper helper = open(R.id.go_operatorHelper, OperatorHelper.class);
        loaded(helper, 6).getChildAt(1).findViewById(R.id.layout_notice).performClick();
        OperatorHelperDetail detail = next(OperatorHelperDetail.class);
        String shown = text(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("每日运营简报") && shown.contains("昨日门店销售目标完成率85%，请继续努力。"));
    }

    @Test
    public void filterShowsOneKindOfMessage() {
        OperatorHelper helper = open(R.id.go_operatorHelper, OperatorHelper.class);
        loaded(helper, 6);
        helper.findViewById(R.id.action_pos1).performClick();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 selects the second entry of the filter dialog; the list request must then
        // carry type VipAdd.
        filter.getListView().performItemClick(null, 1, 1);
        // Waiting on the request first ensures that the row count checked next belongs to the
        // filtered reply.
        waitFor(() -> "VipAdd".equals(server.last("GET_SERVICE_HELPER_LIST").field("type")));
        String shown = text(loaded(helper, 1));
        assertTrue(shown.contains("新会员入会提醒"));
        assertFalse(shown.contains("每日运营简报"));
        loaded(helper, 1).getChildAt(0).findViewById(R.id.layout_notice).performClick();
        // A one-element array lets the lambda store the intent it polls for, since a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the condition keeps it instead
        // of calling a second time.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CustomerDynamic.class.getName(), started[0].getComponent().getClassName());
        assertEquals("V1001001", started[0].getStringExtra("VIPCODE"));
    }

    @Test
    public void appointmentHintOpensTheBookingOfItsDay() {
        OperatorHelper helper = open(R.id.go_operatorHelper, OperatorHelper.class);
        // Row 3 is an appointment hint. Its day and dept code must reach the GET_VIP_BESPEAKLIST
        // request unchanged.
        loaded(helper, 6).getChildAt(3).findViewById(R.id.layout_notice).performClick();
        AppointmentCreator creator = next(AppointmentCreator.class);
        assertEquals("12月20日会员预约\n", text(creator.findViewById(R.id.text_title)));
        RecyclerView members = (RecyclerView) creator.findViewById(R.id.list);
        waitFor(() -> members.getChildCount() == 3);
        assertEquals("20261220", server.last("GET_VIP_BESPEAKLIST").field("day"));
        assertEquals("D0101", server.last("GET_VIP_BESPEAKLIST").field("deptcode"));
    }
}
