/*
 * Reads a ModeSetting back from a SafeParcel-encoded parcel, with fields 1 enabled, 2 label and 3
 * mode index. The fields may come in any order, and unknown ones are skipped.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ModeSettingCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Missing fields leave enabled false, label null and index 0.
    boolean enabled = false;
    String label = null;
    int modeIndex = 0;
    // The loop stops at the end position from the header, so any data after it belongs to whatever
    // follows.
    while(parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch(SafeParcelReader.getFieldId(header)) {
        case 1:
          enabled = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 2:
          label = SafeParcelReader.createString(parcel, header);
          break;
        case 3:
          modeIndex = SafeParcelReader.readInt(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }

    // Fails the read if the position is not exactly at end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ModeSetting(enabled, label, modeIndex);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ModeSetting[size];
  }
}
