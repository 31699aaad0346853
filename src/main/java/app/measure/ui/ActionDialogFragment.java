package app.measure.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.base.BaseDialogFragment;

import com.zentetor.myflir.R;

public abstract class ActionDialogFragment extends BaseDialogFragment {
    protected View contentView;
    protected Dialog dialog;
    protected DialogKind type;

    private DialogResultListener resultListener;

    /**
     * Must assign contentView to a view containing dialog_cancel and dialog_ok, because onCreateDialog
     * dereferences both.
     */
    protected abstract void inflateContent();

    // Notifies the listener for OK or cancel and closes the dialog
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final int id = view.getId();
            // Clicks on any other view return without dismissing.
            if (id == R.id.dialog_cancel) {
                notifyCancelled(ActionDialogFragment.this.type);
            } else if (id == R.id.dialog_ok) {
                notifyConfirmed(ActionDialogFragment.this.type);
            } else {
                return;
            }
            // The listener is notified before the dialog closes.
            dialog.dismiss();
        }
    };

    /**
     * Creates the dialog and sets content view.
     *
     * @param savedInstanceState Stored bundle information (unused).
     * @return construction dialog.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        inflateContent();
        builder.setView(contentView);

        final TextView cancel = contentView.findViewById(R.id.dialog_cancel);
        final TextView ok = contentView.findViewById(R.id.dialog_ok);

        cancel.setOnClickListener(buttonClickListener);
        ok.setOnClickListener(buttonClickListener);

        // Kept in a field so the shared click listener can dismiss it.
        dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    /**
     * Sets who is told of OK and cancel.
     */
    public void setResultListener(DialogResultListener listener) {
        resultListener = listener;
    }

    /**
     * Cancel pressed.
     *
     * @param kind type of dialog.
     */
    public void notifyCancelled(DialogKind kind) {
        // Without a listener the result is dropped, but the dialog still closes.
        if (resultListener != null) {
            resultListener.onNegative(kind);
        }
    }

    /**
     * Ok pressed.
     *
     * @param kind type of dialog.
     */
    public void notifyConfirmed(DialogKind kind) {
        if (resultListener != null) {
            resultListener.onPositive(kind);
        }
    }
}
