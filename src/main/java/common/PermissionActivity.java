/*
 * Checks each required permission on a fresh creation and asks for the missing ones in one
 * request, with request code 0. A recreated activity, one with saved state, skips the check. Back
 * is offered to the BaseFragment in the container before the default handling.
 */
package common;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. On first creation it asks for those of
 * {@link #getRequiredPermissions()} not granted yet; the answer arrives in
 * onRequestPermissionsResult. Back goes first to the fragment in the container.
 */
public abstract class PermissionActivity extends AppCompatActivity {

    /** The id of the view that holds the activity's fragment. */
    protected abstract int getFragmentContainerId();

    protected String[] getRequiredPermissions() {
        // The default asks for nothing, so no request is made unless a subclass overrides this.
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only a fresh start checks; after recreation, for example a rotation, nothing more is
            // requested here.
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Request code 0; a subclass handling onRequestPermissionsResult should expect that
            // code.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        // A null or non-BaseFragment container, or a fragment that returns false, falls through to
        // the default Back.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
