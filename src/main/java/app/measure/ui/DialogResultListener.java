/*
 * Callback telling which dialog kind was confirmed or cancelled.
 */
package app.measure.ui;

public interface DialogResultListener {
    void onPositive(DialogKind kind);
    void onNegative(DialogKind kind);
}
