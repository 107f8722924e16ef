/*
 * Checks the about screen's update check against the shared server object. While no newer version
 * is advertised, a tap only toasts that the app is current. After the server advertises version
 * 1.2, a tap shows a dialog with the change notes. Confirming that dialog downloads the package
 * and starts an install intent for it.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AboutActivityTest extends AppTest {

    @Test
    public void checkUpdateSaysUpToDateOrDownloadsAndInstallsTheNewVersion() {
        AboutActivity about = launch(Robolectric.buildActivity(AboutActivity.class));
        assertEquals("当前系统版本：1.0\n", text(about.findViewById(R.id.text_ver)));
        about.findViewById(R.id.tv_checkUpdate).performClick();
        waitFor(() -> "您当前已为最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Raising the advertised version makes the second tap take the download path instead of
        // the toast.
        server.setVersion("1.2", 3);
        about.findViewById(R.id.tv_checkUpdate).performClick();
        waitFor(() -> dialogText().contains("1. 会员列表加载更快"));
        ShadowDialog.getLatestDialog().findViewById(R.id.update_positive).performClick();
        // The one-element array lets the lambda given to waitFor keep the intent it found, because
        // a lambda can only capture effectively final locals.
        final Intent[] install = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so this keeps polling until the
        // download ends and the install screen is requested.
        waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        assertTrue(install[0].getData().getPath().endsWith("Download/ShoppingGuide_1.2.apk"));
        // The package is fetched into the app's own folder, not the shared Download folder.
        assertTrue(install[0].getData().getPath().startsWith(
                RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath()));
    }
}
