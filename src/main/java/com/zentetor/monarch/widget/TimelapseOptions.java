/*
 * Keeps a panel of three dialer settings and an elapsed-time row with a switch in step with a
 * TimelapseCapture controller, and animates the panel's own fill in and out. collapse() grows a
 * circle of fill from a centre just outside one edge and shows the children when it ends; expand()
 * hides the children and slides the fill out of view. Tapping a setting's toggle fades the other
 * rows out and moves that setting to the top; a second tap or dismissPending reverses this and
 * applies defaults. The animators and onDraw share expanded, animating, revealRadius and
 * curtainOffset.
 */
package com.zentetor.monarch.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import app.capture.TimelapseCapture;

import com.zentetor.myflir.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import animation.CurveInterpolator;

public class TimelapseOptions extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TimelapseDialerSetting.ValueChangeListener {

    private RectF bounds = new RectF();
    private RectF revealRect = new RectF();
    /**
     * Radius of the reveal circle, driven upward from 0 by the show animation.
     */
    private float revealRadius = 0;
    /**
     * Distance the fill is shifted while the hide animation runs; it is reset to 0 when that
     * animation ends.
     */
    private float curtainOffset = 0;
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private int fillColor;
    private int strokeColor;
    /**
     * Set on each animation frame and cleared at the end; onDraw picks its branch from this and
     * expanded.
     */
    private boolean animating = false;
    private AnimatorSet hideAnimator;
    private AnimatorSet showAnimator;
    private ViewGroup elapsedContainer;
    private TimelapseDialerSetting delaySetting;
    private TimelapseDialerSetting intervalSetting;
    private TimelapseDialerSetting playbackSetting;
    private View[] timelapseViews;
    /**
     * Setting whose dialer is open or opening; a first toggle click sets it, and a second click,
     * dismissPending or restoreChildren clears it.
     */
    private TimelapseDialerSetting pendingSetting;
    private TimelapseCapture controller;
    private SwitchCompat timeSwitch;
    /**
     * Starts true, so the panel begins with invisible children and draws no fill until collapse()
     * runs.
     */
    private boolean expanded = true;
    /**
     * Value of the pending setting when its dialer was opened, used by applyDefaultValue to undo a
     * zero.
     */
    private String savedValue;
    /**
     * Read once in onFinishInflate from the current configuration.
     */
    private boolean landscape = false;

    public TimelapseOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();

