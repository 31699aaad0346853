package app.measure.ui;

/**
 * Kinds of action dialogs.
 */
public enum DialogKind {
    /**
     * Dialog asking for the update or not.
     */
    UPDATE_QUESTION,/**
     * Dialog confirming the update.
     */
    UPDATE_CONFIRM,

    /**
     * Edit emissivity value.
     */
    EMISSIVITY,

    /**
     * Delete confirmation.
     */
    DELETE,

    /**
     * Rotation of display orientation.
     */
    ROTATION,

    /**
     * Edit alignment.
     */
    ALIGNMENT
}
