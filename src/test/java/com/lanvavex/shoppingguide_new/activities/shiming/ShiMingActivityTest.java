/*
 * Tests the screen that reads an ID card from two photos and submits the result. open starts it
 * for a result with a bean carrying the expected real name. Photos reach the screen through the
 * album request in album and through the camera request in the first test. A side counts as
 * handled once another image upload is logged and no dialog is showing. Server data is reset
 * before and after each test.
 */
package com.lanvavex.shoppingguide_new.activities.shiming;

import static com.lanvavex.shoppingguide.Taps.pick;
import static com.lanvavex.shoppingguide.Taps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.standin.NewAppEndpoints;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.bean.ShiMingBean;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShiMingActivityTest extends AppTest {
    private ShiMingActivity screen;

    @Before
    @After
    public void resetData() {
        NewAppEndpoints.reset(server);
    }

    /** Opened as the balance screen does on withdraw when no ID is on file, with the Me tab's operator data. */
    private void open(String realName) {
        // The card's name is compared with this real name; a card with another name is refused in
        // the second test.
        ShiMingBean bean = new ShiMingBean();
        bean.setRealName(realName);
        bean.setMini_program_key("mp_c1001");
        bean.setWithdrawflag("1");
        bean.setId("");
        ShiMingActivity.startActivityForResult(loggedIn(), bean);
        screen = next(ShiMingActivity.class);
    }

    private static void photo(OutputStream out) throws Exception {
        // This is a blank 320×200 JPEG at quality 90, so the card fields checked below come from
        // the server's answer, not from the image.
        Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private long uploads() {
        // Counts every logged upload request since the last reset, not only new ones; callers
        // compare it with an earlier count or with a total.
        return server.requests().stream().filter(r -> r.name().equals("upload/mp_upload_idimage")).count();
    }

    /** Picks a photo of the card from the album for one side. */
    private void album(int side) throws Exception {
        // The same cache file is written on each call, replacing the previous photo.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        photo(new FileOutputStream(file));
        screen.findViewById(side).performClick();
        // Option 1 of the chooser leads to the album request checked below; option 0 leads to the
        // camera.
        pick(1);
        Intent request = started();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        long before = uploads();
        // The album answer carries the file's URI as the intent data.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Done once a new upload is logged and the latest dialog, if any, has closed.
        waitFor(() -> uploads() > before && !loading());
    }

    private static boolean loading() {
        // Only the latest dialog is looked at; no dialog at all counts as not loading.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    @Test
    public void bothSidesOfTheIdCardAreReadAndSubmitted() throws Exception {
        open("张晓梅");
        album(R.id.btn_zhengmian);
        // The back side is taken with the camera, which writes into the file the app hands it.
        screen.findViewById(R.id.btn_beimian).performClick();
        pick(0);
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "realname");
        // The photo is written into the realname cache folder under the last path segment of the
        // EXTRA_OUTPUT URI, so it lands where the screen told the camera to write.
        photo(new FileOutputStream(new File(dir, target.getLastPathSegment())));
        // No data intent is passed, since the photo is already in the output file.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // Two uploads in total, one per side.
        waitFor(() -> uploads() == 2 && !loading());

        screen.findViewById(R.id.btn_done).performClick();
        waitFor(screen::isFinishing);
        assertEquals("实名信息提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals("张晓梅", sent("name"));
        assertEquals("330106199003120021", sent("num"));
        assertEquals("杭州市公安局西湖分局", sent("issue"));
        assertEquals("http://img.example/id/2101.jpg", sent("faceimgurl"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // getResult reads the ID number back from the result intent.
        assertEquals("330106199003120021", ShiMingActivity.getResult(shadowOf(screen).getResultIntent()));
    }

    @Test
    public void cardOfAnotherNameIsRefusedAndAnIncompleteSubmitIsStopped() throws Exception {
        open("李文");
        album(R.id.btn_zhengmian);
        // The front upload alone brings the name-mismatch toast. Submitting is then stopped as
        // incomplete, and nothing reaches the server.
        assertEquals("身份证姓名与导购员姓名不相符,认证失败", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_done).performClick();
        assertEquals("身份信息不完整，请继续上传图片", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("ShopInfo/SavOpreIDInfo"));
    }

    /** A field of the ID info the server received. */
    private static String sent(String key) {
        return server.last("ShopInfo/SavOpreIDInfo").field(key);
    }
}
