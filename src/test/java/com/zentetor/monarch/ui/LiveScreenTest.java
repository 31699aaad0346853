/*
 * Tests of the live screen on MainActivity. Each starts the app through LiveScreen and drives it
 * with taps, drags, raw touches, key events and dialog buttons. After each action the test lets
 * app time pass, then checks the views, the saved settings in SettingsManager, and the renderer
 * and engine state read through FrameRenderer, ThermalEngine's static fields and reflection. Some
 * tests pause, stop and resume the controller to check that state is kept. One builds
 * SettingsActivity from the intent the screen started.
 */
package com.zentetor.monarch.ui;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage.FusionMode;
import com.zentetor.flirone.sdk.FrameRenderer;
import com.zentetor.flirone.sdk.TemperatureSpan;
import com.zentetor.flirone.sdk.ThermalEngine;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager.Palette;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.myflir.R;
import com.zentetor.sdk.internal.ThermalCameraServiceInstaller;

import app.binding.IsothermMenuBinding;
import app.capture.TimelapseCapture;
import app.capture.VideoCapture;
import app.media.CaptureFiles;
import app.settings.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import start.Phone;

/** The jobs of the live screen, one test each, used as a user uses them. */
public class LiveScreenTest extends LiveScreen {
    /**
     * Parses a label's text with Double.parseDouble, which takes only a dot as decimal point, so
     * it reads labels under the default locale.
     */
    private static double number(View text) {
        return Double.parseDouble(((TextView) text).getText().toString());
    }

