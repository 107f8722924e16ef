package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RemarkTest extends AppTest {

    @Test
    public void remarkAndGroupsAreSavedInTurn() {
        loggedIn();
        // As the member details screen starts it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Remark.class)
                .putExtra("vipcode", "V1001001").putExtra("img", "").putExtra("startag", "0");
        Remark remark = launch(Robolectric.buildActivity(Remark.class, i));
        waitFor(() -> remark.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        EditText input = (EditText) remark.findViewById(R.id.input_remark);
        assertEquals("陈姐", input.getText().toString());
        assertEquals("老顾客\n", text(remark.findViewById(R.id.innertag)));
        ((ViewGroup) remark.findViewById(R.id.outertag)).getChildAt(0).performClick();
        assertEquals("老顾客\n新品关注\n", text(remark.findViewById(R.id.innertag)));
        input.setText("陈静姐");
        remark.findViewById(R.id.action_pos1).performClick();
        waitFor(remark::isFinishing);
        assertEquals("陈静姐", server.last("SAV_VIP_REMARK").field("remark"));
        assertEquals("老顾客{|}新品关注", server.last("SAV_VIP_GROUP").field("groupname"));
        assertEquals("陈静姐", DB_Get.getValue("CustomerInfo", "UserName", "vipcode = ?", new String[]{"V1001001"}));
        assertTrue(DB_Get.getCustomerGroupMember("新品关注").size() == 1);
    }
}
