/*
 * Wires four mode buttons, one per ModeOption, to click and long-press handlers. A click passes
 * the mode to the parent fragment. A long press writes the mode's description into one shared
 * detail view and shows it, which the parent can check with isDetailShown and close with
 * hideDetail.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentetor.myflir.R;

/**
 * The capture-mode chooser of the live screen. It shows the four modes; a tap hands the chosen mode
 * to the parent fragment, which must be a {@link ModeSelectListener}, and a long press shows what
 * the mode does.
 */
public class ModeSelectFragment extends Fragment {
  /** The buttons and the descriptions of the modes, in ModeOption order. */
  private static final int[] MODE_BUTTONS = {R.id.modePhoto, R.id.modeVideo, R.id.modeLive, R.id.modeTimelapse};
  /**
   * Indexed by ordinal like MODE_BUTTONS, so both arrays and the enum must keep the same order and
   * length.
   */
  private static final int[] MODE_DETAILS = {R.string.mode_photo_detail, R.string.mode_video_detail,
      R.string.mode_live_detail, R.string.mode_timelapse_detail};

  private TextView detailView;

  public interface ModeSelectListener {
    /** The ordinals are the capture-mode indexes: photo 0, video 1, live 2, time-lapse 3. */
    enum ModeOption {
      PHOTO, VIDEO, LIVE, TIMELAPSE
    }

    void onModeSelected(ModeOption mode);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mode_select, container, false);
    detailView = view.findViewById(R.id.modeDetail);
    // The loop variable is a fresh binding on each pass, so every lambda keeps its own mode.
    for (ModeSelectListener.ModeOption mode : ModeSelectListener.ModeOption.values()) {
      View button = view.findViewById(MODE_BUTTONS[mode.ordinal()]);
      // The parent is looked up on each click, not stored. A fragment without a parent, or whose
      // parent is not a ModeSelectListener, fails here with an exception.
      button.setOnClickListener(v -> ((ModeSelectListener) getParentFragment()).onModeSelected(mode));
      button.setOnLongClickListener(v -> showDetail(mode));
    }
    return view;
  }

  private boolean showDetail(ModeSelectListener.ModeOption mode) {
    detailView.setText(MODE_DETAILS[mode.ordinal()]);
    detailView.setVisibility(View.VISIBLE);
    // Returning true consumes the long press, so the button's click does not fire as well.
    return true;
  }

  public boolean isDetailShown() {
    // False before onCreateView, while detailView is still null.
    return detailView != null && detailView.getVisibility() == View.VISIBLE;
  }

  public void hideDetail() {
    // GONE frees the detail view's space in the layout; call only after onCreateView, once
    // detailView is set.
    detailView.setVisibility(View.GONE);
  }
}
