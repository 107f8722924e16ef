/*
 * Tests the 店务 tab of the index screen. After pushes, the tab shows unread counts for company
 * notices and for the operations assistant. Each of its ten cells starts its own screen.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StuffFragmentTest extends StuffTest {

    @Test
    public void tabShowsTheShopToolsWithUnreadCounts() {
        IndexActivity index = loggedIn();
        // Two notice pushes and one assistant push, so the badges must read 2 and 1.
        push("MESSAGE_COMPANYNOTICE");
        push("MESSAGE_COMPANYNOTICE");
        push("MESSAGE_OPERATERHELPER");
        stuffTab(index);
        // The 店务 tab is the fragment at index 1, matching the second navbar button that stuffTab
        // taps.
        View tab = index.getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue(tab.isShown());
        assertEquals("店务", ((TextView) tab.findViewById(R.id.text_title)).getText().toString());
        assertEquals("2", ((TextView) index.findViewById(R.id.text_unreadcompanynotice)).getText().toString());
        assertEquals("1", ((TextView) index.findViewById(R.id.text_unreadoperatorhelper)).getText().toString());
        assertTrue(index.findViewById(R.id.go_arrange).isShown());
        assertTrue(index.findViewById(R.id.go_approve).isShown());
    }

    @Test
    public void eachCellOpensItsScreen() {
        IndexActivity index = stuffTab();
        int[] cells = {R.id.go_companyNotice, R.id.go_operatorHelper, R.id.go_appointment, R.id.go_analysis, R.id.go_signIn,
                R.id.go_arrange, R.id.go_paiBanCon, R.id.go_approve, R.id.go_dailyRecord, R.id.go_displayguide};
        Class<?>[] screens = {CompanyNotice.class, OperatorHelper.class, Appointment.class, Analysis.class, SignInActivity.class,
                Arrange.class, PaiBanConditionActivity.class, Approve.class, DailyRecord.class, DisplayGuide.class};
        // cells and screens are parallel arrays: entry i of one must match entry i of the other,
        // so a new cell needs its screen at the same index.
        for (int i = 0; i < cells.length; i++) {
            index.findViewById(cells[i]).performClick();
            // getNextStartedActivity consumes the intent it returns, so each pass sees only the
            // intent its own click started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
