/*
 * Holds named int arrays and small int constants, all assigned once in the static initializer and
 * read by field name.
 */
package ui;

public final class StyleableAttrs {

    public static final int[] attrsFrame;
    public static final int[] attrsCheck;
    public static final int[] attrsTheme;
    public static final int[] attrsLayout;
    public static final int[] attrsShape;
    public static final int shapeLinear;
    public static final int shapeRadial;
    public static final int shapeRectangle;
    public static final int[] attrsMotion;
    public static final int[] attrsSpacing;
    public static final int modeX;
    public static final int modeY;

    static {
        // The shape constants take 0, 1 and 2 and the mode constants 0 and 1, so values from the
        // two groups overlap and only the field name tells them apart.
        shapeLinear = 0;
        shapeRadial = 1;
        shapeRectangle = 2;
        modeX = 0;
        modeY = 1;
        // Each array lists its values in ascending order, and some values recur across arrays,
        // such as the first entry of attrsFrame and attrsSpacing and the entries shared by
        // attrsLayout and attrsShape; code that indexes into an array depends on this position
        // order.
        attrsFrame = (new int[]{16843173, 16843551, 16844359, 2130968618, 2130969031});
        attrsCheck = (new int[]{2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947});
        attrsTheme = (new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968939, 2130968948,
            2130968949, 2130968950, 2130969454});
        attrsLayout = (new int[]{16842755, 16842960, 16842961});
        attrsShape = (new int[]{16842755, 16842961});
        attrsMotion = (new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051});
        attrsSpacing = (new int[]{16843173, 16844052});
    }
}
