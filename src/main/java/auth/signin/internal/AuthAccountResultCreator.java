package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountResponse;
import connection.ConnectionStatus;
import parcel.ParcelReader;

public final class AuthAccountResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readObjectHeader(in);
        ConnectionStatus connectionResult = null;
        int version = 0;
        AccountResponse accountRecord = null;
        // The header's id selects the field, so field order does not matter. Unknown ids are
        // skipped, and absent fields stay 0 or null.
        while (in.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    version = ParcelReader.readInt(in, header);
                    break;
                case 2:
                    connectionResult = ParcelReader.readParcelable(in, header, ConnectionStatus.CREATOR);
                    break;
                case 3:
                    accountRecord = ParcelReader.readParcelable(in, header, AccountResponse.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(in, header);
            }
        }

        ParcelReader.ensureAtEnd(in, end);
        return new AuthAccountResult(version, connectionResult, accountRecord);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthAccountResult[size];
    }
}
