/*
 * Covers the shift arrangement screens. From the month overview a calendar day opens a table of
 * shifts, and a shift cell opens guide selection, which saves the shift's guides and targets. The
 * month target screen shares a new total among guides, and the selection screen splits a shift
 * total among the checked guides. Each save is checked through the encoded string the server last
 * received.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.lanvavex.shoppingguide.R;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ArrangeTest extends StuffTest {

    /**
     * Opens the arrangement screen and returns it only once the guide chart holds data, that is,
     * after the overview has loaded.
     */
    private static Arrange overview() {
        Arrange arrange = open(R.id.go_arrange, Arrange.class);
        waitFor(() -> ((HorizontalBarChart) arrange.findViewById(R.id.empChart)).getData() != null);
        return arrange;
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void guideIsPutOnTodaysShift() {
        Arrange arrange = overview();
        LocalDate today = LocalDate.now();
        assertEquals(today.getYear() + "年" + today.getMonthValue() + "月总览\n", text(arrange.findViewById(R.id.text_title)));
        // withText finds the calendar cell showing today's day number.
        withText(arrange.findViewById(R.id.calendar), "" + today.getDayOfMonth()).performClick();
        ArrangeDetail detail = next(ArrangeDetail.class);
        String tag = today.format(DateTimeFormatter.BASIC_ISO_DATE);
        waitFor(() -> server.last("GET_CLASSDETAIL") != null && text(detail.findViewById(R.id.layout_table)).contains("陈晨"));
        // Shift cells are tagged with the day as yyyyMMdd followed by the shift name, and they
        // list each assigned guide on its own line.
        TextView late = (TextView) detail.findViewById(R.id.layout_table).findViewWithTag(tag + "晚班");
        assertEquals("张晓梅\n", late.getText().toString());
        late.performClick();
        SelectGuide select = next(SelectGuide.class);
        RecyclerView guides = (RecyclerView) select.findViewById(R.id.list);
        waitFor(() -> guides.getChildCount() == 3);
        // The second of the three guides is checked in addition to the one already on the shift.
        guides.getChildAt(1).findViewById(R.id.layout_content).performClick();
        select.findViewById(R.id.action_pos1).performClick();
        waitFor(select::isFinishing);
        assertEquals(tag, server.last("SAV_ARRANGE_CLASS").field("days"));
        // Each entry is shift|operator id|checked flag|target, ended by ^. Every guide of the list
        // appears, unchecked ones with flag 0. The guide already on the shift keeps its 3000
        // target, and the newly checked one starts at 0.
        assertEquals("晚班|2101|1|3000^晚班|2103|1|0^晚班|2104|0|0^", server.last("SAV_ARRANGE_CLASS").field("str"));
        // The selection's result is handed to the detail by hand, and the shift cell then shows
        // both guides.
        shadowOf(detail).receiveResult(select.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> {
            TextView shift = (TextView) detail.findViewById(R.id.layout_table).findViewWithTag(tag + "晚班");
            return shift != null && "张晓梅\n陈晨\n".equals(shift.getText().toString());
        });
        // Leaving the detail after a change sets RESULT_OK, which lets the overview know it should
        // reload.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void monthTargetIsSharedEvenlyAmongTheGuidesOnShift() {
        Arrange arrange = overview();
        arrange.findViewById(R.id.action_pos1).performClick();
        SetLevel level = next(SetLevel.class);
        // The top field shows the sum of the per-guide targets.
        assertEquals("90000.0\n", text(level.findViewById(R.id.input_level)));
        RecyclerView rows = (RecyclerView) level.findViewById(R.id.list);
        waitFor(() -> rows.getChildCount() == 3);
        ((EditText) rows.getChildAt(0).findViewById(R.id.input_level)).setText("50000");
        assertEquals("95000.0\n", text(level.findViewById(R.id.input_level)));
        level.findViewById(R.id.setlevel).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("60000");
        // The first confirm accepts the new total and the second confirms the change that follows
        // it.
        ok();
        ok();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> true);
        level.findViewById(R.id.action_pos1).performClick();
        waitFor(level::isFinishing);
        // Targets are sent as id,target pairs ended by |. The new 60000 is shared by the two
        // guides on shift, 30000.0 each, and the third guide gets 0.0.
        assertEquals("2101,30000.0|2103,30000.0|2104,0.0|", server.last("SAV_SETTARGETS").field("target"));
        // The month is sent as yyyyMM under the field morth.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")), server.last("SAV_SETTARGETS").field("morth"));
    }

    /**
     * Opens the guide selection for today's early shift and returns it once it lists three guides.
     * Shared by the two tests below.
     */
    private static SelectGuide todaysEarlyShift() {
        Arrange arrange = overview();
        withText(arrange.findViewById(R.id.calendar), "" + LocalDate.now().getDayOfMonth()).performClick();
        ArrangeDetail detail = next(ArrangeDetail.class);
        String tag = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "早班";
        waitFor(() -> text(detail.findViewById(R.id.layout_table)).contains("陈晨"));
        detail.findViewById(R.id.layout_table).findViewWithTag(tag).performClick();
        SelectGuide select = next(SelectGuide.class);
        waitFor(() -> ((RecyclerView) select.findViewById(R.id.list)).getChildCount() == 3);
        return select;
    }

    @Test
    public void shiftTargetIsSharedEvenlyAmongTheCheckedGuides() {
        SelectGuide select = todaysEarlyShift();
        RecyclerView guides = (RecyclerView) select.findViewById(R.id.list);
        ((EditText) select.findViewById(R.id.input_total)).setText("5000");
        select.findViewById(R.id.action_distribute).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> true);
        // Only the second guide is checked on this shift, so it receives the whole 5000. The field
        // shows it as typed, without a decimal.
        assertEquals("5000", ((EditText) guides.getChildAt(1).findViewById(R.id.input_level)).getText().toString());
        select.findViewById(R.id.action_pos1).performClick();
        waitFor(select::isFinishing);
        // In the saved string the shared target appears as a float, 5000.0, while unchecked guides
        // stay at 0.
        assertEquals("早班|2101|0|0^早班|2103|1|5000.0^早班|2104|0|0^", server.last("SAV_ARRANGE_CLASS").field("str"));
    }

    @Test
    public void clearedGoalStaysEmptyWhenAllGuidesAreChecked() {
        SelectGuide select = todaysEarlyShift();
        RecyclerView guides = (RecyclerView) select.findViewById(R.id.list);
        ((EditText) guides.getChildAt(2).findViewById(R.id.input_level)).setText("");
        select.findViewById(R.id.action_selectall).performClick();
        waitFor(() -> guides.getChildCount() == 3);
        // After select-all rebinds the rows, the cleared field is still empty and is not refilled
        // with a value.
        assertEquals("", ((EditText) guides.getChildAt(2).findViewById(R.id.input_level)).getText().toString());
    }
}
