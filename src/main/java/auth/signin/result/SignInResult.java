/*
 * Result pairing a Status with a sign-in account, each read through its own getter.
 */
package auth.signin.result;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;

public class SignInResult implements Result {
    private Status status;
    private GoogleSignInAccount account;

    @Override
    public Status getStatus() {
        return status;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }
}
