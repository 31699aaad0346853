/*
 * Picks the package to read resources from and fetches a string resource by name. Both lookups
 * return a fallback or null instead of throwing when a resource is absent.
 */
package app.analytics;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ResourceLookup {
  // Package owning the bundled resources, or the app's own package if they are missing
  public static String resolvePackageName(@NonNull Context appContext) {
    try {
      return appContext.getResources().getResourcePackageName(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue);
    } catch (Resources.NotFoundException ex) {
      return appContext.getPackageName();
    }
  }

  @Nullable
  public static final String findStringResource(String idName, @NonNull Resources res, String packageName) {
    int id = res.getIdentifier(idName, "string", packageName);

    // getIdentifier returns 0 when no string of that name exists in the package.
    if (id == 0) {
      return null;
    }

    try {
      return res.getString(id);
    } catch (Resources.NotFoundException ex) {
      return null;
    }
  }
}
