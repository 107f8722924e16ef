/*
 * Covers the clock-in screen and the screens it leads to. Clocking in stays disabled until the
 * device reports the shop's Wi-Fi BSSID. A missed slot is appealed through SignInComplain, and a
 * second appeal for it is refused. The monthly statistics lead to a per-day detail, from which a
 * late punch can be appealed. Each test starts from the 店务 tab via open, and slots waits for the
 * three punch rows of the day.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import com.lanvavex.shoppingguide.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class SignInTest extends StuffTest {

    /**
     * Robolectric shadows the system WifiManager, so setting its connection info changes what the
     * app reads.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static RecyclerView slots(SignInActivity signIn) {
        RecyclerView list = (RecyclerView) signIn.findViewById(R.id.list);
        // The assertions below expect three slots in order: a done punch, a missed one, and one
        // still open.
        waitFor(() -> list.isShown() && list.getChildCount() == 3);
        return list;
    }

    @Test
    public void clockingInNeedsTheShopWifi() {
        SignInActivity signIn = open(R.id.go_signIn, SignInActivity.class);
        RecyclerView list = slots(signIn);
        assertTrue(text(signIn.findViewById(R.id.tv_name)).contains("张晓梅"));
        assertTrue(text(list.getChildAt(0)).contains("打卡时间 - 08:52"));
        assertTrue(text(list.getChildAt(1)).contains("缺卡\n申诉"));
        assertTrue(text(list.getChildAt(2)).contains("未连接指定WiFi"));
        // While not connected, the open slot's button is disabled rather than hidden.
        assertFalse(list.getChildAt(2).findViewById(R.id.bt_signin).isEnabled());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // This BSSID must be accepted for clocking in. A later long click copies this same
        // address.
        shadowOf(wifi).setBSSID("a4:56:02:11:22:33");
        shadowOf(wifi()).setConnectionInfo(wifi);
        // The row is checked again only after this broadcast, which is why it is sent before the
        // text assertion.
        push("android.intent.action.TIME_TICK");
        assertTrue(text(list.getChildAt(2)).contains("已进入打卡范围\n打卡"));
        list.getChildAt(2).findViewById(R.id.bt_signin).performClick();
        assertTrue(dialogText().contains("您确定执行该操作吗？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // slots is called again because the rows may be rebound after the save. The third row must
        // then show a punch time, and the request must name KQ03.
        waitFor(() -> text(slots(signIn).getChildAt(2)).contains("打卡时间 - "));
        assertEquals("KQ03", server.last("SAV_CLOCKIN").field("kqtypeid"));
        // Long-clicking a row copies the address the app read to the clipboard and shows a toast.
        slots(signIn).getChildAt(1).performLongClick();
        assertEquals("MAC地址已复制到粘贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) signIn.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("a4:56:02:11:22:33"));
    }

    @Test
    public void missedSlotIsAppealedOnce() {
        SignInActivity signIn = open(R.id.go_signIn, SignInActivity.class);
        slots(signIn).getChildAt(1).findViewById(R.id.bt_signin).performClick();
        SignInComplain complain = next(SignInComplain.class);
        // The yyyyMMdd pattern gives the same compact day form the screen passes as DATE.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(today, complain.getIntent().getStringExtra("DATE"));
        complain.findViewById(R.id.action_pos1).performClick();
        assertEquals("请填写申诉理由", ShadowToast.getTextOfLatestToast());
        // No SAV_APPEAL entry is logged, so an empty reason is refused before any request is sent.
        assertNull(server.last("SAV_APPEAL"));
        ((EditText) complain.findViewById(R.id.input_text)).setText("门店断网无法打卡");
        complain.findViewById(R.id.action_pos1).performClick();
        waitFor(complain::isFinishing);
        // RESULT_OK is what the sign-in screen receives below and answers by reloading.
        assertEquals(Activity.RESULT_OK, shadowOf(complain).getResultCode());
        assertEquals("KQ02", server.last("SAV_APPEAL").field("kqtypeid"));
        // Clearing the log makes the following wait see only the GET_SIGNININFO that the result
        // caused.
        server.clearLog();
        // Delivers the complaint's result to SignInActivity by hand, since no real activity stack
        // returns it here.
        shadowOf(signIn).receiveResult(complain.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> server.last("GET_SIGNININFO") != null);
        // A new SignInComplain with the same intent targets the same day and slot. The server
        // answers that it is already appealed, and the screen stays open.
        SignInComplain again = launch(Robolectric.buildActivity(SignInComplain.class, complain.getIntent()));
        ((EditText) again.findViewById(R.id.input_text)).setText("门店断网无法打卡");
        again.findViewById(R.id.action_pos1).performClick();
        waitFor(() -> dialogText().contains("该考勤已申诉"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void statisticsLeadToTheDayDetail() {
        SignInActivity signIn = open(R.id.go_signIn, SignInActivity.class);
        slots(signIn);
        signIn.findViewById(R.id.text_pos1).performClick();
        Attendance attendance = next(Attendance.class);
        RecyclerView rows = (RecyclerView) attendance.findViewById(R.id.list);
        waitFor(() -> rows.getChildCount() == 2);
        // The report must show 19 normal days and one missed punch.
        assertEquals("19天\n", text(attendance.findViewById(R.id.nm_normal)));
        assertEquals("1次\n", text(attendance.findViewById(R.id.nm_lost)));
        assertTrue(text(rows).contains("迟到\n2026-12-03 (星期四) 09:08\n迟到8分钟"));
        assertTrue(text(rows).contains("缺卡\n2026-12-09 (星期三) 18:00\n缺卡"));
        rows.getChildAt(0).findViewById(R.id.root).performClick();
        AttendanceDetail detail = next(AttendanceDetail.class);
        RecyclerView punches = (RecyclerView) detail.findViewById(R.id.list);
        waitFor(() -> punches.getChildCount() == 2);
        // The same day is sent in two forms: days with dashes for the day request, and morth as
        // yyyyMM for the month table.
        assertEquals("2026-12-03", server.last("GET_SIGNININFO_DAY").field("days"));
        assertEquals("202612", server.last("ATTENDANCE_TABLE").field("morth"));
        assertTrue(text(punches.getChildAt(0)).contains("迟到8分钟\n申诉"));
        // The second punch shows no appeal button, so only the late one can be appealed from here.
        assertFalse(punches.getChildAt(1).findViewById(R.id.bt_stat).isShown());
        punches.getChildAt(0).findViewById(R.id.bt_stat).performClick();
        // The appeal started from the detail carries the clicked day in yyyyMMdd form.
        assertEquals("20261203", next(SignInComplain.class).getIntent().getStringExtra("DATE"));
    }

    @Test
    public void attendanceOfAnotherMonthAndDay() {
        SignInActivity signIn = open(R.id.go_signIn, SignInActivity.class);
        slots(signIn);
        signIn.findViewById(R.id.text_pos1).performClick();
        Attendance attendance = next(Attendance.class);
        waitFor(() -> attendance.findViewById(R.id.content).isShown());
        attendance.findViewById(R.id.cv_date).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) find(picker, v -> v instanceof NumberPicker)).setValue(1);
        // withText also requires the view to be visible through getGlobalVisibleRect, so the wait
        // ends once the confirm button is laid out.
        waitFor(() -> withText(picker, "确定") != null);
        withText(picker, "确定").performClick();
        YearMonth last = YearMonth.now().minusMonths(1);
        waitFor(() -> last.format(DateTimeFormatter.ofPattern("yyyyMM")).equals(server.last("GET_SIGNIN_INFO_REPORT").field("month")));
        // replaceFirst drops a leading zero, so 03月 becomes 3月 and compares equal to the month
        // number.
        assertEquals(last.getMonthValue() + "月\n", text(attendance.findViewById(R.id.tv_month)).replaceFirst("^0", ""));
        attendance.findViewById(R.id.action_pos1).performClick();
        AttendanceDetail detail = next(AttendanceDetail.class);
        waitFor(() -> detail.findViewById(R.id.content).isShown());
        // The detail opens on today, sent as an ISO date.
        assertEquals(LocalDate.now().toString(), server.last("GET_SIGNININFO_DAY").field("days"));
        // Picks another day of the current month: the 1st, or the 2nd when today is the 1st. This
        // way the click always changes the day.
        LocalDate other = LocalDate.now().getDayOfMonth() == 1 ? LocalDate.now().plusDays(1) : LocalDate.now().withDayOfMonth(1);
        // Waits until the calendar shows a visible cell with that day number.
        waitFor(() -> withText(detail.findViewById(R.id.calendar), "" + other.getDayOfMonth()) != null);
        withText(detail.findViewById(R.id.calendar), "" + other.getDayOfMonth()).performClick();
        waitFor(() -> other.toString().equals(server.last("GET_SIGNININFO_DAY").field("days")));
        ((MaterialCalendarView) detail.findViewById(R.id.calendar)).goToPrevious();
        waitFor(() -> last.format(DateTimeFormatter.ofPattern("yyyyMM")).equals(server.last("ATTENDANCE_TABLE").field("morth")));
    }
}
