/*
 * Hosts the gallery pager fragment, starting at the page given by the "position" extra, and shows
 * the location info dialog for an image when the fragment asks.
 */
package com.zentetor.monarch.ui.gallery;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.zentetor.myflir.R;

import app.measure.ui.LocationInfoFragment;

import common.PermissionActivity;

public class GalleryActivity extends PermissionActivity {

    /**
     * Read from the intent only on a first creation; after recreation it stays 0, and the restored
     * fragment keeps its own page.
     */
    int position;

    @Override
    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    final void showLocationInfo(String imagePath)   {
        try {
            DialogFragment fragment = LocationInfoFragment.newInstance(imagePath);
            // show throws IllegalStateException once the activity state is saved; the dialog is
            // then simply not shown.
            fragment.show(getSupportFragmentManager(), "GalleryActivity_DialogLocationInfo");
        } catch (IllegalStateException ex)  {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setBackgroundDrawable( new ColorDrawable( getResources().getColor(R.color.color_primary_gallery)));
        if (savedInstanceState == null) {
            position = getIntent().getIntExtra("position", 0);
            getSupportFragmentManager().beginTransaction()
                    .replace(getFragmentContainerId(), GalleryFragment.newInstance(position))
                    .commit();
        }

    }
}
