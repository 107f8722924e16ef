/*
 * Tests the member category lists reached from the second page of the members tab. A manager's
 * cell opens per-guide count bars, and the category behind them is switched through the list
 * dialog of the first action button. A bar opens that guide's member list, while the birthday
 * category opens a grouped list instead. Counts on cells and bars are compared with the lists they
 * open, and the appointment cell's daily summary is checked. A third test starts the lists
 * directly with only a MODE extra and follows a lost-member row into the member's dynamic page.
 */
package com.lanvavex.shoppingguide.Customer;

import static com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.Appointment;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The member category lists: List_Common_Dept (a manager's per-guide bars), List_Common and CustomerTypeList. */
public class MemberCategoryListsTest extends AppTest {

    @Test
    public void managerOpensNewMembersPerGuideThenAGuidesList() {
        IndexActivity index = loggedIn();
        ViewPager pager = CustomerMainFragmentTest.membersTab(index);
        pager.setCurrentItem(1);
        // The cell labels load asynchronously, and the click goes to the label's parent, which is
        // the whole cell.
        waitFor(() -> withText(pager, "新增") != null);
        ((View) withText(pager, "新增").getParent()).performClick();
        List_Common_Dept dept = next(List_Common_Dept.class);
        RecyclerView bars = (RecyclerView) dept.findViewById(R.id.list);
        waitFor(() -> text(bars).contains("王丽"));
        // itempara names the category the bars count; this cell sends VipAdd.
        assertEquals("VipAdd", server.last("GET_VIP_ITEM_OPER_COUNT_LIST").field("itempara"));
        assertTrue(text(bars).contains("张晓梅\n2人") && text(bars).contains("王丽\n1人"));
        bars.getChildAt(0).findViewById(R.id.root).performClick();
        List_Common guide = next(List_Common.class);
        RecyclerView members = (RecyclerView) guide.findViewById(R.id.list);
        waitFor(() -> members.getChildCount() > 0);
        // The guide's list is requested with the tapped guide's operator id, and GT names the
        // category.
        assertEquals("2101", server.last("GET_MY_VIP_INFO").field("clientoperaterid"));
        assertEquals("TodayNew", server.last("GET_MY_VIP_INFO").field("GT"));
        // Her 2 new members, as her bar counts.
        assertEquals("陈静\n常客\n金卡\n孙丽华\n常客\n钻石卡\n", text(members));

        // 消费会员: her one member with purchases (陈静), as her list has.
        dept.findViewById(R.id.action_pos1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // equals rather than contains, because after the switch only one bar may remain.
        waitFor(() -> text(bars).equals("张晓梅\n1人\n"));
        assertEquals("SalesVip", server.last("GET_VIP_ITEM_OPER_COUNT_LIST").field("itempara"));
        dept.findViewById(R.id.action_pos1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 picks the birthday category; the wait checks both the request and that the other
        // guide's bar is gone, because the old bars may still be on screen when the request is
        // seen.
        waitFor(() -> "VipBirthday".equals(server.last("GET_VIP_ITEM_OPER_COUNT_LIST").field("itempara")) && !text(bars).contains("王丽"));
        bars.getChildAt(0).findViewById(R.id.root).performClick();
        // The birthday bar opens CustomerTypeList, which shows members under section headers that
        // carry counts.
        CustomerTypeList birthdays = next(CustomerTypeList.class);
        View groups = birthdays.findViewById(R.id.list);
        waitFor(() -> text(groups).contains("本周生日（1人）"));
        assertTrue(text(groups).contains("陈静") && text(groups).contains("金卡"));
    }

    @Test
    public void shopMembersAndAppointmentsOpenFromTheirCells() {
        ViewPager pager = CustomerMainFragmentTest.membersTab(loggedIn());
        pager.setCurrentItem(1);
        waitFor(() -> withText(pager, "店铺会员") != null && withText(pager, "预约") != null);
        // Each cell's count is what the list it opens adds up to; each guide's bar, the members its list shows.
        assertEquals("店铺会员\n4\n", text((View) withText(pager, "店铺会员").getParent()));
        ((View) withText(pager, "店铺会员").getParent()).performClick();
        RecyclerView bars = (RecyclerView) next(List_Common_Dept.class).findViewById(R.id.list);
        waitFor(() -> text(bars).contains("王丽"));
        assertEquals("VipDept", server.last("GET_VIP_ITEM_OPER_COUNT_LIST").field("itempara"));
        // The two bars, 3 and 1, add up to the cell's total of 4.
        assertEquals("张晓梅\n3人\n王丽\n1人\n", text(bars));
        assertEquals("陈静\n常客\n金卡\n赵磊\n银卡\n孙丽华\n常客\n钻石卡\n", members(bars, 0));
        assertEquals("王芳\n新品关注\n银卡\n", members(bars, 1));
        ((View) withText(pager, "预约").getParent()).performClick();
        // Today: 1 of the guide's and 2 of the shop's members booked, 1 of them came and bought.
        View days = next(Appointment.class).findViewById(R.id.list);
        waitFor(() -> text(days).contains("预约人数：1 | 2"));
        // The first day in the appointment list is today in month-day form; the message argument
        // prints the whole text if the check fails.
        assertTrue(text(days), text(days).startsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("MM月dd日")) + "\n"));
        // Each figure pairs the guide's value with the shop's, with a bar between them.
        assertTrue(text(days), text(days).contains("预约人数：1 | 2\n到店人数：0 | 1\n消费情况：0  ¥ 0.0 | 1  ¥ 560.0\n"));
    }

    /** Taps a guide's bar; returns what the list of the guide's members it opens shows. */
    private static String members(RecyclerView bars, int guide) {
        // Each call opens a new List_Common from the bar, so successive calls read successive
        // lists.
        bars.getChildAt(guide).findViewById(R.id.root).performClick();
        RecyclerView list = (RecyclerView) next(List_Common.class).findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        return text(list);
    }

    @Test
    public void guideWithoutCodeListsOwnMembersAndEmptyCategoryShowsNoData() {
        loggedIn();
        // As the members tab starts it for a guide who is not the shop manager: MODE only.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), List_Common.class).putExtra("MODE", "CSM");
        List_Common list = launch(Robolectric.buildActivity(List_Common.class, i));
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.list)).getChildCount() > 0);
        // Without a guide code the list uses the logged-in guide's operator id, and CSM asks for
        // the SalesVip category.
        assertEquals("2101", server.last("GET_MY_VIP_INFO").field("clientoperaterid"));
        assertEquals("SalesVip", server.last("GET_MY_VIP_INFO").field("GT"));

        // MNS opens the list whose group header reads 90天未到店 with its count.
        Intent t = new Intent(RuntimeEnvironment.getApplication(), CustomerTypeList.class).putExtra("MODE", "MNS");
        CustomerTypeList lost = launch(Robolectric.buildActivity(CustomerTypeList.class, t));
        View groups = lost.findViewById(R.id.list);
        waitFor(() -> text(groups).contains("赵磊"));
        assertTrue(text(groups).contains("90天未到店（1人）"));
        RecyclerView rv = (RecyclerView) groups;
        // Child 0 is the group header, so child 1 is the first member row.
        rv.getChildAt(1).findViewById(R.id.root).performClick();
        CustomerDynamic page = next(CustomerDynamic.class);
        assertEquals("V1001003", page.getIntent().getStringExtra("VIPCODE"));
        waitFor(() -> page.findViewById(R.id.scrollview).isShown());
        assertEquals("赵磊\n", text(page.findViewById(R.id.text_title)));
        // The whole scroll view text is compared, so any added or reordered field on the dynamic
        // page makes this fail.
        assertEquals("积分\n450.0\n储值\n0.0\n返利\n0.0\n优惠券\n0\n会员卡号：880010003\n标签\n添加标签\n流失预警\n", text(page.findViewById(R.id.scrollview)));

        // PRE has no members in the test data, so the empty view has to show.
        Intent p = new Intent(RuntimeEnvironment.getApplication(), CustomerTypeList.class).putExtra("MODE", "PRE");
        CustomerTypeList none = launch(Robolectric.buildActivity(CustomerTypeList.class, p));
        waitFor(() -> none.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
    }
}
