/*
 * Callback with one method, which SignInCallbacksStub invokes when code 8 arrives.
 */
package auth.signin.internal;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onAccountResolved(AuthAccountResult result);
}
