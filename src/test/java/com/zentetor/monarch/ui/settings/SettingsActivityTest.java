/*
 * Drives the settings screen the way a user reaches it, from the live screen's gear and its
 * settings button, and checks that each row changes the stored settings, the connected camera's
 * config or what is shown. Helpers click a view and then let the main looper run for a fixed time,
 * so posted work and dialogs settle before assertions. camera() gets the connected device by
 * registering a callback and dropping it at once. The tests also reopen the screen from the
 * gallery and library, restart it from saved state, and restart the app to show that choices
 * persist.
 */
package com.zentetor.monarch.ui.settings;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.ui.AppUser;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.SimpleWebActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.ui.library.LibraryActivity;
import com.zentetor.myflir.R;
import com.zentetor.sdk.internal.ThermalCameraServiceInstaller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Locale;

import app.core.DeviceUtils;
import app.core.LocaleUtils;
import app.settings.SettingsManager;
import start.Phone;

public class SettingsActivityTest extends AppUser {
    /**
     * The live screen that openSettings starts; later tests use it to take photos and to open the
     * gallery.
     */
    private MainActivity main;
    /**
     * The settings screen being checked; recreation and the gallery and library paths replace it
     * with the newest instance.
     */
    private SettingsActivity settings;

    /** Opens the settings as a user does: the gear of the live screen, then its settings button. */
    private SettingsActivity openSettings() throws InterruptedException {
        main = start(MainActivity.class, null);
        // The live screen needs time before its gear opens the options, and each click needs time
        // before the next view exists.
        run(500);
        main.findViewById(R.id.toolbarSettings).performClick();
        run(300);
        main.findViewById(R.id.optionSettings).performClick();
        settings = follow(main, SettingsActivity.class);
        run(300);
        return settings;
    }

    /**
     * Every click is followed by 300 ms of looper time, so listeners that post their work have run
     * before the caller asserts.
     */
    private void click(int id) throws InterruptedException {
        settings.findViewById(id).performClick();
        run(300);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** The camera the app is connected to. */
    private static Device camera() {
        // A one-element array lets the anonymous callback hand the device back to this method.
        Device[] connected = new Device[1];
        DeviceCallback callback = new DeviceCallback() {
            @Override
            public void onDeviceConnected(Device device) {
                connected[0] = device;
            }

            @Override
            public void onDeviceDisconnected() {
            }

            @Override
            public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
            }
        };
        // Registering then unregistering only fills the array if registration calls
        // onDeviceConnected before returning; with no camera connected the method returns null,
        // which the alignment test waits on.
        MyFlirConnection.registerDeviceCallback(callback);
        MyFlirConnection.unregisterDeviceCallback(callback);
        return connected[0];
    }

