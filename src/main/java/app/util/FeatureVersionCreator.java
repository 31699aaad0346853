/*
 * Rebuilds a FeatureVersion from a SafeParcel-encoded parcel. Fields are read by id until the
 * object's end position, so their order does not matter and unknown ids are skipped.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureVersionCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Reads the object header and returns the parcel position where this object ends.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String name = null;
    int legacyVersion = 0;
    // Defaults that stand when a field is missing: null name, legacy version 0 and version code
    // -1.
    long versionCode = -1L;
    while(parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch(SafeParcelReader.getFieldId(header)) {
        case 1:
          name = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          legacyVersion = SafeParcelReader.readInt(parcel, header);
          break;
        case 3:
          versionCode = SafeParcelReader.readLong(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }

    // Throws unless reading stopped exactly at end, so a malformed parcel fails here.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new FeatureVersion(name, legacyVersion, versionCode);
  }

  @Override
  public final Object[] newArray(int size) {
    // Typed array, so it can hold FeatureVersion objects.
    return new FeatureVersion[size];
  }
}
