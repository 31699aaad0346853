package com.zentetor.monarch.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

/**
 * Shows the elapsed recording time, refreshed once per second while started.
 */
public final class RecordIndicator extends AppCompatTextView {
  private boolean started = false;
  private long startedMillis = -1;
  private Handler handler;
  private final TickRunnable ticker = new TickRunnable();

  public RecordIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    handler = new Handler();
  }

  private void updateText() {
    // Milliseconds from nanoTime are unaffected by wall-clock changes; startedMillis must come
    // from the same source.
    long nowMillis = System.nanoTime()/1000/1000;
    long elapsedMillis = nowMillis - startedMillis;
    // formatElapsedTime takes seconds, e.g. 75000 ms becomes 75 s, shown as "01:15".
    setText(DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(elapsedMillis)));
  }

  private void scheduleTick(long startMillis) {
    started = true;
    startedMillis = startMillis;
    // The first refresh comes a second after start, and each tick then posts the next one. A tick
    // already waiting is dropped, so one loop runs.
    handler.removeCallbacks(ticker);
    handler.postDelayed(ticker, 1000);
  }

  public void start() {
    long start = System.nanoTime()/1000/1000;
    scheduleTick(start);
    setShadowLayer(3.0f, 0, 0, Color.RED);
  }

  public void stop() {
    started = false;
    startedMillis = -1;
    // Dropping the pending tick ends the self-posting loop.
    handler.removeCallbacksAndMessages(null);
    setText(DateUtils.formatElapsedTime(0));
    setShadowLayer(5, 0, 0, Color.BLACK);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A started indicator counts on from its start time once it is back in a window.
    if (started) {
      scheduleTick(startedMillis);
    }
  }

  @Override protected void onDetachedFromWindow() {
    // The tick loop ends with the window, so it keeps no detached view alive.
    handler.removeCallbacks(ticker);
    super.onDetachedFromWindow();
  }

  @Override public void onRestoreInstanceState(Parcelable state) {
    // The state must be the Bundle built by onSaveInstanceState; any other Parcelable type throws
    // ClassCastException.
    Bundle savedState = (Bundle) state;
    Parcelable superState = savedState.getParcelable("super");
    super.onRestoreInstanceState(superState);
    started = savedState.getBoolean("isStarted");
    startedMillis = savedState.getLong("startedMillis");
    if (started) {
      updateText();
      // Resumes from the saved start time so the count continues instead of restarting at zero.
      scheduleTick(startedMillis);
    }
  }

  @Override public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    Bundle localState = new Bundle();
    localState.putBoolean("isStarted", started);
    localState.putLong("startedMillis", startedMillis);
    localState.putParcelable("super", superState);
    return localState;
  }

  class TickRunnable implements Runnable {
    @Override public void run() {
      updateText();
      handler.postDelayed(ticker, 1000);
    }
  }
}
