/*
 * Rebuilds a ParcelableContext from a safe-parcel stream by reading tagged fields, in any order,
 * until the object's end offset. Field ids 1 to 5 match those that ParcelableContext.writeToParcel
 * writes.
 */
package app.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ContextCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String label = null;
    IBinder binder = null;

    boolean extraFlag = false;
    boolean primaryFlag = false;
    boolean secondaryFlag = false;
    // Fields absent from the parcel keep their defaults: a null label and binder and false flags.
    // Unknown ids are skipped, so extra fields don't break reading.
    while(parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch(SafeParcelReader.getFieldId(header)) {
        case 1:
          label = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          primaryFlag = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 3:
          secondaryFlag = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 4:
          binder = SafeParcelReader.readIBinder(parcel, header);
          break;
        case 5:
          extraFlag = SafeParcelReader.readBoolean(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }

    // Fails if the read position doesn't land exactly on the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ParcelableContext(label, primaryFlag, secondaryFlag, binder, extraFlag);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ParcelableContext[size];
  }
}
