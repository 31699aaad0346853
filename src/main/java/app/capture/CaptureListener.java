package app.capture;

import android.view.View;

import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.monarch.widget.ShutterButton;

import java.util.Collection;

/**
 * CaptureControls treats onShutterTouch(false) as a press, and setEnabled decides whether presses
 * capture at all.
 */
public interface CaptureListener extends ShutterButton.ShutterListener {
    void setMeasurements(Collection<Measurement> measurements, int width, int height);

    void setEnabled(boolean value);

    void onResume();

    void onPause();

    void onDestroy();

    void setRotation(int newRotation);

    boolean isShutterAvailable();

    boolean supportsTimer();

    void onShutterTouch(boolean touching);

    void hideShutter();

    int getModeColor();

    void showShutter();

    void bindView(View view);
}
