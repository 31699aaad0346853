/*
 * Drives the capture screen through photo, self-timer, video and time-lapse captures, checking
 * saved and indexed media, sounds, control states and error toasts. Each test acts through the
 * CaptureScreen helpers with shutter presses, mode choices and key events, and waits with idle or
 * until for the capture to finish. only, duration and encoder read back what was made, and dial
 * and shown work the time-lapse option dialers. Storage failures are made by putting plain files
 * where capture folders belong, and the folders are put back before the test ends.
 */
package app.capture;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import app.drawable.TimelapseDrawable;
import app.media.CaptureFiles;
import app.recording.RotatingFrameRecorder;
import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.monarch.widget.ShutterButton;
import com.zentetor.myflir.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import start.Phone;

public class CaptureModesTest extends CaptureScreen {

    /**
     * Exactly one media entry must exist, of the given type and with a non-empty file; its path
     * comes back for further checks.
     */
    private String only(String type) {
        Map<String, String> media = media();
        assertEquals(1, media.size());
        String path = media.keySet().iterator().next();
        assertEquals(type, media.get(path));
        assertTrue(new File(path).length() > 0);
        return path;
    }

    private static long duration(String video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video);
        return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    /** The encoder of the recording that the mode made last. */
    private ShadowMediaRecorder encoder() {
        // Three reflective hops by field name, each named recorder: the mode's frame recorder, the
        // recorder inside it, then its MediaRecorder, whose shadow is returned; renaming any of
        // those fields breaks every test that uses this.
        Object frames = ReflectionHelpers.getField(mode(), "recorder");
        return Shadow.extract(ReflectionHelpers.getField(ReflectionHelpers.getField(frames, "recorder"), "recorder"));
    }

