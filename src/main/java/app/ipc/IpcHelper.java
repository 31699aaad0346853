package app.ipc;

import android.content.Context;

import java.io.IOException;

public final class IpcHelper extends AuthUtilBase {

    private final static String tokenType = TOKEN_TYPE;

    private final static String tokenScope = TOKEN_SCOPE;

    /**
     * Both methods pass straight through to the AuthUtilBase methods of the same names.
     */
    @Deprecated
    public static String getToken(Context context, String accountName, String scope)
            throws IpcException, IOException {
        return AuthUtilBase.getToken(context, accountName, scope);
    }

    @Deprecated
    public static void clearToken(Context context, String token) {
        AuthUtilBase.clearToken(context, token);
    }
}
