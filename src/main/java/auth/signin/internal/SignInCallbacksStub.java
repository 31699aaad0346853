/*
 * Dispatches an incoming call code, with its data and reply parcels, to SignInCallbacks methods
 * for the interface named in the constructor. zaa switches on the code, and each known code
 * unpacks its parcelables from data in order. Only code 8 reaches onAccountResolved, which
 * subclasses such as SignInCallbackAdapter supply. Known codes answer with writeNoException; other
 * codes return false.
 */
package auth.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        AuthAccountResult res;
        switch (code) {
            // Values are read in the order the sender wrote them, here a ConnectionResult followed
            // by a SignInResponse.
            case 3: {
                ConnectionResult connectionResult = (ConnectionResult) zac.zaa(data, ConnectionResult.CREATOR);
                SignInResponse response = (SignInResponse) zac.zaa(data, SignInResponse.CREATOR);
                break;
            }

            // Codes 4 and 6 share one layout, a single Status.
            case 4:
            case 6: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                break;
            }
            case 7: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) zac.zaa(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 8: {
                res = (AuthAccountResult) zac.zaa(data, AuthAccountResult.CREATOR);
                this.onAccountResolved(res);
                break;
            }

            case 9: {
                GrantedScopes scopes = (GrantedScopes) zac.zaa(data, GrantedScopes.CREATOR);
                break;
            }

            // An unknown code returns false without writing to reply.
            default:
                return false;
        }

        // Marks the reply as completed without an exception before reporting the code as handled.
        reply.writeNoException();
        return true;
    }
}
