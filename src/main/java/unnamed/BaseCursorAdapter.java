/*
 * Gives subclasses a context field set once in the constructor. The cursor and flags go straight
 * to CursorAdapter.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * CursorAdapter that keeps its context in a field for its subclasses.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {
    protected Context context;

    public BaseCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.context = context;
    }
}
