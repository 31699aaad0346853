/*
 * Hosts the live view screen and routes input and permission results into it. onCreate stops early
 * when the application reports a restart; otherwise it marks the activity started, starts
 * MediaScanner to sync the media table, and adds a LiveViewFragment on first creation. Volume keys
 * and one activity result fire the shutter on every LiveViewFragment in the fragment manager.
 * Permission results start location search or restart the preview when granted, and show one
 * settings dialog at a time when camera or storage access is denied; the connection is initialised
 * after every result and on each resume.
 */
package com.zentetor.monarch.ui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.monarch.app.ForegroundApplication;
import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.myflir.R;

import app.liveview.LiveViewFragment;

import app.core.LocationFinder;

import app.settings.PermissionManager;
import app.settings.SettingsManager;

import common.PermissionActivity;

public class MainActivity extends PermissionActivity {
    /**
     * True while the missing-permission dialog is up: it is set right after show and cleared by
     * the dismiss listener, so repeated results do not stack dialogs.
     */
    boolean permissionDialogShown;

    /**
     * Whether a volume key is already down. A held key sends repeated ACTION_DOWN events, so the
     * first press passes false to pressShutter and the repeats pass true.
     */
    private boolean volumeKeyHeld = false;

    /**
     * Opens this app's system details page, addressed by a package URI built from the package
     * name, where the user can grant the missing permissions.
     */
    private void openAppSettings (DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private void exitActivity (DialogInterface dialog, int which) {
        finish();
    }

    private void onPermissionDialogDismiss(DialogInterface dialog) { permissionDialogShown = false; }

    @Override
    protected int getFragmentContainerId() {
        return R.id.activity_fragment_holder;
    }

    @Override
    protected String[] getRequiredPermissions() {
        return new String[]{ CAMERA,
                ACCESS_COARSE_LOCATION,
                ACCESS_FINE_LOCATION,
                RECORD_AUDIO,
                POST_NOTIFICATIONS,
                READ_MEDIA_IMAGES,
                READ_MEDIA_VIDEO };
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            // Both actions of both volume keys are consumed, so they never reach the default
            // handling that would change the volume.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof LiveViewFragment) {
                            ((LiveViewFragment) fragment).pressShutter(volumeKeyHeld);
                        }
                    }
                    volumeKeyHeld = true;
                } else {
                    volumeKeyHeld = false;
                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2 stores the returned authAccount in SettingsManager, and code 3 fires the
        // shutter after an OK result; a cancelled result or a missing extra changes nothing.
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK && intent != null && intent.getExtras() != null) {
                    String accountName = intent.getExtras().getString("authAccount");
                    if (accountName != null) {
                        SettingsManager.getInstance(this).setYoutubeAccount(accountName);
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof LiveViewFragment) {
                            ((LiveViewFragment) fragment).pressShutter(false);
                        }
                    }
                }
                break;
            case 4: {
                if (resultCode == RESULT_OK && intent != null && intent.getExtras() != null) {
                    intent.getStringExtra("broadcastId");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance with saved state carries on; only a fresh launch during a restart
        // is closed, and the return skips all setup below, including markActivityStarted.
        if(((ForegroundApplication)getApplication()).isRestarting() && savedInstanceState == null) {
            finish();
            return;
        }

        ((ForegroundApplication)getApplication()).markActivityStarted();

        // startService throws IllegalStateException when the platform refuses to start a service
        // for an app in the background, and the catch lets the activity open without the scan.
        try {
            startService(new Intent(MainActivity.this, MediaScanner.class));
        } catch (IllegalStateException ex) {
            // the scan is skipped when the service cannot be started
        }

        setContentView(R.layout.activity_main);
        // Add the live view only on first creation, not when restored
        if(savedInstanceState == null) {
            // Restored fragments come back through the fragment manager, so adding here again
            // would put a second live view in the container.
            getSupportFragmentManager().beginTransaction().add(getFragmentContainerId(), new LiveViewFragment(), null).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only CAMERA and WRITE_EXTERNAL_STORAGE denials set this flag, and once true it stays
        // true for the rest of the loop.
        boolean permissionsMissing = false;
        for (int i=0; i < permissions.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && (permissions[i].equals(CAMERA) || permissions[i].equals(WRITE_EXTERNAL_STORAGE))) {
                    permissionsMissing = true;
                }
            }
            else {
                // Each granted permission triggers its own follow-up: fine location starts
                // LocationFinder, and camera restarts the preview of every LiveViewFragment.
                if(permissions[i].equals(ACCESS_FINE_LOCATION)) {
                    LocationFinder.getInstance(this).startLocationSearch();
                }
                else if(permissions[i].equals(CAMERA)) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof LiveViewFragment) {
                            ((LiveViewFragment) fragment).restartPreview();
                        }
                    }
                }
            }
            // The check runs inside the loop, but permissionDialogShown is set right after show,
            // so one call shows at most one dialog.
            if(permissionsMissing && !permissionDialogShown) {
                //We're missing a critical permission
                StringBuilder permissionListBuilder = new StringBuilder();
                // The listed groups come from PermissionManager's current check, not from the
                // grant results, and each label falls back to an English name when the package
                // manager does not know the group.
                if(PermissionManager.getInstance().isAnyPermissionMissing(PermissionManager.PermissionType.CAMERA, getApplicationContext())) {
                    try {
                        permissionListBuilder.append(getPackageManager().getPermissionGroupInfo(Manifest.permission_group.CAMERA, PackageManager.GET_META_DATA).loadLabel(getPackageManager()));
                    } catch (PackageManager.NameNotFoundException e) {
                        permissionListBuilder.append("Camera");
                        e.printStackTrace();
                    }
                    permissionListBuilder.append("\n");
                }
                if(PermissionManager.getInstance().isAnyPermissionMissing(PermissionManager.PermissionType.STORAGE, getApplicationContext())) {
                    try {
                        permissionListBuilder.append(getPackageManager().getPermissionGroupInfo(Manifest.permission_group.STORAGE, PackageManager.GET_META_DATA).loadLabel(getPackageManager()));
                    } catch (PackageManager.NameNotFoundException e) {
                        permissionListBuilder.append("Storage");
                        e.printStackTrace();
                    }
                    permissionListBuilder.append("\n");
                }
                // Settings opens the app details page, Cancel finishes the activity, and any
                // dismissal clears permissionDialogShown so a later result can show the dialog
                // again.
                new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.permissions_required)
                    .setMessage(permissionListBuilder.toString())
                    .setPositiveButton(R.string.ab_title_settings, (dialog, which) -> openAppSettings(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> exitActivity(dialog, which))
                    .setOnDismissListener(dialog -> onPermissionDialogDismiss(dialog))
                    .create()
                    .show();
                permissionDialogShown = true;
            }
        }
        // This is where we init our connection API for the MyFLIR app
        MyFlirConnection.init(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MainActivity","Resuming");
        // This is where we init our connection API for the MyFLIR app
        MyFlirConnection.init(this, false);
    }

}
