/*
 * Produces section rows for lists and drop-downs alike. newView and newDropDownView both inflate
 * the same section layout, keep its label in a holder stored as the tag, and attach a touch
 * listener that consumes every event. The two bind methods then show the item's toString() in that
 * label. CrossSearchSectionAdapter extends this class and overrides all four view methods.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

public class SectionListAdapter<T> implements ItemViewAdapter<T>
{
    /**
     * Private, so each subclass keeps its own inflater.
     */
    private LayoutInflater inflater;
    
    @Override
    public View newView(Context context, int viewType, int position, T item, ViewGroup parent)
    {
        SectionHolder holder;
        if (this.inflater == null)
            this.inflater = ((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = this.inflater.inflate(R.layout.base_list_section_item, null);
        holder = new SectionHolder();
        holder.label = ((TextView)v.findViewById(R.id.section_text));
        v.setTag(holder);
        // Section rows consume all touch events
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The switch has only a default branch, so the action type never changes the
                // result.
                switch (event.getAction())
                {
                default:
                    return true;
                }
            }
        });
        return v;
    }
    
    @Override
    public View newDropDownView(Context context, int position, T item, ViewGroup parent)
    {
        SectionHolder holder;
        if (this.inflater == null)
            this.inflater = ((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = this.inflater.inflate(R.layout.base_list_section_item, null);
        holder = new SectionHolder();
        holder.label = ((TextView)v.findViewById(R.id.section_text));
        v.setTag(holder);
        // Section rows consume all touch events
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                switch (event.getAction())
                {
                default:
                    return true;
                }
            }
        });
        return v;
    }
    
    @Override
    public void bindView(Context context, View view, int viewType, int position, T item)
    {
        // Works only on views from newView or newDropDownView, whose tag is a SectionHolder.
        SectionHolder holder = (SectionHolder)view.getTag();
        holder.label.setVisibility(View.VISIBLE);
        holder.label.setText(item.toString());
    }
    
    @Override
    public void bindDropDownView(Context context, View view, T item, int position)
    {
        SectionHolder holder = (SectionHolder)view.getTag();
        holder.label.setVisibility(View.VISIBLE);
        holder.label.setText(item.toString());
    }
    
    static class SectionHolder {
        private TextView label;
    }
}
