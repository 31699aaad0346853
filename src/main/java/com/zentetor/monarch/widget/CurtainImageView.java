/*
 * Draws a top bitmap fitted to the view and, while a vertical drag is in progress, overlays a
 * bottom bitmap shown only inside a band that grows from the top edge (positive drag) or the
 * bottom edge (negative drag), with a line along the band's edge. Touches turn the finger's
 * vertical travel into curtainPosition, a row in bitmap pixels, and each change goes through
 * setCurtain, which redraws. On release or cancel the band animates back to zero, and the end of
 * that animation clears dragging, so the bottom image disappears. Touches are handled only once a
 * bottom bitmap is set.
 */
package com.zentetor.monarch.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import animation.CurveInterpolator;
import app.imaging.ImageMatrixUtils;

public class CurtainImageView extends View{

    private Bitmap topBitmap;
    private Bitmap bottomBitmap;
    private boolean dragging;
    private final Matrix imageMatrix = new Matrix();
    /**
     * Applied to both the start and the current touch Y, so finger travel is multiplied by 1.5
     * before it is scaled to bitmap rows.
     */
    private float touchScale = 1.5f;
    /**
     * Row in bottom-bitmap pixels: a positive value is the depth of the band below the top edge, a
     * negative value the depth above the bottom edge.
     */
    private float curtainPosition = 0;
    private ValueAnimator curtainAnimator;
    private Paint linePaint = new Paint();
    private float touchStartY;

