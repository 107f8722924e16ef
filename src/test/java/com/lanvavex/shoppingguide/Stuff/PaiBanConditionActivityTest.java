/*
 * Checks the shift-schedule screen. Its legend lists only the shift classes the operator has in
 * the month shown. Each month the calendar shows is fetched with a yyyyMM month field and the
 * operator id.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import com.lanvavex.shoppingguide.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import org.junit.Test;

public class PaiBanConditionActivityTest extends StuffTest {

    @Test
    public void showsMyShiftClassesOfEachMonth() {
        PaiBanConditionActivity paiban = open(R.id.go_paiBanCon, PaiBanConditionActivity.class);
        ViewGroup legend = (ViewGroup) paiban.findViewById(R.id.ll_list_color);
        waitFor(() -> legend.getChildCount() == 2);
        String shown = text(legend);
        // Exactly two legend entries are built, and 休息 must not be one of them.
        assertTrue(shown, shown.contains("早班") && shown.contains("晚班") && !shown.contains("休息"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMM");
        assertEquals(YearMonth.now().format(f), server.last("GETOPERSCHEDULING").field("morth"));
        assertEquals("2101", server.last("GETOPERSCHEDULING").field("clientoperaterid"));
        ((MaterialCalendarView) paiban.findViewById(R.id.calendar)).goToNext();
        // goToNext moves the calendar one month forward. The wait ends when a request for the
        // following month's yyyyMM value is logged.
        waitFor(() -> YearMonth.now().plusMonths(1).format(f).equals(server.last("GETOPERSCHEDULING").field("morth")));
        assertTrue(paiban.findViewById(R.id.scrollView).isShown());
    }
}
