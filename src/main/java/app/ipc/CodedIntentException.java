/*
 * An IntentException that also stores an integer code, set only through its package-private
 * constructor.
 */
package app.ipc;

import android.content.Intent;

public class CodedIntentException extends IntentException {
    private final int code;

    CodedIntentException(int code, String msg, Intent intent) {
        super(msg, intent);
        this.code = code;
    }
}
