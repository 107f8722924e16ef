/*
 * Covers the appointment calendar and the screens it leads to. Day rows show counts per guide and
 * per shop, and open the department and guide lists. On those lists a booking can be remarked,
 * marked arrived, moved or deleted. The creator books members, with an optional remark and a level
 * filter. Most tests go through open and next to reach each screen, wait with waitFor on what the
 * screen shows, and then check the last request of a given kind that the test server recorded.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.lanvavex.shoppingguide.R;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppointmentTest extends StuffTest {

    /**
     * Returns the screen's list only when it is shown, has an adapter holding exactly rows items,
     * and has laid out at least one child. Callers then index children right away without touching
     * a null or empty list.
     */
    private static RecyclerView list(Activity screen, int rows) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /** The row of the day in the appointment calendar (its rows run from 6 months back), scrolled to the top. */
    private static View day(Appointment appointment, LocalDate date) {
        // Each row shows its day as "MM月dd日", and that text is how the row is matched below.
        RecyclerView list = (RecyclerView) appointment.findViewById(R.id.list);
        String text = date.format(DateTimeFormatter.ofPattern("MM月dd日"));
        waitFor(() -> list.isShown() && list.getChildCount() > 0);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(
                (int) ChronoUnit.DAYS.between(LocalDate.now().minusMonths(6).plusDays(1), date), 0);
        // An always-true wait gives the scroll a pass through waitFor before the children are
        // read.
        waitFor(() -> true);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.text_day)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // The row is not among the visible children, for example when the date falls outside the
        // calendar's range.
        throw new AssertionError(text + " not shown");
    }

    /** Taps the row where its bound view shows: the view's container gets the tap. */
    private static void tap(View row, int shown) {
        ((View) row.findViewById(shown).getParent()).performClick();
    }

    /** Types into the remark dialog shown last and taps its button. */
    private static void remark(String text, int button) {
        // The remark dialog is whichever dialog opened most recently, so this must run right after
        // the tap that opens it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_saysomething)).setText(text);
        dialog.getButton(button).performClick();
    }

    /**
     * Taps the day's add button and returns the creator activity it starts.
     */
    private static AppointmentCreator creator(Appointment appointment, LocalDate date) {
        day(appointment, date).findViewById(R.id.button_add).performClick();
        return next(AppointmentCreator.class);
    }

    /**
     * Opens the calendar first, for tests that need no other day rows.
     */
    private static AppointmentCreator creator(LocalDate date) {
        return creator(open(R.id.go_appointment, Appointment.class), date);
    }

    @Test
    public void dayShowsGuideAndShopCountsAndLeadsToEachGuidesList() {
        Appointment appointment = open(R.id.go_appointment, Appointment.class);
        // Three days back, the row shows one booking, one arrival and one 1280.0 sale. Each figure
        // appears twice, separated by a bar.
        String before = text(day(appointment, LocalDate.now().minusDays(3)));
        assertTrue(before, before.contains("预约人数：1 | 1\n到店人数：1 | 1\n消费情况：1  ¥ 1280.0 | 1  ¥ 1280.0"));
        tap(day(appointment, LocalDate.now()), R.id.text_num_appointed);
        AppointmentDetail_Dept dept = next(AppointmentDetail_Dept.class);
        // Today's department list has two guides. The second one's operator id, 2103, is sent in
        // the detail request checked below.
        RecyclerView guides = list(dept, 2);
        assertTrue(text(guides.getChildAt(1)).contains("陈晨\n预约人数：1\n到店人数：1"));
        tap(guides.getChildAt(1), R.id.nme);
        AppointmentDetail_Guide guide = next(AppointmentDetail_Guide.class);
        RecyclerView booked = list(guide, 1);
        assertEquals("2103", server.last("GET_VIP_BESPEAK_DETAILED").field("clientoperaterid"));
        assertTrue(text(booked).contains("赵磊[银卡]"));
        assertTrue(text(booked).contains("已到店"));
        // Adding to a booking held by another guide only shows the no-permission toast.
        booked.getChildAt(0).findViewById(R.id.addImg).performClick();
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
        // Thirty days ahead there are no bookings, so the count view is hidden. The day is then
        // opened through the row's root, and the list shows its no-data view.
        View empty = day(appointment, LocalDate.now().plusDays(30));
        assertFalse(empty.findViewById(R.id.text_num_appointed).isShown());
        empty.findViewById(R.id.layout_root).performClick();
        AppointmentDetail_Dept none = next(AppointmentDetail_Dept.class);
        waitFor(() -> none.findViewById(R.id.nodata).isShown());
    }

    @Test
    public void ownAppointmentIsRemarkedAndMarkedArrived() {
        Appointment appointment = open(R.id.go_appointment, Appointment.class);
        tap(day(appointment, LocalDate.now()), R.id.text_num_appointed);
        // The first guide of today's list is the logged-in user, so that guide's booking can be
        // remarked and changed.
        tap(list(next(AppointmentDetail_Dept.class), 2).getChildAt(0), R.id.nme);
        AppointmentDetail_Guide guide = next(AppointmentDetail_Guide.class);
        RecyclerView booked = list(guide, 1);
        assertTrue(text(booked).contains("王芳[银卡]"));
        booked.getChildAt(0).findViewById(R.id.addCom).performClick();
        remark("周末带朋友来", DialogInterface.BUTTON_POSITIVE);
        // The saved remark is shown prefixed with the author and shop in brackets.
        waitFor(() -> text(list(guide, 1)).contains("张晓梅[杭州西湖店]：周末带朋友来"));
        // A long press selects the booking and makes the action button appear.
        list(guide, 1).getChildAt(0).findViewById(R.id.layout_content).performLongClick();
        waitFor(() -> guide.findViewById(R.id.action_pos1).isShown());
        guide.findViewById(R.id.action_pos1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.last("UP_VIP_BESPEAKSIGN") != null && text(list(guide, 1)).contains("已到店"));
        assertEquals("V1001002", server.last("UP_VIP_BESPEAKSIGN").field("vipcode"));
        // The sign request carries the day as yyyyMMdd.
        assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), server.last("UP_VIP_BESPEAKSIGN").field("day"));
    }

    @Test
    public void memberIsBookedWithARemarkButNotTwiceADay() {
        Appointment appointment = open(R.id.go_appointment, Appointment.class);
        LocalDate later = LocalDate.now().plusDays(3);
        AppointmentCreator creator = creator(appointment, later);
        // The creator lists three members, and the first holds a gold card.
        RecyclerView members = list(creator, 3);
        assertTrue(text(members.getChildAt(0)).contains("陈静\n金卡"));
        members.getChildAt(0).findViewById(R.id.layout_root).performClick();
        creator.findViewById(R.id.button_ok).performClick();
        // Confirming opens the remark dialog. Its positive button sends the booking with the typed
        // remark as memomsg.
        remark("带新款目录", DialogInterface.BUTTON_POSITIVE);
        waitFor(creator::isFinishing);
        assertEquals("V1001001", server.last("SAV_VIP_BESPEAK").field("vipcode"));
        assertEquals("带新款目录", server.last("SAV_VIP_BESPEAK").field("memomsg"));
        AppointmentCreator again = creator(appointment, later);
        list(again, 3).getChildAt(0).findViewById(R.id.layout_root).performClick();
        again.findViewById(R.id.button_ok).performClick();
        // A second booking of the same member on the same day is refused with a toast. The creator
        // stays open, even with an empty remark.
        remark("", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "陈静当天已有预约".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void selectAllBooksEachMemberOnce() {
        LocalDate later = LocalDate.now().plusDays(2);
        AppointmentCreator creator = creator(later);
        RecyclerView members = list(creator, 3);
        // One member is picked before select-all, and each of the three codes is still sent
        // exactly once.
        members.getChildAt(0).findViewById(R.id.layout_root).performClick();
        creator.findViewById(R.id.layout_selectall).performClick();
        waitFor(() -> true);
        creator.findViewById(R.id.button_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(creator::isFinishing);
        assertEquals("V1001001,V1001002,V1001003", server.last("SAV_VIP_BESPEAK").field("vipcode"));
        assertEquals(later.format(DateTimeFormatter.BASIC_ISO_DATE), server.last("SAV_VIP_BESPEAK").field("day"));
    }

    /** Chooses one level in the filter the creator opens and returns the filter's result to the creator. */
    private static AppointmentFilter filterBy(AppointmentCreator creator, int level, String name) {
        // action_pos1 on the creator opens the filter. The filter is used only after its content
        // shows and its options request has been recorded.
        creator.findViewById(R.id.action_pos1).performClick();
        AppointmentFilter filter = next(AppointmentFilter.class);
        waitFor(() -> filter.findViewById(R.id.layout_content).isShown() && server.last("GET_VIP_BESPEAK_FILTER") != null);
        // The sales-days field starts at 30, and that value is sent as saledays.
        assertEquals("30", ((EditText) filter.findViewById(R.id.input_last)).getText().toString());
        filter.findViewById(R.id.layout_levels).performClick();
        AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
        // level is a position in the level dialog's list, and name is the label that position
        // shows once confirmed.
        levels.getListView().performItemClick(null, level, level);
        levels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(name + "\n", text(filter.findViewById(R.id.text_levels)));
        filter.findViewById(R.id.action_pos1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Robolectric does not deliver activity results by itself. The filter's result intent is
        // handed to the creator here, and that is what makes it reload its members.
        shadowOf(creator).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        return filter;
    }

    @Test
    public void filterByLevelNarrowsTheMembers() {
        AppointmentCreator creator = creator(LocalDate.now().plusDays(1));
        // A member is selected before filtering. The booking below sends only the member picked
        // after it, so that earlier selection is not sent.
        list(creator, 3).getChildAt(1).findViewById(R.id.layout_root).performClick();
        filterBy(creator, 2, "金卡");
        RecyclerView members = list(creator, 1);
        assertTrue(text(members).contains("陈静"));
        // The filter is sent as key:value pairs joined by "{|}". grade:2 is the level picked at
        // position 2, and saledays:30 is the default checked in filterBy.
        assertEquals("saledays:30{|}saleamouat:1{|}trade:YR,YRQS,YRTZ{|}season:1,2,3,4{|}date1:2024,2025,2026{|}grade:2{|}birthday:365",
                server.last("GET_VIP_BESPEAKLIST").field("str"));
        members.getChildAt(0).findViewById(R.id.layout_root).performClick();
        creator.findViewById(R.id.button_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> server.last("SAV_VIP_BESPEAK") != null);
        assertEquals("V1001001", server.last("SAV_VIP_BESPEAK").field("vipcode"));
    }

    @Test
    public void memberRecordsBookAComingDayOnly() {
        // loggedIn is called first because the records screen is launched directly, not through
        // the stuff tab.
        loggedIn();
        AppointmentRecords records = launch(Robolectric.buildActivity(AppointmentRecords.class,
                new Intent(RuntimeEnvironment.getApplication(), AppointmentRecords.class)
                        .putExtra("name", "陈静").putExtra("vipcode", "V1001001").putExtra("showadd", true)));
        assertEquals("陈静的预约记录\n", text(records.findViewById(R.id.text_title)));
        RecyclerView list = (RecyclerView) records.findViewById(R.id.list);
        waitFor(() -> text(list).contains("生日礼品领取"));
        assertTrue(text(list).contains("预约到店 [" + LocalDate.now().minusDays(3) + "]"));
        // The past day is tried first and rejected with a toast. Only the later day goes on to the
        // remark dialog, so the saved day is the last one picked.
        LocalDate[] days = {LocalDate.now().minusDays(1), LocalDate.now().plusDays(5)};
        for (LocalDate d : days) {
            records.findViewById(R.id.action_pos1).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // LocalDate months count from 1 and DatePicker months from 0, hence the minus one.
            picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
        }
        assertEquals("只允许预约到今天及之后的日期", ShadowToast.getTextOfLatestToast());
        remark("试穿大衣", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(list).contains("试穿大衣"));
        assertEquals(days[1].format(DateTimeFormatter.BASIC_ISO_DATE), server.last("SAV_VIP_BESPEAK").field("day"));
        find(list, v -> v.getId() == R.id.layout_content && text(v).contains("试穿大衣")).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        remark("顾客临时有事", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.last("UP_VIP_BESPEAK") != null && !text(list).contains("试穿大衣"));
        assertEquals("delete", server.last("UP_VIP_BESPEAK").field("type"));
    }

    @Test
    public void ownComingAppointmentMovesToALaterDayOnly() {
        LocalDate tomorrow = LocalDate.now().plusDays(1), later = LocalDate.now().plusDays(4);
        // Tomorrow's department list has one guide, the logged-in user, with one booking.
        tap(day(open(R.id.go_appointment, Appointment.class), tomorrow), R.id.text_num_appointed);
        tap(list(next(AppointmentDetail_Dept.class), 1).getChildAt(0), R.id.nme);
        AppointmentDetail_Guide guide = next(AppointmentDetail_Guide.class);
        list(guide, 1).getChildAt(0).findViewById(R.id.layout_content).performLongClick();
        waitFor(() -> guide.findViewById(R.id.action_pos1).isShown());
        // Today is tried first and rejected. The day four days ahead is accepted and leads to the
        // remark dialog.
        for (LocalDate d : new LocalDate[] {LocalDate.now(), later}) {
            guide.findViewById(R.id.action_pos1).performClick();
            AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
            // For a coming day the action list has two items, and item 1 opens the date picker.
            assertEquals(2, actions.getListView().getCount());
            actions.getListView().performItemClick(null, 1, 1);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
        }
        assertEquals("只能修改为今天以后的日期", ShadowToast.getTextOfLatestToast());
        remark("顾客周末有空", DialogInterface.BUTTON_POSITIVE);
        RecyclerView booked = (RecyclerView) guide.findViewById(R.id.list);
        // The moved booking leaves tomorrow's guide list, so its adapter ends up empty.
        waitFor(() -> server.last("UP_VIP_BESPEAK") != null && booked.getAdapter().getItemCount() == 0);
        assertEquals("up", server.last("UP_VIP_BESPEAK").field("type"));
        assertEquals("V1001003", server.last("UP_VIP_BESPEAK").field("vipcode"));
        // The request carries the action type up, the member's code and the new day as yyyyMMdd.
        assertEquals(later.format(DateTimeFormatter.BASIC_ISO_DATE), server.last("UP_VIP_BESPEAK").field("newday"));
    }

    @Test
    public void levelNoMemberHasShowsTheEmptyHint() {
        AppointmentCreator creator = creator(LocalDate.now().plusDays(1));
        list(creator, 3);
        // No member holds the level at position 0. The creator then shows its no-data hint and
        // hides the confirm button.
        filterBy(creator, 0, "普通卡");
        waitFor(() -> creator.findViewById(R.id.hint_nodata).isShown());
        assertFalse(creator.findViewById(R.id.button_ok).isShown());
    }
}
