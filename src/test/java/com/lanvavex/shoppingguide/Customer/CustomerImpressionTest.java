/*
 * Covers the member impression screen, reached from the member dynamic page through its add-label
 * button. Its pager holds traits on the first page and events on the second. The traits test adds
 * a trait from the hot-word dialog, checks that a duplicate is refused, and removes it with a long
 * press. The events test adds a free-text event and deletes it, then opens another member directly
 * to check the no-trait hint and that the events page keeps its trait add button hidden.
 */
package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamicTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Member impressions: traits (ImpressionCharacteristic) and events (ImpressionEvent) in CustomerImpression. */
public class CustomerImpressionTest extends AppTest {

    /**
     * Casts the latest shown dialog; the tests use it for both list dialogs and confirmations.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static CustomerImpression open() {
        loggedIn();
        CustomerDynamic page = CustomerDynamicTest.open("V1001001");
        page.findViewById(R.id.tv_add_label).performClick();
        return next(CustomerImpression.class);
    }

    @Test
    public void ownTraitIsAddedFromTheHotListRefusedTwiceAndDeleted() {
        CustomerImpression screen = open();
        // Page 0 of the pager is the traits page, and it is read without any swipe.
        View traits = ((ViewPager) screen.findViewById(R.id.container)).getChildAt(0);
        RecyclerView list = (RecyclerView) traits.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        // One category already has a trait added by another guide, and the other category is still
        // empty.
        assertTrue(text(list).contains("穿衣风格\n通勤简约 [ 王丽 - 杭州西湖店 ]") && text(list).contains("暂无该类特征"));
        // action_minus on the empty category row opens the hot-word list, loaded through
        // GET_VIP_SERCH_INFO with that category's sid.
        list.getChildAt(1).findViewById(R.id.action_minus).performClick();
        waitFor(() -> dialogText().contains("挑剔"));
        assertEquals("S02", server.last("GET_VIP_SERCH_INFO").field("sid"));
        // Choosing item 1 saves it as type Serch, and it then shows tagged with the current guide
        // and shop.
        dialog().getListView().performItemClick(null, 1, 1);
        waitFor(() -> text(list).contains("爽快 [ 张晓梅 - 杭州西湖店 ]"));
        assertEquals("Serch", server.last("UP_VIP_IMPRESS").field("type"));

        list.getChildAt(1).findViewById(R.id.action_minus).performClick();
        waitFor(() -> dialogText().contains("挑剔"));
        dialog().getListView().performItemClick(null, 1, 1);
        // Choosing the same word a second time is refused with an info dialog that has to be
        // dismissed.
        waitFor(() -> dialogText().contains("这个标签已经存在了，不要重复添加啦～"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ((ViewGroup) list.getChildAt(1).findViewById(R.id.layout_tag)).getChildAt(0).performLongClick();
        assertTrue(dialogText().contains("您确定要删除该特征印象吗？"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(list).contains("暂无该类特征"));
    }

    @Test
    public void ownEventIsAddedAndDeletedAndAMemberWithoutTraitsSaysSo() {
        CustomerImpression screen = open();
        View events = ((ViewPager) screen.findViewById(R.id.container)).getChildAt(1);
        RecyclerView list = (RecyclerView) events.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        // The existing event belongs to another guide, so its delete button is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.action_delete).getVisibility());
        events.findViewById(R.id.button_add).performClick();
        ((EditText) dialog().findViewById(R.id.input_saysomething)).setText("生日想要一条丝巾");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Thing", server.last("UP_VIP_IMPRESS").field("type"));
        // The new row's position depends on list order, so the row whose delete button is visible
        // is taken as this guide's.
        View mine = list.getChildAt(0).findViewById(R.id.action_delete).getVisibility() == View.VISIBLE ? list.getChildAt(0) : list.getChildAt(1);
        assertTrue(text(mine).contains("生日想要一条丝巾\n张晓梅[杭州西湖店]"));
        mine.findViewById(R.id.action_delete).performClick();
        assertTrue(dialogText().contains("您确定要删除该事件印象吗？"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);

        // Started directly with lower-case vipcode for a member who has no traits.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerImpression.class).putExtra("vipcode", "V1001002");
        CustomerImpression other = launch(Robolectric.buildActivity(CustomerImpression.class, i));
        View otherTraits = ((ViewPager) other.findViewById(R.id.container)).getChildAt(0);
        waitFor(() -> otherTraits.findViewById(R.id.hint_nodata).getVisibility() == View.VISIBLE);
        // The events page's action_minus exists but stays hidden.
        assertEquals(View.GONE, ((ViewPager) other.findViewById(R.id.container)).getChildAt(1).findViewById(R.id.action_minus).getVisibility());
    }
}
