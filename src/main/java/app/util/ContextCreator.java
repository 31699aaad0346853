package app.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class ContextCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.readEnd(parcel);
    String s = null;
    IBinder binder = null;

    boolean extraFlag = false;
    boolean primaryFlag = false;
    boolean secondaryFlag = false;
    while(parcel.dataPosition() < end) {
      int header = ParcelReader.readFieldHeader(parcel);
      switch(ParcelReader.getFieldId(header)) {
        case 1:
          s = ParcelReader.readString(parcel, header);
          break;
        case 2:
          primaryFlag = ParcelReader.readBoolean(parcel, header);
          break;
        case 3:
          secondaryFlag = ParcelReader.readBoolean(parcel, header);
          break;
        case 4:
          binder = ParcelReader.readBinder(parcel, header);
          break;
        case 5:
          extraFlag = ParcelReader.readBoolean(parcel, header);
          break;
        default:
          ParcelReader.skipField(parcel, header);
      }
    }

    ParcelReader.checkEnd(parcel, end);
    return new ParcelableContext(s, primaryFlag, secondaryFlag, binder, extraFlag);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ParcelableContext[size];
  }
}
