/*
 * Runs the whole app under Robolectric on a fixed 360x640 dp phone for the capture-screen tests
 * that extend this class. A launch sets up the phone through Phone, empties the capture folder and
 * grants the permissions that are not under test. It then builds MainActivity, answers any
 * permission request it makes and waits until the shutter is enabled. Subclasses then drive the
 * screen by clicking and pressing the shutter, and read back views, the current mode, the shutter
 * image, played sounds and the media index. Waiting always advances the main looper in small steps
 * and sleeps real time, so background camera and render threads keep going.
 */
package app.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.media.CaptureFiles;
import app.preview.ModePage;
import core.SoundPlayer;

import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.myflir.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import start.Phone;

/** Starts the app as the launcher does, on a phone with its thermal camera, and plays its user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class CaptureScreen {
    /**
     * Set by launch; close checks controller for null, so a test that fails before launching still
     * tears down Phone.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Real-time milliseconds of the last shutter press; it starts at 0, so the first press waits
     * for nothing.
     */
    private long lastPress;

    /**
     * Launches the app for a user who allowed what it asks for, but the asked permissions, which
     * it asks for now and the user allows or not; waits until the live view takes pictures.
     */
    void launch(boolean allow, String... asked) {
        Application app = Phone.setUp(false);
        // the capture folder of a new phone is empty
        for (File file : CaptureFiles.getMediaDirectory().listFiles()) {
            file.delete();
        }
        // Every permission in Phone.PERMISSIONS that is not in asked is granted up front, so the
        // app requests only the asked ones; with nothing asked, all are granted and no request is
        // made.
        for (String permission : Phone.PERMISSIONS) {
            if (!Arrays.asList(asked).contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // With nothing asked the activity makes no request, so there would be none for
        // answerPermissions to read.
        if (asked.length > 0) {
            answerPermissions(allow);
        }
        until(() -> view(R.id.shutter).isEnabled());
    }

    void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The array starts all zero, which is PackageManager.PERMISSION_GRANTED, so allowing needs
        // only the shadow grant; that grant comes before the callback so later permission checks
        // agree with the answers.
        int[] answers = new int[asked.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
    }

    @After
    public void close() throws Exception {
        if (controller != null) {
            // Walks the activity back through pause, stop and destroy in lifecycle order before
            // the phone is torn down.
            controller.pause().stop().destroy();
        }
        Phone.tearDown();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Runs app time until the condition holds; the camera and renderer run beside it. */
    void until(BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time; each round advances 20 ms of looper time
        // and sleeps 10 ms, so the loop gives up after at most about 2000 rounds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(20);
        }
    }

    void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due; the
        // real sleep after it gives other threads time to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        sleep(10);
    }

    static void sleep(long millis) {
        try {
            // Math.max lets callers pass a time already past, as pressShutter does once more than
            // 1100 ms have gone by since the last press.
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Opens the mode chooser with the mode button, taps the mode and waits for its shutter. */
    void chooseMode(int button) {
        // the live screen's buttons take a click each half second of real time
        sleep(600);
        view(R.id.modeButton).performClick();
        // Half a second of looper time lets the chooser open before the mode's button is clicked.
        idle(500);
        view(button).performClick();
        until(() -> view(R.id.shutter).isEnabled());
    }

    /** Presses the shutter, which takes one press a second of real time. */
    void pressShutter() {
        // Sleeps until 1100 ms after the last press; for example, a press 300 ms after the
        // previous one sleeps 800 ms. The extra 100 ms over the one-second rule gives margin.
        sleep(lastPress + 1100 - System.currentTimeMillis());
        lastPress = System.currentTimeMillis();
        view(R.id.shutter).performClick();
        idle(50);
    }

    /** The capture mode on the live screen. */
    CaptureListener mode() {
        // Reads the private sessionController field of fragment 0, so it holds only while the live
        // screen is the first fragment.
        ModePage modes = ReflectionHelpers.getField(activity.getSupportFragmentManager().getFragments().get(0), "sessionController");
        return modes.getCurrentMode();
    }

    /** The resource of the shutter's image. */
    int shutterImage() {
        return shadowOf(((ImageView) view(R.id.shutter)).getDrawable()).getCreatedFromResId();
    }

    boolean played(int sound) {
        // Reaches the SoundPlayer's private pool so that its shadow can tell which sound resources
        // were played.
        SoundPool pool = ReflectionHelpers.getField(SoundPlayer.getInstance(activity), "pool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    /** The media index, as the media provider lists it: the type of each path. */
    Map<String, String> media() {
        Map<String, String> media = new HashMap<>();
        // Reads the path and type columns from the capture content URI; a later row with a path
        // already seen overwrites the earlier entry.
        try (Cursor cursor = activity.getContentResolver().query(CaptureFiles.getContentUri(), new String[] {"path", "type"}, null, null, null)) {
            while (cursor.moveToNext()) {
                media.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return media;
    }
}
