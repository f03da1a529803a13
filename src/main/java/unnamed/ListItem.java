/*
 * Holds one row's data for the list adapters: a value with a checked flag, a header with its text,
 * or a hint with its text. Each static factory sets only the fields for its kind, so getHeader and
 * getHint stay false on value items. The adapters read those flags to choose a row type, and the
 * setters can change any field afterwards.
 */
package unnamed;

public class ListItem {
    /**
     * Starts unchecked unless ofValueChecked or setChecked changes it.
     */
    private boolean checked = false;
    /**
     * Untyped; each adapter casts it to what it expects, such as a DownloadTask or a language code
     * String.
     */
    private Object value;
    private boolean header;
    private String text;
    private boolean hint;
    private String hintText;
    
    public static ListItem ofValue(Object value) {
        ListItem item = new ListItem();
        item.setValue(value);
        return item;
    }
    
    public static ListItem ofValueChecked(Object value, boolean checked) {
        ListItem item = ofValue(value);
        item.setChecked(checked);
        return item;
    }
    
    public static ListItem ofHeader(String headerText) {
        ListItem item = new ListItem();
        item.setHeader(true);
        item.setText(headerText);
        return item;
    }
    
    public static ListItem ofHint(String hintText) {
        ListItem item = new ListItem();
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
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
