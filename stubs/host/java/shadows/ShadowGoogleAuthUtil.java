package shadows;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for Google sign-in's token service behind GoogleAuthUtil (Play services), which cannot
 * be had here. A Google account on the phone's AccountManager gets a token for each scope, kept
 * there until it is cleared; an account that is not on the phone is refused.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    /**
     * No main-thread check here, unlike Play services, whose getToken throws IllegalStateException
     * when called on the main thread.
     */
    @Implementation
    protected static String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, scope);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    manager.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE, token);
    }
}
