/*
 * Drop-down counterpart of BaseListAdapter: newDropDownView inflates the same one-line text row
 * and keeps its label in a holder set as the view's tag, and bindDropDownView shows the item's
 * toString() there. The plain list path produces nothing, since newView returns null and bindView
 * is empty.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

public class DropDownListAdapter<T> implements ItemViewAdapter<T>
{
    private LayoutInflater inflater;
    
    @Override
    public View newView(Context context, int viewType, int position, T item, ViewGroup parent)
    {
        return null;
    }
    
    @Override
    public void bindView(Context context, View view, int viewType, int position, T item) {}
    
    @Override
    public View newDropDownView(Context context, int position, T item, ViewGroup parent)
    {
        DropDownHolder holder;
        if (this.inflater == null)
            this.inflater = ((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = this.inflater.inflate(R.layout.base_list_item, null);
        holder = new DropDownHolder();
        holder.label = ((TextView)v.findViewById(R.id.text));
        v.setTag(holder);
        return v;
    }
    
    @Override
    public void bindDropDownView(Context context, View view, T item, int position)
    {
        // The cast holds only for views returned by newDropDownView.
        DropDownHolder holder = (DropDownHolder)view.getTag();
        // Visibility is set explicitly on each bind instead of relying on the state of the
        // inflated layout.
        holder.label.setVisibility(View.VISIBLE);
        holder.label.setText(item.toString());
    }
    
    static class DropDownHolder {
        private TextView label;
    }
}
