package shadows;

import android.graphics.Canvas;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurface;

/**
 * The input surface of the phone's video encoder (ShadowEncoderMediaRecorder): while the encoder
 * records, a canvas locked on the surface draws the encoder's next frame, and posting it hands the
 * frame to the encoder. Other surfaces stay Robolectric's.
 */
@Implements(Surface.class)
public class ShadowEncoderSurface extends ShadowSurface {
    volatile ShadowEncoderMediaRecorder encoder;

    @Implementation
    @Override
    protected Canvas lockHardwareCanvas() {
        ShadowEncoderMediaRecorder recording = encoder;
        return recording == null ? super.lockHardwareCanvas() : recording.lockFrame();
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        ShadowEncoderMediaRecorder recording = encoder;
        if (recording == null) {
            super.unlockCanvasAndPost(canvas);
        } else {
            recording.postFrame();
        }
    }
}
