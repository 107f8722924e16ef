/*
 * Checks the main screen after login. Each of the five nav bar items must show its own fragment
 * and hide the others. A pushed rush-order message must show the dot on the fourth item, vibrate
 * and play a tone. While the screen is paused, the push must also post a notification that opens
 * Rush_List.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import com.lanvavex.shoppingguide.Account.Account;
import com.lanvavex.shoppingguide.Account.Rush_List;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragment;
import com.lanvavex.shoppingguide.Me.MeFragment;
import com.lanvavex.shoppingguide.Message.MessageFragment;
import com.lanvavex.shoppingguide.Message.MessageFragmentTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.StuffFragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class IndexActivityTest extends AppTest {

    @Test
    public void fiveTabsEachShowTheirOwnScreen() {
        IndexActivity index = loggedIn();
        ViewGroup bar = (ViewGroup) index.findViewById(R.id.layout_navbar);
        // The bar lists the five items in this order. tabs must follow the same order, since index
        // i clicks child i.
        assertEquals("消息\n店务\n会员\n结算\n我\n", text(bar));
        Class<?>[] tabs = {MessageFragment.class, StuffFragment.class, CustomerMainFragment.class, Account.class, MeFragment.class};
        // Each click is followed by waitFor, so the fragment change is applied before visibility
        // is read. Fragments not of a tab class are skipped, and the failure message names the
        // fragment whose visibility is wrong.
        for (int i = tabs.length - 1; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            waitFor(() -> true);
            for (Fragment f : index.getSupportFragmentManager().getFragments()) {
                if (Arrays.asList(tabs).contains(f.getClass())) {
                    assertEquals(f.getClass().getSimpleName(), f.getClass() == tabs[i], f.isVisible());
                }
            }
        }
    }

    @Test
    public void rushOrderOfTheShopDotsTheSettlementTabAndNotifies() {
        IndexActivity index = loggedIn();
        List<ShadowMediaPlayer> tones = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so each played tone can
        // be counted and its state checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
        // The third child (index 2) of the fourth nav item (index 3, the settlement tab by the bar
        // text). It stays hidden until an order arrives.
        View dot = ((ViewGroup) ((ViewGroup) index.findViewById(R.id.layout_navbar)).getChildAt(3)).getChildAt(2);
        assertEquals(View.GONE, dot.getVisibility());
        String rush = "{\"Rctype\":\"Grab\",\"type\":1,\"DeptCode\":\"D0101\",\"ClientCode\":\"C1001\"}";
        MessageFragmentTest.push(rush);
        assertEquals(View.VISIBLE, dot.getVisibility());
        NotificationManager manager = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 carries the vibrate pattern 500, 500, 500: delay, on and off in
        // milliseconds.
        assertArrayEquals(new long[]{500, 500, 500}, shadowOf(manager).getNotification(0).vibrate);
        assertEquals(1, tones.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(0).getState());

        // In the background the notification tells of it and opens the rush orders.
        new Instrumentation().callActivityOnPause(index);
        MessageFragmentTest.push(rush);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("您有一条新的SSP待处理", shadowOf(shown).getContentText());
        // Read again under id 0 after the second push; its pending intent targets Rush_List.
        assertEquals(Rush_List.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // One more player was created for the second push, and it is playing.
        assertEquals(2, tones.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(1).getState());
    }
}
