package app.ipc;

import android.content.Context;

import java.io.IOException;

public final class IpcHelper extends Transcoder {

    private final static String tokenType = TOKEN_TYPE;

    private final static String tokenScope = TOKEN_SCOPE;

    /**
     * Both methods pass straight through to the Transcoder methods of the same names.
     */
    @Deprecated
    public static String getToken(Context con, String type, String scope)
            throws IpcException, IOException {
        return Transcoder.getToken(con, type, scope);
    }

    @Deprecated
    public static void clearToken(Context con, String type) {
        Transcoder.clearToken(con, type);
    }
}
