package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google sign-in's account picker and consent screen (Play services), as
 * GoogleAccountCredential reaches them. The start or a test offers an account: it is put on the
 * phone's AccountManager, and the picker, played by answer(), returns it. An account offered as
 * needing consent gets no token (UserRecoverableAuthException, whose intent is the consent
 * screen) until that screen is answered. The tokens themselves come from GoogleAuthUtil
 * (ShadowGoogleAuthUtil).
 */
@Implements(GoogleAccountCredential.class)
public class ShadowGoogleAccountCredential {

    private static final String CONSENT = "com.google.android.gms.auth.CONSENT";
    private static final Set<String> awaitingConsent = new HashSet<>();
    private static String offeredAccount;

    @RealObject
    private GoogleAccountCredential credential;

    public static synchronized void offerAccount(Context context, String name, boolean needsConsent) {
        shadowOf(AccountManager.get(context)).addAccount(new Account(name, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
        offeredAccount = name;
        if (needsConsent) {
            awaitingConsent.add(name);
        } else {
            awaitingConsent.remove(name);
        }
    }

    /**
     * Plays the screen that the activity last started for a result, the account picker or the
     * consent screen, and answers it: accepted or cancelled. False when there was none.
     */
    public static synchronized boolean answer(Activity activity, boolean accept) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        Intent result = new Intent();
        if (CONSENT.equals(started.intent.getAction())) {
            if (accept) {
                awaitingConsent.remove(started.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            }
        } else {
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, offeredAccount);
            result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        }
        shadowOf(activity).receiveResult(started.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        awaitingConsent.clear();
        offeredAccount = null;
    }

    @Implementation
    protected String getToken() throws IOException, GoogleAuthException {
        String name = credential.getSelectedAccountName();
        synchronized (ShadowGoogleAccountCredential.class) {
            if (awaitingConsent.contains(name)) {
                // UserRecoverableAuthException is raised here by the credential itself; in the
                // library it comes up from GoogleAuthUtil.getToken, which this stub's token
                // service never throws.
                throw new UserRecoverableAuthException("NeedPermission",
                        new Intent(CONSENT).putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
            }
        }
        return GoogleAuthUtil.getToken(credential.getContext(), name, credential.getScope());
    }
}
