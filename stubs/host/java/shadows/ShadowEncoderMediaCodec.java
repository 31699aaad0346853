package shadows;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The phone's video encoder input, which Robolectric's MediaCodec lacks: a persistent input surface
 * that MediaRecorder takes (ShadowEncoderMediaRecorder, the encoder behind it, records what is
 * drawn on it).
 */
@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected static Surface createPersistentInputSurface() {
        return new ShadowEncoderMediaRecorder.InputSurface();
    }
}