    @Test
    public void splashAndProgressUntilTheFirstFrameThenTheScaleShowsTheScenesSpan() {
        // The phone is set up here rather than in launch, so the camera service can be held before
        // the activity starts.
        app = Phone.setUp(true);
        Object camera = app.getSystemService(ThermalCameraServiceInstaller.SERVICE_NAME);
        // While this block holds the camera service's monitor no frame has arrived, so the splash,
        // progress and banner show and FLAG_KEEP_SCREEN_ON is still clear.
        synchronized (camera) {
            // the camera is still opening
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            run(200);
            assertTrue(view(R.id.splash_logo).isShown());
            assertTrue(view(R.id.previewWaitingProgress).isShown());
            assertTrue(view(R.id.proBanner).isShown());
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Leaving the block lets the camera open; the splash and progress then go and the screen
        // is kept on.
        await(() -> view(R.id.splash_logo).getVisibility() == View.GONE && !view(R.id.previewWaitingProgress).isShown());
        assertFalse(view(R.id.proBanner).isShown());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tap(R.id.ic_ir_scale_button);
        // Half a second lets the scale labels take the scene's span before they are read; the
        // tolerance of 1.5 accepts a minimum from 19.5 to 22.5 °C.
        run(500);
        // the room at 20-22 °C, the hot disc at 45 °C or more
        assertEquals(21, number(view(R.id.minText)), 1.5);
        assertTrue(number(view(R.id.maxText)) > 44);
    }

    @Test
    public void thePaletteChooserAppliesSavesAndShowsThePaletteAndBackClosesIt() {
        launchLive();
        tap(R.id.paletteButton);
        run(750);
        view(R.id.rainbow).performClick();
        run(300);
        // Choosing applies in three places: the engine loads rainbow.pal, the settings keep
        // RAINBOW, and the palette button's drawable level becomes the palette's type.
        assertEquals("rainbow.pal", engine("palette"));
        assertEquals(Palette.RAINBOW, SettingsManager.requireInstance().getPreviewPalette());
        assertEquals(Palette.RAINBOW.getType(), ((android.widget.ImageView) view(R.id.paletteButton)).getDrawable().getLevel());
        // The chooser's child fragment is gone after a choice.
        assertTrue(live().getChildFragmentManager().getFragments().isEmpty());

        tap(R.id.paletteButton);
        assertTrue(view(R.id.rainbow).isShown());
        // Back with the chooser open closes only the chooser; the activity keeps running.
        activity.onBackPressed();
        run(300);
        assertTrue(live().getChildFragmentManager().getFragments().isEmpty());
        assertTrue(view(R.id.paletteButton).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theImageModePanelSetsFusionStrengthAndFocusDistance() {
        launchLive();
        tap(R.id.ic_blending_mode);
        assertTrue(view(R.id.image_mode_group).isShown());
        tap(R.id.image_mode_blending_btn);
        // The renderer reports the fusion mode as a number, so the enum's asNumber is compared.
        assertEquals(FusionMode.Blending.asNumber(), FrameRenderer.getFusionMode());
        // A drag from the middle to the right edge of the strength slider sets the blending
        // strength to 1.0 in both the settings and the engine's blending field.
        drag(view(R.id.fusionAlpha), 0.5f, 1f);
        assertEquals(1.0, SettingsManager.requireInstance().getBlendingStrength(), 0.01);
        assertEquals(1.0, engine("blending"), 0.01);

        tap(R.id.image_mode_msx_btn);
        assertEquals(FusionMode.Msx, SettingsManager.requireInstance().getFusionMode());
        // In MSX mode the same slider drives the MSX strength instead; dragging to the left edge
        // gives 0.
        drag(view(R.id.fusionAlpha), 0.5f, 0f);
        assertEquals(0.0, SettingsManager.requireInstance().getMsxStrength(), 0.01);

        View parallax = view(R.id.parallax);
        // Dragging the parallax control to its left edge shows the smallest focus distance, 0.100
        // m, and to its right edge the largest, 3.000 m, which the engine's static focus field
        // then holds too.
        touch(parallax, MotionEvent.ACTION_DOWN, parallax.getWidth() / 2f, parallax.getHeight() / 2f);
        touch(parallax, MotionEvent.ACTION_MOVE, 0, parallax.getHeight() / 2f);
        assertTrue(view(R.id.parallax_distance).isShown());
        assertEquals("0.100m", ((TextView) view(R.id.parallax_distance)).getText().toString());
        touch(parallax, MotionEvent.ACTION_MOVE, parallax.getWidth(), parallax.getHeight() / 2f);
        touch(parallax, MotionEvent.ACTION_UP, parallax.getWidth(), parallax.getHeight() / 2f);
        assertEquals("3.000m", ((TextView) view(R.id.parallax_distance)).getText().toString());
        assertEquals(3.0f, ReflectionHelpers.getStaticField(ThermalEngine.class, "focus"), 0.001f);

        tap(R.id.image_mode_ir_btn);
        assertEquals(FusionMode.ThermalOnly.asNumber(), FrameRenderer.getFusionMode());
        run(100);
        // With thermal only, the strength slider is disabled once the screen has updated.
        assertFalse(view(R.id.fusionAlpha).isEnabled());
        tap(R.id.image_mode_dc_btn);
        assertEquals(FusionMode.VisualOnly.asNumber(), FrameRenderer.getFusionMode());
    }

    @Test
    public void measurementsAreAddedUpToTheLimitsMovedAndDeletedThroughTheDialog() {
        launchLive();
        tap(R.id.ic_meas_spot);
        // Box, full, line and circle allow one each, so after one tap each button is disabled.
        for (int id : new int[] {R.id.boxImage, R.id.fullImage, R.id.lineImage, R.id.circleImage}) {
            tap(id);
            run(100);
            assertFalse(view(id).isEnabled());
        }
        // Five spots reach the spot limit, so with the four others there are 9 measurements.
        for (int i = 0; i < 5; i++) {
            tap(R.id.spotImage);
        }
        run(100);
        assertFalse(view(R.id.spotImage).isEnabled());
        assertEquals(9, measurements().size());
        for (Measurement measurement : measurements()) {
            // Every measurement reads the room, 21 °C give or take 15, that is 6 to 36 °C.
            assertEquals(21, measurement.getTemperature(), 15);
        }
        // a long press opens a measurement's dialog, whose Delete all clears them after confirming
        View overlay = view(R.id.previewMeasurements);
        // The overlay's middle is where the long presses land on new measurements and where the
        // spot's drag starts.
        float x = overlay.getWidth() / 2f, y = overlay.getHeight() / 2f;
        longPress(overlay, x, y);
        press(dialog(), BUTTON_NEUTRAL);
        press(dialog(), BUTTON_POSITIVE);
        assertTrue(measurements().isEmpty());

        // a spot dragged up and right, then deleted in its dialog
        tap(R.id.spotImage);
        // The same object is kept, so the drag can be checked on it afterwards.
        Measurement spot = measurements().get(0);
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        run(50);
        // Moves 100 px right and 200 px up; the spot's x must then exceed 240 and its y fall below
        // 320.
        touch(overlay, MotionEvent.ACTION_MOVE, x + 100, y - 200);
        run(50);
        touch(overlay, MotionEvent.ACTION_UP, x + 100, y - 200);
        assertTrue(spot.getX() > 240 && spot.getY() < 320);
        // The long press must land where the spot now is; the negative button deletes that one
        // measurement.
        longPress(overlay, x + 100, y - 200);
        press(dialog(), BUTTON_NEGATIVE);
        assertTrue(measurements().isEmpty());

        // a box's dialog shows its maximum
        tap(R.id.boxImage);
        RectMeasurement box = (RectMeasurement) measurements().get(0);
        longPress(overlay, x, y);
        // The box's dialog holds a max switch; checking it and pressing positive makes the box
        // show its maximum.
        AlertDialog boxDialog = dialog();
        ((CompoundButton) boxDialog.findViewById(R.id.switchMax)).setChecked(true);
        press(boxDialog, BUTTON_POSITIVE);
        assertTrue(box.getMaxVisible());
    }

    @Test
    public void aNewCircleDraggedFromItsMiddleMoves() {
        launchLive();
        tap(R.id.ic_meas_spot);
        tap(R.id.circleImage);
        // The new circle's position and radius are kept to compare after the drag.
        CircleMeasurement circle = (CircleMeasurement) measurements().get(0);
        int x = circle.getX(), radius = circle.getRadius();
        // The drag starts at the overlay's middle and moves a tenth of its width; the circle must
        // follow by more than 40 px with its radius unchanged, so grabbing the middle moves it
        // rather than resizing it.
        drag(view(R.id.previewMeasurements), 0.5f, 0.6f);
        assertEquals(radius, circle.getRadius());
        assertTrue(circle.getX() > x + 40);
    }

    private static void longPress(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The 800 ms hold is how these tests open a measurement's dialog.
        run(800);
        touch(view, MotionEvent.ACTION_UP, x, y);
        run(100);
    }

    /** A touch of the given pointers, at their (x, y), given to the screen as the phone gives it. */
    private void touchScreen(int action, float... xy) {
        // Coordinates come in x, y pairs; count is half the array length, so an odd trailing value
        // is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the pairs, 0 for the first finger and 1 for the second.
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Built with no meta or button state, precision 1, device 0, no edge flags, source 0 and
        // flags 0, then handed to the decor view so the window routes it to the view under the
        // pointers.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        run(20);
    }

    @Test
    public void aPinchOnTheLiveViewZoomsInAndATapBesideTheSettingsPanelClosesIt() {
        launchLive();
        View preview = view(R.id.preview);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // x and y are the preview's centre in window coordinates, the frame in which the decor
        // view dispatches.
        float x = at[0] + preview.getWidth() / 2f, y = at[1] + preview.getHeight() / 2f;
        touchScreen(MotionEvent.ACTION_DOWN, x, y - 100);
        // The second finger goes down with its index, 1, shifted into the action: 5 | (1 << 8) =
        // 261.
        touchScreen(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 100, x, y + 100);
        // Six moves spread the fingers from 200 px apart to 800 px apart along the vertical line
        // through the centre.
        for (int d = 150; d <= 400; d += 50) {
            touchScreen(MotionEvent.ACTION_MOVE, x, y - d, x, y + d);
        }
        // Pointer 1 lifts first, then pointer 0 with the final ACTION_UP.
        touchScreen(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 400, x, y + 400);
        touchScreen(MotionEvent.ACTION_UP, x, y - 400);
        // The engine's static zoom is expected to settle at exactly 2.
        await(() -> (float) ReflectionHelpers.getStaticField(ThermalEngine.class, "zoom") == 2f);

        tap(R.id.toolbarSettings);
        View bottomBar = view(R.id.mode_background);
        bottomBar.getLocationInWindow(at);
        // A point one pixel inside the bottom bar's left edge, at its mid height, lies outside the
        // open settings panel.
        touchScreen(MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + bottomBar.getHeight() / 2f);
        touchScreen(MotionEvent.ACTION_UP, at[0] + 1, at[1] + bottomBar.getHeight() / 2f);
        assertFalse(view(R.id.settingsView).isShown());
    }

    @Test
    public void theCameraStartsInHighGainATapSwitchesToLowWhichIsKeptUntilTheSettingsAreReset() {
        launchLive();
        // device is read after launchLive, when the camera is already connected.
        Device device = device();
        // A true gain mode is high gain, and the button shows as selected only for low gain.
        assertTrue(device.getGainMode());
        assertFalse(view(R.id.ic_gain_button).isSelected());
        tap(R.id.ic_gain_button);
        await(() -> !device.getGainMode() && view(R.id.ic_gain_button).isSelected());

        // The low gain must survive a pause, stop and resume of the screen.
        controller.pause().stop();
        run(500);
        controller.start().resume();
        await(() -> view(R.id.shutter).isEnabled());
        // Another 1.5 s passes so that any late change to the gain would show.
        run(1500);
        assertFalse(device.getGainMode());
        assertTrue(view(R.id.ic_gain_button).isSelected());

        tap(R.id.toolbarSettings);
        tap(R.id.optionSettings);
        controller.pause().stop();
        // The options button only records an intent; SettingsActivity is built from it by hand,
        // since Robolectric does not start it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // 550 ms clears the tap guard before the reset button is clicked.
        run(550);
        settings.findViewById(R.id.resetSetting).performClick();
        press(dialog(), BUTTON_POSITIVE);
        // Finishing settings and resuming the live screen must bring back high gain and the
        // unselected button.
        settings.finish();
        controller.start().resume();
        await(() -> device.getGainMode() && !view(R.id.ic_gain_button).isSelected());
    }

    @Test
    public void toolbarScaleSpanLockCalibrationAndTheSettingsPanel() {
        // The phone is set up first so auto calibration can be switched off before launch; the
        // tuning hint is then expected to stay lit until a manual calibration.
        app = Phone.setUp(true);
        SettingsManager.getInstance(app).setAutoCalibrate(false);
        launchLive();
        Device device = device();
        tap(R.id.ic_ir_scale_button);
        assertTrue(view(R.id.liveIrScale).isShown());
        // the min label's arrow is bound apart from the max label's
        IsothermMenuBinding scale = IsothermMenuBinding.bind(view(R.id.liveIrScale));
        assertEquals(scale.minLinearLayout, scale.arrowCopy.getParent());
        tap(R.id.ic_ir_scale_button);
        assertFalse(view(R.id.liveIrScale).isShown());
        // Hiding the scale is saved in the settings.
        assertFalse(SettingsManager.requireInstance().isShowIrScale());

        tap(R.id.ic_span_lock_button);
        await(() -> view(R.id.ic_span_lock_button).isSelected());
        // Locking the span turns off the renderer's automatic span adjustment.
        assertFalse(FrameRenderer.getTemperatureSpan().getAutoAdjust());

        // the tuning hint, until the calibration is done
        assertTrue(view(R.id.toolbarFFC).isSelected());
        tap(R.id.toolbarFFC);
        // Tapping the hint starts a calibration, awaited until the device reports
        // TUNED_WITH_OPENED_SHUTTER and the hint clears.
        await(() -> device.getTuningState() == TuningState.TUNED_WITH_OPENED_SHUTTER && !view(R.id.toolbarFFC).isSelected());

        tap(R.id.toolbarSettings);
        for (int id : new int[] {R.id.optionTorch, R.id.optionTimer, R.id.optionSettings, R.id.tipsTricks, R.id.community}) {
            assertTrue(view(id).isShown());
        }
        tap(R.id.optionTorch);
        await(device::torchIsOn);
        tap(R.id.optionTimer);
        // One tap on the timer option sets the countdown unit to 1.
        assertEquals(1, SettingsManager.requireInstance().getCountdownUnit());
        tap(R.id.tipsTricks);
        // Tips opens a view intent and Settings targets SettingsActivity; each assertion takes its
        // intent off the shadow's list.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        tap(R.id.optionSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Tapping the content behind the panel closes it.
        tap(R.id.content);
        assertFalse(view(R.id.settingsView).isShown());
        // and a tap outside closes the isotherm panel still
        tap(R.id.ic_ir_scale_button);
        tap(R.id.isothermToggle);
        tap(R.id.content);
        assertFalse(view(R.id.isothermGroup).isShown());
    }

    @Test
    public void theIsothermColoursTheRangeAndItsAlarmRunsTheChosenActionsThenRearms() {
        launchLive();
        tap(R.id.ic_ir_scale_button);
        tap(R.id.isothermToggle);
        ((EditText) view(R.id.isothermMin)).setText("40");
        ((EditText) view(R.id.isothermMax)).setText("80");
        tap(R.id.isothermEnableSwitch);
        TemperatureSpan span = FrameRenderer.getTemperatureSpan();
        assertTrue(span.getIsothermActive());
        // The isotherm range 40 to 80 °C reaches the engine in Kelvin: 40 + 273.15 = 313.15 and 80
        // + 273.15 = 353.15.
        assertEquals(313.15, engine("isoMin"), 0.01);
        assertEquals(353.15, engine("isoMax"), 0.01);
        ((ViewGroup) view(R.id.isothermColors)).getChildAt(2).performClick();
        // The third colour swatch picks IsothermColor index 2 in both the span and the engine.
        assertEquals(TemperatureSpan.IsothermColor.values()[2], span.getIsothermColor());
        assertEquals(2, (int) engine("isoColor"));

        // The number of files in the capture folder before the alarm, to detect its photo.
        int photos = CaptureFiles.getMediaDirectory().list().length;
        View alarm = view(R.id.isothermAlarmToggle);
        // The alarm toggle is pressed with a raw touch down and up at (1, 1) rather than a click,
        // and that opens its actions dialog.
        touch(alarm, MotionEvent.ACTION_DOWN, 1, 1);
        touch(alarm, MotionEvent.ACTION_UP, 1, 1);
        AlertDialog actions = dialog();
        ListView list = actions.getListView();
        // The first three actions in the list are checked before confirming.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        press(actions, BUTTON_POSITIVE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the hot disc inside the range, the alarm is expected to post one notification on
        // the alarm channel naming the range, vibrate and add one photo.
        await(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("com.zentetor.myflir-alarm", shown.getChannelId());
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("40.0 to 80.0 °C"));
        assertNotNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        await(() -> CaptureFiles.getMediaDirectory().list().length == photos + 1);
        // A further second brings no second notification, because the alarm waits for its repeat
        // delay before sounding again.
        run(1000);
        assertEquals(1, shadowOf(notifications).size());
        // after the repeat delay the alarm sounds again
        run(app.getResources().getInteger(R.integer.alarm_repeat_delay));
        await(() -> shadowOf(notifications).size() == 2);
    }

    @Test
    public void withADecimalCommaTheScaleAndIsothermTakeTypedValuesAndAClosedScreenLeavesTheSpan() {
        Locale locale = Locale.getDefault();
        // The German locale uses a decimal comma, so typed values such as 45,5 must parse.
        Locale.setDefault(Locale.GERMANY);
        try {
            launchLive();
            tap(R.id.ic_ir_scale_button);
            TemperatureSpan span = FrameRenderer.getTemperatureSpan();
            ((EditText) view(R.id.maxText)).setText("45,5");
            // The typed maximum reaches the span after 300 ms.
            run(300);
            assertEquals(45.5, span.getSpanMaxTemperature(), 0.01);
            EditText min = view(R.id.minText);
            min.setText("-");
            // a minus sign waits for its digits
            assertEquals("-", min.getText().toString());
            // -5,5 then sets the minimum to -5.5 °C.
            min.setText("-5,5");
            run(300);
            assertEquals(-5.5, span.getSpanMinTemperature(), 0.01);

            tap(R.id.isothermToggle);
            ((EditText) view(R.id.isothermMin)).setText("40,5");
            ((EditText) view(R.id.isothermMax)).setText("80,5");
            tap(R.id.isothermEnableSwitch);
            // 40,5 and 80,5 °C become 313.65 and 353.65 K.
            assertEquals(313.65, engine("isoMin"), 0.01);
            assertEquals(353.65, engine("isoMax"), 0.01);

            View scale = view(R.id.liveIrScale);
            // Destroying the activity must take the scale view out of the renderer's static
            // spanChangeListeners.
            controller.pause().stop().destroy();
            assertFalse(ReflectionHelpers.<Set<?>>getStaticField(FrameRenderer.class, "spanChangeListeners").contains(scale));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests run in
            // the original locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theSettingsCheckpointIsSavedLoadedAndResetAfterConfirming() {
        launchLive();
        tap(R.id.ic_blending_mode);
        tap(R.id.image_mode_ir_btn);
        tap(R.id.settings_snapshot_button);
        // Thermal only is the state saved here, through the checkpoint dialog's negative button.
        press(dialog(), BUTTON_NEGATIVE);
        tap(R.id.image_mode_blending_btn);
        tap(R.id.settings_snapshot_button);
        // After switching to blending, loading with positive brings thermal only back to both the
        // settings and the panel.
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(FusionMode.ThermalOnly, SettingsManager.requireInstance().getFusionMode());
        assertTrue(view(R.id.image_mode_ir_btn).isSelected());

        tap(R.id.settings_snapshot_button);
        // Neutral asks to reset and positive confirms, after which the settings are back to MSX.
        press(dialog(), BUTTON_NEUTRAL);
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(FusionMode.Msx, SettingsManager.requireInstance().getFusionMode());
        assertTrue(view(R.id.image_mode_msx_btn).isSelected());
    }

    private void hold(float x, float y) {
        // Passes x and y to Phone.hold, then gives the screen a second of app time to turn its
        // controls.
        Phone.hold(x, y);
        run(1000);
    }

    @Test
    public void turningThePhoneTurnsTheControlsAndBackClosesOneLayerAtATime() {
        launchLive();
        // Held one way and then the other, so the screen sees a turn.
        hold(0, 9.8f);
        hold(9.8f, 0);
        for (int id : new int[] {R.id.shutter, R.id.paletteButton, R.id.optionTorch, R.id.toolbarFFC}) {
            // Every turned control is rotated by exactly 90°, and the measurement overlay keeps a
            // rotation of 90 too.
            assertEquals(90f, view(id).getRotation(), 0f);
        }
        assertEquals(90, (int) ReflectionHelpers.getField(view(R.id.previewMeasurements), "rotation"));

        tap(R.id.paletteButton);
        // Back closes the palette chooser, then the mode chooser, then the settings panel, each
        // without finishing the activity; only the last back finishes it.
        activity.onBackPressed();
        run(300);
        assertTrue(live().getChildFragmentManager().getFragments().isEmpty());
        tap(R.id.modeButton);
        activity.onBackPressed();
        run(300);
        assertTrue(live().getChildFragmentManager().getFragments().isEmpty());
        tap(R.id.toolbarSettings);
        activity.onBackPressed();
        assertFalse(view(R.id.settingsView).isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeKeepTheLiveStateAndTheVolumeKeyTakesAPhoto() {
        launchLive();
        // State that must survive a pause: the lava palette, span lock, an active isotherm and one
        // box measurement.
        tap(R.id.paletteButton);
        run(750);
        view(R.id.lava).performClick();
        tap(R.id.ic_span_lock_button);
        tap(R.id.ic_ir_scale_button);
        tap(R.id.isothermToggle);
        tap(R.id.isothermEnableSwitch);
        // The isotherm minimum as set, to compare after resume.
        double isothermMin = FrameRenderer.getTemperatureSpan().getIsothermMin();
        tap(R.id.ic_meas_spot);
        tap(R.id.boxImage);

        controller.pause().stop();
        run(500);
        // the paused screen does not listen to how the phone is held, the resumed one does again
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.start().resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Waits until the shutter is enabled and the box is back, then 1.5 s more before comparing
        // state.
        await(() -> view(R.id.shutter).isEnabled() && measurements().size() == 1);
        run(1500);
        TemperatureSpan span = FrameRenderer.getTemperatureSpan();
        assertEquals("lava.pal", engine("palette"));
        assertFalse(span.getAutoAdjust());
        assertTrue(view(R.id.ic_span_lock_button).isSelected());
        assertTrue(span.getIsothermActive());
        assertEquals(isothermMin, span.getIsothermMin(), 0.01);
        assertTrue(measurements().get(0) instanceof RectMeasurement);

        File media = CaptureFiles.getMediaDirectory();
        int photos = media.list().length;
        // A volume-down press and release takes a photo, seen as one more file in the capture
        // folder.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        await(() -> media.list().length == photos + 1);
    }

    @Test
    public void theModeButtonOpensTheChooserAndTheChosenModeBecomesCurrent() {
        launchLive();
        tap(R.id.modeButton);
        // The chooser opens with the timelapse option shown; choosing video closes it.
        assertTrue(view(R.id.modeTimelapse).isShown());
        tap(R.id.modeVideo);
        assertTrue(live().getChildFragmentManager().getFragments().isEmpty());
        // Capture mode 1 is saved for video and 3 for timelapse; the session controller's current
        // mode is checked by reflection.
        assertEquals(1, SettingsManager.requireInstance().getCaptureMode());
        Object modes = ReflectionHelpers.getField(live(), "sessionController");
        assertTrue(ReflectionHelpers.callInstanceMethod(modes, "getCurrentMode") instanceof VideoCapture);
        tap(R.id.modeButton);
        tap(R.id.modeTimelapse);
        assertTrue(ReflectionHelpers.callInstanceMethod(modes, "getCurrentMode") instanceof TimelapseCapture);
        assertEquals(3, SettingsManager.requireInstance().getCaptureMode());
    }
}
