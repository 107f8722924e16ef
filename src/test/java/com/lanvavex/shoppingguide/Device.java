/*
 * Drives the app under Robolectric the way a device would, from a launcher intent through each
 * screen the app opens, and records every screen it shows. main stores the two command-line
 * arguments as system properties, empties target/screens and runs this class through
 * RobolectricTestRunner, which calls startServer before run. run launches each started activity in
 * turn and fills in or taps what the Welcome, Login and ChangeCompany screens need to move on.
 * Each screen goes to show, which passes laid-out screens to save for a numbered PNG and a
 * printout of their text.
 */
package com.lanvavex.shoppingguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import com.lanvavex.shoppingguide.Main.LoginActivity;
import com.lanvavex.shoppingguide.Main.SplashActivity;
import com.lanvavex.shoppingguide.Main.WelcomeActivity;
import com.lanvavex.shoppingguide.Me.ChangeCompanyActivity;
import com.lanvavex.shoppingguide.standin.StandInServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: runs the app under Robolectric (its host here) the way a device would, against the
 * stand-in server. From the launcher's splash screen it goes wherever the app goes, logging in with the
 * account given on the command line, prints what each screen shows and saves a PNG of each under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    public static void main(String[] args) throws Exception {
        // run reads these back through System.getProperty, since it takes no parameters. With
        // fewer than two arguments, main stops here with an ArrayIndexOutOfBoundsException.
        System.setProperty("device.phone", args[0]);
        System.setProperty("device.password", args[1]);
        // listFiles gives null when the folder does not exist yet, which the loop condition allows
        // for. Only the files are removed, so a new run starts its numbering with no older PNGs
        // beside it.
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        RunNotifier notifier = new RunNotifier();
        // A one-element array, because the anonymous listener can only change state it reaches
        // through an effectively final variable.
        final boolean[] failed = {false};
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failed[0] = true;
                System.out.println("The run stopped: " + failure.getTrace());
            }
        });
        new RobolectricTestRunner(Device.class).run(notifier);
        // Exit status is 1 if any failure was reported, else 0.
        System.exit(failed[0] ? 1 : 0);
    }

    /**
     * Counts saved screens. save prefixes each PNG with it, so the files sort in the order shown,
     * e.g. 1-SplashActivity.png, 2-WelcomeActivity.png.
     */
    private int shown;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void run() throws Exception {
        // Installed before the first activity is built, so every screen of the run sees the same
        // camera, storage, sound and Wi-Fi setup.
        DeviceMedia.install();
        // An explicit launcher intent, so the splash starts with the same action and category it
        // would get from a home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity screen = AppTest.launch(Robolectric.buildActivity(SplashActivity.class, launcher));
        show(screen);
        while (true) {
            Intent next = waitForNextScreen();
            if (next == null) {
                break;
            }
            // Loaded with this class's own loader, so the activity class comes from the same
            // loader the runner used for this test. asSubclass throws ClassCastException if the
            // started component is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName(), true,
                    Device.class.getClassLoader()).asSubclass(Activity.class);
            screen = AppTest.launch(Robolectric.buildActivity(type, next));
            show(screen);
            // Only these three screens get input. Any other screen is shown and left for the app
            // to move on by itself; if it starts nothing further, the wait ends the loop.
            if (screen instanceof WelcomeActivity) {
                screen.findViewById(R.id.text_skip).performClick();
            } else if (screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.input_userName)).setText(System.getProperty("device.phone"));
                ((EditText) screen.findViewById(R.id.input_password)).setText(System.getProperty("device.password"));
                screen.findViewById(R.id.action_login).performClick();
            } else if (screen instanceof ChangeCompanyActivity) {
                // Picks the first entry (index 0) of the company list.
                AppTest.choose((ChangeCompanyActivity) screen, 0);
            }
        }
        // Where the app stops opening screens, what it shows last (a dialog, if one is up).
        AppTest.waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save("dialog", dialog.getWindow().getDecorView());
        }
    }

    /** The next screen the app starts, or null when it starts none within 30 s (waiting on the server meanwhile). */
    private static Intent waitForNextScreen() {
        final Intent[] next = new Intent[1];
        try {
            // Polled by waitFor. Each pass takes the next start from the application's queue into
            // next[0]. The wait also ends when a dialog with text is up that is not a
            // ProgressDialog; then next[0] stays null and run treats that as the end. && binds
            // tighter than ||, so the whole dialog test is one alternative.
            AppTest.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || !AppTest.dialogText().isEmpty() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        } catch (AssertionError e) {
            // waitFor signals a timeout with AssertionError. Returning null makes run stop its
            // loop instead of failing.
            return null;
        }
        return next[0];
    }

    private void show(Activity screen) throws IOException {
        String name = screen.getClass().getSimpleName();
        // A screen that finished during launch and was never laid out has a zero-width window. It
        // is reported by name instead of being saved as an empty image.
        if (screen.isFinishing() && screen.getWindow().getDecorView().getWidth() == 0) {
            System.out.println("== " + name + " (finished at once, nothing shown)");
            return;
        }
        save(name, screen.getWindow().getDecorView());
    }

    private void save(String name, View root) throws IOException {
        shown++;
        File png = new File("target/screens/" + shown + "-" + name + ".png");
        // Creates target/screens on the first run; main only empties it.
        png.getParentFile().mkdirs();
        // Bitmap.createBitmap rejects a zero width or height, so a view that was not laid out
        // still yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + png + ")");
        System.out.print(AppTest.text(root));
    }
}
