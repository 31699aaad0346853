/*
 * Draws a progress ring whose arc grows clockwise from the top over each interval and then
 * restarts, with a filled square in the middle. A repeating ValueAnimator writes the current angle
 * into sweep and invalidates, and draw paints the ring, arc and square from the current bounds.
 * The caller starts the ring with start() and halts it with stop(). Hiding the drawable while it
 * runs also stops it and calls the listener.
 */
package app.drawable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.zentetor.myflir.R;

/**
 * The time-lapse shutter image while recording: a ring whose arc fills once per interval, around a
 * stop mark. It runs from start() to stop(); when the shutter stops showing it while it runs, it
 * stops and asks its listener to stop the capture.
 */
public class TimelapseDrawable extends Drawable {

    public interface TimelapseListener {
        void onStopRequested();
    }

    private final TimelapseListener listener;
    /**
     * Angle of the arc in degrees, from 0 to 360 once per interval, repeated until cancelled.
     */
    private final ValueAnimator progress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * Last angle the animator gave; draw reads it for the arc.
     */
    private float sweep;

    public TimelapseDrawable(Context context, long intervalMs, TimelapseListener listener) {
        this.listener = listener;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * context.getResources().getDimension(R.dimen.mode_line_size));
        ringPaint.setColor(Color.WHITE);
        // set copies every attribute of ringPaint, stroke style and width included, so the arc
        // lies exactly over the ring and differs only in colour; it must follow the ring's setup.
        arcPaint.set(ringPaint);
        arcPaint.setColor(context.getColor(R.color.mode_line_continuous));
        markPaint.setColor(Color.WHITE);
        progress = ValueAnimator.ofFloat(0f, 360f);
        progress.setDuration(intervalMs);
        // Linear timing makes the arc grow evenly: with intervalMs 4000 it gains 90 degrees per
        // second.
        progress.setInterpolator(new LinearInterpolator());
        progress.setRepeatCount(ValueAnimator.INFINITE);
        progress.addUpdateListener(animation -> {
            sweep = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
    }

    public void start() {
        progress.start();
    }

    public void stop() {
        progress.cancel();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // isStarted turns false after cancel, so the listener hears one stop request per run, and
        // hiding an idle drawable does nothing.
        if (!visible && progress.isStarted()) {
            stop();
            listener.onStopRequested();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A stroke is centred on its path, so insetting by the full width keeps the ring inside
        // the bounds: 100 x 80 bounds with width 4 give radius 36.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - ringPaint.getStrokeWidth();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // -90 degrees is the top, and a positive sweep runs clockwise.
        canvas.drawArc(arcBounds, -90, sweep, false, arcPaint);
        // The square's half side is a third of the radius, so its side is two thirds of the
        // radius.
        float mark = radius / 3;
        canvas.drawRect(cx - mark, cy - mark, cx + mark, cy + mark, markPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        ringPaint.setAlpha(alpha);
        arcPaint.setAlpha(alpha);
        markPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        arcPaint.setColorFilter(colorFilter);
        markPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the anti-aliased edges and the area around the ring are partly or
        // fully transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
