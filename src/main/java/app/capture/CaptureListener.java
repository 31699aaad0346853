package app.capture;

import android.view.View;

import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.monarch.widget.ShutterButton;

import java.util.Collection;

/**
 * CaptureControls treats pressShutter(false) always as a press and pressShutter(true) only when
 * allowsCapture, and setEnabled decides whether presses capture at all.
 */
public interface CaptureListener extends ShutterButton.ShutterListener {
    void attachMeasurements(Collection<Measurement> measurements, int width, int height);

    void setEnabled(boolean value);

    void start();

    void stop();

    void release();

    void onOrientationChanged(int newRotation);

    boolean isActive();

    boolean supportsTimer();

    void pressShutter(boolean touching);

    void deactivate();

    int getModeColor();

    void activate();

    void bindView(View view);
}
