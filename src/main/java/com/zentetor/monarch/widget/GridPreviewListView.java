/*
 * A ListView that keeps its own multi-selection in a SparseBooleanArray instead of using the
 * list's choice mode, and pushes that selection to a MediaGridAdapter. Clicks and long clicks
 * arrive through ItemClickHandler, which the adapter calls. A long click outside selection mode
 * starts the mode and checks that item, a click in the mode toggles an item, and unchecking the
 * last item ends the mode. Every change goes through refreshSelection, which tells the
 * MultiChoiceListener and the adapter. Both must therefore be set before any selection change.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Provides easy access to multi element selection.
 */
public final class GridPreviewListView extends ListView {

  public interface MultiChoiceListener {
    void onSelectionModeChanged(boolean selectionMode);

    void onCheckedPositionsChanged(SparseBooleanArray selection);
  }


  /**
   * Installed on the adapter by setGridAdapter, so the adapter's item clicks land here rather than
   * in ListView's own handling.
   */
  class ItemClickHandler implements AdapterView.OnItemClickListener,
          AdapterView.OnItemLongClickListener {
    private AdapterView.OnItemClickListener clickListener;
    private boolean selectionMode = false;

    @Override public void onItemClick(
            final AdapterView<?> parent, final View view, final int position, final long id) {
      if (selectionMode) {
        // Unchecking deletes the entry instead of storing false, so size() counts only checked
        // items for the end-of-mode check.
        if (checkedPositions.get(position)) {
          checkedPositions.delete(position);
        } else {
          checkedPositions.append(position, true);
        }
      }

      // Runs on every click, including clicks outside selection mode.
      refreshSelection();
      if (!selectionMode) {
        // clicks disabled during selection mode
        clickListener.onItemClick(parent, view, position, id);
      }
      // Unchecking the last item ends selection mode. An ordinary click leaves the mode as it is.
      if (selectionMode && checkedPositions.size() == 0) {
        endSelectionMode();
      }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                                 final int position, final long id) {
      boolean consume;
      if (!selectionMode) {
        startSelectionMode();
        // The long-pressed item becomes the first checked position.
        checkedPositions.append(position, true);
        refreshSelection();
        consume = true;
      } else {
        // Since selection mode is active, we next need to toggle the checked state
        consume = false;
      }
      return consume;
    }
  }

  private final ItemClickHandler itemClickHandler = new ItemClickHandler();
  private MultiChoiceListener multiChoiceListener;
  /**
   * Replaced wholesale by setCheckedItemPositions, so every method reads whichever array is
   * current.
   */
  private SparseBooleanArray checkedPositions;

  public GridPreviewListView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    checkedPositions = new SparseBooleanArray();
    // A transparent selector and no divider leave the item highlight to the adapter's own
    // selection drawing.
    this.setSelector(android.R.color.transparent);
    this.setDivider(null);
  }

  public void refreshSelection() {
    multiChoiceListener.onCheckedPositionsChanged(checkedPositions);
    MediaGridAdapter adapter = (MediaGridAdapter) this.getAdapter();
    adapter.setSelection(checkedPositions);
    adapter.notifyDataSetChanged();
  }

  public void selectAll() {
    // Checks positions 0 through getItemCount() - 1, so 4 items check positions 0 to 3. Selection
    // mode itself is left unchanged.
    for (int position = 0; position < ((MediaGridAdapter) this.getAdapter()).getItemCount(); position++) {
      checkedPositions.put(position, true);
    }
    refreshSelection();
  }

  public void clearSelection() {
    checkedPositions.clear();
    refreshSelection();
  }

  public void endSelectionMode() {
    itemClickHandler.selectionMode = false;
    // Clears the selection before notifying, so the listener and adapter both see an empty
    // selection.
    checkedPositions.clear();
    multiChoiceListener.onSelectionModeChanged(false);
    refreshSelection();
  }

  public void startSelectionMode() {
    itemClickHandler.selectionMode = true;
    multiChoiceListener.onSelectionModeChanged(true);
  }

  @Override
  public int getCheckedItemCount() {
    int count = 0;
    // Only true values are counted, since an array passed to setCheckedItemPositions may hold
    // false entries.
    for (int i = 0; i < checkedPositions.size(); i++) {
      if (checkedPositions.valueAt(i)) {
        count++;
      }
    }
    return count;
  }

  @Override
  public SparseBooleanArray getCheckedItemPositions() {
    return checkedPositions;
  }

  public boolean hasSelection() {
    // Returns true as soon as any entry is true; an array holding only false entries counts as no
    // selection.
    if (checkedPositions != null) {
      for (int i = 0; i < checkedPositions.size(); i++) {
        if (checkedPositions.valueAt(i)) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isSelectionMode() {
    return itemClickHandler.selectionMode;
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Plain setAdapter is blocked because the other methods cast the adapter to MediaGridAdapter.
    throw new UnsupportedOperationException("Use setGridAdapter");
  }

  public void setCheckedItemPositions(SparseBooleanArray checkedItemPositions) {
    // The caller's array becomes the live selection, and later toggles change it in place.
    this.checkedPositions = checkedItemPositions;
    refreshSelection();
  }

  public final void setGridAdapter(final MediaGridAdapter mediaAdapter) {
    super.setAdapter(mediaAdapter);
    // Splits the inner width evenly across the columns; for example, width 1080 with padding 20
    // and 20 and 3 columns gives (1080 - 40) / 3. This is skipped before layout, while the width
    // is still 0.
    if (this.getWidth() > 0) {
      mediaAdapter.setColumnWidth(
              (getWidth() - getPaddingLeft() - getPaddingRight()) / mediaAdapter.columns);
    }
    mediaAdapter.clickListener = itemClickHandler;
    mediaAdapter.longClickListener = itemClickHandler;
  }

  @Override
  public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
    // The listener is called from onItemClick outside selection mode without a null check, so it
    // must be set before items are clicked.
    itemClickHandler.clickListener = listener;
    if (this.getAdapter() != null) {
      ((MediaGridAdapter) getAdapter()).clickListener = itemClickHandler;
    }
  }

  @Override
  public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener listener) {
    // Long clicks are reserved for starting selection mode.
    throw new UnsupportedOperationException("Not supported");
  }

  public void setOnMultiChoiceStateChangeListener(final MultiChoiceListener listener) {
    this.multiChoiceListener = listener;
  }
}
