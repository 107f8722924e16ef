/*
 * Drives the performance analysis screen against the test server. It checks the request month and
 * the monthly and daily figures for the current month. It then picks another month in the date
 * picker and checks that the request, chart title and percentages follow the new month.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import com.lanvavex.shoppingguide.R;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AnalysisTest extends StuffTest {

    @Test
    public void showsThisMonthAndTodayThenAnotherMonth() {
        Analysis analysis = open(R.id.go_analysis, Analysis.class);
        LocalDate today = LocalDate.now();
        // The figures are read only after the chart shows, because the screen fills them once the
        // results request has answered.
        waitFor(() -> analysis.findViewById(R.id.chart).isShown());
        assertEquals(today.format(DateTimeFormatter.ofPattern("yyyyMM")), server.last("GET_OPERATER_RESULTS").field("morth"));
        // The monthly target is 3000 for each day of the month, so a 30-day month reads 90000.0.
        assertEquals("本月指标：" + 3000f * today.lengthOfMonth() + "\n", text(analysis.findViewById(R.id.text_monthTarget)));
        // The day's result is the day number mod 4 times 1200, as a float. For day 10 that is 2 ×
        // 1200 = 2400.0.
        assertEquals(String.format("%02d日业绩：%s\n", today.getDayOfMonth(), (float) (today.getDayOfMonth() % 4 * 1200)),
                text(analysis.findViewById(R.id.text_dayFinish)));
        analysis.findViewById(R.id.action_pos1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 1 is the second month. Its 28 days give the
        // 84000.0 target, which is 3000 × 28.
        picker.updateDate(2026, 1, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "202602".equals(server.last("GET_OPERATER_RESULTS").field("morth"))
                && text(analysis.findViewById(R.id.text_monthTarget)).equals("本月指标：84000.0\n"));
        assertTrue(text(analysis.findViewById(R.id.hint_charttitle)).contains("2026年2月业绩统计"));
        // Day 10 gives 10 mod 4 × 1200 = 2400 against a day target of 3000, which is 80.0%. The
        // day figure has one decimal and the month figure has two.
        assertEquals("10日完成：80.0%\n", text(analysis.findViewById(R.id.text_dayPercent)));
        assertEquals("本月完成：60.00%\n", text(analysis.findViewById(R.id.text_monthPercent)));
    }
}
