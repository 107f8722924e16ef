/*
 * Exercises the member album screens through the test server. The shared opener logs in and starts
 * the album list with lower-case vipcode and vipcardid extras. One test builds an album from a
 * photo returned by the picker, saves it from the creator screen, feeds the creator's result back
 * to the list so it reloads, and then deletes the new album. The other takes a camera photo and
 * checks that it reaches the creator as a file path extra.
 */
package com.lanvavex.shoppingguide.Customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.AppTest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Taps;
import com.lling.photopicker.PhotoPickerActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The member's albums (CustomerGallery) and a new album from picked photos or a camera photo (CustomerGalleryCreator). */
public class CustomerGalleryTest extends AppTest {

    /** Opens the member's albums as the member details screen does. */
    private static CustomerGallery open() {
        loggedIn();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerGallery.class)
                .putExtra("vipcode", "V1001001").putExtra("vipcardid", "880010001");
        return launch(Robolectric.buildActivity(CustomerGallery.class, i));
    }

    @Test
    public void albumIsMadeFromPickedPhotosAndDeletedAgain() throws Exception {
        CustomerGallery gallery = open();
        RecyclerView list = (RecyclerView) gallery.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(text(list).contains("春季新品试穿") && text(list).contains("未命名\n2023-12-02 10:05:00\n李文[杭州湖滨店]"));
        // Albums made by other guides keep their delete button hidden, and the second row is such
        // an album.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.action_delete).getVisibility());

        gallery.findViewById(R.id.action_pos1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker result has to name a real readable file, because its path is later sent as
        // imgpath0.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // Robolectric runs no picker activity, so the result is delivered by hand through the
        // shadow, with picker_result as the list extra the gallery reads.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));

        CustomerGalleryCreator creator = next(CustomerGalleryCreator.class);
        ((EditText) creator.findViewById(R.id.cgc_title)).setText("周末试衣");
        creator.findViewById(R.id.action_pos1).performClick();
        // Saving is asynchronous, and the creator finishes with RESULT_OK only after the upload
        // request has gone out.
        waitFor(creator::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        assertTrue(server.last("UP_VIP_IMG_INFO").field("imgpath0").endsWith(".jpg"));
        // The creator's result is passed to the gallery by hand; receiving RESULT_OK makes the
        // list reload and put the new album first.
        shadowOf(gallery).receiveResult(new Intent(gallery, CustomerGalleryCreator.class), Activity.RESULT_OK, null);
        waitFor(() -> list.getChildCount() == 3);
        // The new album sits at the top, and because it belongs to this guide its delete button is
        // visible.
        View mine = list.getChildAt(0);
        assertTrue(text(mine).contains("周末试衣\n") && text(mine).contains("张晓梅[杭州西湖店]"));

        mine.findViewById(R.id.action_delete).performClick();
        assertTrue(dialogText().contains("您确定要删除该相册吗？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs both the lower count and the title gone, so a list that only redraws old
        // rows does not pass.
        waitFor(() -> list.getChildCount() == 2 && !text(list).contains("周末试衣"));
    }

    @Test
    public void photoFromTheCameraGoesToTheNewAlbum() throws Exception {
        CustomerGallery gallery = open();
        gallery.findViewById(R.id.action_pos1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // Taps.shoot answers the capture intent; the last assertion expects the creator's first
        // IMAGES path to hold exactly Taps.PHOTO.
        Taps.shoot(capture);
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        CustomerGalleryCreator creator = next(CustomerGalleryCreator.class);
        // The creator gets the member code as upper-case VIPCODE, although the gallery was opened
        // with lower-case vipcode.
        assertEquals("V1001001", creator.getIntent().getStringExtra("VIPCODE"));
        assertArrayEquals(Taps.PHOTO, Files.readAllBytes(Paths.get(creator.getIntent().getStringArrayListExtra("IMAGES").get(0))));
    }
}
