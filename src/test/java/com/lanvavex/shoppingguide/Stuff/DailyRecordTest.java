/*
 * Drives the daily work-log screen opened from the 店务 tab. It must show today's date as not yet
 * submitted and refuse an empty log with a toast and no request. It then sends the typed text with
 * today's date and closes itself.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.lanvavex.shoppingguide.R;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DailyRecordTest extends StuffTest {

    @Test
    public void todaysLogIsWrittenAndSubmitted() {
        DailyRecord record = open(R.id.go_dailyRecord, DailyRecord.class);
        waitFor(() -> record.findViewById(R.id.layout_content).isShown());
        String today = LocalDate.now().toString();
        // LocalDate.toString gives the ISO year-month-day form with dashes, followed by two spaces
        // and the 未提交 status.
        assertEquals(today + "  未提交\n", text(record.findViewById(R.id.tv_date)));
        record.findViewById(R.id.action_pos1).performClick();
        assertEquals("请填写工作内容", ShadowToast.getTextOfLatestToast());
        // No SAV_DAY_KNOT entry in the server log shows that the empty-text check runs before any
        // request is sent.
        assertNull(server.last("SAV_DAY_KNOT"));
        ((EditText) record.findViewById(R.id.input_text)).setText("接待顾客9位，成交4单。");
        record.findViewById(R.id.action_pos1).performClick();
        // The screen finishes only after the save reply has been handled, so the toast and request
        // fields are checked after this wait.
        waitFor(record::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals("接待顾客9位，成交4单。", server.last("SAV_DAY_KNOT").field("content"));
        assertEquals(today, server.last("SAV_DAY_KNOT").field("day"));
        assertTrue(server.last("SAV_DAY_KNOT").field("clientoperaterid").equals("2101"));
    }
}
