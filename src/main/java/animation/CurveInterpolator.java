/*
 * Supplies one shared ease-in, ease-out cubic curve; the private constructor makes INSTANCE its
 * only object, so callers reuse it.
 */
package animation;

import android.view.animation.PathInterpolator;

/**
 * The ease-in, ease-out curve of the app's panel animations.
 */
public final class CurveInterpolator extends PathInterpolator {
    public static final CurveInterpolator INSTANCE = new CurveInterpolator();

    private CurveInterpolator() {
        super(0.4f, 0f, 0.2f, 1f);
    }
}