    @Test
    public void aPhotoIsTakenWithItsLocationAndIndexed() throws Exception {
        launch(true, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.06);
        // the GPS gives its fix once the app has asked it for one
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        until(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        gps.simulateLocation(fix);
        chooseMode(R.id.modePhoto);
        assertEquals(R.drawable.ic_shutter_photo, shutterImage());

        pressShutter();
        until(() -> !media().isEmpty());
        String photo = only("PHOTO");
        assertTrue(played(R.raw.shutter));
        assertTrue(FlirImage.isImageIR(photo));
        FlirImage upright = new FlirImage(activity, photo);
        // Held upright, the saved thermal image is 480 wide and 640 high; the sideways test below
        // expects these swapped.
        assertEquals(List.of(480, 640), List.of(upright.getThermalWidth(), upright.getThermalHeight()));
        // The simulated location reaches the photo's Exif position, compared to within 1e-4
        // degrees.
        assertArrayEquals(new double[] {59.33, 18.06}, new ExifInterface(photo).getLatLong(), 1e-4);
        until(() -> view(R.id.shutter).isEnabled());
    }

    @Test
    public void aPhotoTakenSidewaysIsSavedTurnedWithItsSpotStillOnTheWarmDisc() throws Exception {
        launch(true);
        Phone.hold(0, 9.8f);
        idle(1000);
        Phone.hold(9.8f, 0);
        idle(1000);
        // on the warm disc of the live view, at sensor pixel (29, 22)
        SpotMeasurement live = new SpotMeasurement();
        // The live position 236, 180 maps on the turned photo to 180 and 479 minus 236, which is
        // 243.
        live.setPosition(236, 180);
        double disc = live.getTemperature();
        pressShutter();
        until(() -> !media().isEmpty());
        FlirImage image = new FlirImage(activity, only("PHOTO"));
        // Puts the photo's temperatures in the app's configured unit before they are compared with
        // the live reading.
        image.setMeasurementUnit(SettingsManager.requireInstance().getTemperatureUnit());
        // the phone at 90 degrees turns the photo by 270: the live view's (x, y) is (y, 479 - x) on it
        assertEquals(List.of(640, 480), List.of(image.getThermalWidth(), image.getThermalHeight()));
        Measurement spot = image.getMeasurements().stream().filter(m -> m instanceof SpotMeasurement).findFirst().get();
        assertEquals(List.of(180, 243), List.of(spot.getX(), spot.getY()));
        // The spot must still read the disc's temperature to within 0.01 after the turn.
        assertEquals(disc, spot.getTemperature(), 0.01);
    }

    @Test
    public void theSelfTimerCountsDownBeforeThePhotoAndAPressCancelsIt() {
        launch(true);
        // The settings panel is opened, the timer option chosen and the panel closed, with waits
        // for it to move; the timer then counts down from 3 seconds.
        view(R.id.toolbarSettings).performClick();
        idle(500);
        view(R.id.optionTimer).performClick();
        sleep(600);
        view(R.id.toolbarSettings).performClick();
        idle(500);
        pressShutter();
        TextView count = view(R.id.remainingSeconds);
        assertTrue(view(R.id.countDownView).isShown());
        assertEquals("3", count.getText().toString());
        // A second press during the count cancels it; four idle seconds, past the whole count,
        // still produce no photo.
        pressShutter();
        assertFalse(view(R.id.countDownView).isShown());
        idle(4000);
        assertTrue(media().isEmpty());

        pressShutter();
        // Two seconds into a fresh three-second count the display reads 1 and nothing is saved
        // yet; one more second brings the photo.
        idle(2000);
        assertEquals("1", count.getText().toString());
        assertTrue(media().isEmpty());
        idle(1000);
        until(() -> !media().isEmpty());
    }

    @Test
    public void storageThatCannotTakeThePhotoShowsItsToast() throws Exception {
        launch(true);
        File folder = CaptureFiles.getMediaDirectory();
        // the capture folder is a plain file: the photo cannot be written there
        assertTrue(folder.delete() && folder.createNewFile());
        pressShutter();
        // Writing the photo fails only after the press, so the test waits for the toast; the
        // shutter comes back enabled afterwards.
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_capture_error), ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.shutter).isEnabled());

        // no folder can be made for it: no free space there
        assertTrue(folder.delete() && folder.getParentFile().delete() && folder.getParentFile().createNewFile());
        ShadowToast.reset();
        pressShutter();
        // Checked without waiting: this toast is already shown when the press returns, and no
        // media is saved.
        assertEquals(activity.getString(R.string.toast_insufficient_storage_error), ShadowToast.getTextOfLatestToast());
        assertTrue(media().isEmpty());
        folder.getParentFile().delete();
    }

    @Test
    public void aVideoRecordsFromTheFirstPressToTheSecondAndIsIndexed() {
        launch(true);
        chooseMode(R.id.modeVideo);
        pressShutter();
        // Recording starts on the first press: the start sound plays and the settings and mode
        // buttons stay disabled until it stops.
        assertTrue(played(R.raw.video_start));
        assertFalse(view(R.id.toolbarSettings).isEnabled());
        assertFalse(view(R.id.modeButton).isEnabled());
        // The indicator reaching 00:02 guarantees the video is at least two seconds long, which
        // its duration confirms once it is stopped.
        until(() -> ((TextView) view(R.id.recordIndicator)).getText().toString().equals("00:02"));
        assertTrue(view(R.id.shutter).isActivated());

        pressShutter();
        until(() -> !media().isEmpty());
        String video = only("VIDEO");
        assertTrue(duration(video) >= 2000);
        // The encoder recorded sound from the microphone; the test without the microphone expects
        // 0 here.
        assertEquals(MediaRecorder.AudioSource.MIC, encoder().getAudioSource());
        assertTrue(played(R.raw.video_stop));
        assertFalse(view(R.id.recordIndicator).isShown());
        assertTrue(view(R.id.toolbarSettings).isEnabled());
        assertTrue(view(R.id.modeButton).isEnabled());
    }

    @Test
    public void storageRunningOutStopsAVideoWhichIsKeptAndIndexedWithItsToast() throws Exception {
        launch(true);
        chooseMode(R.id.modeVideo);
        pressShutter();
        VideoCaptureControls video = (VideoCaptureControls) mode();
        until(() -> video.getElapsedTime() > 0);
        // the storage runs out: no folder can be made for captures, the recording goes on writing
        File dcim = CaptureFiles.getMediaDirectory().getParentFile(), full = new File(dcim + ".full");
        // The capture tree's parent is moved aside and a plain file put at its path; the recording
        // already open keeps writing to its file inside the moved folder.
        assertTrue(dcim.renameTo(full) && dcim.createNewFile());
        // storage is checked on the 200th frame, on the renderer's thread
        long deadline = System.currentTimeMillis() + 90000;
        // Real sleeps rather than idle, since the check runs on the renderer's thread; the 90
        // second deadline fails the test if the count never passes 200.
        while (video.getElapsedTime() <= 200) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            sleep(50);
        }
        // Moving the folder back puts the kept video at its path, after which it is indexed and
        // the storage toast shown.
        assertTrue(dcim.delete() && full.renameTo(dcim));
        until(() -> !media().isEmpty());
        only("VIDEO");
        assertEquals(activity.getString(R.string.toast_insufficient_storage_error), ShadowToast.getTextOfLatestToast());
        assertFalse(video.isRecording());
        assertTrue(view(R.id.toolbarSettings).isEnabled());
        assertTrue(view(R.id.modeButton).isEnabled());
    }

    @Test
    public void withTheStorageLowAPressStillStopsAVideoAndATimeLapse() throws Exception {
        launch(true);
        File dcim = CaptureFiles.getMediaDirectory().getParentFile(), full = new File(dcim + ".full");
        for (int button : new int[] {R.id.modeVideo, R.id.modeTimelapse}) {
            chooseMode(button);
            pressShutter();
            // A time-lapse's first press opens its options and the second, after their animation,
            // starts it.
            if (button == R.id.modeTimelapse) {
                idle(600);
                pressShutter();
            }
            VideoCaptureControls recording = (VideoCaptureControls) mode();
            // Both a running recording and an enabled shutter are needed before the storage is
            // taken away, so the next press is a stop.
            until(() -> recording.getElapsedTime() > 0 && view(R.id.shutter).isEnabled());
            // the storage runs out: no folder can be made for captures
            assertTrue(dcim.renameTo(full) && dcim.createNewFile());
            try {
                pressShutter();
            } finally {
                assertTrue(dcim.delete() && full.renameTo(dcim));
            }
            assertFalse(recording.isRecording());
        }
    }

    @Test
    public void aVideoThatCannotBeWrittenShowsTheErrorAndFreesItsEncoder() throws Exception {
        launch(true);
        chooseMode(R.id.modeVideo);
        File folder = CaptureFiles.getMediaDirectory();
        // the capture folder is a plain file: the encoder cannot open the video there
        assertTrue(folder.delete() && folder.createNewFile());
        try {
            pressShutter();
            // The video fails to open after the press, so the error toast is waited for; the plain
            // file is removed even if no toast comes.
            until(() -> ShadowToast.getLatestToast() != null);
        } finally {
            assertTrue(folder.delete());
        }
        assertEquals(activity.getString(R.string.toast_unknown_error), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, encoder().getState());
    }

    /**
     * Native graphics mode gives real pixels, so the colour of the decoded frame can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewPathEndsTheRecordingOnTheOldOneWhichKeepsItsTurnedFrames() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsManager.getInstance(app);
        // a quarter turn written as -270 degrees
        RotatingFrameRecorder recorder = new RotatingFrameRecorder(app, -270, false);
        File first = new File(app.getCacheDir(), "first.mp4"), second = new File(app.getCacheDir(), "second.mp4");
        // A 60 by 80 upright frame; the quarter turn makes the video 80 by 60.
        Bitmap frame = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        recorder.setPath(first.getPath());
        recorder.startCapture(null);
        recorder.recordFrame(frame);
        // Switching path mid-capture ends the first file and continues in the second; each ends
        // with a readable duration.
        recorder.setPath(second.getPath());
        recorder.recordFrame(frame);
        recorder.stopCapture();
        assertTrue(duration(first.getPath()) >= 0 && duration(second.getPath()) >= 0);
        // the turned frame fills the 80x60 video: red in its middle
        int middle = BitmapFactory.decodeFile(first.getPath()).getPixel(40, 30);
        // Red above 200 and green below 50 leave room for encoding loss while still telling red
        // from other colours.
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 50);
    }

    @Test
    public void withoutTheMicrophoneAVideoIsAskedForItOnceAndRecordsNoSound() {
        launch(false, RECORD_AUDIO);
        chooseMode(R.id.modeVideo);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        answerPermissions(false);
        chooseMode(R.id.modePhoto);
        chooseMode(R.id.modeVideo);
        // After the refusal, leaving video and coming back does not ask again: the last request is
        // the same object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        pressShutter();
        until(() -> ((VideoCaptureControls) mode()).getElapsedTime() > 0);
        pressShutter();
        until(() -> !media().isEmpty());
        // The video is still made, and the encoder's audio source is 0 instead of MIC.
        assertEquals(0, encoder().getAudioSource());
    }

    private void dial(int setting, int... digits) {
        View dialerSetting = view(setting);
        dialerSetting.findViewById(R.id.toggle).performClick();
        // Each toggle is followed by 600 ms of idle for the dialer to open or close.
        idle(600);
        ViewGroup dialer = dialerSetting.findViewById(R.id.dialer);
        for (int digit : digits) {
            // Keys 1 to 9 then 0 become indexes 0 to 8 and 10 on a three-column grid: digit 5 is
            // index 4, row 1 column 1; digit 0 is index 10, row 3 column 1.
            int key = digit == 0 ? 10 : digit - 1;
            ((ViewGroup) dialer.getChildAt(key / 3)).getChildAt(key % 3).performClick();
        }
        dialerSetting.findViewById(R.id.toggle).performClick();
        idle(600);
    }

    private String shown(int setting) {
        return ((TextView) view(setting).findViewById(R.id.formattedValue)).getText().toString();
    }

    @Test
    public void aTimeLapseTakesAFrameEachIntervalUntilAPressStopsIt() {
        launch(true);
        chooseMode(R.id.modeTimelapse);
        pressShutter();
        idle(600);
        assertTrue(view(R.id.timelapseSettings).findViewById(R.id.intervalContainer).isShown());
        assertEquals("05 s", shown(R.id.intervalContainer));
        // 05 then 0 is 50, and 1 more would pass 90, so it starts again at 01
        dial(R.id.intervalContainer, 0, 1);
        assertEquals("01 s", shown(R.id.intervalContainer));
        dial(R.id.playbackContainer, 0);
        assertEquals("25 fps", shown(R.id.playbackContainer));
        view(R.id.timeSwitch).performClick();

        pressShutter();
        long started = SystemClock.elapsedRealtime();
        // The confirming press hides the options and starts the delay countdown before the first
        // frame.
        assertFalse(view(R.id.intervalContainer).isShown());
        assertTrue(view(R.id.countDownView).isShown());
        until(() -> ((ShutterButton) view(R.id.shutter)).getDrawable() instanceof TimelapseDrawable);
        assertTrue(view(R.id.recordIndicator).isShown());
        until(() -> ((VideoCaptureControls) mode()).getElapsedTime() >= 3);
        pressShutter();
        long seconds = (SystemClock.elapsedRealtime() - started) / 1000;
        until(() -> !media().isEmpty());
        // one frame a second, the first after the delay, each played for 1/25 s
        long frames = duration(only("TIME_LAPSE")) / 40;
        assertTrue(frames >= 3 && frames <= seconds + 1);
        assertEquals(R.drawable.ic_shutter_time, shutterImage());

        chooseMode(R.id.modePhoto);
        chooseMode(R.id.modeTimelapse);
        pressShutter();
        idle(600);
        assertEquals("01 s", shown(R.id.intervalContainer));
        activity.onBackPressed();
        assertFalse(view(R.id.intervalContainer).isShown());
    }

    @Test
    public void timeLapsePressesCloseAnOpenDialerThenConfirmAndThenCancelTheDelay() {
        launch(true);
        chooseMode(R.id.modeTimelapse);
        pressShutter();
        View delay = view(R.id.delayContainer);
        delay.findViewById(R.id.toggle).performClick();
        idle(600);
        // Row 1, column 1 is the key for 5, after which the delay reads 15 s.
        ViewGroup keys = delay.findViewById(R.id.dialer);
        ((ViewGroup) keys.getChildAt(1)).getChildAt(1).performClick();
        // With a dialer open, the shutter press only closes it and the options stay shown.
        pressShutter();
        idle(600);
        assertTrue(view(R.id.playbackContainer).isShown());
        assertEquals("15 s", shown(R.id.delayContainer));

        // The next press confirms: a 15 second countdown starts and the mode button is disabled
        // for it.
        pressShutter();
        assertFalse(view(R.id.delayContainer).isShown());
        assertEquals("15", ((TextView) view(R.id.remainingSeconds)).getText().toString());
        assertFalse(view(R.id.modeButton).isEnabled());
        // A press during the countdown cancels it and enables the mode button again; 16 idle
        // seconds, past the 15 s delay, show nothing began recording.
        pressShutter();
        assertFalse(view(R.id.countDownView).isShown());
        assertTrue(view(R.id.modeButton).isEnabled());
        idle(16000);
        assertFalse(((VideoCaptureControls) mode()).isRecording());
        pressShutter();
        idle(600);
        assertTrue(view(R.id.delayContainer).isShown());
    }

    @Test
    public void aDialerStillOpeningOrClosedByBackLeavesTheNextPressesTheirJobs() {
        launch(true);
        chooseMode(R.id.modeTimelapse);
        pressShutter();
        idle(600);
        View delay = view(R.id.delayContainer);
        delay.findViewById(R.id.toggle).performClick();
        // pressed as the dialer starts to open: it opens, and the next press closes it
        pressShutter();
        idle(600);
        assertTrue(delay.findViewById(R.id.dialer).isShown());
        pressShutter();
        idle(600);
        assertFalse(delay.findViewById(R.id.dialer).isShown());
        assertTrue(view(R.id.playbackContainer).isShown());

        delay.findViewById(R.id.toggle).performClick();
        idle(600);
        // Back closes the open dialer and the options with it, so the next press opens the options
        // afresh with the dialer shut.
        activity.onBackPressed();
        idle(600);
        pressShutter();
        idle(600);
        assertFalse(delay.findViewById(R.id.dialer).isShown());
        // the options opened again confirm at the next press
        pressShutter();
        assertTrue(view(R.id.countDownView).isShown());
    }

    @Test
    public void theVolumeKeyPressesTheShutterButHeldDownDoesNotStopAVideo() {
        launch(true);
        chooseMode(R.id.modeVideo);
        // A volume key down acts as a shutter press and starts the video.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        until(() -> ((VideoCaptureControls) mode()).getElapsedTime() > 0);
        // A second down with no up between counts as the key held, and neither it nor the release
        // stops the recording.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(((VideoCaptureControls) mode()).isRecording());
        // A fresh down on the other volume key stops it, and exactly one video is saved.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        until(() -> !media().isEmpty());
        only("VIDEO");
    }
}
