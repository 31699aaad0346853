/*
 * Holds two stateless static helpers: one looks up the google_app_id string resource for a
 * package, and one matches a value against one array and returns the entry at the same index in a
 * second array.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

public final class AppIdResolver {
  public static String getGoogleAppId(@NonNull Context context, String resourceId, String packageName) {
    Preconditions.checkNotNull(context);

    String resourcePackage;
    // A null or empty packageName means looking in the package from ResourceLookup. Returns null
    // when google_app_id is not found.
    if (TextUtils.isEmpty(packageName)) {
      resourcePackage = ResourceLookup.resolvePackageName(context);
    } else {
      resourcePackage = packageName;
    }

    return ResourceLookup.findStringResource("google_app_id", context.getResources(), resourcePackage);
  }

  public static String findPairedValue(String search, String[] keys, String[] values) {
    Preconditions.checkNotNull(keys);
    Preconditions.checkNotNull(values);

    // Keys past the end of the shorter array are never examined: keys {"a","b","c"} with values
    // {"1","2"} cannot match "c", so the search returns null.
    int commonPrefixLength = Math.min(keys.length, values.length);

    for (int i = 0; i < commonPrefixLength; i++) {
      String key = keys[i];

      // A null search matches only a null key, and when keys repeat the first match wins.
      if ((search == null && key == null) || (search != null && search.equals(key))) {
        return values[i];
      }
    }

    return null;
  }
}
