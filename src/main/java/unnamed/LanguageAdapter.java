/*
 * Shows a language picker as drop-down rows: hint rows carrying explanatory text, and selectable
 * rows that name a language and mark the chosen one. getItemViewType turns the ListItem's hint
 * flag into type 0 or 1, and both the create and bind methods branch on it, so a view must be
 * bound to an item of the type it was made for. Only type 1 rows are enabled. Selectable items
 * carry a language code string as their value, and Locale turns that code into a display name.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

import java.util.Locale;

public class LanguageAdapter implements TypedItemViewAdapter<ListItem> {
    private LayoutInflater inflater;
    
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
        
        LanguageHolder holder = new LanguageHolder();
        
        switch (type) {
            case 0: { // hint
                v = inflater.inflate(R.layout.settings_hint_item, null);
                // The hint layout's root is the TextView itself.
                holder.label = (TextView) v;
                break;
            }
            case 1: { // selectable language
                v = inflater.inflate(R.layout.single_selectable_item, null);
                holder.label = (TextView) v.findViewById(R.id.item_title);
                holder.check = (ImageView) v.findViewById(R.id.item_check);
                break;
            }
        }

        v.setTag(holder);
        return v;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void bindDropDownView(Context context, View view, ListItem item, int position) {
        int type = getItemViewType(item);
        LanguageHolder holder = (LanguageHolder) view.getTag();
        switch (type) {
            case 0: { // hint
                holder.label.setText(item.getHintText());
                break;
            }
            case 1: { // selectable language
                // The value must be a String used as a Locale language code, such as "fr"; any
                // other value type fails the cast.
                String language = (String) item.getValue();
                Locale lang = new Locale(language);
                // The name is given in the language itself, so "fr" shows "français" whatever the
                // device locale is.
                String name = lang.getDisplayLanguage(lang);
                // Uppercases the first letter using that language's rules, turning "français" into
                // "Français".
                holder.label.setText(name.substring(0, 1).toUpperCase(lang) + name.substring(1));

                if (item.getChecked()) {
                    holder.check.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the check mark's space, so the row's layout
                    // does not shift when the selection changes.
                    holder.check.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
    }

    @Override
    public int getItemViewType(ListItem item) {
        return item.getHint() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(ListItem item) {
        // Hint rows cannot be tapped; only language rows respond.
        return getItemViewType(item) == 1;
    }
    
    static class LanguageHolder {
        TextView label;
        ImageView check;
    }
}
