/*
 * Renders a download list as drop-down rows of two kinds: headers and per-chapter progress rows.
 * getItemViewType maps a ListItem's header flag to type 0 or 1, and both newDropDownView and
 * bindDropDownView switch on it, so a view must be rebound with an item of the type it was created
 * for. The mode field, set through setMode, decides whether progress rows show their checkbox and
 * whether isEnabled lets any row be selected. Progress rows read a DownloadTask from the item's
 * value and turn its counts into a percentage.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

public class DownloadListAdapter implements TypedItemViewAdapter<ListItem> {
    /**
     * Created on the first newDropDownView call and kept for later rows.
     */
    LayoutInflater inflater;
    /**
     * 0 is normal mode and 1 is edit mode; any other value leaves checkbox visibility as it was
     * and makes isEnabled return false.
     */
    int mode;
    
    @Override
    public View newView(Context context, int viewType, int position, ListItem item, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(Context context, View view, int viewType, int position, ListItem item) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public View newDropDownView(Context context, int position, ListItem item, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        int type = getItemViewType(item);
        
        DownloadHolder holder = new DownloadHolder();
        
        switch (type) {
            case 0: { // header
                v = inflater.inflate(R.layout.header_row_item, null);
                // The header layout's root is itself the TextView, so the inflated view is cast
                // directly instead of being searched.
                holder.name = (TextView) v;
                break;
            }
            case 1: { // download entry
                v = inflater.inflate(R.layout.download_progress_item, null);

                holder.check = (CheckBox) v.findViewById(R.id.item_check);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.percent = (TextView) v.findViewById(R.id.percent);
                holder.progress = (ProgressBar)v.findViewById(R.id.progress);

                break;
            }
        }

        // The holder is kept as the tag so bindDropDownView can reach the child views without
        // looking them up again.
        v.setTag(holder);
        return v;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void bindDropDownView(Context context, View view, ListItem item, int position) {
        int type = getItemViewType(item);
        // A header holder has only name set, so a header view bound with an entry item would lack
        // check, percent and progress.
        DownloadHolder holder = (DownloadHolder) view.getTag();
        switch (type) {
            case 0: { // header
                holder.name.setText(item.getText());
                break;
            }
            case 1: { // download entry
                // Entry items must carry a DownloadTask as their value; ListItem stores it as a
                // plain Object.
                DownloadTask task = (DownloadTask) item.getValue();
                holder.check.setChecked(item.getChecked());

                holder.name.setText(task.chapterName);

                int progress = 0;
                // Guarding on totalCount avoids dividing by zero, so a task with no requests shows
                // 0%.
                if (task.totalCount > 0) {
                    // Multiplying by 100f first keeps the fraction: 3 successes out of 8 give
                    // 37.5, which is truncated to 37.
                    progress = (int) (task.numRequestsSuccess * 100f / task.totalCount);
                }

                holder.progress.setProgress(progress);
                holder.percent.setText(progress + "%");

                switch (mode) {
                    case 0: { // normal mode
                        holder.check.setVisibility(View.GONE);
                        break;
                    }
                    case 1: { // edit mode
                        holder.check.setVisibility(View.VISIBLE);
                        holder.check.setChecked(item.getChecked());
                        break;
                    }
                }

                // Even and odd positions get different backgrounds, so neighbouring entries
                // alternate in shade.
                if (position % 2 == 0) {

                    view.setBackgroundResource(R.drawable.bg_manga_list);
                } else {
                    view.setBackgroundResource(R.drawable.bg_manga_list_alter);
                }
                
                break;
            }
        }
    }

    @Override
    public int getItemViewType(ListItem item) {
        // Headers are type 0 and every other item is type 1, which keeps both below
        // getViewTypeCount.
        return item.getHeader() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(ListItem item) {
        // Outside edit mode no row can be selected. In edit mode only entries that are neither
        // headers nor hints can be selected.
        switch (mode) {
            case 1: // edit mode
                return !item.getHeader() && !item.getHint();
            default:
                return false;
        }
    }
    
    public void setMode(int mode) {
        this.mode = mode;
    }
    
    static class DownloadHolder {
        TextView name;
        CheckBox check;
        TextView percent;
        ProgressBar progress;
    }
}
