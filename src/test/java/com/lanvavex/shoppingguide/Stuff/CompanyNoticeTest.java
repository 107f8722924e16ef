/*
 * Drives the company notice list and its detail screen. It covers filtering by read state and by
 * type through the two spinners, signing with or without an opinion, and the length checks on the
 * opinion. It also checks that the unread notice count kept in the local database is zero after
 * signing, whether the notice was reached after a push or after a recent-chat entry written
 * directly.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import org.junit.Test;

public class CompanyNoticeTest extends StuffTest {

    /**
     * Returns the notice list once it shows with at least one row.
     */
    private static RecyclerView loaded(CompanyNotice notices) {
        RecyclerView list = (RecyclerView) notices.findViewById(R.id.noticelist);
        waitFor(() -> list.isShown() && list.getChildCount() > 0);
        return list;
    }

    /** Opens the notice of the list with the given title. */
    private static CompanyNoticeDetail detail(RecyclerView list, String title) {
        // Only laid-out children are searched, so the notice must be among the rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).findViewById(R.id.layout_notice).performClick();
                // The notice opens through its layout_notice container, and the detail activity it
                // starts is returned.
                return next(CompanyNoticeDetail.class);
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void listsTheUnreadNoticesAndOneIsSigned() {
        CompanyNotice notices = open(R.id.go_companyNotice, CompanyNotice.class);
        String shown = text(loaded(notices));
        // By default the list shows unread notices with their type and sender. The read notice is
        // absent, and the list request is sent with stat 0.
        assertTrue(shown, shown.contains("冬季营业时间调整") && shown.contains("行政通知") && shown.contains("王经理"));
        assertFalse(shown.contains("员工体检安排"));
        assertEquals("0", server.last("GET_NOTELIST").field("stat"));
        CompanyNoticeDetail detail = detail(loaded(notices), "冬季营业时间调整");
        waitFor(() -> detail.findViewById(R.id.layout_nocommit).isShown());
        // button_nocommit signs without an opinion, so the request's opiniontext is empty and no
        // comment list is shown.
        detail.findViewById(R.id.button_nocommit).performClick();
        waitFor(() -> dialogText().contains("签收成功"));
        assertEquals("", server.last("UPDATE_NOTEDETAILSIGN").field("opiniontext"));
        assertFalse(detail.findViewById(R.id.commentlist).isShown());
    }

    @Test
    public void spinnersChooseReadStateAndType() {
        CompanyNotice notices = open(R.id.go_companyNotice, CompanyNotice.class);
        loaded(notices);
        ((Spinner) notices.findViewById(R.id.spinner_readstate)).setSelection(1);
        waitFor(() -> true);
        waitFor(() -> "1".equals(server.last("GET_NOTELIST").field("stat")) && text(loaded(notices)).contains("员工体检安排"));
        ((Spinner) notices.findViewById(R.id.spinner_noticetype)).setSelection(2);
        waitFor(() -> {
            String shown = text(notices.findViewById(R.id.noticelist));
            return shown.contains("圣诞促销活动安排") && !shown.contains("冬季营业时间调整") && !shown.contains("员工体检安排");
        });
    }

    @Test
    public void signingWithAnOpinionShowsItAndCountsTheNoticeRead() {
        IndexActivity index = loggedIn();
        // push delivers a company-notice message after login. The list is then opened from the
        // stuff tab.
        push("MESSAGE_COMPANYNOTICE");
        stuffTab(index).findViewById(R.id.go_companyNotice).performClick();
        CompanyNotice notices = next(CompanyNotice.class);
        CompanyNoticeDetail detail = detail(loaded(notices), "圣诞促销活动安排");
        assertTrue(text(detail.findViewById(R.id.tv_title)).contains("圣诞促销活动安排"));
        EditText input = (EditText) detail.findViewById(R.id.input_text);
        detail.findViewById(R.id.button_commit).performClick();
        // An empty opinion is refused in a dialog.
        assertTrue(dialogText().contains("签收内容不能为空哦！"));
        // The opinion is a nine-character phrase repeated eight times, so 72 characters, which is
        // over the 70 allowed.
        input.setText("收到，已安排陈列。收到，已安排陈列。收到，已安排陈列。收到，已安排陈列。收到，已安排陈列。收到，已安排陈列。收到，已安排陈列。收到，已安排陈列。");
        detail.findViewById(R.id.button_commit).performClick();
        assertTrue(dialogText().contains("签收内容最多70字哦！"));
        // Neither refused opinion sent a sign request.
        assertNull(server.last("UPDATE_NOTEDETAILSIGN"));
        input.setText("收到，已安排陈列。");
        detail.findViewById(R.id.button_commit).performClick();
        RecyclerView comments = (RecyclerView) detail.findViewById(R.id.commentlist);
        // After signing, the opinion appears in the comment list and the bottom input bar is
        // hidden.
        waitFor(() -> dialogText().contains("签收成功") && comments.getChildCount() > 0);
        assertTrue(text(comments).contains("收到，已安排陈列。"));
        assertEquals("N002", server.last("UPDATE_NOTEDETAILSIGN").field("noticeid"));
        assertFalse(detail.findViewById(R.id.fixed_bottom_wrap).isShown());
        // Signing leaves no unread company notices counted under C1001.
        assertEquals(0, DB_Get.getUnreadCompanyNoticeNum("C1001"));
    }

    @Test
    public void signingANoticeThePushesMissedKeepsTheUnreadCountAtZero() {
        IndexActivity index = loggedIn();
        // A recent-chat entry is written straight into the database instead of arriving as a push.
        // It is keyed by the same C1001 that the unread count is read for.
        DB_Update.updateRecentChat("S001", "您有一条新的公司公告", "2026-12-15 08:30:00", "0", "D0101", 2, "C1001");
        stuffTab(index).findViewById(R.id.go_companyNotice).performClick();
        CompanyNoticeDetail detail = detail(loaded(next(CompanyNotice.class)), "消防检查通知");
        waitFor(() -> detail.findViewById(R.id.layout_nocommit).isShown());
        detail.findViewById(R.id.button_nocommit).performClick();
        waitFor(() -> dialogText().contains("签收成功"));
        // Signing without an opinion still brings the count to zero rather than leaving the
        // written entry counted as unread.
        assertEquals(0, DB_Get.getUnreadCompanyNoticeNum("C1001"));
    }
}
