package auth.signin.result;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import api.StatusResult;

/**
 * Result that pairs a Status with a GoogleSignInAccount.
 */
public class SignInResult implements StatusResult {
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
