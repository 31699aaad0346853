/*
 * Checks Android runtime permissions: a PermissionType supplies a list of manifest permission
 * names, and the shared PermissionManager tests each name against a Context through ContextCompat.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionManager {

    public enum PermissionType {
        LOCATION(1),
        CAMERA(2),
        MICROPHONE(3),
        STORAGE(4),
        NETWORK(5);

        private int number;

                PermissionType(int number) {
            this.number = number;
        }

        /**
         * Builds a new seven-entry array on every call, holding camera, coarse and fine location,
         * audio recording, notification and media-read permissions.
         */
        public String[] getPermissions() {
            return new String[] {

                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS,

                    // Media storage
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        }
    }

    private static PermissionManager instance = null;

    private PermissionManager() {}

    /**
     * The instance is created lazily on the first call and shared afterward; the class itself
     * keeps no state.
     */
    public static PermissionManager getInstance(){
        if(instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Returns true at the first permission that is not granted and stops the scan there; returns
     * false only when every listed permission is granted, which also holds for an empty list.
     */
    public boolean isAnyPermissionMissing(PermissionType permissionType, Context context) {
        String[] permissions = permissionType.getPermissions();
        for(int i = 0; i < permissions.length; i++) {
            if(ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                return true;
        }

        return false;
    }

}
