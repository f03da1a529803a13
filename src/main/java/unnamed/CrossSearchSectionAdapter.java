/*
 * Builds drop-down section rows for a cross-search result, each showing a source's name and how
 * many titles it returned. newDropDownView inflates the row, applies the light typeface and stores
 * a holder as the view's tag, and bindDropDownView fills the label from the result. The list-row
 * methods inherited from SectionListAdapter are overridden so that newView returns null and
 * bindView does nothing, which leaves the drop-down path as the only one producing views.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;

public class CrossSearchSectionAdapter extends SectionListAdapter<MangaCrossSearchResult>
{
    /**
     * Static, so one inflater is shared by every instance once any of them has run
     * newDropDownView.
     */
    private static LayoutInflater inflater;
    
    @Override
    public View newView(Context context, int viewType, int position, MangaCrossSearchResult result, ViewGroup parent)
    {
        return null;
    }
    
    @Override
    public void bindView(Context context, View view, int viewType, int position, MangaCrossSearchResult result) {}
    
    @Override
    public View newDropDownView(Context context, int position, MangaCrossSearchResult result, ViewGroup parent)
    {
        SourceSectionHolder holder;
        if (inflater == null)
            inflater = ((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = inflater.inflate(R.layout.crosssearch_section, null);
        holder = new SourceSectionHolder();
        holder.sourceLabel = ((TextView)v.findViewById(R.id.tv_crosssearch_sourcesection));
        holder.sourceLabel.setTypeface(App.getLightTypeface());
        v.setTag(holder);
        return v;
    }
    
    @Override
    public void bindDropDownView(Context context, View view, MangaCrossSearchResult result, int position)
    {
        // Returns without binding if the view is null or carries no holder tag from
        // newDropDownView.
        if ((view == null) || ((SourceSectionHolder)view.getTag() == null))
            return;
        SourceSectionHolder holder = (SourceSectionHolder)view.getTag();
        // The count picks the plural form, for example the singular form for 1 match and the
        // plural form for 3. The format then receives the source name first and the count second.
        String label = String.format(context.getResources().getQuantityString(R.plurals.manga_found_format, result.getMangaCount()), result.getSourceName(), Integer.valueOf(result.getMangaCount()));
        holder.sourceLabel.setText(label);
    }
    
    class SourceSectionHolder
    {
        TextView sourceLabel;
    }
    
}
