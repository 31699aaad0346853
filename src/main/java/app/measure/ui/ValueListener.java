package app.measure.ui;

/**
 * Listener for a value change.
 */
public interface ValueListener {
    /**
     * Indicates that referenced value has been changed.
     * @param option identifies the changed value
     * @param value new value.
     */
    void onValueChanged(int option, Double value);
}
