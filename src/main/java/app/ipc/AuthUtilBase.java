/*
 * Fetches and invalidates Google account OAuth tokens through GoogleAuthUtil. Its failures become
 * this package's exceptions, and IOException passes through unchanged.
 */
package app.ipc;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Base of IpcHelper: hands the token calls on to Play services' GoogleAuthUtil and gives its
 * errors back as this package's exceptions.
 */
class AuthUtilBase {
    static final String TOKEN_TYPE = GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE;

    /**
     * GoogleAuthUtil expects OAuth scopes as a string after the oauth2: prefix.
     */
    static final String TOKEN_SCOPE = "oauth2:";

    static String getToken(Context context, String accountName, String scope)
            throws IpcException, IOException {
        try {
            return GoogleAuthUtil.getToken(context, accountName, scope);
        } catch (GooglePlayServicesAvailabilityException e) {
            throw new CodedIntentException(e.getConnectionStatusCode(), e.getMessage(), e.getIntent());
        } catch (UserRecoverableAuthException e) {
            throw new IntentException(e.getMessage(), e.getIntent());
        } catch (GoogleAuthException e) {
            // Any other auth failure keeps only its message.
            throw new IpcException(e.getMessage());
        }
    }

    static void clearToken(Context context, String token) {
        // Drops the token from the cache, so the next getToken fetches a fresh one.
        GoogleAuthUtil.invalidateToken(context, token);
    }
}
