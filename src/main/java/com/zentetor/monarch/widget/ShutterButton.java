/*
 * Image button that notifies registered listeners when the shutter is pressed, ignoring repeat
 * clicks within one second. Every click is logged to analytics. Listeners are notified only while
 * the button is VISIBLE.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.zentetor.monarch.app.Analytics;

import java.util.HashSet;
import java.util.Set;

public class ShutterButton extends AppCompatImageButton {
  /**
   * A set, so a listener added twice is notified once.
   */
  private Set<ShutterListener> listeners;
  private long lastClickTime;

  public ShutterButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    listeners = new HashSet<ShutterListener>();

    this.setClickable(true);
  }

  public void addListener(ShutterListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ShutterListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  @Override public boolean performClick() {
    boolean result = super.performClick();

    Analytics.logEvent("TapShutter");

    long currentTime = System.currentTimeMillis();
    // Example: clicks at 1000 ms and 1500 ms give a delta of 500, so the second click is ignored.
    // A click at 2100 ms gives 1100 and passes.
    long timeDelta = currentTime - lastClickTime;

    // ignore clicks that follow the previous one within a second
    if (lastClickTime == 0 || timeDelta >= 1000) {
      // Set before the visibility check, so an accepted click on a hidden button still starts the
      // one-second window.
      lastClickTime = currentTime;

      if (getVisibility() == VISIBLE) {
        // on click, notify the listeners
        for (ShutterListener sl : listeners) {
          sl.onShutterPressed(this);
        }
      }
    }

    return result;
  }

  public interface ShutterListener {
    public void onShutterPressed(ShutterButton shutterButton);
  }
}
