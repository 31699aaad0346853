package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import api.StatusResult;
import parcel.BaseParcelable;
import parcel.ParcelWriter;

/**
 * Scopes are written as field 1 and idToken as field 2.
 */
public final class GrantedScopes extends BaseParcelable implements StatusResult {
    public static final Parcelable.Creator<GrantedScopes> CREATOR = new GrantedScopesCreator();
    private final List<String> scopes;
    private final String idToken;

    public GrantedScopes(List<String> scopes, String idToken) {
        this.scopes = scopes;
        this.idToken = idToken;
    }

    @Override
    public final Status getStatus() {
        // A non-null idToken gives Status.o and a null one gives Status.s, whatever the scopes.
        return this.idToken != null ? Status.o : Status.s;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        ParcelWriter.writeString(parcel, 2, this.idToken, false);
        ParcelWriter.endObject(parcel, start);
    }
}