    /**
     * Opens the emissivity dialog, picks a radio button, types custom text when given, and
     * confirms with OK; null skips the typing for preset choices.
     */
    private void chooseEmissivity(int button, String custom) throws InterruptedException {
        click(R.id.emissivitySetting);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        if (custom != null) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_custom_emissivity)).setText(custom);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        run(200);
    }

    private String pageOf(int label) throws InterruptedException {
        // Opening a label loads its page into the settings web view; back then returns to the list
        // so the next label can be clicked.
        click(label);
        String url = shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl();
        settings.onBackPressed();
        run(200);
        return url;
    }

    @Test
    public void emissivityIsChosenFromPresetsOrACustomValue() throws Exception {
        openSettings();
        // The screen starts on the matte preset, shown with its value to two decimals.
        assertEquals("Matte (0.90)", text(R.id.emissivityValue));
        chooseEmissivity(R.id.emissivity_radio_button_glossy, null);
        assertEquals("Glossy (0.30)", text(R.id.emissivityValue));
        // A preset applies straight to the connected camera as well as to the row's text.
        assertEquals(0.3, camera().getDeviceConfig().getEmissivity(), 1e-9);
        chooseEmissivity(R.id.emissivity_radio_button_custom, "0.72");
        assertEquals("Custom (0.72)", text(R.id.emissivityValue));
        assertEquals(0.72, camera().getDeviceConfig().getEmissivity(), 1e-9);
        // Both "1.5" and "abc" are rejected: each shows the invalid-emissivity toast and leaves
        // the earlier custom 0.72 on screen and on the camera.
        for (String invalid : new String[]{"1.5", "abc"}) {
            ShadowToast.reset();
            chooseEmissivity(R.id.emissivity_radio_button_custom, invalid);
            assertEquals(app.getString(R.string.toast_invalid_emissivity), ShadowToast.getTextOfLatestToast());
            assertEquals("Custom (0.72)", text(R.id.emissivityValue));
            assertEquals(0.72, camera().getDeviceConfig().getEmissivity(), 1e-9);
        }

        // the choice made before the screen turns, or before the app is restarted, is confirmed
        click(R.id.emissivitySetting);
        ShadowDialog.getLatestDialog().findViewById(R.id.emissivity_radio_button_semi_matte).performClick();
        // The dialog is open with semi-matte picked but not yet confirmed when the screen is
        // recreated; OK on the recreated dialog must still apply that pick.
        settings = (SettingsActivity) started.get(started.size() - 1).recreate().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        run(200);
        assertEquals("Semi-matte (0.80)", text(R.id.emissivityValue));
        click(R.id.emissivitySetting);
        ShadowDialog.getLatestDialog().findViewById(R.id.emissivity_radio_button_glossy).performClick();
        Bundle state = new Bundle();
        // A full stop and destroy with the state saved into a bundle, then a new activity set up
        // from that bundle, behaves like a restart with the dialog open.
        started.get(started.size() - 1).pause().saveInstanceState(state).stop().destroy();
        started.add(Robolectric.buildActivity(SettingsActivity.class).setup(state));
        settings = (SettingsActivity) started.get(started.size() - 1).get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        run(200);
        assertEquals("Glossy (0.30)", text(R.id.emissivityValue));
    }

    @Test
    public void unitCalibrationAnalyticsAndResetRowsTakeEffect() throws Exception {
        openSettings();
        // One tap switches the stored unit from the default Celsius to Fahrenheit.
        click(R.id.tempSwitch);
        assertEquals(TempUnit.FAHRENHEIT, SettingsManager.getInstance(app).getTemperatureUnit());
        // Two taps check both states of the switch, and each must match the camera's auto shutter
        // and the stored auto-calibrate flag.
        for (int i = 0; i < 2; i++) {
            click(R.id.calibrationSwitch);
            boolean on = ((Checkable) settings.findViewById(R.id.calibrationSwitch)).isChecked();
            assertEquals(on, camera().getDeviceConfig().isAutoShutter());
            assertEquals(on, SettingsManager.getInstance(app).isAutoCalibrate());
        }
        click(R.id.analyticsSwitch);
        assertTrue(SettingsManager.getInstance(app).isAnalyticsOptIn());
        click(R.id.helpSetting);
        // With analytics on, opening help logs under the "Analytics" tag.
        assertFalse(ShadowLog.getLogsForTag("Analytics").isEmpty());
        settings.onBackPressed();
        run(200);
        // started.get(0) is the live screen; pausing and resuming it makes the renderer pick up
        // the Fahrenheit unit.
        started.get(0).pause().resume();
        await(() -> FrameRenderer.getTempUnit() == TempUnit.FAHRENHEIT);

        chooseEmissivity(R.id.emissivity_radio_button_glossy, null);
        click(R.id.resetSetting);
        // The reset asks for confirmation; answering with the positive button restores Celsius,
        // the matte preset and analytics off.
        answer(BUTTON_POSITIVE);
        assertEquals(TempUnit.CELSIUS, SettingsManager.getInstance(app).getTemperatureUnit());
        assertFalse(settings.findViewById(R.id.tempSwitch).isSelected());
        assertEquals("Matte (0.90)", text(R.id.emissivityValue));
        assertFalse(((Checkable) settings.findViewById(R.id.analyticsSwitch)).isChecked());
    }

    @Test
    public void aboutShowsVersionsAndOpensItsPagesFallingBackToEnglish() throws Exception {
        // The default locale is global to the process, so it is kept here and put back in finally
        // for the tests that follow.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            openSettings();
            click(R.id.aboutSetting);
            assertEquals("1.0", text(R.id.about_sys_app_version));
            assertEquals(camera().getDeviceInfo().SERIAL, text(R.id.about_sys_hw_serial));
            assertEquals(camera().getDeviceInfo().VERSION, text(R.id.about_sys_hw_version));
            for (int label : new int[]{R.id.about_general_about_label, R.id.about_flir_about_label, R.id.about_terms_label, R.id.about_licenses_label}) {
                String url = pageOf(label);
                // Under a French locale every about page is loaded from the en-US asset folder,
                // and each of those assets must exist.
                assertTrue(url, url.startsWith("file:///android_asset/html/en-US/"));
                assertTrue(url, LocaleUtils.assetExists(app, url.substring("file:///android_asset/".length())));
            }
            // a page whose picture fails stays shown; a page that fails gives way to the empty view
            click(R.id.about_general_about_label);
            WebView page = settings.findViewById(R.id.webView);
            for (boolean mainFrame : new boolean[]{false, true}) {
                // The proxy answers every call on the request with mainFrame, so only boolean
                // methods such as isForMainFrame may be called on it.
                WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
                shadowOf(page).getWebViewClient().onReceivedError(page, request, null);
                // An error on a sub-resource keeps the page shown; an error on the main frame
                // hides the web view and shows the empty view.
                assertEquals(!mainFrame, page.isShown());
                assertEquals(mainFrame, settings.findViewById(android.R.id.empty).isShown());
            }
            settings.onBackPressed();
            run(200);
        } finally {
            Locale.setDefault(saved);
        }
        // Destroying the live screen and releasing the connection drops the camera, so the about
        // screen hides its serial row and the serial falls back to "-".
        started.get(0).pause().stop().destroy();
        MyFlirConnection.release();
        await(() -> !settings.findViewById(R.id.about_serial_container).isShown());
        assertEquals("-", DeviceUtils.getSerialNumber());
    }

    @Test
    public void helpListsItsTopicsFromSettingsGalleryAndLibrary() throws Exception {
        openSettings();
        takePhoto(main);
        click(R.id.helpSetting);
        ViewGroup topics = settings.findViewById(R.id.help_itemList);
        assertEquals(app.getString(R.string.ab_title_help), settings.getTitle());
        assertTrue(topics.getChildCount() > 1);
        // Child 0 is skipped; child 1 is a topic whose text becomes the screen title once it is
        // clicked.
        String title = ((TextView) topics.getChildAt(1)).getText().toString();
        topics.getChildAt(1).performClick();
        run(300);
        assertEquals(title, settings.getTitle());
        String url = shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, LocaleUtils.assetExists(app, url.substring("file:///android_asset/".length())));

        main.findViewById(R.id.galleryButton).performClick();
        GalleryActivity gallery = follow(main, GalleryActivity.class);
        run(500);
        // Help is also reached from the gallery's menu and from the library's, and each time the
        // topic list is filled.
        shadowOf(gallery).clickMenuItem(R.id.menu_help);
        settings = follow(gallery, SettingsActivity.class);
        run(500);
        assertTrue(((ViewGroup) settings.findViewById(R.id.help_itemList)).getChildCount() > 1);
        Thread.sleep(1000);
        shadowOf(gallery).clickMenuItem(R.id.menu_library);
        LibraryActivity library = follow(gallery, LibraryActivity.class);
        shadowOf(library).clickMenuItem(R.id.menu_help);
        settings = follow(library, SettingsActivity.class);
        run(500);
        assertTrue(((ViewGroup) settings.findViewById(R.id.help_itemList)).getChildCount() > 1);
    }

    @Test
    public void alignmentIsMovedRevertedAndSavedForTheNextStart() throws Exception {
        openSettings();
        click(R.id.alignmentSetting);
        // The manual alignment button only becomes enabled once the screen has the camera.
        await(() -> settings.findViewById(R.id.btn_enable_manual_alignment).isEnabled());
        // after a pause the preview shows the camera's frames again
        started.get(started.size() - 1).pause();
        run(300);
        started.get(started.size() - 1).resume();
        View preview = settings.findViewById(R.id.alignmentPreview);
        for (int frame = 0; frame < 2; frame++) {
            Drawable shown = preview.getForeground();
            await(() -> preview.getForeground() != shown);
        }
        // The parameters are read before manual mode, so they are the values that reverting must
        // bring back.
        Device.AlignmentParameters factory = camera().getAlignmentParameters(0.5);
        click(R.id.btn_enable_manual_alignment);
        assertTrue(settings.findViewById(R.id.rotSliderContainer).isShown());
        ((SeekBar) settings.findViewById(R.id.rotSeekBar)).setProgress(25000);
        ((SeekBar) settings.findViewById(R.id.msxDistanceSeekBar)).setProgress(90);
        // A drag on the preview moves the image, so only the horizontal translation is checked to
        // differ, with a 1e-6 tolerance.
        touch(settings.findViewById(R.id.alignmentPreview), 300, 300, 100, 200, 300);
        Device.AlignmentParameters moved = camera().getAlignmentParameters(0.5);
        // A rotation slider at 25000 gives a rotation of 0.05 on the camera.
        assertEquals(0.05, moved.getRotation(), 1e-9);
        assertNotEquals(factory.getTranslationX(), moved.getTranslationX(), 1e-6);
        click(R.id.revertUserAlignmentBtn);
        // Reverting is awaited because the camera's parameters change after the click returns.
        await(() -> camera().getAlignmentParameters(0.5).getRotation() == factory.getRotation());
        assertEquals(factory.getTranslationX(), camera().getAlignmentParameters(0.5).getTranslationX(), 1e-9);

        ((SeekBar) settings.findViewById(R.id.rotSeekBar)).setProgress(25000);
        // OK keeps the user alignment and closes the alignment view back to the settings list.
        click(R.id.dialog_ok);
        assertTrue(settings.findViewById(R.id.alignmentSetting).isShown());
        // The app is closed and the phone set up again; the saved rotation must come back once the
        // camera reconnects.
        closeApp();
        setUpPhone();
        start(MainActivity.class, null);
        await(() -> camera() != null);
        assertEquals(0.05, camera().getAlignmentParameters(0.5).getRotation(), 1e-9);
    }

    @Test
    public void alignmentOpensWhileAnotherAppHoldsTheCamera() throws Exception {
        // Another client holds the camera service under its own binder, and alignment must still
        // become usable.
        ThermalCameraServiceInstaller.install().open(new Binder(), "other");
        openSettings();
        click(R.id.alignmentSetting);
        await(() -> settings.findViewById(R.id.btn_enable_manual_alignment).isEnabled());
    }

    @Test
    public void photosGetTheLastKnownLocationOnceSavingLocationsIsOn() throws Exception {
        // With location permissions denied, turning the switch on asks for them instead of
        // searching.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        openSettings();
        click(R.id.locationSwitch);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand with both permissions granted, where 0 is
        // PERMISSION_GRANTED, and it carries the request code the screen used.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0, 0});
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        await(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        // Once a fix arrives the GPS request is removed, so the search stops after the first
        // location.
        shadowOf(locations).simulateLocation(fix);
        run(200);
        // the fix ends the search
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(((Checkable) settings.findViewById(R.id.locationSwitch)).isChecked());

        // Photos taken after that carry the fix, checked to four decimal places.
        FlirImage photo = new FlirImage(app, takePhoto(main).getPath());
        assertEquals(59.33, photo.getLocation().getLatitude(), 1e-4);
        assertEquals(18.07, photo.getLocation().getLongitude(), 1e-4);
    }

    @Test
    public void tipsAndCommunityOpenInABrowserOrInTheAppsWebView() throws Exception {
        main = start(MainActivity.class, null);
        main.findViewById(R.id.toolbarSettings).performClick();
        run(300);
        // With activity checking on, starting an intent that no installed app can handle fails, so
        // with no browser the tips button must open the in-app web screen.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.tipsTricks).performClick();
        SimpleWebActivity web = follow(main, SimpleWebActivity.class);
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String page = view.getUrl();
        assertTrue(page, page.startsWith("https://"));
        // The start page and the page the client lets load are pushed into the history by hand, so
        // back can walk through them.
        shadowOf(view).pushEntryToHistory(page);
        // The client lets a link inside the page load in the same view rather than leaving the
        // app.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page + "next");
        shadowOf(view).pushEntryToHistory(page + "next");
        assertEquals(page + "next", view.getUrl());
        // The first back returns to the start page and keeps the screen; the second, with no
        // history left, closes it.
        back(web);
        assertEquals(page, view.getUrl());
        assertFalse(web.isFinishing());
        back(web);
        assertTrue(web.isFinishing());

        // With a browser installed the community button sends an implicit view intent, with no
        // component, to an https address.
        Phone.installBrowser();
        main.findViewById(R.id.community).performClick();
        Intent community = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertTrue(community.getDataString().startsWith("https://"));
        assertEquals(null, community.getComponent());
    }

    private static void back(Activity activity) {
        // Both key-down and key-up are sent because the activity treats back as pressed on the up
        // event that follows a down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
