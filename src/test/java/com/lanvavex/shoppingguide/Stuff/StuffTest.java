package com.lanvavex.shoppingguide.Stuff;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.T;
import java.lang.reflect.Field;
import java.util.function.Predicate;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Base of the 店务 tests: the tab of the index screen and the screens its cells open (on a tall screen, lists show all rows). */
@Config(qualifiers = "w360dp-h2400dp")
public abstract class StuffTest extends AppTest {

    /** The app keeps its last toast in a static (T.mToast); one made in an earlier test would show in that test's application. */
    @Before
    public void forgetTheLastTestsToast() throws Exception {
        Field toast = T.class.getDeclaredField("mToast");
        toast.setAccessible(true);
        toast.set(null, null);
    }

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

    /** The first shown view under root (depth first) that matches. */
    static View find(View root, Predicate<View> match) {
        if (root.isShown() && match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text view on screen under root with exactly this text (a calendar's day of the shown month, a button). */
    static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.getGlobalVisibleRect(new Rect()));
    }
}
