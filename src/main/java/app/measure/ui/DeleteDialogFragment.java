/*
 * Confirmation dialog that deletes a list of files and then notifies a listener. The paths come in
 * through newInstance's arguments, are kept across recreation in the saved state and pick the
 * message shown. When notifyConfirmed is called, deleteFiles removes each existing file, starts
 * MediaScanner to refresh the gallery and fires the one-shot listener.
 */
package app.measure.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.myflir.R;

import java.io.File;
import java.io.FileNotFoundException;

public class DeleteDialogFragment extends ActionDialogFragment {
	public static interface OnFilesDeletedListener {
		public void onFilesDeleted();
	}
	
	private String[] filePaths;
	private OnFilesDeletedListener deleteListener;
	
	public static DeleteDialogFragment newInstance(String[] files) {
		Bundle arguments = new Bundle();
		arguments.putStringArray("files", files);
		DeleteDialogFragment fragment = new DeleteDialogFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
	
	public DeleteDialogFragment() {
		super();
		type = DialogKind.DELETE;
	}
	
	protected void deleteFiles() {
		File file;
		// Paths that no longer exist are skipped; paths for which isImageIR is true are deleted
		// through an image object, where a FileNotFoundException is only printed, and all others
		// as plain files.
		for(String path : filePaths) {
			file = new File(path);
			if(file.exists()) {
				if(FlirImage.isImageIR(path)) {
					try {
						(new FlirImage(getContext(), path)).delete();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					file.delete();
				}
			}
		}

		// Update gallery
		getActivity().startService(new Intent(getActivity(), MediaScanner.class));
		// Cleared after one call so a repeated confirmation does not notify twice.
		if (deleteListener != null) {
			deleteListener.onFilesDeleted();
			deleteListener = null;
		}
	}

	public void setDeleteListener(OnFilesDeletedListener listener) {
		deleteListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null) {
			filePaths = getArguments().getStringArray("files"); 
		}
		// Saved state wins over the arguments when both are present.
		if(savedInstanceState != null) {
			filePaths = savedInstanceState.getStringArray("files");
		}
		
		setRetainInstance(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		outstate.putStringArray("files", filePaths);
		super.onSaveInstanceState(outstate);
	}

	@Override
	protected void inflateContent() {
        LayoutInflater li = getActivity().getLayoutInflater();
		contentView = li.inflate(R.layout.dialog_delete, null);

		TextView infoLabel = contentView.findViewById(R.id.dialog_delete_info_label);
		int filesCount = filePaths.length;
		// More than one path gets the plural message carrying the count, e.g. 3; a single path
		// gets the fixed message.
		if(filesCount > 1) {
			infoLabel.setText(getString(R.string.dialog_message_delete_format, filesCount));
		}
		else {
			infoLabel.setText(R.string.dialog_message_delete);
		}
	}

	@Override
	public void notifyConfirmed(DialogKind dialogKind) {
		deleteFiles();
	}
}
