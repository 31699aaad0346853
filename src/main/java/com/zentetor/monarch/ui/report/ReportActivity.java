/*
 * Drives report generation from image paths passed in the intent. It first shows ReportFragment,
 * where the user types a title and one comment per image and taps a template preview. It then
 * swaps in ReportPreviewFragment with the chosen template, a timestamped PDF path in the public
 * Documents directory and the collected text. onTemplateSelected reads the selection fragment's
 * views by id, so it only works while that fragment is on screen. The path array survives
 * recreation through the saved-instance bundle under "images".
 */
package com.zentetor.monarch.ui.report;

import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.report.ReportPreviewFragment;

import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;

import java.io.File;
import java.util.HashMap;

import features.FeatureFlag;
import common.PermissionActivity;

import app.core.StorageUtils;

public class ReportActivity extends PermissionActivity implements ReportFragment.ReportFragmentListener {
	private String[] imagePaths;

	@Override protected int getFragmentContainerId() {
		return android.R.id.content;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation this returns before reading the intent, and imagePaths is then refilled by
		// onRestoreInstanceState, which runs after onCreate.
		if (savedInstanceState != null) return;

		imagePaths = getIntent().getStringArrayExtra("extra_paths");
		// The activity finishes with no UI when there are no paths or the ReportGeneration flag is
		// off. The empty check must come first because ReportFragment.newInstance reads the first
		// path.
		if (imagePaths == null || imagePaths.length == 0 || !FeatureFlag.getEnabledFlags().contains(FeatureFlag.ReportGeneration)) finish();
		else getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), ReportFragment.newInstance("", imagePaths), null).commit();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("images")) {
			imagePaths = savedInstanceState.getStringArray("images");
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("images", imagePaths);
	}

	/**
	 * The default label shares template 0 with the first button, so any unlisted view id also
	 * picks the first template.
	 */
	public void onTemplateSelected(View view) {
		int templatePos;
		switch (view.getId()) {
			case R.id.previewOneButton:
			default:
				templatePos = 0;
				break;
			case R.id.previewTwoButton:
				templatePos = 1;
				break;
			case R.id.previewThreeButton:
				templatePos = 2;
				break;
			case R.id.previewFourButton:
				templatePos = 3;
				break;
		}

		final int selectedTemplate = templatePos;
		// The index is logged zero-based, so tapping previewThreeButton logs "2".
		Analytics.logEvent("TapChooseReportTemplate", new HashMap<String, String>() {{
			put("ScreenName", "GenerateReport");
			put("TemplateName: ", Integer.toString(selectedTemplate));
		}});

		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		// The directory is created here so that the PDF path built next points into an existing
		// folder.
		if (!directory.exists()) directory.mkdirs();
		File reportFile = new File(directory, StorageUtils.getTimestampedString(this, R.string.report_format, ".pdf"));

		String title = ((EditText)findViewById(R.id.reportTitle)).getText().toString();
		// There is one slot per image. The loop fills as many slots as the container has children,
		// and ReportFragment creates exactly one field per image, so the two counts match.
		CharSequence[] comments = new CharSequence[imagePaths.length];
		LinearLayout commentContainer = findViewById(R.id.reportCommentsContainer);
		for (int i = 0; i < commentContainer.getChildCount(); i++) {
			comments[i] = ((EditText)commentContainer.getChildAt(i)).getText();
		}
		// The transaction is not added to the back stack, so back leaves the activity instead of
		// returning to the template choice.
		getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(),
				ReportPreviewFragment.newInstance(templatePos, title, reportFile.getPath(), imagePaths, comments),
				null).commit();
	}
}
