package com.zentetor.flirone.sdk;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for libsystemimage's native methods of PaletteRenderer: without a GPU the live palette
 * tiles draw nothing, so each native method does nothing.
 */
@Implements(PaletteRenderer.class)
public class ShadowPaletteRenderer {
}
