/*
 * Checks the referral code screen. The first open requests the referral link, stores it in the
 * Certification table and draws it as a QR bitmap. A later open reuses the stored link without a
 * request, while action_pos1 asks again. The last part requests from a screen that is destroyed
 * before the reply and expects the reply to be stored anyway.
 */
package com.lanvavex.shoppingguide.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyRecommendCodeActivityTest extends AppTest {

    @Test
    public void referralLinkIsFetchedOnceShownAsQrCodeAndRefreshedOnTap() {
        MyRecommendCodeActivity code = launch(Robolectric.buildActivity(MyRecommendCodeActivity.class,
                MeFragmentTest.tap(MeFragmentTest.meTab(), R.id.go_myRecommendCode)));
        String link = "https://wx.shop.example/r?c=C1001&g=2101";
        waitFor(() -> link.equals(DB_Get.getValue("Certification", "codeurl")));
        ImageView qr = (ImageView) code.findViewById(R.id.image_qrcode);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertEquals("D0101", server.last("GET_RECOMMENDED_URL").field("deptcode"));

        // Clearing the log lets the assertNull prove that the second open sent no request.
        server.clearLog();
        launch(Robolectric.buildActivity(MyRecommendCodeActivity.class));
        assertNull(server.last("GET_RECOMMENDED_URL"));
        code.findViewById(R.id.action_pos1).performClick();
        waitFor(() -> server.last("GET_RECOMMENDED_URL") != null);

        waitFor(() -> qr.getVisibility() == View.VISIBLE);
        // Left before the refreshed link has come: its late reply is still stored, without a crash.
        ActivityController<MyRecommendCodeActivity> left = Robolectric.buildActivity(MyRecommendCodeActivity.class);
        launch(left);
        // Emptying the stored link lets the final wait tell that the late reply, not the earlier
        // value, wrote it back.
        DB_Update.updateValue("Certification", "codeurl", "");
        waitFor(() -> "".equals(DB_Get.getValue("Certification", "codeurl")));
        // The stand-in answers under its own lock, so holding it keeps the reply back until the screen is gone.
        synchronized (server) {
            left.get().findViewById(R.id.action_pos1).performClick();
            // Idling the main looper lets the tap's work run before the screen is torn down.
            shadowOf(Looper.getMainLooper()).idle();
            left.pause().stop().destroy();
        }
        // The reply comes only after the lock is released and the screen destroyed, and the link
        // must still be written.
        waitFor(() -> link.equals(DB_Get.getValue("Certification", "codeurl")));
    }
}
