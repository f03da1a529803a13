/*
 * Lays out search-result rows, each showing a title, an author and a book icon that differs for
 * completed entries. The class builds on BaseListAdapter but replaces its list path. newView
 * inflates a row and stores a holder with the three child views as the tag, and bindView fills
 * them and alternates the background by position. The drop-down methods return null or do nothing,
 * and the activity passed to the constructor is held only through a weak reference.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult.MangaResult;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;

import java.lang.ref.WeakReference;

public class MangaResultAdapter extends BaseListAdapter<MangaResult>
{
    /**
     * Separate from BaseListAdapter's inflater, which is private there; it is created on the first
     * newView call.
     */
    private LayoutInflater inflater;
    /**
     * Weak, so the adapter by itself does not keep the activity from being collected.
     */
    private WeakReference<BaseMRFragmentActivity> activityRef;
    
    public MangaResultAdapter(BaseMRFragmentActivity activity)
    {
        this.activityRef = new WeakReference<BaseMRFragmentActivity>(activity);
    }
    
    @Override
    public View newView(Context context, int viewType, int position, MangaResult result, ViewGroup parent)
    {
        MangaRowHolder holder;
        if (this.inflater == null)
            this.inflater = ((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = this.inflater.inflate(R.layout.manga_row_item, null);
        holder = new MangaRowHolder();
        holder.title = ((TextView)v.findViewById(R.id.row_item_title));
        holder.author = ((TextView)v.findViewById(R.id.row_item_author));
        holder.thumb = ((ImageView)v.findViewById(R.id.manga_status_thumb));
        v.setTag(holder);
        return v;
    }

    @Override
    public View newDropDownView(Context context, int position, MangaResult result, ViewGroup parent)
    {
        return null;
    }
    
    @Override
    public void bindView(Context context, View view, int viewType, int position, MangaResult result)
    {
        // Skips views that are null or were not made by newView.
        if ((view == null) || ((MangaRowHolder)view.getTag() == null))
            return;
        MangaRowHolder holder = (MangaRowHolder)view.getTag();
        holder.title.setText(result.getTitle());
        holder.author.setText(result.getAuthor());
        // Completed results get ic_book_closed and all others get ic_book.
        holder.thumb.setImageResource(result.isCompleted() ? R.drawable.ic_book_closed : R.drawable.ic_book);
        // Even positions use one background and odd positions the other, so adjacent rows
        // alternate.
        if (position % 2 == 0)
            view.setBackgroundResource(R.drawable.bg_manga_list);
        else
            view.setBackgroundResource(R.drawable.bg_manga_list_alter);
    }

    @Override
    public void bindDropDownView(Context context, View view, MangaResult result, int position) {}
    
    public static class MangaRowHolder
    {
        ImageView thumb;
        TextView title;
        TextView author;
    }
}
