/*
 * Checks the members tab of the main screen and provides helpers that other tests reuse.
 * membersTab taps the bottom bar's third child and returns the pager. withText searches a view
 * tree depth first for an exact text. openFromMenu goes from login through the tab's more button
 * and popup item to the screen that the item starts. The test visits the pager's three pages in
 * turn and waits on each one, because each page's text arrives only after the server answers.
 */
package com.lanvavex.shoppingguide.Customer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;
import org.robolectric.RuntimeEnvironment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;

public class CustomerMainFragmentTest extends AppTest {

    /** Logs in and taps the third item of the bottom bar, the members tab; returns its pager. */
    public static ViewPager membersTab(IndexActivity index) {
        ((ViewGroup) index.findViewById(R.id.layout_navbar)).getChildAt(2).performClick();
        return (ViewPager) index.findViewById(R.id.pager);
    }

    /** The first shown view under root whose text is exactly the given text, or null. */
    public static View withText(View root, String text) {
        // A TextView matches only if its whole text is equal, so a label that merely contains the
        // text is passed over.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // A view that is not a group ends the loop at once. Children are searched in order and the
        // first hit down any branch wins, so with two matches the one earlier in the tree is
        // returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Logs in, opens the members tab, taps its more button and the popup item; returns the screen it opens. */
    public static <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        IndexActivity index = loggedIn();
        membersTab(index);
        index.findViewById(R.id.action_more).performClick();
        // The latest popup Robolectric recorded is the one the more button just opened. It must be
        // showing before the item tap and closed after it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        assertFalse(popup.isShowing());
        // The screen started by the item tap is returned, typed as the class the caller asked for.
        return next(screen);
    }

    @Test
    public void membersTabShowsRecommendationsMembersAndFans() {
        IndexActivity index = loggedIn();
        ViewPager pager = membersTab(index);
        assertEquals(3, pager.getAdapter().getCount());
        waitFor(() -> text(pager).contains("生日关怀(2)") && text(pager).contains("第3名"));
        // The first page's recommendation request is checked for the clientoperaterid it sends.
        assertEquals("2101", server.last("Getrecommend").field("clientoperaterid"));
        // Each page's text is waited on after switching, since its content loads after the page is
        // selected.
        pager.setCurrentItem(1);
        waitFor(() -> text(pager).contains("陈静") && text(pager).contains("新增"));
        pager.setCurrentItem(2);
        waitFor(() -> text(pager).contains("活跃粉丝（2人）"));
    }
}
