/*
 * Holds four named int constants, assigned once in a static initializer and fixed from then on,
 * for lookup by field name.
 */
package resources;

public final class StyleIds {

    public static final int styleDialog;
    public static final int styleSplash;
    public static final int styleTheme;
    public static final int styleTitle;

    static {
        styleTitle = 2131886261;
        styleDialog = 2131886505;
        styleSplash = 2131886517;
        styleTheme = 2131886518;
    }
}
