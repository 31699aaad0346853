/*
 * Wraps a caller-built Dialog in a DialogFragment, so the fragment manager shows and dismisses it.
 * newInstance stores the dialog and an optional cancel listener, onCreateDialog hands the dialog
 * back, and onCancel forwards cancellation to that listener.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

/**
 A DialogFragment that displays a supplied dialog.
 */
public class DialogWrapperFragment extends DialogFragment {
  private Dialog dialog;

  private DialogInterface.OnCancelListener cancelListener;

  private Dialog fallbackDialog;

  public DialogWrapperFragment() {
  }

  public static DialogWrapperFragment newInstance(@RecentlyNonNull Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
    DialogWrapperFragment fragment = new DialogWrapperFragment();
    Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    // Clears the dialog's own listeners, because DialogFragment installs itself as cancel and
    // dismiss listener and routes cancels to onCancel.
    checkedDialog.setOnCancelListener(null);
    checkedDialog.setOnDismissListener(null);
    fragment.dialog = checkedDialog;
    if (cancelListener != null) {
      fragment.cancelListener = cancelListener;
    }
    return fragment;
  }

  @Override
  public void onCancel(@RecentlyNonNull DialogInterface dialog) {
    if (this.cancelListener != null) {
      this.cancelListener.onCancel(dialog);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The dialog is held only in a field, so a fragment recreated through the no-argument
    // constructor has none. It then stops acting as a dialog and returns a cached, empty
    // AlertDialog.
    if (this.dialog == null) {
      this.setShowsDialog(false);
      if (this.fallbackDialog == null) {
        this.fallbackDialog = (new AlertDialog.Builder(this.getActivity())).create();
      }
      return this.fallbackDialog;
    }
    return this.dialog;
  }

  @Override
  public void show(@RecentlyNonNull FragmentManager manager, String tag) {
    super.show(manager, tag);
  }
}
