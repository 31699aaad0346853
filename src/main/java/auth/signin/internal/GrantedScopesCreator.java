/*
 * Decodes a GrantedScopes object from a SafeParcel parcel by walking the field headers up to the
 * end that the object header gives.
 */
package auth.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

/**
 * {@link GrantedScopes} parcel creator: field 1 is the scope list and field 2 the idToken.
 */
public final class GrantedScopesCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // Both stay null when the parcel omits them, so GrantedScopes receives null rather than an
        // empty list.
        List<String> scopes = null;
        String idToken = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // Reads the whole list in one step and moves the position past it.
                    scopes = SafeParcelReader.createStringList(in, header);
                    break;
                case 2:
                    idToken = SafeParcelReader.createString(in, header);
                    break;
                default:
                    // Unknown ids are skipped by their encoded size, so a parcel with newer fields
                    // still reads.
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Checks that reading stopped exactly at end.
        SafeParcelReader.ensureAtEnd(in, end);
        return new GrantedScopes(scopes, idToken);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GrantedScopes[size];
    }
}
