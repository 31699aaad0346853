/*
 * A titled setting that holds a number as a string padded to at least two digits. The number is
 * edited by tapping digits on a NumberDialer. When collapsed, the row shows the value through the
 * XML format string. When expanded, it shows the dialer and a presenter view. Attributes are read
 * in the constructor, and views are bound in onFinishInflate, which ends collapsed. setValue is
 * the single path that changes the value. It refreshes both views and then notifies the listener.
 */
package com.zentetor.monarch.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.myflir.R;

import app.attrs.AttrIds;

public class TimelapseDialerSetting extends LinearLayout implements NumberDialer.NumberChangeListener, View.OnClickListener {
  private String value;
  private int maxValue;
  private NumberDialer dialer;
  private ValuePresenter presenter;
  private ValueChangeListener changeListener;
  private ImageView expandIcon;
  private TextView formattedValueView;

  private String title, unit, valueFormat;

  public TimelapseDialerSetting(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public interface ValueChangeListener {
    void onValueChanged(TimelapseDialerSetting dialerSetting);
  }

  private String combine(long digit, String current) {
    // Integer.valueOf drops a leading zero, so current "05" with digit 3 gives "53".
    return "" + Integer.valueOf(current) + digit;
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    // Index 0 is the value format, 1 the title, 2 the maximum (default 90) and 3 the unit.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AttrIds.timelapseDialerSetting, 0, 0);
    title = typedArray.getString(1);
    unit = typedArray.getString(3);
    maxValue = typedArray.getInt(2, 90);
    valueFormat = typedArray.getString(0);
    typedArray.recycle();
  }

  private void animateTo(int newValue) {
    // Each animation frame goes through setValue, so the change listener fires once per
    // intermediate value.
    ValueAnimator va = ValueAnimator.ofInt(getIntValue(), newValue);
    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        setValue(String.valueOf(animation.getAnimatedValue()));
      }
    });
    va.start();
  }

  @Override
  public void onNumberSelected(int number) {
    // The dialer reports its zero key as 10.
    if (number == 10) {
      number = 0;
    }
    String curVal = getValue();

    // With maxValue 90: "05" then 3 gives 53, which is in range, so the value becomes "53". "53"
    // then 7 gives 537, which is too big, so the value becomes "7", shown as "07". "00" then 4
    // gives 4, which is below 10, so the value becomes "4", shown as "04".
    int combined = Integer.valueOf(combine(number, curVal));
    if (combined >= 10 && combined <= maxValue) {
      // append the number to the current value
      curVal = combine(number, curVal);
    } else  {
      curVal = String.valueOf(number);
    }

    setValue(curVal);
  }

  public void collapse() {
    dialer.onCollapse();
    dialer.setVisibility(GONE);
    presenter.setVisibility(INVISIBLE);
    formattedValueView.setVisibility(VISIBLE);
  }

  public void expand() {
    dialer.setVisibility(VISIBLE);
    dialer.onExpand();
    presenter.setVisibility(VISIBLE);
    formattedValueView.setVisibility(GONE);
  }

  public boolean isDialerShown() {
    // isShown also requires every ancestor to be visible, not just the dialer.
    return dialer.isShown();
  }

  public int getIntValue() {
    return Integer.valueOf(value);
  }

  public String getValue() {
    return value;
  }

  public void toggle() {
    if (isDialerShown()) {
      collapse();
    } else {
      expand();
    }
  }

  public void animateToggle() {
    final AnimatorSet expand;

    // Swaps the presenter and the formatted text, fading in whichever becomes visible over 250 ms
    // and turning the icon to 0 or -180 degrees. The dialer's own visibility is not changed here.
    if (presenter.isShown()) {
      presenter.setVisibility(GONE);
      formattedValueView.setVisibility(VISIBLE);
      formattedValueView.setAlpha(0);

      ObjectAnimator textFade = ObjectAnimator.ofFloat(formattedValueView, "alpha", 1);
      ObjectAnimator rotation = ObjectAnimator.ofFloat(expandIcon, "rotation", 0);

      expand = new AnimatorSet();
      expand.playTogether(textFade, rotation);
    } else {
      formattedValueView.setVisibility(GONE);
      presenter.setVisibility(VISIBLE);
      presenter.setAlpha(0);

      ObjectAnimator textFade = ObjectAnimator.ofFloat(presenter, "alpha", 1);
      ObjectAnimator rotation = ObjectAnimator.ofFloat(expandIcon, "rotation", -180);

      expand = new AnimatorSet();
      expand.playTogether(textFade, rotation);
    }

    expand.setDuration(250);
    expand.start();
  }

  @Override public void onClick(View v) {
    // Tapping the presenter counts the value down to 0.
    animateTo(0);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    dialer = findViewById(R.id.dialer);
    dialer.setNumberChangeListener(this);

    presenter = findViewById(R.id.presenter);
    presenter.setUnit(unit);
    presenter.setOnClickListener(this);

    expandIcon = findViewById(R.id.expand);

    formattedValueView = findViewById(R.id.formattedValue);

    TextView titleView = findViewById(android.R.id.title);
    titleView.setText(title);

    // Must come after every view above is bound, since collapse uses the dialer, presenter and
    // text view.
    collapse();
  }

  public void setChangeListener(ValueChangeListener changeListener) {
    this.changeListener = changeListener;
  }

  public void setValue(String v) {
    // A non-numeric string throws NumberFormatException here.
    int number = Integer.valueOf(v);
    // pad single digits with a leading zero
    if (number < 10) {
      // "7" becomes "07". Values of 10 or more are stored exactly as given.
      v = "0" + number;
    }
    value = v;
    formattedValueView.setText(String.format(valueFormat, v));
    presenter.setValue(getValue());

    if (changeListener != null) {
      changeListener.onValueChanged(this);
    }
  }
}
