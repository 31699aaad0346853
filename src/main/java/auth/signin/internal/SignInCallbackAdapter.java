/*
 * Makes SignInCallbacksStub instantiable, with an onAccountResolved that does nothing with the
 * result.
 */
package auth.signin.internal;

public class SignInCallbackAdapter extends SignInCallbacksStub {

    public SignInCallbackAdapter() {
    }

    @Override
    public void onAccountResolved(AuthAccountResult result) {
        // results are not handled
    }
}
