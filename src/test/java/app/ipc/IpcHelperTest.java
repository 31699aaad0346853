/*
 * Checks IpcHelper's token calls against the platform AccountManager shadow, which holds one added
 * account: a token repeats until it is cleared, a cleared token is replaced, and an unknown
 * account fails.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IpcHelperTest {

    @Test
    public void tokenCallsReachTheSignInStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
        String scope = "oauth2:https://www.googleapis.com/auth/youtube";

        // The same account and scope give the same token twice; once that token is cleared, the
        // next request returns a different one.
        String token = IpcHelper.getToken(context, "user@example.com", scope);
        assertEquals(token, IpcHelper.getToken(context, "user@example.com", scope));
        IpcHelper.clearToken(context, token);
        assertNotEquals(token, IpcHelper.getToken(context, "user@example.com", scope));
        // An account that the AccountManager does not hold makes getToken throw IpcException.
        assertThrows(IpcException.class, () -> IpcHelper.getToken(context, "nobody@example.com", scope));
    }
}
