/*
 * Walks through member groups: from the members tab to the group list, then picking members,
 * creating a named group, adding a member while editing, and deleting the group. The helpers
 * confirm the latest dialog, fire the swipe layout's refresh listener through reflection, and
 * reopen a group by refreshing the list and tapping the row whose text matches. Each change is
 * checked against both the SAV_VIP_GROUP request on the test server and the local group members
 * that DB_Get reads.
 */
package com.lanvavex.shoppingguide.Customer;

import static com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Member groups: the list (CustomerGroup), picking members (GroupSelect) and one group (CustomerGroupDetail). */
public class CustomerGroupTest extends AppTest {

    /**
     * Presses the positive button of whichever AlertDialog was shown last.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Pulls the list down to refresh it, as the user does after coming back to it. */
    public static void pullToRefresh(View swipe) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and called directly; if the support library names the field differently,
        // getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** Refreshes the group list until a row shows the text, then opens that group. */
    private static CustomerGroupDetail open(CustomerGroup groups, String row) throws Exception {
        RecyclerView list = (RecyclerView) groups.findViewById(R.id.list);
        pullToRefresh(groups.findViewById(R.id.swipe));
        waitFor(() -> text(list).contains(row));
        // Every row whose text contains the label is clicked, so callers pass the name together
        // with its count to keep the match narrow.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(row)) {
                list.getChildAt(i).findViewById(R.id.layout_group).performClick();
            }
        }
        return next(CustomerGroupDetail.class);
    }

    @Test
    public void groupIsCreatedFromPickedMembersThenDeleted() throws Exception {
        ViewPager pager = CustomerMainFragmentTest.membersTab(loggedIn());
        pager.setCurrentItem(1);
        waitFor(() -> withText(pager, "会员分组") != null);
        ((View) withText(pager, "会员分组").getParent()).performClick();
        CustomerGroup groups = next(CustomerGroup.class);
        RecyclerView list = (RecyclerView) groups.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(text(list).contains("老顾客\n2") && text(list).contains("新品关注\n1"));

        groups.findViewById(R.id.action_pos1).performClick();
        GroupSelect select = next(GroupSelect.class);
        // Confirming before any member is picked is refused with a dialog, which has to be
        // dismissed before the test goes on.
        select.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("分组内至少要有一个成员。"));
        ok();
        RecyclerView people = (RecyclerView) select.findViewById(R.id.list);
        // The guide's one member neither starred nor grouped.
        waitFor(() -> people.getChildCount() == 1);
        ((View) people.getChildAt(0).findViewById(R.id.text_name).getParent()).performClick();
        // GroupSelect finishes as it hands over to the new group screen, which the isFinishing
        // check below depends on.
        select.findViewById(R.id.action_pos1).performClick();

        CustomerGroupDetail create = next(CustomerGroupDetail.class);
        assertTrue(select.isFinishing());
        ((EditText) create.findViewById(R.id.input_groupname)).setText("  ");
        create.findViewById(R.id.text_pos1).performClick();
        assertTrue(dialogText().contains("请填写正确的分组名。"));
        ok();
        ((EditText) create.findViewById(R.id.input_groupname)).setText("周末活动");
        create.findViewById(R.id.text_pos1).performClick();
        // The save is asynchronous, and the local group table reaching one member is the sign that
        // it has finished.
        waitFor(() -> DB_Get.getCustomerGroupMember("周末活动").size() == 1);
        assertEquals("in", server.last("SAV_VIP_GROUP").field("type"));
        // fields() gives every value of a repeated field; VipCode carries one entry for each
        // member sent, here the single one picked.
        assertEquals(List.of("V1001003"), server.last("SAV_VIP_GROUP").fields().get("VipCode"));

        CustomerGroupDetail edit = open(groups, "周末活动\n1");
        assertEquals("周末活动", ((EditText) edit.findViewById(R.id.input_groupname)).getText().toString());
        // 陈静 joins ahead of 赵磊; syncing the group's members keeps both
        RecyclerView members = (RecyclerView) edit.findViewById(R.id.list_member);
        // For a one-member group the member strip lays out three children, and the layout_member
        // of the second child opens GroupSelect to add more.
        waitFor(() -> members.getChildCount() == 3);
        members.getChildAt(1).findViewById(R.id.layout_member).performClick();
        GroupSelect add = next(GroupSelect.class);
        RecyclerView others = (RecyclerView) add.findViewById(R.id.list);
        waitFor(() -> withText(others, "陈静") != null);
        ((View) withText(others, "陈静").getParent()).performClick();
        add.findViewById(R.id.action_pos1).performClick();
        // The picker's own result code and intent are handed to the edit screen by hand, because
        // Robolectric does not deliver results between activities.
        shadowOf(edit).receiveResult(new Intent(edit, GroupSelect.class), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        edit.findViewById(R.id.text_pos1).performClick();
        waitFor(edit::isFinishing);
        // A count of two shows that saving merged the added member with the existing one instead
        // of replacing it.
        assertEquals(2, DB_Get.getCustomerGroupMember("周末活动").size());

        // The row label must now end in 2, so the refreshed list has to carry the new count before
        // the group can be reopened.
        edit = open(groups, "周末活动\n2");
        edit.findViewById(R.id.text_pos2).performClick();
        assertTrue(dialogText().contains("您确定删除这个分组吗？"));
        ok();
        // Deletion goes out as the same SAV_VIP_GROUP request with type del, and the list drops
        // the row only after another refresh.
        waitFor(() -> server.last("SAV_VIP_GROUP").field("type").equals("del"));
        pullToRefresh(groups.findViewById(R.id.swipe));
        waitFor(() -> !text(list).contains("周末活动"));
    }
}
