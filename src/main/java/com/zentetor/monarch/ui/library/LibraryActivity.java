/*
 * Hosts the library screen: the activity fills the window's content view with a single
 * LibraryFragment and sends the action bar's up button back to MainActivity.
 */
package com.zentetor.monarch.ui.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.library.LibraryFragment;

import com.zentetor.monarch.ui.MainActivity;

import common.PermissionActivity;

public class LibraryActivity extends PermissionActivity {

	@Override protected int getFragmentContainerId() {
		return android.R.id.content;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// This runs only on a fresh start, because after recreation the fragment manager restores
		// the existing fragment and replacing it would rebuild it for nothing.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), new LibraryFragment()).commit();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				navigateToMain();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void navigateToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity in the task, so the
		// user returns to it rather than to a new copy pushed on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
