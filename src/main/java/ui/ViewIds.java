/*
 * Holds three named int constants, assigned once in the static initializer and read by field name.
 */
package ui;

public final class ViewIds {

    public static final int itemMenu;
    public static final int itemSelect;
    public static final int itemTitle;

    static {
        itemMenu = 2131296506;
        itemSelect = 2131296829;
        itemTitle = 2131296939;
    }
}
