/*
 * Draws a side menu as drop-down rows of two kinds, headers and entries, chosen by the item's
 * header flag. An entry shows a title with an optional left icon, a count badge hidden at zero,
 * and an image, and it switches text colour and possibly icon when selected. isEnabled makes
 * headers and the selected entry inert, so only the other entries can be tapped. The create and
 * bind methods switch on the same type, so a view must be rebound with an item of its own type.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

public class SideMenuAdapter implements TypedItemViewAdapter<SideMenuItem> {
    private LayoutInflater inflater;

    @Override
    public View newView(Context context, int viewType, int position, SideMenuItem item, ViewGroup parent) {
        return null;
    }

    @Override
    public View newDropDownView(Context context, int position, SideMenuItem item, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        int type = getItemViewType(item);
        
        SideMenuHolder holder = new SideMenuHolder();
        
        switch (type) {
            case 0: { // header
                v = inflater.inflate(R.layout.sidemenu_header_item, null);
                holder.title = (TextView) v.findViewById(R.id.item_title);
                break;
            }
            case 1: { // menu entry
                v = inflater.inflate(R.layout.sidemenu_item, null);
                holder.title = (TextView) v.findViewById(R.id.item_title);
                holder.count = (TextView) v.findViewById(R.id.item_count);
                holder.icon = (ImageView) v.findViewById(R.id.item_icon);
                break;
            }
        }

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(Context context, View view, int viewType, int position, SideMenuItem item) {
    }

    @Override
    public void bindDropDownView(Context context, View view, SideMenuItem item, int position) {
        SideMenuHolder holder = (SideMenuHolder) view.getTag();
        int type = getItemViewType(item);
        // The title is set for both types; headers need nothing else.
        holder.title.setText(item.getTitle());
        
        switch (type) {
            case 1: { // menu entry
                // Resource ids above zero count as set; 0 or below skips setting the icon.
                if (item.getIconRes() > 0) {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
                }
                
                // A count of 5 shows "5"; zero or less hides the badge with GONE, so it takes no
                // space.
                if (item.getCount() > 0) {
                    holder.count.setText(String.valueOf(item.getCount()));
                    holder.count.setVisibility(View.VISIBLE);
                } else {
                    holder.count.setVisibility(View.GONE);
                }

                if (item.isSelected()) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.side_menu_item_text_selected));
                    
                    // The selected icon replaces the normal one set above, so a selected entry
                    // that has a selected icon shows only that one.
                    if (item.getSelectedIconRes() > 0) {
                        holder.title.setCompoundDrawablesWithIntrinsicBounds(item.getSelectedIconRes(), 0, 0, 0);
                    }
                } else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.side_menu_item_text));
                }
                
                // The image is changed only when a positive resource id is given.
                if (item.getImageRes() > 0) {
                    holder.icon.setImageResource(item.getImageRes());
                }
            }
        }
    }

    @Override
    public int getItemViewType(SideMenuItem item) {
        return item.isHeader() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(SideMenuItem item) {
        // Headers are never enabled, and the entry already selected is disabled so it cannot be
        // picked again.
        return getItemViewType(item) != 0 && !item.isSelected();
    }

    static class SideMenuHolder {
        TextView title;
        TextView count;
        ImageView icon;
    }
}
