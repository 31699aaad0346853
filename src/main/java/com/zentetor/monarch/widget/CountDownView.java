/*
 * Shows a countdown of whole seconds, each number growing and fading out. startCountDown makes the
 * view visible and shows the first number. Each shown number posts a message that, one second
 * later, shows the number one lower. At zero the view hides and the listener is told.
 * cancelCountDown removes the pending message and hides the view without notifying anyone.
 * remainingSecondsView is looked up in onFinishInflate, so the layout must be inflated before a
 * count starts.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentetor.myflir.R;

import com.zentetor.monarch.app.Analytics;

public class CountDownView extends FrameLayout {
  /**
   * Delivers the once-a-second tick messages on the looper of the constructing thread.
   */
  private final Handler timerHandler = new TimerHandler();
  private TextView remainingSecondsView;
  /**
   * Above zero means a count is running; isCounting and cancelCountDown both rely on this.
   */
  private int remainingSeconds = 0;
  private CountDownListener countDownListener;

  public CountDownView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void showCount(int seconds) {
    remainingSeconds = seconds;

    if (seconds == 0) {
      setVisibility(INVISIBLE);

      if (countDownListener != null) {
        countDownListener.onCountDownFinished();
      }
    } else {
      // Showing 2 or more logs a tick, and showing 1 logs done; zero logs nothing. For example,
      // starting at 3 logs tick, tick, done, and then the listener fires at 0.
      Analytics.logEvent(
          seconds > 1 ? Analytics.AnalyticsEvent.TIMER_TICK : Analytics.AnalyticsEvent.TIMER_DONE);

      remainingSecondsView.setText(String.format(getResources().getConfiguration().locale, "%d", seconds));
      animateCount();
      // Message code 1 is the only one TimerHandler handles and the one cancelCountDown removes.
      timerHandler.sendEmptyMessageDelayed(1, 1000);
    }
  }

  private void animateCount() {
    remainingSecondsView.setScaleX(1);
    remainingSecondsView.setScaleY(1);
    remainingSecondsView.setAlpha(1);

    remainingSecondsView
            .animate()
            .scaleX(2.5f)
            .scaleY(2.5f)
            .alpha(0)
            .setDuration(800)
            .start();
  }

  public void cancelCountDown() {
    // Does nothing when no count is running, so it never hides a view that is not counting.
    if (remainingSeconds > 0) {
      remainingSeconds = 0;
      timerHandler.removeMessages(1);
      setVisibility(INVISIBLE);
    }
  }

  public boolean isCounting() {
    return remainingSeconds > 0;
  }

  public void startCountDown(int seconds) {
    // Zero or negative starts are ignored, leaving the view's visibility unchanged.
    if (seconds <= 0) {
      return;
    } else if (isCounting()) {
      cancelCountDown();
    }

    setVisibility(VISIBLE);
    showCount(seconds);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    remainingSecondsView = findViewById(R.id.remainingSeconds);
  }

  public void setCountDownStatusListener(CountDownListener listener) {
    this.countDownListener = listener;
  }

  public interface CountDownListener {
    void onCountDownFinished();
  }

  private class TimerHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        // Steps down from the stored value, so a count started at 3 shows 2, then 1, then 0, one
        // second apart.
        showCount(remainingSeconds - 1);
      }
    }
  }
}
