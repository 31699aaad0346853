/*
 * Maps a palette to an image level through its enum ordinal, so the drawable's levels must follow
 * PaletteManager.PALETTES order.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.zentetor.flirone.sdk.palettes.PaletteManager;

/**
 * The live screen's palette button. Its image is a level-list with one level per palette, in
 * PaletteManager.PALETTES order, and it shows the level of the chosen palette.
 */
public class PaletteButton extends AppCompatImageButton {
  public PaletteButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPalette(PaletteManager.Palette palette) {
    // For example, IRON shows level 0 and HOTTEST level 8.
    setImageLevel(palette.getType());
  }
}
