/*
 * Checks the remark screen, which edits a member's remark and group tags and saves both to the
 * service and to the local CustomerInfo and group tables. It reopens the screen to read both back.
 * It then keeps two screens open at once, so that a save from the outdated one is refused, leaves
 * that screen open and changes no local data.
 */
package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowDialog;

public class RemarkTest extends AppTest {

    @Test
    public void remarkAndGroupsAreSavedInTurn() {
        loggedIn();
        // A member with no remark and in no group yet, as the member details screen starts it.
        Remark remark = open();
        EditText input = (EditText) remark.findViewById(R.id.input_remark);
        assertEquals("", input.getText().toString());
        ((ViewGroup) remark.findViewById(R.id.outertag)).getChildAt(0).performClick();
        assertEquals("老顾客\n", text(remark.findViewById(R.id.innertag)));
        input.setText("孙姐");
        remark.findViewById(R.id.action_pos1).performClick();
        // The screen finishes once saving is done, which is what the assertions below wait for.
        waitFor(remark::isFinishing);
        assertEquals("孙姐", server.last("SAV_VIP_REMARK").field("remark"));
        assertEquals("老顾客", server.last("SAV_VIP_GROUP").field("groupname"));
        // The remark is also written to the UserName column of the member's local CustomerInfo
        // row.
        assertEquals("孙姐", DB_Get.getValue("CustomerInfo", "UserName", "vipcode = ?", new String[]{"V1001004"}));
        assertTrue(DB_Get.getCustomerGroupMember("老顾客").size() == 1);
        // Reopened, the screen reads both back from the service.
        Remark again = open();
        assertEquals("孙姐", ((EditText) again.findViewById(R.id.input_remark)).getText().toString());
        assertEquals("老顾客\n", text(again.findViewById(R.id.innertag)));
        // A screen opened before another one takes the member out of the group: the service refuses its
        // save, which stops there and keeps nothing.
        Remark stale = open();
        ((ViewGroup) again.findViewById(R.id.innertag)).getChildAt(0).performClick();
        // The newer screen removes the member from the group and saves first.
        again.findViewById(R.id.action_pos1).performClick();
        waitFor(again::isFinishing);
        ((ViewGroup) stale.findViewById(R.id.outertag)).getChildAt(0).performClick();
        stale.findViewById(R.id.action_pos1).performClick();
        // A refused save never finishes the screen, so the test waits for the latest dialog to
        // close instead.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(stale.isFinishing());
        assertEquals("out", server.last("SAV_VIP_GROUP").field("type"));
        assertTrue(DB_Get.getCustomerGroupMember("老顾客").isEmpty());
    }

    private Remark open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Remark.class)
                .putExtra("vipcode", "V1001004").putExtra("img", "").putExtra("startag", "1");
        Remark remark = launch(Robolectric.buildActivity(Remark.class, i));
        // layout_content becomes visible only after the member's data has loaded, so fields are
        // read only after this wait.
        waitFor(() -> remark.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        return remark;
    }
}
