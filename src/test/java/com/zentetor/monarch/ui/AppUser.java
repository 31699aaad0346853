/*
 * Base for Robolectric UI tests that act as a user. Each test gets a fresh phone from Phone.setUp
 * and starts activities through start or follow. Every started controller is closed before
 * Phone.tearDown. Time passes through run, which steps the main looper while sleeping real time so
 * the camera's own threads keep up, and await repeats run until a condition holds. takePhoto and
 * photo build on these to produce a listed photo, and photo reuses the first one's bytes across
 * tests through a static field.
 */
package com.zentetor.monarch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.myflir.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.media.CaptureFiles;
import start.Phone;

/**
 * A user of the app on the phone: starts activities as the app starts them, runs app time beside
 * the camera's threads, touches views and takes photos with the live screen's shutter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppUser {
    /** The first photo taken in this run, handed to the later tests that need one. */
    private static byte[] firstPhoto;
    protected Application app;
    /**
     * Every controller started through start, in order; closeApp walks it after each test.
     */
    protected final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void setUpPhone() {
        // true hands the phone its permissions already granted, so the app starts without asking.
        app = Phone.setUp(true);
    }

    @After
    public void closeApp() throws Exception {
        for (ActivityController<? extends Activity> controller : started) {
            // An activity the test finished or destroyed itself is skipped; the rest go through
            // pause, stop and destroy before the phone is torn down.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Phone.tearDown();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist when the
        // activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the activity that the given one has just started, as the phone would. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the next started intent off the shadow's list, so each
        // intent is followed once; the assertion fails fast if it targets another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected static void run(long millis) throws InterruptedException {
        // Advances app time in 100 ms steps, each followed by 10 ms of real sleep; the count
        // rounds up, so run(150) idles 200 ms and run(0) does nothing.
        for (long time = 0; time < millis; time += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of one minute; each round passes 100 ms of app time, and a
        // condition that already holds returns without running any.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            run(100);
        }
    }

    /**
     * Presses the shutter of the live screen, once the phone's camera gives its frames, until a new
     * photo is taken and listed by the media provider.
     */
    protected File takePhoto(Activity main) throws InterruptedException {
        // Paths listed before pressing, to tell the new photo apart afterwards.
        List<String> listed = listedMedia();
        View shutter = main.findViewById(R.id.shutter);
        await(() -> {
            // The new row is checked before any click, so once the photo is listed the shutter is
            // not pressed again.
            if (listedMedia().size() > listed.size()) {
                return true;
            }
            // Clicks only while the shutter is enabled and the engine has the phone camera's
            // frames; otherwise the round just passes time.
            if (shutter.isEnabled() && CapturedMedia.visualFrames()) {
                shutter.performClick();
            }
            return false;
        });
        List<String> now = listedMedia();
        // Leaves only the paths that appeared during the wait; the first of them is taken as the
        // photo.
        now.removeAll(listed);
        return new File(now.get(0));
    }

    /** A thermal photo in the media folder: the first one is taken with the live screen. */
    protected File photo() throws Exception {
        // The first call in the JVM takes a real photo on a freshly started MainActivity and keeps
        // its bytes; later calls copy those bytes into a new image file and index it as a photo.
        if (firstPhoto == null) {
            File photo = takePhoto(start(MainActivity.class, null));
            firstPhoto = Files.readAllBytes(photo.toPath());
            return photo;
        }
        File photo = CaptureFiles.createImageFile(app);
        Files.write(photo.toPath(), firstPhoto);
        MediaScanner.insertMediaEntry(Uri.fromFile(photo), CaptureFiles.MediaType.PHOTO, app);
        return photo;
    }

    protected List<String> listedMedia() {
        List<String> paths = new ArrayList<>();
        // Returns the path of every indexed row, in the provider's order.
        try (Cursor cursor = app.getContentResolver().query(CaptureFiles.getContentUri(), new String[]{"path"}, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    /** Touches the view at (x, y), holds it for the given time, moves to (toX, toY) and lifts. */
    protected static void touch(View view, float x, float y, long hold, float toX, float toY) throws InterruptedException {
        // Down, move and up share one down time; the move is stamped after the hold and the lift
        // 50 ms later, while run passes the hold in app time between down and move.
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        run(hold);
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + hold, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + hold + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        run(100);
    }

    /** Clicks a button of the dialog shown last. */
    protected static void answer(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Gives the click's effects 200 ms of app time before the test goes on.
        run(200);
    }
}
