package com.lanvavex.shoppingguide.Customer;

import static com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Pulls the list down to refresh it, as the user does after coming back to it. */
    public static void pullToRefresh(View swipe) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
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
        select.findViewById(R.id.action_pos1).performClick();
        assertTrue(dialogText().contains("分组内至少要有一个成员。"));
        ok();
        RecyclerView people = (RecyclerView) select.findViewById(R.id.list);
        // The guide's one member neither starred nor grouped.
        waitFor(() -> people.getChildCount() == 1);
        ((View) people.getChildAt(0).findViewById(R.id.text_name).getParent()).performClick();
        select.findViewById(R.id.action_pos1).performClick();

        CustomerGroupDetail create = next(CustomerGroupDetail.class);
        assertTrue(select.isFinishing());
        ((EditText) create.findViewById(R.id.input_groupname)).setText("  ");
        create.findViewById(R.id.text_pos1).performClick();
        assertTrue(dialogText().contains("请填写正确的分组名。"));
        ok();
        ((EditText) create.findViewById(R.id.input_groupname)).setText("周末活动");
        create.findViewById(R.id.text_pos1).performClick();
        waitFor(() -> DB_Get.getCustomerGroupMember("周末活动").size() == 1);
        assertEquals("in", server.last("SAV_VIP_GROUP").field("type"));
        assertEquals(List.of("V1001003"), server.last("SAV_VIP_GROUP").fields().get("VipCode"));

        pullToRefresh(groups.findViewById(R.id.swipe));
        waitFor(() -> text(list).contains("周末活动\n1"));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains("周末活动")) {
                list.getChildAt(i).findViewById(R.id.layout_group).performClick();
            }
        }
        CustomerGroupDetail edit = next(CustomerGroupDetail.class);
        assertEquals("周末活动", ((EditText) edit.findViewById(R.id.input_groupname)).getText().toString());
        edit.findViewById(R.id.text_pos2).performClick();
        assertTrue(dialogText().contains("您确定删除这个分组吗？"));
        ok();
        waitFor(() -> server.last("SAV_VIP_GROUP").field("type").equals("del"));
        pullToRefresh(groups.findViewById(R.id.swipe));
        waitFor(() -> !text(list).contains("周末活动"));
    }
}
