package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import com.lanvavex.shoppingguide.Account.Account;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragment;
import com.lanvavex.shoppingguide.Me.MeFragment;
import com.lanvavex.shoppingguide.Message.MessageFragment;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.StuffFragment;
import java.util.Arrays;
import org.junit.Test;

public class IndexActivityTest extends AppTest {

    @Test
    public void fiveTabsEachShowTheirOwnScreen() {
        IndexActivity index = loggedIn();
        ViewGroup bar = (ViewGroup) index.findViewById(R.id.layout_navbar);
        assertEquals("消息\n店务\n会员\n结算\n我\n", text(bar));
        Class<?>[] tabs = {MessageFragment.class, StuffFragment.class, CustomerMainFragment.class, Account.class, MeFragment.class};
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
}
