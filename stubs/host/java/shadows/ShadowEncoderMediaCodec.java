package shadows;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's video encoder input, which Robolectric's MediaCodec lacks: a persistent input surface
 * that MediaRecorder takes (its setInputSurface accepts nothing else). Robolectric's MediaRecorder
 * stands in for the encoder behind it.
 */
@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected static Surface createPersistentInputSurface() {
        Class<? extends Surface> persistent = ReflectionHelpers.loadClass(
                MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
        return ReflectionHelpers.callConstructor(persistent);
    }
}
