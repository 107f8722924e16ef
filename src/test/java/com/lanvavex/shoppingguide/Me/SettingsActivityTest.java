/*
 * Launches the settings screen under Robolectric, checks its title and checks that tapping the
 * back action finishes the activity.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTest {

    @Test
    public void showsTitleAndBackCloses() {
        SettingsActivity settings = launch(Robolectric.buildActivity(SettingsActivity.class));
        // The expected text has a newline after each line read from the view, so a one-line title
        // is compared with a trailing newline.
        assertEquals("设置\n", text(settings.findViewById(R.id.text_title)));
        settings.findViewById(R.id.action_goBack).performClick();
        assertTrue(settings.isFinishing());
    }
}
