/*
 * Photo mode: a tap starts one device photo capture, and the result comes back through
 * onPhotoCaptured, which applies the current settings and rotation and exports an overlay image.
 * The capturing flag and the disabled shutter allow only one capture at a time; both are reset
 * through posts to the shutter's thread after a save or a failure. A press needs at least 30 MB of
 * free storage.
 */
package app.capture;

import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.media.CaptureFiles;

import app.core.ImageExporter;
import app.core.LocationFinder;
import core.SoundPlayer;
import app.core.StorageUtils;
import app.settings.SettingsManager;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.PhotoListener;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.HashMap;

/**
 * Handles the capture of photos from the device.
 */
public final class PhotoCaptureControls extends CaptureControls implements PhotoListener {
    /**
     * Set in takePhoto and cleared in runnables posted to the shutter's thread; volatile so that
     * takePhoto's check sees the latest write.
     */
    private volatile boolean capturing;

    /**
     * Runs on the shutter's thread after a successful export; it registers the captured file with
     * the media scanner and then allows the next capture.
     */
    private void onPhotoSaved(Uri outputFile) {
        scanMedia(outputFile, CaptureFiles.MediaType.PHOTO);
        onCaptureDone();
        capturing = false;
        getShutter().setEnabled(true); // allow taking pictures again
    }

    /**
     * Applies the current settings and the rotation to the captured photo and exports it.
     */
    private void savePhoto(Uri photo, int rotation) throws FileNotFoundException {
        // FileNotFoundException from here or from the export propagates to onPhotoCaptured, which
        // handles it as a failed capture.
        FlirImage flirImage = new FlirImage(getContext(), photo.getPath());

        // value is inverted for the setting
        boolean autoAdjust = !SettingsManager.requireInstance().isSpanLockEnabled();
        flirImage.setAutoAdjust(autoAdjust);

        flirImage.setMeasurementUnit(SettingsManager.requireInstance().getTemperatureUnit());
        flirImage.setMsxStrength(SettingsManager.requireInstance().getMsxStrength());

        // Swaps 90 and 270, maps -90 to 90, keeps 180 and sends 0 or any other value to 0; for
        // example, a rotation of 90 is passed to rotate as 270.
        switch(rotation) {
            case 90:
                rotation = 270;
                break;
            case 270:
                rotation = 90;
                break;
            case -90:
                rotation = 90;
                break;
            case 0:
            default:
                rotation = 0;
                break;
            case 180:
                rotation = 180;
                break;
        }

        flirImage.rotate(rotation);
        if(flirImage.getLocation() != null) {
            float latitude = (float) flirImage.getLocation().getLatitude();
            float longitude = (float) flirImage.getLocation().getLongitude();
        }

        // The export path is derived from the captured file's path, and the overlay image is
        // written there.
        Uri outputFile = Uri.fromFile(CaptureFiles.getExportFile(getContext(), photo.getPath()));
        ImageExporter.saveOverlayImage(getContext(), flirImage, outputFile.getPath());
    }

    /**
     * Returns true if the user is not currently counting down for "timer"
     */
    @Override
    public boolean allowsCapture() {
        return !isCountingDown();
    }

    @Override
    void setupViews(View view) {
        // Posted by animateShutterImage, so it is applied only because bindView set shutterReady
        // before calling setupViews.
        animateShutterImage(R.drawable.ic_shutter_photo);
    }

    @Override
    void bindModeView() {
    }

    @Override
    public void onShutterTapped() {
        takePhoto();
        // Logged even when takePhoto returned early because a capture was running or no device was
        // connected.
        Analytics.logEvent("TapCapture", new HashMap<String, String>() {
            {
                put("ScreenName", "LiveScreen");
            }
        });
    }

    void takePhoto() {
        // A second tap while a capture is still being processed is ignored.
        if(capturing) {
            return;
        }

        // Without a connected device the tap does nothing and gives no feedback.
        if(getDevice() != null) {
            capturing = true;
            getShutter().setEnabled(false); // Disabled immediately to prevent concurrent capture

            fadeDimView();

            SoundPlayer.getInstance(getContext()).play(SoundPlayer.Sound.SHUTTER);
            LocationFinder locationFinder = LocationFinder.getInstance(getContext());
            // Location is attached only when the location finder reports location enabled;
            // otherwise null is passed.
            Location location = (locationFinder.isLocationEnabled() ? locationFinder.getLastKnownLocation() : null);
            Uri outputFile = Uri.fromFile(CaptureFiles.createImageFile(getContext()));
            getDevice().capturePhoto(this, outputFile, location, getRotation()); // forward to this.onPhotoCaptured...
        }
    }

    @Override
    public boolean supportsTimer() {
        return true;
    }

    @Override
    public int getModeColor() {
        return R.color.mode_line_default;
    }

    @Override
    public void onTelemetryReceived(int meterValue, boolean batteryCharging, boolean needsBackgroundCorrection) {
    }

    @Override
    public void onPhotoCaptured(CaptureStatus status, Uri outputFile) {
        // Failure branch: the toast and the reset of capturing and the shutter are posted to the
        // shutter's thread; the save-error path below also ends up here.
        if(!status.isSuccess() || outputFile == null) {
            getShutter().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.toast_capture_error, Toast.LENGTH_LONG).show();
                    capturing = false;
                    getShutter().setEnabled(true);
                }
            });
            return;
        }
        // Stays 0 if the path cannot be parsed as a URI or the file does not exist, and 0 is then
        // reported.
        long pictureSize = 0;
        try {
            // The encoded path goes through java.net.URI so that percent-escapes are decoded
            // before the file is looked up.
            File pictureFile = new File(new URI(outputFile.getEncodedPath()).getPath());
            if (pictureFile.exists()) pictureSize = pictureFile.length();
        } catch(Exception e) {
            ;
        }
        final long finalPictureSize = pictureSize;
        Analytics.logEvent("TakenPicture", new HashMap<String, String>() {
            {
                put("PictureSize", String.format("%d", finalPictureSize));
                put("ScreenName", "LiveScreen");
            }
        });
        try {
            // The export runs on the thread that delivered this callback, and only a successful
            // save posts onPhotoSaved.
            savePhoto(outputFile, getRotation());
            getShutter().post(() -> onPhotoSaved(outputFile)); // return to main thread
        } catch(FileNotFoundException | IllegalStateException e) {
            e.printStackTrace();
            // Removes the captured file after a failed export; the finally block reports the
            // failure even if deletion throws.
            try {
                File file = new File(new URI(outputFile.getEncodedPath()).getPath());
                file.delete();
            } catch(Exception deleteError) {
                // Unexpected.
            } finally {
                // A failed status with a null file takes the failure branch above, which posts the
                // error toast and re-enables capture.
                onPhotoCaptured(CaptureStatus.FAILED_WITH_UNKNOWN_ERROR, null);
            }
        }
    }

    @Override
    protected boolean hasStorageSpace() {
        // Free space must be at least 30 MB; at 29 MB a press that is not stopping a recording
        // shows the storage toast.
        return StorageUtils.getFreeSpaceMb() >= 30;
    }
}
