/*
 * Builds settings rows for choosing content sources: hint rows, header rows, and checkable source
 * rows with an info button. getItemViewType checks the header flag before the hint flag, which
 * gives types 1, 0 and 2, and the create and bind methods switch on that value, so a view must be
 * rebound with an item of its own type. One alert dialog is built in the constructor and reused:
 * each tap on an info button sets its title and message from that row's source and shows it over
 * the activity. Sources whose status is not ENABLED are greyed out, their checkbox is disabled,
 * and isEnabled refuses them.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSourceStatus;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;

import java.lang.ref.WeakReference;

public class MangaSourceAdapter implements TypedItemViewAdapter<SourceItem> {
    private LayoutInflater inflater;
    /**
     * Weak, so the adapter does not keep the activity alive; the dialog is shown over whatever
     * get() returns at tap time.
     */
    private WeakReference<FragmentActivity> activityRef;
    /**
     * A single dialog shared by every row, whose contents are overwritten on each tap.
     */
    private IOSAlertDialog alertDialog;
    
    public MangaSourceAdapter(FragmentActivity ctx) {
        activityRef = new WeakReference<FragmentActivity>(ctx);
        
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(ctx);
        // The message starts empty because each tap sets it; the Close button is given no listener
        // of its own.
        builder.setMessage("").setPositiveButton(R.string.common_Close, null);
        
        alertDialog = builder.createWithSize(IOSAlertDialog.AlertSize.MEDIUM);
    }
    
    @Override
    public View newView(Context context, int viewType, int position, SourceItem item, ViewGroup parent) {
        return null;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public View newDropDownView(Context context, int position, SourceItem item, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        int type = getItemViewType(item);
        
        MangaSourceHolder holder = new MangaSourceHolder();
        
        switch (type) {
            case 0: { // hint
                v = inflater.inflate(R.layout.settings_hint_item, null);
                // The hint layout's root is the TextView itself.
                holder.title= (TextView) v;
                break;
            }
            case 1: { // header
                v = inflater.inflate(R.layout.settings_header_item, null);
                holder.title = (TextView) v.findViewById(R.id.item_title); 
                break;
            }
            case 2: { // checkable source
                v = inflater.inflate(R.layout.settings_checkable_item, null);
                holder.title = (TextView) v.findViewById(R.id.item_name); 
                holder.check = (CheckBox) v.findViewById(R.id.item_check);
                holder.infoButton = (ImageView) v.findViewById(R.id.item_info_button);
                break;
            }
        }

        v.setTag(holder);
        return v;
    }
    
    @Override
    public void bindView(Context context, View view, int viewType, int position, SourceItem item) {
        
    }

    @SuppressWarnings("deprecation")
    @Override
    public void bindDropDownView(Context context, View view, SourceItem item, int position) {
        int type = getItemViewType(item);
        MangaSourceHolder holder = (MangaSourceHolder) view.getTag();
        // Null for hint and header items; only the checkable-source case dereferences it.
        final MangaSource source = item.getSource();
        switch (type) {
            case 0: { // hint
                holder.title.setText(item.getHintText());
                break;
            }
            case 1: { // header
                holder.title.setText(item.getText());
                break;
            }
            case 2: { // checkable source
                holder.title.setText(source.getSourceName());
                holder.check.setChecked(item.getChecked());
                // A new listener is set on every bind and replaces the one from the view's
                // previous item, so a reused view opens the source it now shows.
                holder.infoButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (activityRef != null) {
                            alertDialog.setTitle(source.getSourceName());
                            // The description is parsed as HTML and flattened to plain text before
                            // it becomes the message.
                            alertDialog.setMessage(Html.fromHtml(source.getDescription()).toString());
                            alertDialog.show(activityRef.get());
                        }
                    }
                });

                // Any status other than ENABLED gets the disabled text colour and a disabled
                // checkbox. Both branches set both values, so a reused view does not keep the
                // previous row's state.
                if (!source.getStatus().equals(MangaSourceStatus.ENABLED)) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.settings_item_text_disabled));
                    holder.check.setEnabled(false);
                } else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.settings_item_text));
                    holder.check.setEnabled(true);
                }
                
                break;
            }
        }
    }

    @Override
    public int getItemViewType(SourceItem item) {
        // The header flag is tested first, so an item marked as both header and hint renders as a
        // header.
        return item.getHeader() ? 1 : item.getHint() ? 0 : 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(SourceItem item) {
        if (getItemViewType(item) != 2) {
            return false;
        } else {
            // Checkable rows can be selected only when their source is ENABLED, which matches the
            // greyed-out look set in bindDropDownView.
            return item.getSource().getStatus().equals(MangaSourceStatus.ENABLED);
        }
    }
    
    static class MangaSourceHolder {
        private TextView title;
        private CheckBox check;
        private ImageView infoButton;
    }
}
