/*
 * Tests the member details screen, which open reaches from the member page's label and returns
 * once the content layout is visible. The first test uses an own member. It checks the details,
 * removes the star, and checks that the star state reached the server, the local CustomerInfo
 * table and the refreshed members list. It then opens the consume records and syncs the chat
 * history into a chat screen. The second test uses another guide's member. It checks phone entry
 * with validation, a lunar birthday, and handing the member to another guide, then checks the shop
 * and lost-member lists that change as a result.
 */
package com.lanvavex.shoppingguide.Customer.main.detail;

import static com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.Consume;
import com.lanvavex.shoppingguide.Customer.CustomerGroupTest;
import com.lanvavex.shoppingguide.Customer.List_Common;
import com.lanvavex.shoppingguide.Customer.List_Common_Dept;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamicTest;
import com.lanvavex.shoppingguide.Message.chatting.ChattingActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CustomerInfoActivityTest extends AppTest {

    /**
     * Returns only after the content layout is visible, so callers can read the loaded fields at
     * once; the member page stays open beneath the details screen.
     */
    public static CustomerInfoActivity open(String vipcode) {
        CustomerDynamic page = CustomerDynamicTest.open(vipcode);
        page.findViewById(R.id.dynamic_label).performClick();
        CustomerInfoActivity info = next(CustomerInfoActivity.class);
        waitFor(() -> info.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        return info;
    }

    @Test
    public void ownMemberShowsDetailsAndIsStarred() throws Exception {
        ViewPager pager = CustomerMainFragmentTest.membersTab(loggedIn());
        pager.setCurrentItem(1);
        waitFor(() -> text(pager).contains("★ 星标会员\n可发1条\n陈静\n"));
        // The pager's swipe list is kept from before the details open, so it can be pulled to
        // refresh later in the test.
        View list = pager.findViewById(R.id.swipe);
        CustomerInfoActivity info = open("V1001001");
        String shown = text(info.findViewById(R.id.layout_content));
        assertTrue(shown, shown.contains("电话：13700001111") && shown.contains("店铺：杭州西湖店") && shown.contains("该会员目前由张晓梅分管"));
        // The phone entry row is not shown for this member, whose phone is already on the screen.
        assertFalse(info.findViewById(R.id.tv_layout_phone).isShown());
        // Starred, as the ★ list has her.
        assertEquals("取消星标\n", text(info.findViewById(R.id.hint_setFav)));
        info.findViewById(R.id.layout_fav).performClick();
        assertTrue(dialogText().contains("是否取消会员陈静的星标？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(info.findViewById(R.id.hint_setFav)).contains("设为星标"));
        // Clearing the star sends savval 0, and the same 0 is written to StarTag in the local
        // CustomerInfo table.
        assertEquals("0", server.last("AMEND_VIP_PROPERTY").field("savval"));
        assertEquals("0", DB_Get.getValue("CustomerInfo", "StarTag", "vipcode = ?", new String[]{"V1001001"}));
        // Kept: pulled down, the members list's ★ list starts with 孙丽华, not her, and her details reopened offer the star.
        CustomerGroupTest.pullToRefresh(list);
        waitFor(() -> text(list).contains("★ 星标会员\n可发1条\n孙丽华\n"));
        assertEquals("设为星标\n", text(open("V1001001").findViewById(R.id.hint_setFav)));

        // The first details screen, still held as info, takes the remaining taps; the one opened
        // for the recheck is not used again.
        info.findViewById(R.id.layout_consumerecords).performClick();
        assertEquals("V1001001", next(Consume.class).getIntent().getStringExtra("vipcode"));

        // Syncing stores the member's chat history under the company; the member's chat then starts from it.
        info.findViewById(R.id.layout_sync).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("与 陈静 的聊天记录同步成功！"));
        // The synced message M2 is stored locally with clientcode C1001.
        assertEquals("C1001", DB_Get.getValue("ChatMessage", "clientcode", "msgcode = ?", new String[]{"M2"}));
        // ChattingActivity is launched directly with the UserName and vipcode extras, not from the
        // details screen.
        Intent i = new Intent(info, ChattingActivity.class).putExtra("UserName", "陈静").putExtra("vipcode", "V1001001");
        View chat = launch(Robolectric.buildActivity(ChattingActivity.class, i)).findViewById(R.id.recyclerView);
        waitFor(() -> text(chat).contains("好的，周末有空过去看看。"));
        // The chat's history request is checked for the msgdate it sends after starting from the
        // synced rows.
        assertEquals("2024-03-01 10:15:00", server.last("GET_VIP_CHAT_MSG").field("msgdate"));
    }

    @Test
    public void otherGuidesMemberWithoutPhoneGetsOneAfterAValidNumber() {
        loggedIn();
        CustomerInfoActivity info = open("V1001002");
        // For this member the star row is hidden entirely.
        assertEquals(View.GONE, info.findViewById(R.id.layout_fav).getVisibility());
        // 王丽's member, not starred, as the lists have her.
        assertTrue(text(info.findViewById(R.id.layout_content)).contains("该会员目前由王丽分管"));
        assertEquals("设为星标", ((TextView) info.findViewById(R.id.hint_setFav)).getText().toString());
        info.findViewById(R.id.tv_layout_phone).performClick();
        // The dialog's root view is found through its input field, so later lookups search the
        // whole dialog.
        View alert = ShadowDialog.getLatestDialog().findViewById(R.id.ed_input).getRootView();
        ((EditText) alert.findViewById(R.id.ed_input)).setText("12345");
        alert.findViewById(R.id.tv_confirm).performClick();
        // A five-digit number is refused with a toast, and the same dialog takes the second try.
        assertEquals("请输入正确的电话号码！", ShadowToast.getTextOfLatestToast());
        ((EditText) alert.findViewById(R.id.ed_input)).setText("13912345678");
        alert.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> text(info.findViewById(R.id.text_customerPhoneNumber)).contains("13912345678"));
        // The accepted number goes to the server in the str field.
        assertEquals("13912345678", server.last("UP_VIP_MOVE_PHONE").field("str"));

        // 陈浩 has no birthday on record.
        CustomerInfoActivity unborn = open("V2002001");
        unborn.findViewById(R.id.tv_layout_birthday).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The confirm button is found by its text within the dialog's decor view rather than by
        // id.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        waitFor(() -> text(unborn.findViewById(R.id.text_customerBirthday)).contains("(农历)"));
        // The datum update sends type birthday and a val that ends with the lunar marker after the
        // {|} separator.
        assertTrue(server.last("UP_VIP_DATUM").field("val").endsWith("{|}农历"));
        assertEquals("birthday", server.last("UP_VIP_DATUM").field("type"));

        // The shop manager hands the member to a guide of the shop. A guide tapped in a cancelled
        // choice is not sent when the choice is later confirmed with none tapped.
        info.findViewById(R.id.layout_manage).performClick();
        // The choice dialog shows guide names only after the guide list has loaded.
        waitFor(() -> dialogText().contains("李文"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        info.findViewById(R.id.layout_manage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the confirm queued, so an absent UP_VIP_OPER
        // request means that none was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, server.last("UP_VIP_OPER"));
        info.findViewById(R.id.layout_manage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(info.findViewById(R.id.text_managedname)).contains("该会员目前由李文分管"));
        // Picking the second guide sends operaterid 2102.
        assertEquals("2102", server.last("UP_VIP_OPER").field("operaterid"));
        // 店铺会员: she has left 王丽's bar for 李文's, whose list has her.
        RecyclerView bars = (RecyclerView) launch(Robolectric.buildActivity(List_Common_Dept.class, new Intent().putExtra("MODE", "DPT"))).findViewById(R.id.list);
        waitFor(() -> text(bars).contains("李文"));
        // In DPT mode each guide takes two lines, a name and a member count.
        assertEquals("张晓梅\n3人\n李文\n1人\n", text(bars));
        // Tapping the second bar opens that guide's member list.
        bars.getChildAt(1).findViewById(R.id.root).performClick();
        RecyclerView members = (RecyclerView) next(List_Common.class).findViewById(R.id.list);
        waitFor(() -> members.getChildCount() > 0);
        assertEquals("王芳\n新品关注\n银卡\n", text(members));
        // 流失会员: she has left 王丽's 90天未到店 group for 李文's.
        RecyclerView lost = (RecyclerView) launch(Robolectric.buildActivity(List_Common_Dept.class, new Intent().putExtra("MODE", "MNS"))).findViewById(R.id.list);
        waitFor(() -> text(lost).contains("张晓梅"));
        // MNS mode uses the same name-and-count layout for lost members.
        assertEquals("张晓梅\n1人\n李文\n1人\n", text(lost));
    }
}
