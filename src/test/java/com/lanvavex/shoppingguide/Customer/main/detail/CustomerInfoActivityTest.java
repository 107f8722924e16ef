package com.lanvavex.shoppingguide.Customer.main.detail;

import static com.lanvavex.shoppingguide.Customer.main.CustomerMainFragmentTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.Consume;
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

    private static CustomerInfoActivity open(String vipcode) {
        loggedIn();
        CustomerDynamic page = CustomerDynamicTest.open(vipcode);
        page.findViewById(R.id.dynamic_label).performClick();
        CustomerInfoActivity info = next(CustomerInfoActivity.class);
        waitFor(() -> info.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        return info;
    }

    @Test
    public void ownMemberShowsDetailsAndIsStarred() {
        CustomerInfoActivity info = open("V1001001");
        String shown = text(info.findViewById(R.id.layout_content));
        assertTrue(shown, shown.contains("电话：13700001111") && shown.contains("店铺：杭州西湖店") && shown.contains("该会员目前由张晓梅分管"));
        assertFalse(info.findViewById(R.id.tv_layout_phone).isShown());
        info.findViewById(R.id.layout_fav).performClick();
        assertTrue(dialogText().contains("是否将会员陈静设为星标？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(info.findViewById(R.id.hint_setFav)).contains("取消星标"));
        assertEquals("1", server.last("AMEND_VIP_PROPERTY").field("savval"));
        assertEquals("1", DB_Get.getValue("CustomerInfo", "StarTag", "vipcode = ?", new String[]{"V1001001"}));

        info.findViewById(R.id.layout_consumerecords).performClick();
        assertEquals("V1001001", next(Consume.class).getIntent().getStringExtra("vipcode"));

        // Syncing stores the member's chat history under the company; the member's chat then starts from it.
        info.findViewById(R.id.layout_sync).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("与 陈静 的聊天记录同步成功！"));
        assertEquals("C1001", DB_Get.getValue("ChatMessage", "clientcode", "msgcode = ?", new String[]{"M2"}));
        Intent i = new Intent(info, ChattingActivity.class).putExtra("UserName", "陈静").putExtra("vipcode", "V1001001");
        View chat = launch(Robolectric.buildActivity(ChattingActivity.class, i)).findViewById(R.id.recyclerView);
        waitFor(() -> text(chat).contains("好的，周末有空过去看看。"));
        assertEquals("2024-03-01 10:15:00", server.last("GET_VIP_CHAT_MSG").field("msgdate"));
    }

    @Test
    public void otherGuidesMemberWithoutPhoneGetsOneAfterAValidNumber() {
        CustomerInfoActivity info = open("V1001002");
        assertEquals(View.GONE, info.findViewById(R.id.layout_fav).getVisibility());
        assertTrue(text(info.findViewById(R.id.layout_content)).contains("未分管"));
        info.findViewById(R.id.tv_layout_phone).performClick();
        View alert = ShadowDialog.getLatestDialog().findViewById(R.id.ed_input).getRootView();
        ((EditText) alert.findViewById(R.id.ed_input)).setText("12345");
        alert.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请输入正确的电话号码！", ShadowToast.getTextOfLatestToast());
        ((EditText) alert.findViewById(R.id.ed_input)).setText("13912345678");
        alert.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> text(info.findViewById(R.id.text_customerPhoneNumber)).contains("13912345678"));
        assertEquals("13912345678", server.last("UP_VIP_MOVE_PHONE").field("str"));

        info.findViewById(R.id.tv_layout_birthday).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        waitFor(() -> text(info.findViewById(R.id.text_customerBirthday)).contains("(农历)"));
        assertTrue(server.last("UP_VIP_DATUM").field("val").endsWith("{|}农历"));
        assertEquals("birthday", server.last("UP_VIP_DATUM").field("type"));

        // The shop manager hands the member to a guide of the shop.
        info.findViewById(R.id.layout_manage).performClick();
        waitFor(() -> dialogText().contains("刘芳"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(info.findViewById(R.id.text_managedname)).contains("该会员目前由刘芳分管"));
        assertEquals("2102", server.last("UP_VIP_OPER").field("operaterid"));
    }
}
