/*
 * Supplies one-line text rows for a list through the ItemViewAdapter contract. newView inflates a
 * row and keeps its label in a holder stored as the view's tag, and bindView later reads that tag
 * to show the item's toString(). The inflater is fetched once from the application context and
 * reused; drop-down rows are not built, since newDropDownView returns null.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

public class BaseListAdapter<T> implements ItemViewAdapter<T>
{
    private LayoutInflater inflater;
    
    @Override
    public View newView(Context context, int viewType, int position, T item, ViewGroup parent)
    {
        BaseListHolder holder;
        // The inflater is looked up on the first call, so the adapter needs no context when it is
        // constructed.
        if (this.inflater == null)
            this.inflater = ((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = this.inflater.inflate(R.layout.base_list_item, null);
        holder = new BaseListHolder();
        holder.label = ((TextView)v.findViewById(R.id.text));
        v.setTag(holder);
        return v;
    }
    
    @Override
    public void bindView(Context context, View view, int viewType, int position, T item)
    {
        // Works only on views returned by newView, whose tag is a BaseListHolder.
        BaseListHolder holder = (BaseListHolder)view.getTag();
        holder.label.setVisibility(View.VISIBLE);
        holder.label.setText(item.toString());
    }

    @Override
    public View newDropDownView(Context context, int position, T item, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindDropDownView(Context context, View view, T item, int position) {
        
    }

    static class BaseListHolder {
        private TextView label;
    }
}
