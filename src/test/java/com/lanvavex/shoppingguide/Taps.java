package com.lanvavex.shoppingguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Taps on the dialog shown last (framework or support AlertDialog) and the screen the app started last. */
public final class Taps {
    private Taps() {
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the dialog shown last. */
    public static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        AppTest.waitFor(() -> true);
    }

    /** Picks an item of the list dialog shown last. */
    public static void pick(int position) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(null, position, position);
        AppTest.waitFor(() -> true);
    }

    /**
     * Empties the chat tables. The app's database helper is one per process, so the tables keep
     * what earlier tests stored; logging in clears the recent chats, not the messages.
     */
    public static void clearChats() {
        for (String table : new String[]{"ChatMessage", "RecentChat", "ShortMessage"}) {
            DB_Clear.clearTable(table);
        }
    }

    /** The intent of the screen the app started last (null when none since the last call). */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What the camera below writes as a photo. */
    public static final byte[] PHOTO = {1, 2, 3};

    /**
     * The device's camera: writes a photo where the capture intent the app started asks for it, a content Uri of the
     * app's FileProvider naming a file the app made in the public DCIM folder.
     */
    public static void shoot(Intent capture) throws IOException {
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.lanvavex.shoppingguide/dcim/", out.toString().replace(out.getLastPathSegment(), ""));
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), out.getLastPathSegment());
        assertTrue(photo.isFile());
        Files.write(photo.toPath(), PHOTO);
    }
}
