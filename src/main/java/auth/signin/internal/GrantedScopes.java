/*
 * Pairs a list of scope strings with an ID token as a parcelable Result. getStatus looks only at
 * whether the token is present. writeToParcel stores the list as field 1 and the token as field 2
 * in the safe-parcel format. CREATOR is a GrantedScopesCreator, which SignInCallbacksStub uses to
 * unpack code 9.
 */
package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class GrantedScopes extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<GrantedScopes> CREATOR = new GrantedScopesCreator();
    private final List<String> scopes;
    private final String idToken;

    public GrantedScopes(List<String> scopes, String idToken) {
        this.scopes = scopes;
        this.idToken = idToken;
    }

    @Override
    public final Status getStatus() {
        // A non-null idToken gives Status.RESULT_SUCCESS and a null one gives Status.RESULT_CANCELED, whatever the scopes.
        return this.idToken != null ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With false, a null list or token leaves its field out instead of writing a null marker.
        SafeParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        SafeParcelWriter.writeString(parcel, 2, this.idToken, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
