/*
 * Contract for pushing frames one bitmap at a time into a sink that is started and stopped,
 * implemented here by the file recorder and the RTMP streamer, with a listener for start, error
 * and stop.
 */
package app.recording;

import android.graphics.Bitmap;
import android.location.Location;

import app.capture.CaptureError;

public interface Recorder {

    interface RecorderListener {
        void onStarted();

        void onError(CaptureError error);

        void onStopped();
    }

    boolean isRecording();

    void writeFrame(Bitmap bitmap);

    void startRecording(Location location);

    void setRotation(int rotation);

    void setSmoothing(boolean timelapse, double captureRate);

    void setListener(RecorderListener listener);

    void stop();
}
