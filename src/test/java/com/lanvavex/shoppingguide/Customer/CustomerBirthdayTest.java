/*
 * Drives the birthday reminder screen against the test server. It opens the reminder from a
 * message, checks the one listed member and the department and day sent, and follows a row tap
 * into the member's dynamic page. It then hands that member to another guide through the details
 * screen's manage dialog, picks a different day with the date picker and expects the empty view.
 * The reminder helper then starts the screen straight from a guide code and day to check a solar
 * and a lunar entry.
 */
package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.detail.CustomerInfoActivity;
import com.lanvavex.shoppingguide.Customer.main.detail.CustomerInfoActivityTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.OperatorHelperTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CustomerBirthdayTest extends AppTest {

    @Test
    public void birthdaysOfTheDayAndOfAPickedDay() {
        // The operations assistant's birthday reminder.
        CustomerBirthday screen = OperatorHelperTest.fromMessage(5, CustomerBirthday.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits until exactly one row is laid out
        // before reading any text.
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(text(list).contains("陈静\n05-18（阳历）\n32岁"));
        // Both fields come from the most recent GET_VIP_BIRTHDAY request the test server recorded;
        // the day is sent as year, month and day digits run together.
        assertEquals("D0101", server.last("GET_VIP_BIRTHDAY").field("deptcode"));
        assertEquals("20260518", server.last("GET_VIP_BIRTHDAY").field("day"));

        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        // Tapping the row's content starts the member's dynamic page and passes the row's member
        // code as the VIPCODE extra.
        assertEquals("V1001001", next(CustomerDynamic.class).getIntent().getStringExtra("VIPCODE"));

        // Handed to 陈晨, she leaves 张晓梅's reminder of her day (picked) and joins 陈晨's.
        CustomerInfoActivity info = CustomerInfoActivityTest.open("V1001001");
        info.findViewById(R.id.layout_manage).performClick();
        // The manage dialog loads guide names before one can be chosen, hence the wait for a name
        // to appear.
        waitFor(() -> dialogText().contains("陈晨"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The managed-name text on the details screen is what shows that choosing item 2 and
        // confirming took effect.
        waitFor(() -> text(info.findViewById(R.id.text_managedname)).contains("该会员目前由陈晨分管"));
        // The reminder's first action button opens a DatePickerDialog for choosing another day.
        screen.findViewById(R.id.action_pos1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 4 goes out as 05 in the day field
        // checked below.
        picker.updateDate(2024, 4, 18);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // An empty result shows through the nodata view rather than as rows.
        waitFor(() -> screen.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals("20240518", server.last("GET_VIP_BIRTHDAY").field("day"));
        assertTrue(text(reminder("2103", "20260518")).contains("陈静\n05-18（阳历）"));
        // 王丽's member 王芳 by the lunar calendar.
        assertTrue(text(reminder("2109", "20241102")).contains("王芳\n11-02（农历）"));
    }

    /** The reminder of that guide and day, as the operations assistant opens it on the guide's phone; loaded with one member. */
    private static RecyclerView reminder(String guide, String day) {
        // Started this way, the screen reads CODE as the guide and DATE as the day instead of
        // taking them from a message.
        Intent i = new Intent().putExtra("CODE", guide).putExtra("DATE", day);
        RecyclerView list = (RecyclerView) launch(Robolectric.buildActivity(CustomerBirthday.class, i)).findViewById(R.id.list);
        // The wait ends only once exactly one row is shown, so each guide and day passed here must
        // yield one member.
        waitFor(() -> list.getChildCount() == 1);
        return list;
    }
}
