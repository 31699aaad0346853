/*
 * Fixed set of thermal palettes as an enum, each tied to an asset file name and a display label.
 * Lookups go by file name, and icons use the enum's ordinal as a drawable level. Colour data is
 * streamed from the app's assets on each request, so nothing is cached or loaded up front.
 */
package com.zentetor.flirone.sdk.palettes;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * The colour palettes the thermal image can be drawn with. Each one's data ships with the app as
 * assets/palettes/&lt;file name&gt;: one colour (#RRGGBB) a line, from coldest to hottest.
 */
public final class PaletteManager {
    public enum Palette {
        IRON("iron.pal", "Iron"),
        GRAY("gray.pal", "Gray"),
        BLACKHOT("blackhot.pal", "Black hot"),
        RAINBOW("rainbow.pal", "Rainbow"),
        CONTRAST("contrast.pal", "Contrast"),
        ARCTIC("arctic.pal", "Arctic"),
        LAVA("lava.pal", "Lava"),
        COLDEST("coldest.pal", "Coldest"),
        HOTTEST("hottest.pal", "Hottest");

        private final String fileName;
        private final String displayName;

        Palette(String fileName, String displayName) {
            this.fileName = fileName;
            this.displayName = displayName;
        }

        public static Palette getDefault() {
            return IRON;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * The palette's place in PALETTES, used as the level of the palette icon.
         */
        public int getType() {
            // Reordering or inserting constants shifts every later level, so icon drawables must
            // change with them; here IRON is 0 and HOTTEST is 8.
            return ordinal();
        }

        @Override
        public String toString() {
            // Lists and adapters that call toString show the label, e.g. "Black hot" rather than
            // BLACKHOT.
            return displayName;
        }
    }

    /**
     * Declaration order, so PALETTES[p.getType()] is p for every palette.
     */
    public static final Palette[] PALETTES = Palette.values();

    private PaletteManager() {
    }

    /**
     * The palettes are fixed and ship with the app, so there is nothing to load.
     */
    public static void init(Context context) {
    }

    public static InputStream getPaletteData(Palette palette, Context context) throws IOException {
        // The caller owns the returned stream and must close it; a missing asset makes open throw
        // IOException.
        return context.getAssets().open("palettes/" + palette.getFileName());
    }

    /**
     * Finds a palette by its file name, which is also the name a thermal image records; null when
     * none has it.
     */
    public static Palette getPaletteForName(String name) {
        for (Palette palette : PALETTES) {
            // Exact, case-sensitive match on the file name: "iron.pal" finds IRON, but the label
            // "Iron" returns null, and so does a null name.
            if (palette.getFileName().equals(name)) {
                return palette;
            }
        }
        return null;
    }
}
