package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountResponse;
import connection.ConnectionStatus;
import parcel.BaseParcelable;
import parcel.ParcelWriter;

/**
 * Field tags 1 to 3 are shared with AuthAccountResultCreator and must change together. Either
 * nested object may be null when its field is absent.
 */
public final class AuthAccountResult extends BaseParcelable {
    public static final Parcelable.Creator<AuthAccountResult> CREATOR = new AuthAccountResultCreator();
    final int version;
    private final ConnectionStatus connectionResult;
    private final AccountResponse accountRecord;

    AuthAccountResult(int version, ConnectionStatus connectionResult, AccountResponse accountRecord) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.accountRecord = accountRecord;
    }

    public final ConnectionStatus getConnectionResult() {
        return this.connectionResult;
    }

    public final AccountResponse getAccountRecord() {
        return this.accountRecord;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.connectionResult, flags, false);
        ParcelWriter.writeParcelable(parcel, 3, this.accountRecord, flags, false);
        ParcelWriter.endObject(parcel, start);
    }
}
