/*
 * Opens the personal info screen from the 我 tab, checks its rows, and edits the emergency contact
 * through ChangeUserDataActivity. The edit has to reach the server as an UPDATE_USERINFO request
 * and land in the local UserInfo table. It must then show in the row once the info screen has been
 * paused and resumed.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyInfoActivityTest extends AppTest {

    @Test
    public void editTheEmergencyContactAndSeeItStoredAndShown() {
        ActivityController<MyInfoActivity> controller = Robolectric.buildActivity(MyInfoActivity.class,
                MeFragmentTest.tap(MeFragmentTest.meTab(), R.id.layout_myInfo));
        MyInfoActivity info = launch(controller);
        ViewGroup items = (ViewGroup) info.findViewById(R.id.layout_myinfo_items);
        assertTrue(text(items).contains("公司\n悦然服饰有限公司\n店铺\n杭州西湖店\n岗位\n店长\n"));
        assertEquals("紧急联系人\n张建国\n", text(items.getChildAt(9)));
        // Row 0 cannot be edited: tapping it starts nothing, so the queue stays empty.
        items.getChildAt(0).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Row 9 is the emergency contact, and its intent carries ACTION ChangeEmergencyContact.
        items.getChildAt(9).performClick();
        Intent edit = MeFragmentTest.started();
        assertEquals("ChangeEmergencyContact", edit.getStringExtra("ACTION"));

        ChangeUserDataActivity change = launch(Robolectric.buildActivity(ChangeUserDataActivity.class, edit));
        assertEquals("紧急联系人\n", text(change.findViewById(R.id.text_title)));
        EditText value = (EditText) change.findViewById(R.id.input_newValue);
        assertEquals("张建国", value.getText().toString());
        value.setText("张建华");
        // action_pos1 saves. The request names the field UrgencyContact and carries the user's
        // OperaterID 10001.
        change.findViewById(R.id.action_pos1).performClick();
        waitFor(change::isFinishing);
        assertEquals("UrgencyContact", server.last("UPDATE_USERINFO").field("State"));
        assertEquals("张建华", server.last("UPDATE_USERINFO").field("text"));
        assertEquals("10001", server.last("UPDATE_USERINFO").field("OperaterID"));
        waitFor(() -> "张建华".equals(DB_Get.getValue("UserInfo", "UrgencyContact")));
        // Pausing and resuming lets the info screen refresh its rows from the stored value before
        // the row is checked.
        controller.pause().resume();
        assertEquals("紧急联系人\n张建华\n", text(items.getChildAt(9)));
    }
}
