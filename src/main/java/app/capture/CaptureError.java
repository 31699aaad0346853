package app.capture;

/**
 * Enum that represents different errors that can occur eg. when recording.
 */
public enum CaptureError {
    /**
     * GENERAL, like any value other than INSUFFICIENT_STORAGE, shows the unknown-error toast.
     */
    INSUFFICIENT_STORAGE, GENERAL
}
