/*
 * Reads an AuthAccountResult back from a parcel. The object header gives the end position, and the
 * id in each field header picks the version (1), the ConnectionResult (2, through its CREATOR) or
 * the account record (3). Any other id is skipped, fields may arrive in any order, and a missing
 * field stays 0 or null.
 */
package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AuthAccountResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        ConnectionResult connectionResult = null;
        int version = 0;
        zav accountRecord = null;
        // For example, a parcel holding only ids 1 and 3 yields a result whose
        // getConnectionResult() returns null.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.createParcelable(in, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    accountRecord = SafeParcelReader.createParcelable(in, header, zav.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }

        SafeParcelReader.ensureAtEnd(in, end);
        return new AuthAccountResult(version, connectionResult, accountRecord);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthAccountResult[size];
    }
}
