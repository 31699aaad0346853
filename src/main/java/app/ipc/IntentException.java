package app.ipc;

import android.content.Intent;

public class IntentException extends IpcException {
    private final Intent intent;

    /**
     * Constructs a new <code>IntentException</code> with an
     * <i>optional</i> associated <code>Intent</code>.
     *
     * @param message the detailed message for this exception.
     * @param intent  the associated intent or
     *                <code>null</code>.
     */
    public IntentException(String message, Intent intent) {
        super(message);
        // May be null; stored as given, then copied on every read.
        this.intent = intent;
    }

    /**
     * Provides a copy of the associated {@link Intent}, or <code>null</code> if this
     * exception has no associated <code>Intent</code>.
     *
     * @return the associated intent or <code>null</code>.
     */
    public Intent getIntent() {
        // A copy, so callers cannot change the stored intent.
        return intent == null ? null : new Intent(intent);
    }
}
