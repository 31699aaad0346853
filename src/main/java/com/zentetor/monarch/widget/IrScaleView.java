/*
 * Draws a temperature scale and its isotherm controls on top of a TemperatureSpan that is held
 * only weakly. The scale is a one-pixel-wide gradient bitmap that the span fills, with editable
 * max and min labels placed along it. Changes flow in two directions. When the span calls
 * onSpanChange, paletteMin and paletteMax are stored, the bitmap is refilled and the labels are
 * reformatted and moved. Drags, pinches, double taps and typed values go back to the span through
 * setPaletteTemperatureSpan and setIsothermRange. The constructor inflates the children,
 * onFinishInflate binds them and installs the listeners, and setTemperatureSpan must run before
 * any isotherm control or gesture is used, because those handlers read spanRef.get() directly.
 */
package com.zentetor.monarch.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.flirone.sdk.TemperatureSpan;
import com.zentetor.myflir.R;

import app.attrs.AttrIds;
import app.binding.IsothermMenuBinding;
import features.FeatureFlag;
import app.settings.SettingsManager;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.EnumSet;
import java.util.List;

import androidx.transition.Fade;
import androidx.transition.TransitionManager;

/**
 * Shows a color mapped temperature scale, a linear gradient with max/min temperature text,
 * together with the isotherm controls.
 */

public class IrScaleView extends ConstraintLayout implements TemperatureSpan.SpanChangeListener
{
    /**
     * Item holder for the isotherm color list; the ImageView is the whole item view, so the click
     * handler and the tinting code cast itemView straight to ImageView.
     */
    public static class IsothermColorHolder extends RecyclerView.ViewHolder
    {
        public ImageView imageView;
        public IsothermColorHolder(ImageView v)
        {
            super(v);
            imageView = v;
        }
    }

    /**
     * Created once in setTemperatureSpan, one pixel wide and at least 256 tall; span.getSpanColor
     * writes the palette into it and irScaleImage shows it.
     */
    private Bitmap gradientBitmap;
    private TextPaint labelPaint;
    private IsothermMenuBinding binding;
    /**
     * Set from the bottom of the label font metrics by updateTextMetrics.
     */
    private float textBaseline;
    /**
     * Adapter position of the chosen isotherm color; positions map one to one onto
     * TemperatureSpan.IsothermColor.values(), so this is also that color's ordinal and is used to
     * index values().
     */
    private int selectedIsothermColor;
    /**
     * Holds the negation of styled attribute 0. When false, the alarm toggle is removed and the
     * labels slide along the scale; when true, the min box is anchored to the bottom and the
     * arrows are hidden.
     */
    private boolean alarmEnabled;
    /**
     * Edited live by the alarm dialog checkboxes and returned by reference from
     * getSelectedIsothermAlarmActions.
     */
    private EnumSet<AlarmAction> selectedAlarmActions = EnumSet.noneOf(AlarmAction.class);
    /**
     * Locale default with exactly one fraction digit; all fields are formatted and parsed with it,
     * so a value reads back in the form it was shown, for example "23,5" where the comma is the
     * decimal mark.
     */
    private NumberFormat numberFormat;


    /**
     * Ordinals index the items of R.array.alarm_options in the alarm dialog, so the constant order
     * must match that array.
     */
    public enum AlarmAction
    {
        CAPTURE_IMAGE,
        VIBRATE,
        PUSH_NOTIFICATION
    }

    /**
     * Text watchers that push edited max/min values to the active TemperatureSpan
     */
    private TemperatureTextWatcher minTextWatcher, maxTextWatcher;
    private SettingsManager settingsManager;
    /**
     * Last palette range known to this view, written by onSpanChange, scale drags and the label
     * watchers; it positions the labels and is the base for pinch changes.
     */
    private double paletteMax, paletteMin;

    /**
     * Reference to the TemperatureSpan bound to this view. The reference is weak to prevent leaks.
     */
    private WeakReference<TemperatureSpan> spanRef = new WeakReference<>(null);

    /**
     * Tint colors from getPaletteIsothermColors for the two palette isotherm color selectors
     */
    private int paletteColor1 = Color.WHITE, paletteColor2 = Color.WHITE;

