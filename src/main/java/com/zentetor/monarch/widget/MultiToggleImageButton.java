/*
 * Keeps an integer state mirrored into the drawable's image level. A click moves to the next
 * state, wrapping modulo the level-list's child count, before the normal click handling runs.
 * setState sets the state directly and tells the listener only when asked.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.graphics.drawable.DrawableContainer;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button with several states, such as the torch off and on. Its image is a level-list
 * with one level per state; each click steps to the next state, after the last back to 0, and
 * tells the listener.
 */
public class MultiToggleImageButton extends AppCompatImageButton {
  private OnStateChangeListener stateChangeListener;
  private int state;

  public interface OnStateChangeListener {
    void onStateChanged(View view, int state);
  }

  public MultiToggleImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean performClick() {
    // The image must be a DrawableContainer such as a level-list, or this cast throws
    // ClassCastException; with 2 children (torch off and on) the states go 0 → 1 → 0.
    int states = ((DrawableContainer.DrawableContainerState) getDrawable().getConstantState()).getChildCount();
    // The state and listener update before super.performClick, so an OnClickListener already sees
    // the new state.
    setState((state + 1) % states, true);
    return super.performClick();
  }

  public void setStateChangeListener(OnStateChangeListener listener) {
    stateChangeListener = listener;
  }

  /**
   * Shows the state without telling the listener.
   */
  public void setState(int state) {
    setState(state, false);
  }

  /**
   * There is no range check against the child count; the caller must pass a level the drawable
   * has.
   */
  public void setState(int state, boolean notify) {
    this.state = state;
    setImageLevel(state);
    if (notify && stateChangeListener != null) {
      stateChangeListener.onStateChanged(this, state);
    }
  }

  public int getState() {
    return state;
  }

  /**
   * Makes the button at least as wide and high as the row that holds it.
   */
  public void setParentSize(int size) {
    // A minimum only, so a larger image or layout size still wins.
    setMinimumWidth(size);
    setMinimumHeight(size);
  }
}
