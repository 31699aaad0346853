package com.zentetor.monarch.widget;

import com.zentetor.flirone.sdk.palettes.PaletteManager;

/**
 * Interface definition for a callback to be invoked when a palette is selected.
 */
public interface PaletteListener {
  /**
   * Called when a palette is selected.
   *
   * @param palette the selected palette.
   */
  void onPaletteSelected(PaletteManager.Palette palette);
}
