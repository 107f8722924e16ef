/*
 * Tests UpdateActivity. With version 1.1 advertised, the splash stores the package URL and target
 * path; the update screen then fetches that file from the server and starts an install intent.
 * With UpdateType 9, the screen hides its back button and ignores the back key.
 */
package com.lanvavex.shoppingguide.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateActivityTest extends AppTest {

    /** The splash finds version 1.1 and stores where to fetch it; the update screen then downloads and installs it. */
    @Test
    public void downloadTheStoredPackageAndInstallIt() {
        server.setVersion("1.1", 2);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // String concatenation turns a missing value into "null", so endsWith is false while
        // waiting instead of throwing.
        waitFor(() -> ("" + DB_Get.getValue("CommonInfo", "DownloadUrl")).endsWith("ShoppingGuide_1.1.apk")
                && ("" + DB_Get.getValue("CommonInfo", "DownloadPath")).endsWith("ShoppingGuide_1.1.apk"));
        UpdateActivity update = launch(Robolectric.buildActivity(UpdateActivity.class,
                new Intent().putExtra("UpdateType", "1")));
        assertEquals(View.VISIBLE, update.findViewById(R.id.action_goBack).getVisibility());
        update.findViewById(R.id.action_download).performClick();
        final Intent[] install = new Intent[1];
        // Polls until a screen is started, and keeps its intent for the checks below.
        waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install[0].getAction());
        assertTrue(install[0].getData().getPath().endsWith("Download/ShoppingGuide_1.1.apk"));
        // The server recorded a request for the APK path itself.
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/apk/ShoppingGuide_1.1.apk")));
        // The update screen finishes once the installer is started.
        assertTrue(update.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBeLeft() {
        UpdateActivity update = launch(Robolectric.buildActivity(UpdateActivity.class,
                new Intent().putExtra("UpdateType", "9")));
        assertEquals(View.GONE, update.findViewById(R.id.action_goBack).getVisibility());
        update.onBackPressed();
        assertFalse(update.isFinishing());
    }
}
