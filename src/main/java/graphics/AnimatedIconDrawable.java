/*
 * Draws a white stroked ring that shrinks while two diagonal strokes grow into a cross, driven by
 * the progress that setProgress stores before asking for a redraw. Size and stroke width are fixed
 * at construction from the display density. Alpha and colour filter go to the one paint, so they
 * change ring and cross alike.
 */
package graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The icon of the settings button: a ring, the closed settings, that turns into a cross, the open
 * settings, as the progress runs from 0 to 1.
 */
public class AnimatedIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float progress;

    public AnimatedIconDrawable(Context context) {
        // 24 dp in pixels: at density 2 that is 48, which also gives a 6 px stroke.
        size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 8f);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // With 48 px bounds the radius is 16.8; at progress 0.5 the ring has radius 8.4 and each
        // diagonal reaches 8.4 each way from the centre.
        float radius = Math.min(bounds.width(), bounds.height()) * 0.35f;
        canvas.drawCircle(cx, cy, radius * (1 - progress), paint);
        float arm = radius * progress;
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint);
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