    public CurtainImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.BLACK);
        // One density-independent pixel; the line is drawn after the image matrix is concatenated,
        // so the matrix scales this width too.
        linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1);
    }

    void animateCurtainTo(float toPosition) {
        // Each call builds a new animator that starts from the current position; the field keeps
        // only the latest, so the next touch down can cancel it.
        curtainAnimator = ValueAnimator.ofFloat(curtainPosition, toPosition);
        curtainAnimator.setInterpolator(CurveInterpolator.INSTANCE);
        curtainAnimator.setDuration(350);
        curtainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setCurtain(value);
            }
        });
        curtainAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clearing dragging here ends the overlay; cancelling a running animator also
                // reaches this listener, which is why onTouchEvent sets dragging only after
                // cancelling.
                dragging = false;
                invalidate();
            }
        });
        curtainAnimator.start();
    }

    void clipCurtain(Canvas canvas) {
        // Runs in bitmap coordinates after applyImageMatrix. With a 600-row bitmap, position 75
        // keeps rows 0 to 75 and position -37.5 keeps rows 562.5 to 600.
        if (curtainPosition < 0) {
            canvas.clipRect(0, bottomBitmap.getHeight() - Math.abs(curtainPosition), bottomBitmap.getWidth(), bottomBitmap.getHeight());
        } else {
            canvas.clipRect(0, 0, bottomBitmap.getWidth(), curtainPosition);
        }
    }

    protected void applyImageMatrix(Canvas canvas, int width, int height) {
        // The matrix is recomputed on every call from the view size and the given content size, so
        // the top and bottom bitmaps each get their own mapping; the save below leaves a state the
        // caller must pop with restore.
        ImageMatrixUtils.computeMatrix(imageMatrix, getWidth(), getHeight(), width, height);
        canvas.save();
        canvas.concat(imageMatrix);
    }

    protected void drawBottomImage(Canvas canvas) {
        canvas.drawBitmap(bottomBitmap, 0, 0, null);
    }

    protected void drawCurtainLine(Canvas canvas) {
        if (curtainPosition < 0) {
            float canvasPosition = bottomBitmap.getHeight() - Math.abs(curtainPosition);
            canvas.drawLine(0, canvasPosition, bottomBitmap.getWidth(), canvasPosition, linePaint);
        } else {
            canvas.drawLine(0, curtainPosition, bottomBitmap.getWidth(), curtainPosition, linePaint);
        }
    }

    protected void drawTopImage(Canvas canvas) {
        canvas.drawBitmap(topBitmap, 0, 0, null);
    }

    public Bitmap getBottomBitmap() {
        return bottomBitmap;
    }

    int getImageHeight() {
        // Size comes from the top bitmap first, then the bottom one; with neither set it is 0, and
        // onMeasure then uses an aspect of 1.
        if (topBitmap != null) {
            return topBitmap.getHeight();
        }
        if (bottomBitmap != null) {
            return bottomBitmap.getHeight();
        }
        return 0;
    }

    int getImageWidth() {
        if (topBitmap != null) {
            return topBitmap.getWidth();
        }
        if (bottomBitmap != null) {
            return bottomBitmap.getWidth();
        }
        return 0;
    }

    public Bitmap getTopBitmap() {
        return topBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (topBitmap != null) {
            applyImageMatrix(canvas, topBitmap.getWidth(), topBitmap.getHeight());
            drawTopImage(canvas);
            // Pops the save made in applyImageMatrix, so the next layer starts from an
            // untransformed canvas.
            canvas.restore();
        }
        if (dragging) {
            // dragging is only set to true in onTouchEvent after checking bottomBitmap, so the
            // bottom bitmap is read here on that basis.
            applyImageMatrix(canvas, bottomBitmap.getWidth(), bottomBitmap.getHeight());
            // The line is drawn before clipCurtain and so is not cut by the clip; the restore
            // below drops both the matrix and the clip.
            drawCurtainLine(canvas);
            clipCurtain(canvas);
            drawBottomImage(canvas);
            canvas.restore();
        }
        applyImageMatrix(canvas, getImageWidth(), getImageHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int w = getImageWidth();
        int h = getImageHeight();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Starts from the image size plus padding; the spec modes below may replace either side.
        width = getPaddingLeft() + w + getPaddingRight();
        height = getPaddingTop() + h + getPaddingBottom();

        // Height over width of the image alone, or 1 when there is no image; padding is not part
        // of it.
        float aspect = (w > 0) ? (float)h/w : 1f;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Example: a 400x300 image (aspect 0.75) with both specs AT_MOST 1080 by 1920. Since
            // 1920 > 300, width becomes min(1920 / 0.75 = 2560, 1080) = 1080 and height 810; the
            // height branch then skips because 1080 is not greater than 1080, giving 1080x810.
            if (heightSize > height) {
                width = (int)(heightSize / aspect);
                width = Math.min(width, widthSize);
                height = (int)(width * aspect);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // The same fit with the roles swapped: height follows the width through the aspect, is
            // capped by the height spec, and width is recomputed from it.
            if (widthSize > width) {
                height = (int)(width * aspect);
                height = Math.min(height, heightSize);
                width = (int)(height / aspect);
            }
        }

        // The result never exceeds the sizes from the specs. An unspecified spec sets no limit.
        if (widthMode != MeasureSpec.UNSPECIFIED) width = Math.min(width, widthSize);
        if (heightMode != MeasureSpec.UNSPECIFIED) height = Math.min(height, heightSize);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action from here on keeps this view receiving the move and up
        // events of the gesture; when it is disabled or has no bottom bitmap, touches pass on.
        if (bottomBitmap != null && isEnabled()) {
            // Touch position mapped into bitmap coordinates, relative to where the drag started
            float y = (event.getY() * touchScale - touchStartY) * bottomBitmap.getHeight() / getHeight();
            // Example with touchScale 1.5, a 600-row bitmap and a 1200-pixel-tall view: a down at
            // y 100 stores 150, and a move to y 200 gives (300 - 150) x 600 / 1200 = 75. A move to
            // y 50 gives -37.5.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancelling first matters: the cancel runs the end listener, which clears
                    // dragging, and dragging is set again just below.
                    if (curtainAnimator != null) {
                        curtainAnimator.cancel();
                    }
                    touchStartY = event.getY() * touchScale;
                    dragging = true;
                    // A new drag starts with an empty band, whatever position an interrupted
                    // animation had reached.
                    setCurtain(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        break;
                    }
                    setCurtain(y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        animateCurtainTo(0);
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    public void setBottomBitmap(Bitmap bottomBitmap) {
        // Only stores the reference; neither this setter nor setTopBitmap requests a redraw or a
        // new layout.
        this.bottomBitmap = bottomBitmap;
    }

    void setCurtain(float position) {
        this.curtainPosition = position;
        invalidate();
    }

    public void setTopBitmap(Bitmap topBitmap) {
        this.topBitmap = topBitmap;
    }
}