        fillColor = resources.getColor(R.color.color_primary);
        strokeColor = resources.getColor(R.color.mode_line_continuous);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.mode_line_size));
        setWillNotDraw(false);
    }

    /**
     * Applies to every direct child, not only the rows in timelapseViews.
     */
    private void setChildViewVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    // Vertical offset that centres the block of settings inside this view
    private int getContainerOffset() {
        // The block runs from the top of the delay row to the bottom of the elapsed row; with a
        // view 1000 tall and a block 400 tall, the shift is 500 - 200 = 300.
        int top = delaySetting.getTop();
        int height = elapsedContainer.getBottom() - top;
        return getHeight() / 2 - height / 2;
    }

    /**
     * Undoes a focused dialer: the fades from focusSetting are reset to alpha 1, and the views
     * stay invisible until the reveal shows them. pendingSetting is cleared, as its dialer is.
     */
    private void restoreChildren() {
        // Without a pending setting nothing was faded or moved, so nothing is done.
        if (pendingSetting != null) {
            for (View timelapseView : timelapseViews) {
                timelapseView.setVisibility(View.INVISIBLE);
                timelapseView.setAlpha(1);
            }
            pendingSetting.collapse();
            pendingSetting = null;
        }
    }

    private void buildAnimators() {

        float revealTargetSize;
        float hideTargetSize;

        // bounds comes from onSizeChanged, which runs before onLayout in a layout pass, so the
        // sizes here are current.
        if (landscape) {
            revealTargetSize = bounds.height() + bounds.height() / 2f;
            hideTargetSize = bounds.width();
        } else {
            // Portrait radius is 2w - h. For a 1080x600 view, the centre used by onDraw is (540,
            // 1140), the farthest corner is about 1261 away, and the radius grows to 1560, so the
            // circle covers the view.
            revealTargetSize = bounds.width() + (bounds.width() - bounds.height());
            // The fill slides by its full height in portrait and its full width in landscape,
            // which leaves it entirely outside the view at the end.
            hideTargetSize = bounds.height();
        }

        final ValueAnimator revealAnimator = ValueAnimator.ofFloat(0, revealTargetSize);
        revealAnimator.setDuration(450);
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                revealRadius = (float) animation.getAnimatedValue();
                animating = true;
                invalidate();
            }
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Children become visible only when the reveal finishes, so they do not show over
                // a partly drawn fill.
                setChildViewVisibility(View.VISIBLE);
            }
        });

        showAnimator = new AnimatorSet();
        showAnimator.setInterpolator(CurveInterpolator.INSTANCE);
        showAnimator.play(revealAnimator);

        // This local shadows the field of the same name; the field is assigned through this.
        // below.
        final ValueAnimator hideAnimator = ValueAnimator.ofFloat(0, hideTargetSize);
        hideAnimator.setDuration(450);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                curtainOffset = (float) animation.getAnimatedValue();
                animating = true;
                invalidate();
            }
        });
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Children are hidden as soon as the hide starts, before the fill moves.
                setChildViewVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Reset so the next hide starts from an unshifted fill.
                curtainOffset = 0;
            }
        });
        this.hideAnimator = new AnimatorSet();
        this.hideAnimator.setInterpolator(CurveInterpolator.INSTANCE);
        this.hideAnimator.play(hideAnimator);
    }

    private void applyDefaultValue(TimelapseDialerSetting setting) {
        // A zero in any setting other than delay falls back to the value saved when its dialer
        // opened; for example, an interval turned to 0 returns to its earlier value.
        if (setting.getIntValue() == 0 && setting != delaySetting) {
            setting.setValue(savedValue);
        }
        // Checked after the restore, so playback ends at "01" when even the saved value is below
        // 1.
        if (setting.getIntValue() < 1 && setting == playbackSetting) {
            setting.setValue("01");
        }
    }

    @Override
    public void onValueChanged(TimelapseDialerSetting setting) {
        if (controller == null) {
            return;
        }
        // The dialer's view id picks the controller field; interval is shown in seconds and passed
        // on in milliseconds, so 5 becomes 5000. Without a controller, changes are dropped.
        int id = setting.getId();
        switch (id) {
            case R.id.delayContainer:
                controller.setDelay(setting.getIntValue());
                break;
            case R.id.intervalContainer:
                controller.setInterval(TimeUnit.SECONDS.toMillis(setting.getIntValue()));
                break;
            case R.id.playbackContainer:
                controller.setFrameRate(setting.getIntValue());
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Every child is drawn shifted by getContainerOffset, whatever the state.
        canvas.translate(0, getContainerOffset());
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The touch is moved by the same shift as the drawing, so hits land on the rows where they
        // appear; this happens only while expanded is false, the state in which collapse() has
        // made the rows visible.
        if (!isExpanded()) {
            ev.offsetLocation(0, -getContainerOffset());
        }
        return super.dispatchTouchEvent(ev);
    }

    public void expand() {
        if (!expanded) {
            // Stops a running reveal, jumps any running hide to its end, then plays the hide from
            // 0; restoreChildren then undoes any focused row. Both animators exist only after a
            // layout with changed bounds has run buildAnimators.
            showAnimator.cancel();
            hideAnimator.end();
            hideAnimator.start();
            restoreChildren();
        }
        expanded = true;
    }

    public void collapse() {
        if (expanded) {
            // Mirrors expand: stops a running hide, ends any running reveal and replays the reveal
            // from radius 0. Calling either method in the state it leads to only sets the flag.
            hideAnimator.cancel();
            showAnimator.end();
            showAnimator.start();
        }
        expanded = false;
    }

    /**
     * refreshValues runs at once, so the controller must be non-null and onFinishInflate must
     * already have run.
     */
    public void setController(TimelapseCapture controller) {
        this.controller = controller;
        refreshValues();
    }

    public void resetSettingViews(final TimelapseDialerSetting setting) {

        // The set is built now but started only from the slide's end listener, so the other rows
        // fade back in after the setting is in place.
        final AnimatorSet set = new AnimatorSet();

        List<Animator> animators = new ArrayList<>();

        for (final View view : timelapseViews) {
            // Given only an end value, each ObjectAnimator reads its start alpha when the set
            // starts, which is 0 from the end listener below.
            if (view != setting) {
                animators.add(ObjectAnimator.ofFloat(view, "alpha", 1f));
            } else {
                // The tag holds the offset stored by focusSetting, so the setting slides back down
                // from the top to where its row sat; a ViewPropertyAnimator starts without an
                // explicit start call.
                setting.animate().translationY((Integer) setting.getTag()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Here toggle() runs as the slide begins; in focusSetting it runs only
                        // after the slide ends.
                        setting.animateToggle();
                        setting.toggle();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        for (View v : timelapseViews) {
                            if (v != setting) {
                                // The other rows rejoin the layout at alpha 0, so the next layout
                                // returns the setting to its row, and its translation is cleared
                                // to match.
                                v.setVisibility(View.VISIBLE);
                                v.setAlpha(0);
                            }
                        }
                        setting.setTranslationY(0);
                        setting.findViewById(R.id.toggle).setEnabled(true);
                        set.start();
                    }
                });
            }

        }
        set.playTogether(animators);
        set.setDuration(250);
        // The toggle stays disabled until the slide ends, which is what dismissPending checks to
        // leave a moving row alone.
        setting.findViewById(R.id.toggle).setEnabled(false);
    }

    public void dismissPending() {
        // A dialer still moving into place has its toggle disabled and is left to open first, as
        // a tap on that toggle is.
        if (pendingSetting != null && pendingSetting.findViewById(R.id.toggle).isEnabled()) {
            applyDefaultValue(pendingSetting);
            resetSettingViews(pendingSetting);
            pendingSetting = null;
        }
    }

    public void focusSetting(final TimelapseDialerSetting setting) {
        // Height is captured before any row disappears; it becomes the minimum height at the end,
        // so the panel keeps its size when the other rows are GONE.
        final long height = getHeight();
        List<Animator> animators = new ArrayList<>();
        for (final View view : timelapseViews) {
            if (view != setting) {
                // Other rows fade out over 250 ms while the setting's slide waits 150 ms, so the
                // two overlap.
                animators.add(ObjectAnimator.ofFloat(view, "alpha", 0f));
            } else {
                // The target -top + paddingTop moves the setting to the top padding line; for
                // example, a row at top 400 with padding 24 moves by -376, and the tag stores 376
                // for the way back.
                setting.animate().translationY(-setting.getTop() + getPaddingTop()).setStartDelay(150).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Remember the original offset so resetSettingViews can move it back
                        setting.setTag(setting.getTop() - getPaddingTop());
                        setting.animateToggle();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        for (View v : timelapseViews) {
                            if (v != setting) {
                                // GONE rather than INVISIBLE removes them from layout, so the
                                // setting really sits at the top and its translation can go back
                                // to 0.
                                v.setVisibility(View.GONE);
                            }
                        }
                        setMinimumHeight((int) height);
                        setting.setTranslationY(0);
                        // toggle() runs only after the slide, and re-enabling the toggle lets a
                        // second tap reverse the focus.
                        setting.toggle();
                        setting.findViewById(R.id.toggle).setEnabled(true);
                    }
                });
            }
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(250);
        set.start();
        setting.findViewById(R.id.toggle).setEnabled(false);
    }

    public boolean hasPendingSetting() {
        return pendingSetting != null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void refreshValues() {
        // Interval is stored in milliseconds and shown in whole seconds; toSeconds truncates, so
        // 1500 ms shows as 1.
        int delay = controller.getDelay();
        delaySetting.setValue(String.valueOf(delay));
        long interval = TimeUnit.MILLISECONDS.toSeconds(controller.getInterval());
        intervalSetting.setValue(String.valueOf(interval));
        int rate = controller.getFrameRate();
        playbackSetting.setValue(String.valueOf(rate));
        boolean indicatorVisible = controller.isIndicatorVisible();
        // setChecked reaches onCheckedChanged when the state changes; while expanded is true, that
        // call is not passed back to the controller.
        timeSwitch.setChecked(indicatorVisible);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (controller != null) {
            // The switch is forwarded only while expanded is false, the state in which collapse()
            // has revealed the rows.
            if (!expanded) {
                controller.setIndicatorVisible(isChecked);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each toggle's tag is its setting, set in onFinishInflate.
        TimelapseDialerSetting setting = (TimelapseDialerSetting) view.getTag();
        // A first tap records the setting and its current value, then focuses it; the next tap
        // clears the record, moves the rows back, and then applies defaults.
        if (!setting.isDialerShown()) {
            pendingSetting = setting;
            savedValue = setting.getValue();
            focusSetting(setting);
        } else {
            pendingSetting = null;
            resetSettingViews(setting);
            applyDefaultValue(setting);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The divider runs along the top edge in portrait, from (0,0) to (width,0), and in
        // landscape from (0,0) to (stroke width, height) on the left.
        float stopX = 0;
        float stopY = 0;
        if (landscape) {
            stopX = strokePaint.getStrokeWidth();
        } else {
            stopX = getWidth();
        }
        if (landscape) {
            stopY = getHeight();
        } else {
            stopY = 0;
        }
        // Three cases: a hide in progress slides the fill and divider by curtainOffset, a reveal
        // in progress draws a growing circle, and a settled collapsed panel fills the whole view.
        // When expanded and settled, nothing of its own is drawn.
        if (expanded && animating) {
            canvas.save();
            if (landscape) {
                canvas.translate(curtainOffset, 0);
            } else {
                canvas.translate(0, curtainOffset);
            }
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
            canvas.drawLine(0, 0, stopX, stopY, strokePaint);
            canvas.restore();
        } else if (animating) {

            float x;
            if (landscape) {
                // The centre lies outside the view, half a height right of it in landscape and
                // half a width below it in portrait, so the circle's edge enters from that side.
                x = (int) (bounds.right + bounds.height() / 2f);
            } else {
                x = (int) bounds.centerX();
            }

            float y;
            if (landscape) {
                y = (int) (bounds.centerY());
            } else {
                y = (int) (bounds.bottom + bounds.width() / 2f);
            }

            canvas.drawCircle(x, y, revealRadius, fillPaint);
            // The ring sits one stroke width outside the fill; the clip to the circle then lets
            // the divider appear only where the circle has reached.
            canvas.drawCircle(x, y, revealRadius + strokePaint.getStrokeWidth(), strokePaint);
            Path circleClip = new Path();
            circleClip.addCircle(x, y, revealRadius, Path.Direction.CW);
            canvas.clipPath(circleClip, Region.Op.INTERSECT);
            canvas.drawLine(0, 0, stopX, stopY, strokePaint);
        } else if (!expanded) {
            canvas.drawPaint(fillPaint);
            canvas.drawLine(0, 0, stopX, stopY, strokePaint);
            canvas.save();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each setting's change listener and its toggle's click listener are this class; the
        // toggle's tag links a click back to its setting.
        delaySetting = findViewById(R.id.delayContainer);
        delaySetting.setChangeListener(this);
        View delayToggle = delaySetting.findViewById(R.id.toggle);
        delayToggle.setTag(delaySetting);
        delayToggle.setOnClickListener(this);
        intervalSetting = findViewById(R.id.intervalContainer);
        intervalSetting.setChangeListener(this);
        View intervalToggle = intervalSetting.findViewById(R.id.toggle);
        intervalToggle.setTag(intervalSetting);
        intervalToggle.setOnClickListener(this);
        playbackSetting = findViewById(R.id.playbackContainer);
        playbackSetting.setChangeListener(this);
        View playbackToggle = playbackSetting.findViewById(R.id.toggle);
        playbackToggle.setTag(playbackSetting);
        playbackToggle.setOnClickListener(this);
        elapsedContainer = findViewById(R.id.elapsedContainer);
        timeSwitch = elapsedContainer.findViewById(R.id.timeSwitch);
        timeSwitch.setOnCheckedChangeListener(this);

        // The loops in focusSetting and resetSettingViews treat every entry alike, so the order
        // here does not change their result.
        timelapseViews = new View[]{playbackSetting, intervalSetting, delaySetting, elapsedContainer};

        // Children start invisible, matching expanded being true; collapse() shows them when its
        // reveal ends.
        setChildViewVisibility(INVISIBLE);
        landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        expanded = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Animators depend on the current bounds, so they are rebuilt only when the layout changed
        // them.
        if (changed) {
            buildAnimators();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // bounds feeds buildAnimators and the reveal centre in onDraw.
        bounds.set(0, 0, w, h);
        revealRect.set(0, 0, landscape ? strokePaint.getStrokeWidth() : w, landscape ? h : 0);
    }
}
