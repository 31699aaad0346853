package com.zentetor.monarch.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.zentetor.monarch.content.MediaItemLoader.MediaItem;
import com.zentetor.myflir.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A custom {@code ListAdapter} that displays the rows of thumbnails in a {@code ListView}.
 */
public final class MediaGridAdapter extends BaseAdapter {
  int columns;
  private Context context;
  private List<Object> rows;
  private List<MediaItem> items;
  private SparseBooleanArray selection;
  private int columnWidth = 0;
  private ItemClickHandler clickHandler = new ItemClickHandler();
  protected AdapterView.OnItemLongClickListener longClickListener;
  protected AdapterView.OnItemClickListener clickListener;

  public MediaGridAdapter(Context context, int columns, List<MediaItem> items) {
    this.context = context;
    this.columns = columns;
    setItems(items);
    // Width in pixels of one square cell: screen width split evenly, e.g. 1080 / 4 columns = 270.
    // Integer division, so zero columns throws ArithmeticException.
    columnWidth = context.getResources().getDisplayMetrics().widthPixels / columns;
  }

  /**
   * Group media items into rows based on the {@link #columns} field. Header Strings in the input
   * are kept in their place between the rows.
   *
   * @param inItems the flat list of MediaItem objects and header Strings to be grouped into rows.
   * @return a list of header Strings and rows, each row containing a list of MediaItem objects.
   */
  private List<Object> groupIntoRows(List<Object> inItems) {
    List<Object> outItems = new ArrayList<>();
    List<MediaItem> row = new ArrayList<>();
    for (int i = 0; i < inItems.size(); i++) {
      Object item = inItems.get(i);
      if (item instanceof MediaItem) {
        // A full row is flushed only when another media item arrives, so a full last row is added
        // once, by the end-of-loop check below.
        if (row.size() == columns) {
          outItems.add(row);

          // Create a new, blank row to continue adding items to.
          row = new ArrayList<>();
        }
        row.add((MediaItem) item);
        // Adds the last row only when the input ends on a media item. If it ends on a header, the
        // row was already flushed before it. Example: 5 items in 2 columns give rows of 2, 2 and
        // 1.
        boolean endOfForLoop = i == inItems.size() - 1;
        if (endOfForLoop && row.size() > 0) {
          // Add the final row. It might be missing a full set of columns.
          outItems.add(row);
        }
      } else {
        // If the last row has any items, add that so the date does not go before them.
        if (row.size() > 0) {
          outItems.add(row);
          row = new ArrayList<>();
        }
        outItems.add(item);
      }
    }
    return outItems;
  }

  /**
   * @return the row at the given index, which may be a String or List<MediaItem>
   */
  private Object rowAt(int position) {
    return rows.get(position);
  }

  /**
   * Formats a {@code Time} object as a month header. The time is compared to the {@code current}
   * time passed in. If the times fall on the same year, a month name is returned ("July").
   * Otherwise, a month and year is returned ("September, 2001").
   *
   * @param current the current time to compare the {@code time} to.
   * @param time    the time to format as a human-readable month string.
   * @return a human-readable month string.
   */
  private String formatMonthHeader(Time current, Time time) {
    String month = DateUtils.getMonthString(time.month, 0);
    if (time.year != current.year) {
      month += ", " + time.year;
    }
    return month;
  }

  private void rebuildRows() {
    List<Object> items = buildSections();
    rows = groupIntoRows(items);
  }

  /**
   * Handles binding thumbnails to views in a row specified by the {@code position}
   *
   * @param res      the row view to bind the thumbnails to.
   * @param position the row position in the adapter.
   */
  private void bindRow(LinearLayout res, int position) {
    List<MediaItem> row = (List<MediaItem>) rowAt(position);
    LinearLayout.LayoutParams cellParams =
        new LinearLayout.LayoutParams(columnWidth, columnWidth);
    for (int cellIdx = 0; cellIdx < row.size(); cellIdx++) {
      MediaItem item = row.get(cellIdx);
      // Row views are recycled: existing cells are rebound, and only missing cells are inflated.
      View gridCell = res.getChildAt(cellIdx);
      if (gridCell == null) {
        gridCell = View.inflate(context, R.layout.grid_item, null);
        res.addView(gridCell, cellIdx, cellParams);
      }
      // The tag is the item's index in items, not the row position. Click handlers report it, and
      // selection is keyed by it. lastIndexOf uses equals, so equal items share the index of the
      // last one.
      int index = items.lastIndexOf(item);
      gridCell.setTag(index);
      gridCell.setOnClickListener(clickHandler);
      gridCell.setOnLongClickListener(clickHandler);
      boolean selected = selection.get(index, false);
      View checkContainer = gridCell.findViewById(R.id.check);
      checkContainer.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
      ImageView typeIcon = gridCell.findViewById(R.id.thumb);
      boolean thumbVisible = true;
      switch (item.type) {
        case VIDEO:
          typeIcon.setImageResource(R.drawable.ic_thumb_video);
          break;
        case PANORAMA:
          typeIcon.setImageResource(R.drawable.ic_thumb_pano);
          break;
        case TIME_LAPSE:
          typeIcon.setImageResource(R.drawable.ic_thumb_time);
          break;
        default:
          thumbVisible = false;
          break;
      }
      typeIcon.setVisibility(thumbVisible ? View.VISIBLE : View.INVISIBLE);
      ImageView imgView = gridCell.findViewById(R.id.preview);
      File file = new File(item.path);
      // The file's modified time keys Glide's cache, so an edited file reloads instead of showing
      // a stale thumbnail.
      long sig = file.lastModified();
      Glide.with(imgView).load(item.path)
          .signature(new MediaStoreSignature(null, sig, 0))
          .placeholder(R.drawable.ic_placeholder)
          .into(imgView);
    }
    int numExtraViews = res.getChildCount() - row.size();
    if (numExtraViews > 0) {
      // Remove cells left over from a previously bound row that had more items.
      res.removeViews(row.size(), numExtraViews);
    }
  }

