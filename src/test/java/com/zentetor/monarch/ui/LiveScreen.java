/*
 * Base for tests of MainActivity's live screen. launch sets up the phone and starts the activity,
 * and launchLive also waits for the live controls. The helpers find views, the live fragment, its
 * measurements and engine fields, and drive taps, drags and dialogs. run and await pass
 * main-looper time in 20 ms steps beside real sleeps, so the camera's threads keep pace. close
 * ends the activity if it is still alive and tears the phone down after each test.
 */
package com.zentetor.monarch.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.ThermalEngine;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.myflir.R;

import app.liveview.LiveViewFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import start.Phone;

/**
 * The app started as the phone's launcher starts it: MainActivity with the live screen, on the
 * thermal-camera stand-in, used through its views. Closes the activity and the camera after each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LiveScreen {
    Application app;
    ActivityController<MainActivity> controller;
    /**
     * Set by launch, or by a test that builds the activity itself; close checks controller before
     * it uses activity.
     */
    MainActivity activity;

    /** Launches MainActivity; with grant the permissions are already given. */
    void launch(boolean grant) {
        app = Phone.setUp(grant);
        // Started with no intent, as the launcher starts it; setup runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Launches with the permissions and waits until the live controls show over the first frames
     * and the renderer's warm-up is done (the shutter is enabled).
     */
    void launchLive() {
        launch(true);
        // All three must hold: the mode button shows, the shutter is enabled and the splash logo
        // is gone.
        await(() -> view(R.id.modeButton).isShown() && view(R.id.shutter).isEnabled()
                && view(R.id.splash_logo).getVisibility() == View.GONE);
    }

    LiveViewFragment live() {
        // The live screen is the fragment held in activity_fragment_holder; the cast fails if
        // another fragment is there.
        return (LiveViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_holder);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // An unchecked cast to whatever type the caller expects; a wrong type fails with
        // ClassCastException where the result is used.
        return (T) activity.findViewById(id);
    }

    /** The connected camera, as the app's callbacks hear of it. */
    static Device device() {
        // A one-element array lets the callback write the device it is given.
        Device[] device = new Device[1];
        MyFlirConnection.registerDeviceCallback(new com.zentetor.flirone.sdk.DeviceCallback() {
            public void onDeviceConnected(Device connected) { device[0] = connected; }
            public void onDeviceDisconnected() { }
            public void onTelemetryReceived(int meterValue, boolean highGain, boolean calibrating) { }
        });
        // device[0] is read right after registering, so a device comes back only if the callback
        // is told during registerDeviceCallback itself; otherwise the result is null.
        return device[0];
    }

    /** The live screen's measurements. */
    List<Measurement> measurements() {
        // Copies the fragment's private measurements into a new list, so the result does not
        // change as measurements are added or removed later.
        return new ArrayList<>((Collection<Measurement>) ReflectionHelpers.getField(live(), "measurements"));
    }

    /** A setting of the imaging engine's live view. */
    static <T> T engine(String field) {
        // Reads a named field of the engine's private static live object; its type is whatever the
        // caller assigns it to.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ThermalEngine.class, "live"), field);
    }

    /** Clicks a view as a user's tap does, after the app's half-second guard against double clicks. */
    void tap(int id) {
        // 550 ms clears the 500 ms guard after any earlier tap; the view must be shown and enabled
        // or the test fails.
        run(550);
        View view = view(id);
        assertTrue("tappable", view.isShown() && view.isEnabled());
        view.performClick();
        run(100);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now; it is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a finger along the middle of the view from one fraction of its width to another. */
    static void drag(View view, float from, float to) {
        // Fractions of the width give the x positions: on a 720 px wide view, 0.5 to 1 goes from
        // 360 to 720.
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * from, y);
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * to, y);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * to, y);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // 300 ms of app time lets the dialog's action take effect.
        run(300);
    }

    /** Runs app time on the main looper as the camera's threads run beside it, in real time. */
    static void run(long millis) {
        // Steps of 20 ms of app time, each with 20 ms of real sleep; the count rounds up, so
        // run(550) passes 560 ms.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    /** Runs app time until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        // A ten-second wall-clock limit, checked before each 20 ms step.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            run(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void close() throws Exception {
        // controller is null when a test never started the activity, and a test may have destroyed
        // it already.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Tear-down runs only after the activity is closed.
        Phone.tearDown();
    }
}
