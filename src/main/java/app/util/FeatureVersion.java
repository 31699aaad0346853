package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 Feature version information structure.
 */
public class FeatureVersion extends AbstractSafeParcelable {
  @RecentlyNonNull
  public static final Parcelable.Creator<FeatureVersion> CREATOR = new FeatureVersionCreator();

  private final String name;

  private final long versionCode;

  @Deprecated
  private final int legacyVersion;

  /**
   * @param name The feature being reported.
   * @param legacyVersion The version of the feature being reported.
   * @param versionCode The version of the feature being reported, if a long.
   */
  public FeatureVersion(@RecentlyNonNull String name, int legacyVersion, long versionCode) {
    this.name = name;
    this.legacyVersion = legacyVersion;
    this.versionCode = versionCode;
  }

  /**
   * Constructor for a feature version given as a long. This constructor sets the legacy version to -1 as
   * an invalid flag.
   *
   * @param versionCode The version of the feature being reported.
   */
  public FeatureVersion(@RecentlyNonNull String name, long versionCode) {
    this.name = name;
    this.versionCode = versionCode;
    this.legacyVersion = -1;
  }

  /**
   * @return The name of the feature.
   */
  @RecentlyNonNull
  public String getName() {
    return name;
  }

  /**
   * @return The version of the feature.
   */
  public long getVersion() {
    long version = versionCode;
    return version == -1L ? (long)legacyVersion : version;
  }

  @Override
  public final boolean equals(Object o) {
      if (o instanceof FeatureVersion) {
          FeatureVersion featureVersion = (FeatureVersion)o;
          return (this.getName() != null
                  && this.getName().equals(featureVersion.getName())
                  || this.getName() == null
                  && featureVersion.getName() == null)
                  && this.getVersion() == featureVersion.getVersion();
      } else {
          return false;
      }
  }

  @Override
  public final int hashCode() {
      return Objects.hashCode(this.getName(), this.getVersion());
  }

  @Override
  @RecentlyNonNull
  public final String toString() {
      Objects.ToStringHelper builder = Objects.toStringHelper(this);
      builder.add("name", this.getName());
      builder.add("version", this.getVersion());
      return builder.toString();
  }

  @Override
  public final void writeToParcel(@RecentlyNonNull Parcel dest, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeString(dest, 1, this.getName(), false);
    SafeParcelWriter.writeInt(dest, 2, this.legacyVersion);
    SafeParcelWriter.writeLong(dest, 3, this.getVersion());
    SafeParcelWriter.finishObjectHeader(dest, start);
  }
}
