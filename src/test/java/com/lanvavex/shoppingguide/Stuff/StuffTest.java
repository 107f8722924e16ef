package com.lanvavex.shoppingguide.Stuff;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Base of the 店务 tests: the tab of the index screen and the screens its cells open (on a tall screen, lists show all rows). */
@Config(qualifiers = "w360dp-h2400dp")
public abstract class StuffTest extends AppTest {

    /** Logs in and taps the 店务 tab; returns the index screen. */
    static IndexActivity stuffTab() {
        return stuffTab(loggedIn());
    }

    /** Taps the 店务 tab (2nd of the bottom bar) of the index screen. */
    static IndexActivity stuffTab(IndexActivity index) {
        ((ViewGroup) index.findViewById(R.id.layout_navbar)).getChildAt(1).performClick();
        waitFor(() -> true);
        return index;
    }

    /** Taps a cell of the 店务 tab and returns the screen it starts. */
    static <T extends Activity> T open(int cell, Class<T> type) {
        stuffTab().findViewById(cell).performClick();
        return next(type);
    }

    /** A push as the message receiver passes it on (MESSAGE_COMPANYNOTICE, MESSAGE_OPERATERHELPER...). */
    static void push(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("CONTENT", "{}"));
        waitFor(() -> true);
    }
}
