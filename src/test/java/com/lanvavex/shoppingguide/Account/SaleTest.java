package com.lanvavex.shoppingguide.Account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.lanvavex.shoppingguide.AppTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the sales checkout and online order tests, on a phone tall enough to show an order's lines. */
@Config(qualifiers = "h1600dp")
public abstract class SaleTest extends AppTest {

    /** Starts the screen with the caller's extras, once the screens started before are passed over. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return launch(Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)));
    }

    /** Row i of the list, once the list shows it. */
    static View row(Activity a, int listId, int i) {
        RecyclerView list = (RecyclerView) a.findViewById(listId);
        waitFor(() -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void button(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        waitFor(() -> true);
    }

    static void ok() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks item i of the list dialog shown last. */
    static void item(int i) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, i, 0);
        waitFor(() -> true);
    }

    /** The intent the screen finished with, once it has finished with RESULT_OK. */
    static Intent result(Activity a) {
        waitFor(a::isFinishing);
        org.junit.Assert.assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /** Hands a started screen's result back to the screen that started it. */
    static void back(Activity caller, Activity started) {
        Intent data = result(started);
        shadowOf(caller).receiveResult(started.getIntent(), Activity.RESULT_OK, data);
        waitFor(() -> true);
    }
}
