package app.recording;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

/**
 * Fixed at 1080x1440 without audio. Every new path turns on time-lapse at one frame per interval.
 */
public class TimedFrameRecorder extends RotatingFrameRecorder {

    private long lastFrameTime = 0;

    private final long intervalMillis;

    private TimedRecorderCallback callback;

    public interface TimedRecorderCallback {
        /** The first frame of a new recording has been recorded. */
        void onRecordingPrepared();
    }
    public TimedFrameRecorder(Context context, int frameRate, long intervalMillis, int rotation) {
        super(context, 1080, 1440, frameRate, false, rotation);
        this.intervalMillis = intervalMillis;
    }

    @Override
    public void setPath(String path) {
        // Smoothing is reapplied after every path change. An intervalMillis of 2000 gives a
        // capture rate of 0.5 fps.
        super.setPath(path);
        // capture rate in frames per second: one frame per interval
        this.setSmoothing(true, 1000.0 / intervalMillis);
    }

    /**
     * Records one frame per interval and drops the frames in between; the first frame of a
     * recording is taken at once.
     */
    @Override
    public void recordFrame(Bitmap b) {
        final long now = SystemClock.elapsedRealtime();
        if (getFrameCount() > 0 && now - lastFrameTime < intervalMillis) {
            return;
        }
        lastFrameTime = now;
        super.recordFrame(b);
        if (getFrameCount() == 1 && callback != null) {
            callback.onRecordingPrepared();
        }
    }

    public void setCallback(TimedRecorderCallback callback) {
        this.callback = callback;
    }
}
