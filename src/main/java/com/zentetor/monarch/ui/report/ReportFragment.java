/*
 * Builds the report setup screen: one empty comment field per image and four template thumbnails,
 * each rendered in the background from the first image. The arguments carry only the title, the
 * image count and the first path. Text typed here is read by the hosting activity when a template
 * button is tapped. The host must implement ReportFragmentListener, which has no methods and only
 * serves as the type checked in onAttach.
 */
package com.zentetor.monarch.ui.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.myflir.R;

import java.io.FileNotFoundException;
import java.util.HashMap;

import common.BaseFragment;
import pdf.TemplateRenderer;

public class ReportFragment extends BaseFragment {
	private ReportFragmentListener listener;
	private String title;
	private int commentCount;
	private String firstImagePath;

	/**
	 * imagePaths must hold at least one entry because element 0 is read, and an empty array
	 * throws. The array length, stored as "param2", decides how many comment fields are created.
	 */
	public static ReportFragment newInstance(String title, String... imagePaths) {
		ReportFragment fragment = new ReportFragment();
		Bundle args = new Bundle();
		args.putString("param1", title);
		args.putInt("param2", imagePaths.length);
		args.putString("firstImage", imagePaths[0]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		// An incompatible host fails fast at attach time rather than later, when the listener
		// would be used.
		if (context instanceof ReportFragmentListener) {
			listener = (ReportFragmentListener)context;
		}
		else throw new RuntimeException(context.toString() + " must implement ReportFragmentListener");
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			title = getArguments().getString("param1");
			commentCount = getArguments().getInt("param2");
			firstImagePath = getArguments().getString("firstImage");
		}
		// This is logged on every onCreate, including after recreation.
		Analytics.logEvent("TapGenerateReport", new HashMap<String, String>() {{
			put("ScreenName", "EditScreen");
		}});
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Analytics.logEvent("ScreenLoad", new HashMap<String, String>() {{
			put("Screen", "GenerateReport");
		}});
		View v = inflater.inflate(R.layout.fragment_report_selection, container, false);

		ViewGroup commentView = v.findViewById(R.id.reportCommentsContainer);
		for (int i = 0; i < commentCount; i++) {
			TextView commentField = new EditText(getContext());
			// Hints are numbered from 1, so the third field shows the hint format filled with 3.
			commentField.setHint(getString(R.string.comment_hint_format, i + 1));
			commentView.addView(commentField);
		}

		FlirImage primaryImage;
		try {
			// The image is loaded once and shared by all four render tasks.
			primaryImage = new FlirImage(getContext(), firstImagePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the first file cannot be opened, the comment fields remain but the template
			// buttons get no preview.
			return v;
		}


		// Each preview is 1000 by 1333 pixels, about a 3:4 page, and every template runs in its
		// own AsyncTask.
		new PreviewRenderTask(primaryImage, R.layout.pdf_page_include_template_one, 1000, 1333)
				.execute(ImageView.class.cast(v.findViewById(R.id.previewOneButton)));
		new PreviewRenderTask(primaryImage, R.layout.pdf_page_include_template_two, 1000, 1333)
				.execute(ImageView.class.cast(v.findViewById(R.id.previewTwoButton)));
		new PreviewRenderTask(primaryImage, R.layout.pdf_page_include_template_three, 1000, 1333)
				.execute(ImageView.class.cast(v.findViewById(R.id.previewThreeButton)));
		new PreviewRenderTask(primaryImage, R.layout.pdf_page_include_template_four, 1000, 1333)
				.execute(ImageView.class.cast(v.findViewById(R.id.previewFourButton)));

		return v;
	}

	@Override public void onDetach() {
		super.onDetach();
		// The host reference is dropped so the detached fragment no longer holds the activity.
		listener = null;
	}

	@Override public void onResume() {
		super.onResume();
	}

	public interface ReportFragmentListener {

	}

	// Renders a template page with the first image into a preview bitmap.
	class PreviewRenderTask extends AsyncTask<ImageView, Void, Bitmap> {
		/**
		 * This is set in doInBackground from the execute argument and read on the UI thread in
		 * onPostExecute.
		 */
		private ImageView imageView;
		private final int layoutId;

		private FlirImage image;
		private int width, height;

		PreviewRenderTask(FlirImage image, int layoutId, int w, int h) {
			this.layoutId = layoutId;
			this.image = image;
			// Sizes of zero or below fall back to the defaults, so w = 0 gives a width of 1000.
			width = w > 0 ? w : 1000;
			height = h > 0 ? h : 1333;
		}

		@Override protected Bitmap doInBackground(ImageView... params) {
			try {
				imageView = params[0];
				TemplateRenderer renderer = new TemplateRenderer(getContext(), layoutId);
				// ARGB_8888 uses 4 bytes per pixel, so one preview takes 1000 × 1333 × 4 =
				// 5,332,000 bytes, and the four together take about 21 MB.
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// A new bitmap starts transparent, so it is painted white to serve as the page
				// background beneath the template.
				canvas.drawColor(Color.WHITE);
				renderer.render(layoutId, canvas, image, null);
				return bitmap;
			} catch (Exception e) {
				System.err.println("Error creating report, " + e.getMessage());
				return null;
			}
		}
		@Override protected void onPostExecute(Bitmap result) {
			// This runs on the UI thread. A null result from a failed render clears the button
			// image.
			imageView.setImageBitmap(result);
		}

		@Override protected void onCancelled() {
			super.onCancelled();
		}
	}
}
