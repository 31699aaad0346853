/*
 * Opens the image from an edit or view intent in the image editor fragment. onCreate checks the
 * action, then asks the inner resolver for a local path. A content URI is copied through the
 * content resolver into a temp file in the external cache directory, and a file URI gives its
 * decoded path. An empty path ends the activity, a non-IR image ends it with a toast, and
 * otherwise the editor fragment fills the window's content view.
 */
package com.zentetor.monarch.ui.edit;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.myflir.R;

import imageedit.ImageEditFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import common.PermissionActivity;

public class EditImageActivity extends PermissionActivity {


    /**
     * Set only for an edit or view launch, so it stays null for any other action.
     */
    private ImagePathResolver imageSource;
    private Intent launchIntent;

    /**
     * TextUtils.equals treats a null action as unequal, so an intent without an action gives
     * false.
     */
    private boolean isEditOrViewAction(String intentAction) {
        return TextUtils.equals(intentAction, Intent.ACTION_EDIT) || TextUtils.equals(intentAction, Intent.ACTION_VIEW);
    }



    @Override
    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_edit));
        // After recreation the fragment manager restores the editor fragment, so the intent is not
        // resolved again and no second temp copy is made.
        if (savedInstanceState != null) {
            return;
        }
        launchIntent = getIntent();
        // setFlags replaces every flag already on the intent with this single one.
        launchIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (isEditOrViewAction(launchIntent.getAction())) {
            imageSource = new ImagePathResolver(launchIntent);
        } else {
            return;
        }

        // For a content URI this copies the whole stream now; an I/O failure gives null, which
        // finishes the activity below.
        String imagePath = imageSource.getPath();
        if (TextUtils.isEmpty(imagePath)) {
            finish();
            return;
        }
        if (!FlirImage.isImageIR(imagePath)) {
            Toast.makeText(this, R.string.toast_load_invalid_ir,Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = ImageEditFragment.newInstance(imagePath);
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, null)
                .commit();
    }

    // Resolves the intent's data to a local file path; content URIs are copied to a temp file first.
    final class ImagePathResolver {

        private File tempFile;

        private  Intent intent;


        public ImagePathResolver(Intent intent){
            this.intent = intent;
        }

        /**
         * The temp file is created only after openInputStream succeeds, so a URI that cannot be
         * opened leaves no file behind.
         */
        private String copyUriToFile(Intent intent) throws IOException {
            ContentResolver cr = getContentResolver();
            try (InputStream is = cr.openInputStream(intent.getData())) {
                tempFile = createTempImageFile();
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    EditImageActivity.this.copyStream(is, fos);
                }
            }
            return stripFilePrefix(tempFile.getPath());
        }

        /**
         * Runs again on every getPath call, so each call for a content URI makes a new temp file
         * and replaces tempFile.
         */
        private String resolvePath() {

            String scheme = intent.getScheme();
            if (TextUtils.equals(ContentResolver.SCHEME_CONTENT, scheme)) {
                try {
                    return copyUriToFile(this.intent);
                } catch (IOException e) {
                    // Read and write failures both become null, which onCreate treats as no image.
                    return null;
                }
            } else if (TextUtils.equals(ContentResolver.SCHEME_FILE, scheme)) {

                // The decoded path, so a name with spaces or other escaped characters is found.
                return intent.getData().getPath();
            } else {
                return null;
            }
        }

        private File createTempImageFile() throws IOException {

            // createTempFile already creates a uniquely named empty file; when getExternalCacheDir
            // returns null, the system temp directory is used.
            File tempImageFile = File.createTempFile("ACME", ".jpeg", getExternalCacheDir());
            if (tempImageFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempImageFile.delete();
                //noinspection ResultOfMethodCallIgnored
                tempImageFile.createNewFile();
            }
            return tempImageFile;
        }

        private String stripFilePrefix(String path) {
            return path.replace("file://","");
        }

        public String getPath() {
            return this.resolvePath();
        }
    }


    /**
     * Copies in 8192-byte chunks until read returns -1, then flushes and closes the output stream,
     * so the caller cannot write to it afterwards.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        int n;
        byte[] buf = new byte[8192];
        while ((n = is.read(buf)) != -1) {
            os.write(buf, 0, n);
        }
        os.flush();
        os.close();
    }

}
