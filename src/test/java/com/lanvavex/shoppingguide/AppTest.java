package com.lanvavex.shoppingguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Utils.DB_Init;
import com.lanvavex.shoppingguide.Main.LoginActivity;
import com.lanvavex.shoppingguide.Me.ChangeCompanyActivity;
import com.lanvavex.shoppingguide.standin.StandInServer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Base of the app's tests: the stand-in server runs and the app's server setting points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
    }

    /** Each test is a fresh start of the app: its database helper, a process-wide singleton, is dropped too. */
    @Before
    public void freshStart() throws ReflectiveOperationException {
        Field db = DB_Init.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        server.clearLog();
        server.resetData();
        server.setPaid(false);
        server.setPaymentPaid(false);
        server.setVersion("1.0", 1);
        DeviceMedia.install();
    }

    /** Runs the main looper (timers included) until the condition holds; the HTTP threads answer meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start the given screen, then creates, starts and resumes it with the app's intent. */
    public static <T extends Activity> T next(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return launch(Robolectric.buildActivity(type, started[0]));
    }

    /** Creates the screen and, as Android does unless it finished itself in onCreate, starts, resumes and shows it. */
    public static <T extends Activity> T launch(ActivityController<T> controller) {
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The text of every shown TextView (buttons and fields included) under the view, in order, one per line. */
    public static String text(View view) {
        StringBuilder b = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                b.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    b.append(text(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return b.toString();
    }

    /** The text the dialog shown last shows, or "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** Logs in through the login screen; returns the company choice the index screen sends a user without a company to. */
    public static ChangeCompanyActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_userName)).setText(phone);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.action_login).performClick();
        next(IndexActivity.class);
        return next(ChangeCompanyActivity.class);
    }

    /** Taps a bound company in the company choice. */
    public static void choose(ChangeCompanyActivity choice, int row) {
        RecyclerView list = (RecyclerView) choice.findViewById(R.id.list_binded);
        waitFor(() -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(R.id.layout_content).performClick();
    }

    /** Logs in with the first sample account and chooses its first company, paid on the stand-in; returns the index screen. */
    public static IndexActivity loggedIn() {
        server.setPaid(true);
        choose(login("13800138000", "123456"), 0);
        return next(IndexActivity.class);
    }
}