  /**
   * Builds a flat list of media items with header Strings inserted before each new month or year,
   * and a relative "today" header first when the first item was created today.
   */
  private List<Object> buildSections() {
    Time current = new Time();
    current.setToNow();
    Time previous = new Time();
    Time currentItemTimestamp = new Time();
    List<Object> newItems = new ArrayList<>();
    for (MediaItem item : items) {
      currentItemTimestamp.set(item.created);
      // Normalizing fills in yearDay, month and year consistently before they are compared.
      currentItemTimestamp.normalize(false);
      boolean currentIsToday = currentItemTimestamp.yearDay == current.yearDay &&
          currentItemTimestamp.year == current.year;
      // The relative "today" header goes first only when the very first item falls on today's
      // date.
      if (currentIsToday && newItems.size() == 0) {
        long now = System.currentTimeMillis();
        newItems.add(0,
            (String) DateUtils.getRelativeTimeSpanString(now, now, DateUtils.DAY_IN_MILLIS));
      }
      if (newItems.size() > 0) {
        Object previousItem = newItems.get(newItems.size() - 1);
        if (previousItem instanceof MediaItem) {
          previous.set(((MediaItem) previousItem).created);
          previous.normalize(false);
          boolean newMonth = currentItemTimestamp.month != previous.month;
          boolean newYear = currentItemTimestamp.year != previous.year;
          boolean previousIsToday = previous.yearDay == current.yearDay &&
              previous.year == current.year;
          // Separates today's items from earlier days of the same month with a month header, even
          // though the month is unchanged.
          boolean newDay = currentItemTimestamp.yearDay < previous.yearDay && previousIsToday &&
              !newMonth && !newYear;
          if (newDay || newMonth || newYear) {
            newItems.add(formatMonthHeader(current, currentItemTimestamp));
          }
        }
      } else {
        // The first item not from today always gets its month header at the front.
        newItems.add(0, formatMonthHeader(current, currentItemTimestamp));
      }
      newItems.add(item);
    }
    return newItems;
  }

  @Override
  public int getCount() {
    // Counts headers plus rows, not media items.
    return rows.size();
  }

  @Override
  public Object getItem(int position) {
    // Takes a row position, like getCount: a header String or a row of items.
    return rowAt(position);
  }

  /**
   * Takes an index into items, the same index used as the cell tags.
   */
  public MediaItem getMediaItem(int i) {
    return items.get(i);
  }

  /**
   * @return the index in items of the first item in the row at the given position, or in the
   * first row below it when that is a header; 0 when no row follows.
   */
  public int getItemIndex(int position) {
    for (int row = position; row < rows.size(); row++) {
      if (rowAt(row) instanceof List) {
        return items.lastIndexOf(((List<MediaItem>) rowAt(row)).get(0));
      }
    }
    return 0;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // 0 means a header String, 1 a row of items. Values must stay below getViewTypeCount.
    return (rows.get(position) instanceof String) ? 0 : 1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View res;
    if (convertView == null) {
      res = View.inflate(context,
          getItemViewType(position) == 0 ? R.layout.grid_header_item : R.layout.grid_container,
          null);
    } else {
      res = convertView;
    }

    // If getItemViewType returns 0, the view is a header with a text label in it that lists the
    // date of the row of items that follows it. If 1, the view is a linear layout (a row) and
    // should be given a list of MediaItem objects to be bound to the thumbnails in it.
    switch (getItemViewType(position)) {
      case 0:
        TextView text = res.findViewById(R.id.header);
        text.setText((String) rowAt(position));
        break;
      case 1:
        bindRow((LinearLayout) res, position);
        break;
    }
    return res;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  class ItemClickHandler implements View.OnClickListener, View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
      if (longClickListener != null) {
        // The items index is passed as both position and id, with no parent view.
        int position = (Integer) view.getTag();
        return longClickListener.onItemLongClick(null, view, position, position);
      }
      return false;
    }

    @Override
    public void onClick(View view) {
      int position = (Integer) view.getTag();
      if (clickListener != null) {
        clickListener.onItemClick(null, view, position, position);
      }
    }
  }

  public void setItems(List<MediaItem> items) {
    this.items = items;
    // Replacing the items clears any selection, since old indexes no longer apply.
    selection = new SparseBooleanArray(items.size());
    rebuildRows();
  }

  void setColumnWidth(int width) {
    columnWidth = width;
  }

  void setSelection(SparseBooleanArray selection) {
    this.selection = selection;
  }

  @Override
  public void notifyDataSetChanged() {
    // Rows are regrouped before notifying, so the views bind against the new layout.
    rebuildRows();
    super.notifyDataSetChanged();
  }

  public int getItemCount() {
    return items.size();
  }
}
