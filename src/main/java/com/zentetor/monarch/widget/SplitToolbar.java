/*
 * Toolbar that gives its action menu view the full toolbar width.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class SplitToolbar extends Toolbar {
  public SplitToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public void addView(View child, ViewGroup.LayoutParams params) {
    if (child instanceof ActionMenuView) {
      // Only the menu view is widened, and other children keep their own params. The params object
      // passed in is changed in place.
      params.width = LayoutParams.MATCH_PARENT;
    }
    super.addView(child, params);
  }
}
