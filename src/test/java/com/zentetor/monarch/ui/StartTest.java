/*
 * Robolectric tests of MainActivity's start, run through the app, controller and activity fields
 * inherited from LiveScreen. The first test drives the activity controller step by step, so the
 * permission request and the MediaScanner service start are checked right after create, before the
 * live screen exists. The second feeds permission results straight into onRequestPermissionsResult
 * and answers the dialog they raise. The third reads the Analytics log tag before and after the
 * opt-in setting changes.
 */
package com.zentetor.monarch.ui;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.myflir.R;

import app.settings.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import start.Phone;

/** The start of the app: its permissions, its services, the one running screen and the analytics opt-in. */
public class StartTest extends LiveScreen {
    @Test
    public void theStartAsksForThePermissionsStartsTheScannerAndShowsTheLiveScreenOnce() {
        // The activity is only created here, so the checks below see what create alone does.
        app = Phone.setUp(false);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // assertArrayEquals also checks order, so the request must list Phone.PERMISSIONS in this
        // same order.
        assertArrayEquals(Phone.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(MediaScanner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.start().resume().visible();
        run(100);
        assertNotNull(live());

        // the launcher again over the running app: the new activity leaves at once
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        // The first activity is still running, so this one finishes during create; destroying it
        // keeps it from outliving the test.
        assertTrue(second.get().isFinishing());
        second.destroy();
    }

    @Test
    public void withoutTheCameraTheDialogOffersTheAppsSettingsOrLeaves() {
        launch(false);
        int[] denied = new int[Phone.PERMISSIONS.length];
        // Filling is needed because a new int array is all zeros, which equals PERMISSION_GRANTED;
        // the granted array below relies on exactly that.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(0, Phone.PERMISSIONS, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permissions_required), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Camera"));
        press(dialog, BUTTON_POSITIVE);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // granted, the live view starts
        int[] granted = new int[Phone.PERMISSIONS.length];
        // The shadow grant makes permission checks agree with the all-granted result passed next.
        shadowOf(app).grantPermissions(Phone.PERMISSIONS);
        activity.onRequestPermissionsResult(0, Phone.PERMISSIONS, granted);
        // No new dialog appears once the permissions are granted.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        await(() -> view(R.id.shutter).isEnabled());

        activity.onRequestPermissionsResult(0, Phone.PERMISSIONS, denied);
        press((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
        // Denied again, the negative button closes the app instead of opening the settings.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsEventsAreRecordedOnlyWhileTheUserHasOptedIn() {
        launchLive();
        tap(R.id.ic_meas_spot);
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
        SettingsManager.requireInstance().setAnalyticsOptIn(true);
        tap(R.id.ic_meas_spot);
        tap(R.id.ic_meas_spot);
        // Of the two taps after opting in, only one entry is logged.
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith("TapMeasurement"));
        assertFalse(activity.isFinishing());
    }
}
