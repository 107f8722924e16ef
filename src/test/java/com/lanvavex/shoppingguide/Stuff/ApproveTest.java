/*
 * Drives the approval screen and its two tabs, one for pending appeals and one for decided ones.
 * It agrees to a pending attendance appeal with a remark and checks the approval request. Then it
 * passes the detail's result back to the list and checks that the pending tab reloads and its
 * count drops. A decided appeal is also shown to open read-only with its outcome.
 */
package com.lanvavex.shoppingguide.Stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;

public class ApproveTest extends StuffTest {

    /** The list of the tab, once it shows count rows (some rows for -1). */
    private static RecyclerView rows(Approve approve, Class<? extends Fragment> tab, int count) {
        // A tab is found by the class of its fragment. Its list is the recycler inside that
        // fragment's view, so the fragment must already have a view.
        for (Fragment f : approve.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.recycler);
                // A negative count only waits for the list to have any rows.
                waitFor(() -> count < 0 ? list.getChildCount() > 0 : list.getChildCount() == count);
                return list;
            }
        }
        // The AssertionError names the tab class whose fragment was not found.
        throw new AssertionError(tab.getName());
    }

    @Test
    public void pendingAppealIsAgreedWithARemark() {
        Approve approve = open(R.id.go_approve, Approve.class);
        RecyclerView pending = rows(approve, WaitApproveFg.class, 1);
        TabLayout tabs = (TabLayout) approve.findViewById(R.id.tabLayout);
        // The pending tab's title carries the number of pending appeals in brackets.
        assertEquals("待审批(1)", tabs.getTabAt(0).getText().toString());
        assertTrue(text(pending).contains("陈晨的考勤申诉\n2026-12-08"));
        pending.getChildAt(0).findViewById(R.id.rl_wrap).performClick();
        ApproveDetail detail = next(ApproveDetail.class);
        assertTrue(text(detail.findViewById(R.id.tv_reason)).contains("地铁故障延误，附延误证明"));
        ((EditText) detail.findViewById(R.id.et_approve)).setText("情况属实");
        detail.findViewById(R.id.action_agree).performClick();
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Agreeing sends stat 1. The operator id and day come from the appeal, with the day as the
        // shown date without dashes, and the typed text is sent as auditremark.
        assertEquals("1", server.last("SAV_APPROVAL").field("stat"));
        assertEquals("2103", server.last("SAV_APPROVAL").field("operid"));
        assertEquals("20261208", server.last("SAV_APPROVAL").field("day"));
        assertEquals("情况属实", server.last("SAV_APPROVAL").field("auditremark"));
        // The detail's OK result is delivered by hand. This is what makes the list reload to no
        // rows and the tab title count drop to zero.
        shadowOf(approve).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        rows(approve, WaitApproveFg.class, 0);
        waitFor(() -> "待审批(0)".equals(tabs.getTabAt(0).getText().toString()));
    }

    @Test
    public void decidedAppealShowsItsOutcome() {
        Approve approve = open(R.id.go_approve, Approve.class);
        RecyclerView done = rows(approve, EndApproveFg.class, -1);
        // Decided rows add the outcome in brackets after the approved state.
        assertTrue(text(done.getChildAt(0)).contains("周敏的考勤申诉\n2026-12-02\n已审批（同意）"));
        done.getChildAt(0).findViewById(R.id.rl_wrap).performClick();
        ApproveDetail detail = next(ApproveDetail.class);
        assertEquals("已同意\n", text(detail.findViewById(R.id.tv_stat)));
        // A decided appeal hides the agree action, so it cannot be approved again.
        assertFalse(detail.findViewById(R.id.action_agree).isShown());
    }
}
