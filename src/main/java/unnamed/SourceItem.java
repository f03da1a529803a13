/*
 * Holds one row's data for MangaSourceAdapter: a content source with a checked flag, a header with
 * its text, or a hint with its text. Each static factory sets only the fields for its kind, so
 * getSource returns null for headers and hints, and getHeader and getHint are false for source
 * items. The adapter's type lookup tests the header flag before the hint flag.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.MangaSource;

public class SourceItem {
    /**
     * Defaults to false; no factory sets it, so callers use setChecked.
     */
    private boolean checked;
    private MangaSource source;
    private boolean header;
    private String text;
    private boolean hint;
    private String hintText;
    
    public static SourceItem ofSource(MangaSource source) {
        SourceItem item = new SourceItem();
        item.setSource(source);
        return item;
    }
    
    public static SourceItem ofHeader(String headerText) {
        SourceItem item = new SourceItem();
        item.setHeader(true);
        item.setText(headerText);
        return item;
    }
    
    public static SourceItem ofHint(String hintText) {
        SourceItem item = new SourceItem();
        item.setHint(true);
        item.setHintText(hintText);
        return item;
    }
    
    public boolean getChecked() {
        return checked;
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public MangaSource getSource() {
        return source;
    }

    public void setSource(MangaSource source) {
        this.source = source;
    }

    public boolean getHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getHint() {
        return hint;
    }

    public void setHint(boolean hint) {
        this.hint = hint;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }
}