    /**
     * initView runs before onFinishInflate, so binding is still null there and is only read inside
     * the listeners it installs.
     */
    public IrScaleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(attrs, 0);
    }

    /**
     * Update reference baseline if font metric changes
     */
    private void updateTextMetrics()
    {
        // The bottom metric is the distance the font reaches below its baseline.
        textBaseline = labelPaint.getFontMetrics().bottom;
    }

    /**
     * isotherm on/off handler, set active when turned on
     * @param compoundButton
     * @param isOn
     */
    private void onIsothermSwitched(CompoundButton compoundButton, boolean isOn)
    {
        // Turning on applies whatever range the min and max fields hold; turning off only removes
        // the isotherm from the span and leaves the field text in place.
        if(isOn)
        {
            applyIsothermRange();
        }else
        {
            disableIsotherm();
        }
    }

    /**
     * floating button handler that opens the isotherm settings panel
     * @param view
     */
    private void onIsothermButtonClick(View view)
    {
        // The span is only dereferenced on the opening path below.
        TemperatureSpan span = spanRef.get();
        if (binding.isothermGroup.getVisibility() == View.VISIBLE)
        {
            hideIsothermPanel();
        }else
        {
            //trigger color selection
            onPaletteChange();

            Fade fade = new Fade();
            ViewGroup root = (ViewGroup) binding.isothermGroup.getParent();
            // A Fade on the parent animates the visibility change that follows.
            TransitionManager.beginDelayedTransition(root, fade);
            binding.isothermGroup.setVisibility(View.VISIBLE);
            // setChecked calls onIsothermSwitched only when the checked state actually changes, so
            // syncing the switch to the span may reapply the range from the fields or remove the
            // isotherm.
            binding.isothermEnableSwitch.setChecked(span.getIsothermActive());
            binding.isothermAlarmToggle.setEnabled(span.getIsothermActive());
            if(span.getIsothermActive())
            {
                // The fields are overwritten with span values only while an isotherm is active;
                // otherwise the last typed range stays for the next enable.
                binding.isothermMax.setText(numberFormat.format(span.getIsothermMax()));
                binding.isothermMin.setText(numberFormat.format(span.getIsothermMin()));
            }
            view.setActivated(true);
        }
    }

    /**
     * On done: clear focus, hide the keyboard and refresh the labels from the span
     * @param textView
     * @param actionId
     * @param keyEvent
     * @return
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        // Only the done action is handled. The method returns false in every case, so the TextView
        // still runs its own handling for the action.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            // Clearing focus matters because updateLabelsAndHandles skips a focused label; the
            // refresh below can then rewrite it in canonical format.
            textView.clearFocus();
            InputMethodManager imm = (InputMethodManager) textView.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }
            TemperatureSpan span = spanRef.get();
            if (span != null)
            {
                // Restores the span's own range, which also overwrites paletteMin and paletteMax
                // and reformats both labels.
                onSpanChange(span.getSpanMinTemperature(), span.getSpanMaxTemperature());
            }
        }
        return false;
    }

    private void onCancelAlarmClick(DialogInterface dialogInterface, int i)
    {
        // Chosen as the positive action when the toggle was checked at dialog creation; it
        // unchecks the toggle and turns the span alarm off.
        binding.isothermAlarmToggle.setChecked(false);
        spanRef.get().setIsothermAlarmActive(false);
    }

    private void onSetAlarmClick(DialogInterface dialogInterface, int i)
    {
        // Chosen when the toggle was unchecked at dialog creation; it checks the toggle and turns
        // the span alarm on.
        binding.isothermAlarmToggle.setChecked(true);
        spanRef.get().setIsothermAlarmActive(true);
    }

    /**
     * Creates and shows the alarm select dialog
     * @param view
     * @param event
     * @return
     */
    private boolean onAlarmButtonTouch(View view, MotionEvent event)
    {
        // The dialog opens on finger release only, and that event is consumed; every other action
        // returns false.
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // Pre-checks the dialog items from the current selection by ordinal.
            boolean[] selected = new boolean[AlarmAction.values().length];
            for(AlarmAction action : getSelectedIsothermAlarmActions())
            {
                selected[action.ordinal()] = true;
            }
            AlertDialog.Builder alarmDialog = new AlertDialog.Builder(getContext()).setMultiChoiceItems(R.array.alarm_options, selected, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i, boolean b)
                {
                    // Each checkbox change goes straight into selectedAlarmActions, even when the
                    // dialog is later dismissed without pressing its button.
                    AlarmAction action = AlarmAction.values()[i];
                    if(b)
                    {
                        selectedAlarmActions.add(action);
                    }else
                    {
                        selectedAlarmActions.remove(action);
                    }
                }
            });

            // Label and handler are fixed when the dialog opens: a checked toggle offers cancel,
            // an unchecked one offers set.
            alarmDialog.setPositiveButton(binding.isothermAlarmToggle.isChecked() ? R.string.cancel_alarm : R.string.set_alarm, binding.isothermAlarmToggle.isChecked() ?
                    this::onCancelAlarmClick
                    : this::onSetAlarmClick
            );

            alarmDialog.setTitle(getContext().getString(R.string.isotherm_alarm)).setIcon(binding.isothermAlarmToggle.isChecked() ? R.drawable.ic_notifications_active_white : R.drawable.ic_notifications_none_white);
            alarmDialog.create().show();
            return true;
        }
        return false;
    }

    /**
     * Marks the selected isotherm color in the recycle view
     * @param span
     */
    private void updateColorSelection(TemperatureSpan span)
    {
        // The old position is notified before the index changes and the new one after, because
        // onBindViewHolder derives the selected state from selectedIsothermColor; both items must
        // rebind.
        RecyclerView.Adapter adapter = binding.isothermColors.getAdapter();
        if(adapter != null) adapter.notifyItemChanged(selectedIsothermColor);
        selectedIsothermColor = span.getIsothermColor().ordinal();
        if(adapter != null) adapter.notifyItemChanged(selectedIsothermColor);
    }

    /**
     * Update the max/min text labels and position their containers along the scale image
     * @param span reference to active TemperatureSpan being used by the parent screen
     * @param spanMax value shown in the max label
     * @param spanMin value shown in the min label
     */
    private void updateLabelsAndHandles(TemperatureSpan span, double spanMax, double spanMin)
    {
        // This runs from a post, so visibility is checked when it executes, not when it was
        // queued.
        if (span == null || getVisibility() != VISIBLE) return;

        // A focused label is left alone so typing is not overwritten. The watcher is detached
        // around setText so the formatted value is not pushed back to the span as an edit.
        if(!binding.maxText.hasFocus())
        {
            binding.maxText.removeTextChangedListener(maxTextWatcher);
            binding.maxText.setText(numberFormat.format(spanMax));
            binding.maxText.addTextChangedListener(maxTextWatcher);
        }

        if(!binding.minText.hasFocus())
        {
            binding.minText.removeTextChangedListener(minTextWatcher);
            binding.minText.setText(numberFormat.format(spanMin));
            binding.minText.addTextChangedListener(minTextWatcher);
        }

        // Only the sliding-label layout moves the boxes; in the alarm layout they stay where their
        // constraints put them.
        if(!this.alarmEnabled)
        {
            //pin boxes to top and bottom of image if overflowing to enforce canvas bounds

            double sceneMax = span.getSceneMaxTemperature();
            double sceneMin = span.getSceneMinTemperature();
            int imageHeight = binding.irScaleImage.getHeight();
            // Pixels per degree of the scene range; for example, a 300 px image over a 20 to 50
            // degree scene gives 10.
            double scale = imageHeight / (sceneMax - sceneMin);

            // Distance from the image top to paletteMax, kept at least half a label height;
            // paletteMax 45 gives (50 - 45) * 10 = 50, and with a 40 px label max(20, 50) = 50.
            double maxTextY = Math.max(binding.maxText.getHeight() / 2, (sceneMax - paletteMax) * scale);
            // Distance from the top to paletteMin, capped at one label height above the bottom;
            // paletteMin 25 gives 300 - 50 = 250, and min(260, 250) = 250.
            double minTextY = Math.min(imageHeight - binding.minText.getHeight(), imageHeight - (paletteMin - sceneMin) * scale);

            // Subtracts half the label height so the label centre sits on the computed point, for
            // example 50 - 20 = 30 px; the halves use integer division.
            binding.maxLinearLayout.setTranslationY((float)maxTextY - (binding.maxText.getHeight() / 2));
            binding.minLinearLayout.setTranslationY((float)minTextY - (binding.minText.getHeight() / 2));
        }
    }

    /**
     * Copy the span gradient into the UI linear gradient
     */
    private void refreshGradientImage()
    {
        // Reached through post, so the ImageView is updated on the view's thread.
        binding.irScaleImage.setImageBitmap(gradientBitmap);
    }

    /**
     * Show isotherm panel in on state
     */
    private void showIsothermPanel()
    {
        // The range from the fields is applied before the switch is checked; if the switch was
        // off, its listener applies the same range a second time.
        applyIsothermRange();
        binding.isothermEnableSwitch.setChecked(true);
        binding.isothermGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Copy the current palette data onto the gradient bitmap
     * @param span reference to the current TemperatureSpan the parent is bound to
     */
    private void loadGradientColors(TemperatureSpan span)
    {
        // The span paints the current palette into the shared bitmap; only the ImageView update is
        // posted.
        span.getSpanColor(gradientBitmap);
        post(this::refreshGradientImage);
    }

    /**
     * Apply new tint colors to the isotherm color selectors
     * @param color1
     * @param color2
     */
    private void setPaletteTintColors(int color1, int color2)
    {
        // Stored so that holders bound later get the same tint in onBindViewHolder.
        paletteColor1 = color1;
        paletteColor2 = color2;
        post(new Runnable() {
            @Override
            public void run() {
                // Only holders for positions 0 and 1 that exist now are tinted here; the others
                // pick the tint up when they are bound.
                RecyclerView rv = binding.isothermColors;
                RecyclerView.ViewHolder v1 = rv.findViewHolderForAdapterPosition(0);
                if (v1 != null)
                {
                    ((ImageView) v1.itemView).setImageTintList(ColorStateList.valueOf(color1));
                }
                RecyclerView.ViewHolder v2 = rv.findViewHolderForAdapterPosition(1);
                if (v2 != null)
                {
                    ((ImageView) v2.itemView).setImageTintList(ColorStateList.valueOf(color2));
                }
            }
        });
    }

    /**
     * Disable the isotherm filter.
     * The set min and max values are kept in the text boxes so they can be re-enabled
     */
    void disableIsotherm()
    {
        // The field text and color choice are kept; only the span isotherm and the alarm toggle
        // change.
        TemperatureSpan span = spanRef.get();
        span.removeIsotherm();
        binding.isothermAlarmToggle.setEnabled(false);
    }

    /**
     * Enable the isotherm filter with the set parameters, falling back to defaults for unreadable values
     */
    void applyIsothermRange()
    {
        // Each field is parsed on its own. A field that fails is replaced by its default, and its
        // text is rewritten so the field shows the value that was used.
        TemperatureSpan span = spanRef.get();
        double min, max;
        try {
            min = parseTemperature(binding.isothermMin.getText());
        } catch (NumberFormatException nfe)
        {
            min = getDefaultIsothermMin();
            binding.isothermMin.setText(numberFormat.format(min));
        }
        try {
            max = parseTemperature(binding.isothermMax.getText());
        } catch (NumberFormatException nfe)
        {
            max = getDefaultIsothermMax();
            binding.isothermMax.setText(numberFormat.format(max));
        }
        // The color comes from the list selection, not from the span.
        span.setIsothermRange(min, max, TemperatureSpan.IsothermColor.values()[selectedIsothermColor]);
        binding.isothermAlarmToggle.setEnabled(true);
    }

    /**
     * Reads a temperature written in the fields' number format, e.g. "23,5" with a decimal comma
     * @param text field text
     * @return the value
     * @throws NumberFormatException when the text does not start with a number
     */
    private double parseTemperature(CharSequence text)
    {
        // The ParsePosition form returns null instead of throwing and reads only the leading
        // number, so "12x" gives 12 and an empty field gives null.
        Number value = numberFormat.parse(text.toString(), new ParsePosition(0));
        // Turns an unreadable value into NumberFormatException so callers need to catch only one
        // type.
        if (value == null) throw new NumberFormatException(text.toString());
        return value.doubleValue();
    }

    /**
     * Collapses the isotherm panel.
     */
    public void hideIsothermPanel()
    {
        // Hides the group immediately, without the fade used when opening.
        binding.isothermGroup.setVisibility(View.GONE);
    }

    /**
     * Gets the default isotherm max value: the active isotherm max, else two thirds up the scene range
     * @return
     */
    double getDefaultIsothermMax()
    {
        TemperatureSpan span = spanRef.get();
        // With no active isotherm, a 20 to 50 degree scene gives 20 + 2/3 * 30 = 40.
        return span.getIsothermActive() ? span.getIsothermMax() : span.getSceneMinTemperature() + (0.6666666666666666 * (span.getSceneMaxTemperature() - span.getSceneMinTemperature()));
    }

    /**
     * Gets the default isotherm min value: the active isotherm min, else one third up the scene range
     * @return
     */
    double getDefaultIsothermMin()
    {
        TemperatureSpan span = spanRef.get();
        // With no active isotherm, a 20 to 50 degree scene gives 20 + 30 / 3 = 30.
        return span.getIsothermActive() ? span.getIsothermMin() : span.getSceneMinTemperature() + ((span.getSceneMaxTemperature() - span.getSceneMinTemperature()) / 3);
    }

    /**
     * Return the selected isotherm alarm actions
     * @return
     */
    public EnumSet<AlarmAction> getSelectedIsothermAlarmActions()
    {
        // Returns the live set, so callers see dialog changes and their own changes reach the
        // dialog.
        return selectedAlarmActions;
    }

    private void initView(AttributeSet attrs, int defStyle)
    {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AttrIds.irScaleView, defStyle, 0);
        // The attribute is negated, so leaving it unset yields alarmEnabled true.
        alarmEnabled = !typedArray.getBoolean(0, false);
        typedArray.recycle();
        labelPaint = new TextPaint();
        labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        settingsManager = SettingsManager.getInstance(getContext());
        // Grouping stays at the locale default, so 1234.5 may show as "1,234.5", and 23 shows as
        // "23.0" because of the one-digit minimum.
        numberFormat = NumberFormat.getInstance();// Use locale default.
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        // Because a root is passed, inflate attaches the children to this view and returns this
        // view itself, so the touch listener below gets every touch on the scale.
        View layout = View.inflate(getContext(), R.layout.ir_scale_view, this);
        layout.setOnTouchListener(
                new OnTouchListener() {
                    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
                            new ScaleGestureDetector.SimpleOnScaleGestureListener()
                            {
                                @Override
                                public boolean onScale(ScaleGestureDetector detector)
                                {
                                    TemperatureSpan span = spanRef.get();
                                    // The vertical pinch distance change divided by three becomes
                                    // the degrees added at each end; spreading by 30 px widens the
                                    // range by 10 degrees at the top and bottom.
                                    double factor = (detector.getCurrentSpanY() - detector.getPreviousSpanY()) / 3.0F;
                                    double min = paletteMin - factor;
                                    double max = paletteMax + factor;
                                    span.setPaletteTemperatureSpan(min, max);
                                    // The watchers stay attached here, so each setText also runs
                                    // TemperatureTextWatcher, which parses the one-decimal text
                                    // and updates paletteMax or paletteMin and the span again.
                                    binding.maxText.setText(numberFormat.format(max));
                                    binding.minText.setText(numberFormat.format(min));
                                    return true;
                                }
                                @Override
                                public boolean onScaleBegin(ScaleGestureDetector detector)
                                {
                                    return super.onScaleBegin(detector);
                                }

                                @Override
                                public void onScaleEnd(ScaleGestureDetector detector)
                                {

                                }
                            });
                    //gesture detector for double tap and gradient handle dragging
                    private GestureDetector gestureDetector = new GestureDetector(getContext(),
                            new GestureDetector.SimpleOnGestureListener()
                            {
                                // Set in onDown and read by onScroll for the rest of the same
                                // gesture.
                                private boolean inMaxArea, inMinArea;

                                @Override
                                public boolean onDoubleTap(MotionEvent e)
                                {
                                    // A double tap hands the range back to the span's automatic
                                    // adjustment.
                                    spanRef.get().setAutoAdjust(true);
                                    return true;
                                }

                                /**
                                 * Determine which area the down event is over so we know what to scroll
                                 * @param e
                                 * @return
                                 */
                                @Override
                                public boolean onDown(MotionEvent e)
                                {
                                    //ascertain if down event is in a range that the user can drag the palette
                                    float yPos = e.getY() - getPaddingTop();
                                    // The hit zones use each box's current Y, including the
                                    // translation set by updateLabelsAndHandles, widened by 8 px
                                    // on both sides; a box at 30 that is 40 tall accepts touches
                                    // between 22 and 78.
                                    float maxTextY = binding.maxLinearLayout.getY();
                                    float minTextY = binding.minLinearLayout.getY();
                                    inMaxArea = yPos > maxTextY - 8 && yPos < maxTextY + binding.maxLinearLayout.getHeight() + 8;

                                    // The max zone wins when the two zones overlap.
                                    inMinArea = !inMaxArea && yPos > minTextY - 8 && yPos < minTextY + binding.minLinearLayout.getHeight() + 8;

                                    return true;
                                }

                                @Override
                                public boolean onSingleTapUp(MotionEvent e)
                                {
                                    // A single tap is not reported as handled.
                                    return false;
                                }

                                /**
                                 * Dismiss panel on fling to the right
                                 * @param e1
                                 * @param e2
                                 * @param velocityX
                                 * @param velocityY
                                 * @return
                                 */
                                @Override
                                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                                {
                                    ViewConfiguration config = ViewConfiguration.get(getContext());
                                    // The horizontal speed is taken as a fraction of the maximum
                                    // fling speed. With a maximum of 8000 px/s, a fling of 3000
                                    // right and 500 vertical gives 0.375, which is more than 0.33,
                                    // and 1500 is below 3000, so the view is hidden.
                                    double speed = velocityX / config.getScaledMaximumFlingVelocity();
                                    if(speed > 0.33 && velocityX > velocityY * 3)
                                    {
                                        // Going gone also runs onVisibilityChanged, which removes
                                        // this view from the span listeners.
                                        setVisibility(GONE);
                                    }
                                    return super.onFling(e1, e2, velocityX, velocityY);
                                }

                                @Override
                                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
                                {

                                    // Sensitivity below is pixels per scene degree, as in
                                    // updateLabelsAndHandles.
                                    TemperatureSpan span = spanRef.get();
                                    //drag range limits
                                    double max = span.getSceneMaxTemperature(), min = span.getSceneMinTemperature();
                                    //pixels per degree
                                    double sensitivity = (binding.irScaleImage.getHeight() / (max - min));

                                    // distanceY is positive when the finger moves up, so moving 10
                                    // px up at 10 px per degree raises the grabbed end by 1
                                    // degree; a drag outside both boxes shifts the whole range.
                                    if(inMaxArea)
                                    {
                                        paletteMax += distanceY / sensitivity;
                                    }else if(inMinArea)
                                    {
                                        paletteMin += distanceY / sensitivity;
                                    }else
                                    {
                                        paletteMin += distanceY / sensitivity;
                                        paletteMax += distanceY / sensitivity;
                                    }

                                    //update the local range for onSpanChange to use
                                    span.setPaletteTemperatureSpan(paletteMin, paletteMax);
                                    // Stores the dragged range at once and moves the labels
                                    // without waiting for the span to report back.
                                    onSpanChange(paletteMin, paletteMax);
                                    return true;
                                }
                            });
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        //if focus is lost while editing, apply current values to local textbox data
                        binding.maxText.clearFocus();
                        // Any touch on the scale clears focus from both labels, so they can be
                        // refreshed by updateLabelsAndHandles again.
                        binding.minText.clearFocus();
                        // Both detectors see every event, but only the gesture detector's result
                        // decides whether the touch is consumed.
                        scaleDetector.onTouchEvent(motionEvent);
                        return gestureDetector.onTouchEvent(motionEvent);
                    }
                });
        //call here after init is done
        updateTextMetrics();
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Binding is created here because the children added in initView exist only from this
        // point.
        binding = IsothermMenuBinding.bind(this);
        binding.irScaleImage.setClipToOutline(true);
        //remove alarms and related button if component is configured not to use them
        if(!alarmEnabled)
        {
            // When alarms are off, the toggle is taken out of its parent; binding still refers to
            // it, so later calls on it remain harmless.
            ViewManager vm = (ViewManager)binding.isothermAlarmToggle.getParent();
            vm.removeView(binding.isothermAlarmToggle);
        }

        //configure isotherm filter off flag
        if(!(FeatureFlag.getEnabledFlags().contains(FeatureFlag.Isotherm)))
        {
            // With the Isotherm feature flag off, only the toggle is hidden and none of the
            // isotherm listeners below are installed.
            binding.isothermToggle.setVisibility(GONE);
        }else
        {
            binding.isothermMax.setOnTouchListener(new OnTouchListener() {
                // A vertical drag on a field moves that isotherm edge through
                // IsothermDragListener.
                GestureDetector gestureDetector = new GestureDetector(getContext(), new IsothermDragListener(IsothermDragListener.ISOTHERM_MAX));
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });

            binding.isothermMin.setOnTouchListener(new OnTouchListener() {
                GestureDetector gestureDetector = new GestureDetector(getContext(), new IsothermDragListener(IsothermDragListener.ISOTHERM_MIN));
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });

            binding.isothermEnableSwitch.setOnCheckedChangeListener(this::onIsothermSwitched);
            binding.isothermToggle.setOnClickListener(this::onIsothermButtonClick);

            // Shared by both isotherm fields: when both parse, the span range is replaced with the
            // current span color, but only while an isotherm is active; incomplete input is
            // ignored.
            TextWatcher watcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    try
                    {
                        double min = parseTemperature(binding.isothermMin.getText());
                        double max = parseTemperature(binding.isothermMax.getText());
                        TemperatureSpan span = spanRef.get();
                        if(span.getIsothermActive())
                        {
                            span.setIsothermRange(min, max, span.getIsothermColor());
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        return;
                    }
                }
            };

            binding.isothermMin.addTextChangedListener(watcher);
            binding.isothermMax.addTextChangedListener(watcher);
        }

        // Each watcher is keyed by the view id it guards; they are attached in onAttachedToWindow
        // and detached during programmatic updates.
        maxTextWatcher = new TemperatureTextWatcher(binding.maxText.getId());
        minTextWatcher = new TemperatureTextWatcher(binding.minText.getId());

        TextView.OnEditorActionListener editorActionListener = this::onEditorAction;
        binding.minText.setOnEditorActionListener(editorActionListener);
        binding.maxText.setOnEditorActionListener(editorActionListener);

        if(alarmEnabled)
        {
            //reset constraints because the min status text box is the top anchor in the alarm configuration view
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)binding.minLinearLayout.getLayoutParams();
            // Switches the min box from a top anchor to the parent bottom for the alarm layout.
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            binding.minLinearLayout.setLayoutParams(params);
            //attach trigger listener
            binding.isothermAlarmToggle.setOnTouchListener(this::onAlarmButtonTouch);
        }

        //configure arrow placement
        binding.minLinearLayout.findViewById(R.id.arrow_copy).setVisibility(alarmEnabled ? GONE : VISIBLE);
        // The pointer arrows are shown only in the sliding-label layout.
        binding.maxLinearLayout.findViewById(R.id.arrow).setVisibility(alarmEnabled ? GONE : VISIBLE);

        // Vertical list with one item per IsothermColor value.
        RecyclerView colorList = binding.isothermColors;
        colorList.setLayoutManager(new LinearLayoutManager(getContext()));
        colorList.setHasFixedSize(true);
        colorList.setAdapter(new RecyclerView.Adapter<IsothermColorHolder>()
        {

            {
                // Stable ids are the positions, which the click handler turns back into a color
                // index.
                setHasStableIds(true);
            }

            @Override
            public int getItemCount()
            {
                return TemperatureSpan.IsothermColor.values().length;
            }

            @Override
            public long getItemId(int position)
            {
                return Long.valueOf(position);
            }

            @Override
            public int getItemViewType(int position)
            {
                // A distinct view type per position means RecyclerView never reuses one position's
                // holder for another.
                return position;
            }

            @Override
            public void onBindViewHolder(@NonNull IsothermColorHolder holder, int position)
            {
                // The holder's own adapter position is used in place of the passed argument.
                position = holder.getAdapterPosition();
                TemperatureSpan.IsothermColor color = TemperatureSpan.IsothermColor.values()[position];
                Drawable drawable;
                int paletteColor = color.getColor();
                Log.d("ISOTHERM", "Position: " + position + " color:" + Color.valueOf(paletteColor).toString());
                // A color of 0 marks a palette-derived entry: position 0 gets the first icon and
                // paletteColor1, and every other position gets the second icon and paletteColor2.
                if (paletteColor != 0)
                {
                    drawable = new ColorDrawable(paletteColor);
                }else
                {
                    int drawableId = position == 0 ? R.drawable.ic_palette_color_1 : R.drawable.ic_palette_color_2;
                    drawable = getResources().getDrawable(drawableId, getContext().getTheme());
                    ImageView img = holder.imageView;
                    int tint = position == 0 ? paletteColor1 : paletteColor2;
                    img.setImageTintList(ColorStateList.valueOf(tint));

                }
                holder.imageView.setImageDrawable(drawable);
                // The selected state drives the background tint list set in onCreateViewHolder.
                holder.imageView.setSelected(selectedIsothermColor == position);
            }

            @NonNull
            @Override
            public IsothermColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
            {
                ImageView img = new ImageView(getContext());
                img.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The item id equals the position, so toIntExact gives the color index
                        // directly.
                        final long id = colorList.findContainingViewHolder(v).getItemId();
                        try
                        {
                            RecyclerView.Adapter adapter = binding.isothermColors.getAdapter();
                            // Uses the same old-then-new notification pattern as
                            // updateColorSelection.
                            if(adapter != null) adapter.notifyItemChanged(selectedIsothermColor);
                            selectedIsothermColor = Math.toIntExact(id);
                            if(adapter != null) adapter.notifyItemChanged(selectedIsothermColor);
                            v.setSelected(true);
                            TemperatureSpan span = spanRef.get();
                            // When an isotherm is active, the range is reapplied with the new
                            // color. If a field fails to parse, the new selection stays but the
                            // span keeps its old color.
                            if (span.getIsothermActive())
                            {
                                span.setIsothermRange(parseTemperature(binding.isothermMin.getText()),
                                        parseTemperature(binding.isothermMax.getText()),
                                        TemperatureSpan.IsothermColor.values()[Math.toIntExact(id)]);
                            }
                        }catch (NumberFormatException nexc)
                        {

                        }
                    }
                });
                Resources res = getContext().getResources();
                // Items are 42 dp circles with 6 dp margins; at density 2 that is 84 px, with 12
                // px side margins and 6 px vertical margins and padding.
                int diameter = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, res.getDisplayMetrics());
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(diameter, diameter);
                int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, res.getDisplayMetrics());

                params.setMargins(margin, margin / 2, margin, margin / 2);
                img.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
                img.setLayoutParams(params);
                img.setClipToOutline(true);
                img.setAlpha(0.8F);
                img.setBackgroundColor(Color.WHITE);
                // The first matching state wins, so pressed overrides selected and the empty set
                // is the fallback.
                int[][] states = new int[][]
                {
                        new int[]{ android.R.attr.state_pressed},
                        new int[] { android.R.attr.state_selected},
                        new int[0],
                };

                int[] colors = new int[]
                {
                        res.getColor(R.color.color_accent_subtle, getContext().getTheme()),
                        Color.WHITE,
                        res.getColor(R.color.btn_shade, getContext().getTheme())
                };

                img.setBackgroundTintList(new ColorStateList(states, colors));

                return new IsothermColorHolder(img);
            }
        });
    }

    /**
     * Bind the Bitmap displayed in the scale view to the provided TemperatureSpan for color changes
     * and update draw and isotherm color data
     * @param span TemperatureSpan to bind
     */
    public void setTemperatureSpan(TemperatureSpan span)
    {
        // Only the reference is replaced here; registration as a span listener happens in
        // onVisibilityChanged.
        spanRef = new WeakReference<>(span);

        // The bitmap is sized once. Before layout the height is 0, so it starts at 256 rows and
        // keeps that size for later spans.
        if (gradientBitmap == null)
        {
            int height = binding.irScaleImage.getHeight();
            gradientBitmap = Bitmap.createBitmap(1, Math.max(height, 256), Bitmap.Config.ARGB_8888);
        }

        // Pulls the span's current range into paletteMin and paletteMax and the labels.
        onSpanChange(span.getSpanMinTemperature(), span.getSpanMaxTemperature());

        if(span.getIsothermActive())
        {
            // Posted so that the panel opens after any pending layout pass.
            post(this::showIsothermPanel);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The label watchers are active only while the view is in a window.
        binding.maxText.addTextChangedListener(maxTextWatcher);
        binding.minText.addTextChangedListener(minTextWatcher);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        binding.maxText.removeTextChangedListener(maxTextWatcher);
        binding.minText.removeTextChangedListener(minTextWatcher);
        // The span lets go of a view that has left its window. onVisibilityChanged adds it again
        // when it is attached.
        TemperatureSpan span = spanRef.get();
        // The span may already be gone, since it is held only weakly.
        if (span != null)
        {
            span.removeSpanChangeListener(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // After a size change the labels are placed again for the new image height, using the
        // stored range.
        if(changed) onSpanChange(paletteMin, paletteMax);
    }

    @Override
    public void onPaletteChange()
    {
        TemperatureSpan span = spanRef.get();
        if (span != null)
        {
            List<Integer> colors = span.getPaletteIsothermColors();
            // The first two palette colors tint selectors 0 and 1, so the list must hold at least
            // two entries.
            setPaletteTintColors(colors.get(0), colors.get(1));
            loadGradientColors(span);
            post(() -> updateColorSelection(span));
        }
    }

    /**
     * Hold the current palette max and min values and refresh the gradient and labels
     * @param min palette minimum
     * @param max palette maximum
     */
    @Override
    public void onSpanChange(double min, double max)
    {
        // Stored before anything is posted, so the drag and layout code read the new range at
        // once.
        paletteMin = min;
        paletteMax = max;
        TemperatureSpan span = spanRef.get();
        if (getVisibility() == VISIBLE && span != null)
        {
            // The gradient is refilled only when the view is visible and a span is present.
            loadGradientColors(span);
        }
        // Always posted; updateLabelsAndHandles checks span and visibility again when it runs.
        post(() -> updateLabelsAndHandles(span, max, min));
    }

    @Override
    public void onSpanLockChange(boolean locked)
    {
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        TemperatureSpan span = spanRef.get();
        // Tests this view's own visibility, since this callback also fires when an ancestor
        // changes. Becoming visible registers with the span and redraws from the stored range.
        if (getVisibility() == View.VISIBLE)
        {
            if (span != null)
            {
                span.addSpanChangeListener(this);
            }
            onSpanChange(paletteMin, paletteMax);
        } else
        {
            if (span != null)
            {
                span.removeSpanChangeListener(this);
            }
        }
    }

    /**
     * Written on touch down only.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The touch listener from initView runs first and consumes the gesture from its down
        // event, so this method is reached only when that listener returns false. It records the
        // first pointer on down and returns false in every case.
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            default:
                return false;
        }
        return false;
    }

    private class IsothermDragListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Edge codes; ISOTHERM_MAX drags the upper bound and ISOTHERM_MIN the lower one.
         */
        public static final int ISOTHERM_MAX = 1;
        public static final int ISOTHERM_MIN = 0;
        int edge;
        IsothermDragListener(int edge)
        {
            this.edge = edge;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            TemperatureSpan span = spanRef.get();
            boolean hasScrolled = true;
            // Only mostly vertical scrolls move an edge; other scrolls fall through to the default
            // handler.
            if (Math.abs(distanceY) > Math.abs(distanceX))
            {
                double oldValue, newValue;
                // The opposite edge acts as the limit. Dragging max with min 30, max 40 and 10 px
                // per degree down by 150 px gives 40 - 15 = 25, which is raised to 30.
                oldValue = edge == ISOTHERM_MAX ? span.getIsothermMin() : span.getIsothermMax();
                double max = span.getSceneMaxTemperature(), min = span.getSceneMinTemperature();
                double sensitivity = (binding.irScaleImage.getHeight() / (max - min));
                if(edge == ISOTHERM_MAX)
                {
                    newValue = Math.max(oldValue, span.getIsothermMax() + distanceY / sensitivity);
                }else
                {
                    newValue = Math.min(oldValue, span.getIsothermMin() + distanceY / sensitivity);
                }
                // The span changes only while the isotherm is active. The field text is always
                // updated, and that also triggers the shared field watcher.
                if(span.getIsothermActive()) span.setIsothermRange(edge == ISOTHERM_MAX ? oldValue : newValue,
                        edge == ISOTHERM_MAX ? newValue : oldValue,
                        span.getIsothermColor());
                (edge == ISOTHERM_MAX ? binding.isothermMax : binding.isothermMin).setText(numberFormat.format(newValue));
            } else
            {
                hasScrolled = super.onScroll(e1, e2, distanceX, distanceY);
            }
            return hasScrolled;
        }
    }

    /**
     * Update TemperatureSpan Max and Min values as text box payload is changed
     */
    private class TemperatureTextWatcher implements TextWatcher
    {
        /**
         * Compared against R.id.maxText and R.id.minText to decide which end of the range an edit
         * sets.
         */
        private int fieldId;

        TemperatureTextWatcher(int fieldId)
        {
            this.fieldId = fieldId;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        /**
         * applies user text input to the temperature span
         * @param editable
         */
        @Override
        public void afterTextChanged(Editable editable)
        {
            // A lone minus sign is kept, so a negative value can be typed digit by digit. Any
            // other text that does not parse is cleared.
            TemperatureSpan span = spanRef.get();
            if(span == null) return;

            double max,  min;

            try
            {
                // Read in the locale's format, as the field shows it. For example, "1,234.5", or
                // "1.234,5" with a decimal comma. Text that is no number throws and is cleared.
                double newVal = parseTemperature(editable);
                // An edited max never goes below the span min; with a span min of 20, typing 15
                // gives 20.
                if (fieldId == R.id.maxText)
                {
                    min = span.getSpanMinTemperature();
                    max = Math.max(newVal, min);
                    paletteMax = max;
                } else if (fieldId == R.id.minText)
                {
                    // An edited min never goes above the span max; with a span max of 40, typing
                    // 45 gives 40.
                    max = span.getSpanMaxTemperature();
                    min = Math.min(newVal, max);
                    paletteMin = min;
                } else
                {
                    // For any other id, the span's existing range is applied again unchanged.
                    max = span.getSpanMaxTemperature();
                    min = span.getSpanMinTemperature();
                }
                span.setPaletteTemperatureSpan(min, max);
            } catch (NumberFormatException num)
            {
                // A lone minus sign is the start of a negative value, so it stays for the digits.
                if (!"-".contentEquals(editable)) editable.clear();
            }
        }
    }
}
