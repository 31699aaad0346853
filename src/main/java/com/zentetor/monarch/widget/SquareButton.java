/*
 * Button whose height follows its width.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SquareButton extends Button {
  public SquareButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width spec is passed as the height spec, so both sides are measured against the same
    // constraint.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }
}
