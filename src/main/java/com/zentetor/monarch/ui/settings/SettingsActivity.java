/*
 * Hosts the settings area. It shows SettingsFragment, or a fragment class named in the intent's
 * "fragment" extra, and offers methods that push About, Help and web page fragments onto the back
 * stack. Local HTML pages are looked up under html/<locale>/ in the app assets, and the default
 * locale tag's folder is used when the localized file is missing. The language field is set in
 * onCreate, so the show methods that use it must run after that. Permission results are passed on
 * to the fragment in the content container, and every resume initializes MyFlirConnection.
 */
package com.zentetor.monarch.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.core.LocaleUtils;
import app.settings2.AboutFragment;
import app.settings2.HelpFragment;
import app.settings2.SettingsFragment;
import app.settings2.WebFragment;

import com.zentetor.flirone.sdk.MyFlirConnection;
import com.zentetor.myflir.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import common.PermissionActivity;

public class SettingsActivity extends PermissionActivity {
	/**
	 * This holds the URL-encoded system locale tag used in asset paths by showFlirAbout,
	 * showGeneralAbout and showTopic. It is null until onCreate sets it.
	 */
	String language;

    @Override
    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    public void showAbout() {
    	// Adding to the back stack lets back return to the previous settings screen.
    	getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new AboutFragment(), null).commit();
    }

	public void showFlirAbout() {
		String assetPath = "html/" + language + "/aboutflir.htm";
		// For example, with language "de" and no html/de/aboutflir.htm, the page under the default
		// locale tag is loaded instead. The WebFragment is opened at zoom 75.
		showWebPage("file:///android_asset/" + (!LocaleUtils.assetExists(this, assetPath) ? "html/" + LocaleUtils.getDefaultLocaleTag() + "/aboutflir.htm" : assetPath), getString(R.string.about_flir_about_label), 75);
	}

	public void showGeneralAbout() {
		String assetPath = "html/" + language + "/aboutone.htm";
		showWebPage("file:///android_asset/" + (!LocaleUtils.assetExists(this, assetPath) ? "html/" + LocaleUtils.getDefaultLocaleTag() + "/aboutone.htm" : assetPath), getString(R.string.about_general_about_label), 75);
	}

    public void showHelp() {
    	getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new HelpFragment(), null).commit();
    }
	
	public void showUrl(String url, String title) {
		WebFragment fragment = WebFragment.newInstance(url, title);
		// Each WebFragment is tagged with its class name. This variant passes no zoom, unlike
		// showWebPage.
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, fragment, fragment.getClass().getName()).commit();
	}

	/**
	 * Opens the page of a help topic, html/<locale>/help/<topic>.htm, falling back to the default
	 * locale.
	 */
	public void showTopic(String topic, String title) {
		// The topic is inserted as given, so "camera" looks for html/<language>/help/camera.htm.
		String assetPath = "html/" + language + "/help/" + topic + ".htm";
		showUrl("file:///android_asset/" + (!LocaleUtils.assetExists(this, assetPath) ? "html/" + LocaleUtils.getDefaultLocaleTag() + "/help/" + topic + ".htm" : assetPath), title);
	}

    public void showWebPage(String url, String title, int zoom) {
    	WebFragment fragment = WebFragment.newInstanceWithZoom(url, title, zoom);
    	getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, fragment, fragment.getClass().getName()).commit();
    }

	public void showLicenses() {
		// Licenses and terms use the raw system locale tag, not the encoded language field.
		String assetPath = "html/" + LocaleUtils.getSystemLocaleTag() + "/licenses.html";
		showWebPage("file:///android_asset/" + (!LocaleUtils.assetExists(this, assetPath) ? "html/" + LocaleUtils.getDefaultLocaleTag() + "/licenses.html" : assetPath), getString(R.string.about_licenses_label), 75);
	}

	public void showTerms() {
		String assetPath = "html/" + LocaleUtils.getSystemLocaleTag() + "/terms.html";
		showWebPage("file:///android_asset/" + (!LocaleUtils.assetExists(this, assetPath) ? "html/" + LocaleUtils.getDefaultLocaleTag() + "/terms.html" : assetPath), getString(R.string.about_terms_label), 75);
	}



    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			// URLEncoder leaves letters, digits and '-' unchanged, so a tag such as "en-US" keeps
			// its form. UTF-8 is always supported, so the fallback to the raw tag is not expected
			// to run.
			language = URLEncoder.encode(LocaleUtils.getSystemLocaleTag(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			language = LocaleUtils.getSystemLocaleTag();
		}
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the shown fragment, so nothing new is
        // added.
        if (savedInstanceState != null) return;
		// A non-empty extra must be a Fragment class name, which Fragment.instantiate creates by
		// reflection through its no-argument constructor.
		String stringFragment = getIntent().getStringExtra("fragment");
    	(TextUtils.isEmpty(stringFragment) ?
				getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), new SettingsFragment(), null) :
				getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), Fragment.instantiate(this, stringFragment), null)).commit();
    }

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The settings screen asks through this activity, so the answer goes on to the screen shown.
		Fragment fragment = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
		// When the container holds no fragment, the result is not passed on.
		if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override protected void onResume() {
		super.onResume();
		// This runs on every resume, not only when the activity is first created.
		MyFlirConnection.init(this, false);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like back, popping a pushed page or leaving the activity when none is
				// left.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
