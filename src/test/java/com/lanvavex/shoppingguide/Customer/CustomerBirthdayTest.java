package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.OperatorHelperTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CustomerBirthdayTest extends AppTest {

    @Test
    public void birthdaysOfTheDayAndOfAPickedDay() {
        // The operations assistant's birthday reminder.
        CustomerBirthday screen = OperatorHelperTest.fromMessage(5, CustomerBirthday.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(text(list).contains("陈静\n05-18（阳历）\n32岁"));
        assertEquals("D0101", server.last("GET_VIP_BIRTHDAY").field("deptcode"));
        assertEquals("20260518", server.last("GET_VIP_BIRTHDAY").field("day"));

        screen.findViewById(R.id.action_pos1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 10, 2);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(list).contains("王芳\n11-02（农历）"));
        assertEquals("20241102", server.last("GET_VIP_BIRTHDAY").field("day"));
        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        assertEquals("V1001002", next(CustomerDynamic.class).getIntent().getStringExtra("VIPCODE"));

        screen.findViewById(R.id.action_pos1).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
    }
}
