/*
 * Holds a row of camera options: torch and timer toggles, a settings button and a dividing line.
 * It starts hidden and is shown or hidden as a group. After inflation every child is GONE and the
 * view itself is INVISIBLE. showAll and hideAll switch between those two states, and a
 * LayoutTransition animates the change. updateFromSettings copies the torch and countdown values
 * from SettingsManager into the toggle buttons.
 */
package com.zentetor.monarch.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;

import app.settings.SettingsManager;

import java.util.HashMap;

public class SettingsView extends LinearLayout {
  private MultiToggleImageButton torchButton, timerButton;
  private View settingsButton;
  private boolean landscape;
  private LayoutTransition layoutTransition;
  private final int rowHeight;
  private View line;

  public SettingsView(final Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.widget_settings, this);
    // Pixel height of one row. onFinishInflate gives it to both toggle buttons as their parent
    // size.
    rowHeight = context.getResources().getDimensionPixelSize(R.dimen.settings_row_height);
  }

  public void hideAll() {
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setVisibility(GONE);
    }
    // INVISIBLE rather than GONE, so the view keeps its place in the parent layout.
    this.setVisibility(INVISIBLE);
  }

  public void updateFromSettings(SettingsManager settingsManager) {
    ((MultiToggleImageButton) findViewById(R.id.optionTimer)).setState(settingsManager.getCountdownUnit());
    torchButton.setState(settingsManager.isTorchOn() ? 1 : 0);
  }

  public void showAll() {
    // Logged on every call, even if the view is already shown.
    Analytics.logEvent("TapSettings", new HashMap<String, String>() {{
      put("ScreenName", "LiveView");
    }});

    this.setVisibility(VISIBLE);

    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setVisibility(VISIBLE);
    }
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    // determine if we are in landscape orientation
    landscape = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

    torchButton = findViewById(R.id.optionTorch);

    torchButton.setParentSize(rowHeight);

    timerButton = findViewById(R.id.optionTimer);
    timerButton.setParentSize(rowHeight);

    line = findViewById(R.id.line);

    settingsButton = findViewById(R.id.optionSettings);

    // initialize all views to not visible
    for (int i = 0; i < getChildCount(); i++) {
      // Same hidden state that hideAll produces.
      getChildAt(i).setVisibility(GONE);
    }

    this.setVisibility(INVISIBLE);

    layoutTransition = new LayoutTransition();
    // CHANGING animates the layout as children switch between GONE and VISIBLE.
    layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
    setLayoutTransition(layoutTransition);
  }

  public void setLineColor(int color) {
    line.setBackgroundColor(color);
  }
}
