/*
 * Checks that GroupedCursorAdapter puts one header row before each run of equal source values. The
 * test swaps in a new cursor and checks the total count, where the headers fall, how list
 * positions map back to cursor rows and ids, how many rows each group has, and what a header view
 * shows. It also checks that observers see the new count as soon as they are notified.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupedCursorAdapterTest {

    /**
     * Ids start at 1, so each row's id is its cursor position plus one.
     */
    private static Cursor rows(String... groups) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "source"});
        for (int i = 0; i < groups.length; i++) {
            cursor.addRow(new Object[]{i + 1, groups[i]});
        }
        return cursor;
    }

    @Test
    public void swappingInMoreGroupsKeepsHeadersAndPositionsRight() {
        Context context = RuntimeEnvironment.getApplication();
        final GroupedCursorAdapter adapter = new GroupedCursorAdapter(context, rows("A", "A"),
                android.R.layout.simple_list_item_1, 1) {
            @Override
            public View newView(Context c, Cursor cursor, ViewGroup parent) {
                return new TextView(c);
            }

            @Override
            public void bindView(View view, Context c, Cursor cursor) {
            }
        };
        // Two rows of group A plus one header make 3.
        assertEquals(3, adapter.getCount());

        // The list reads the count when it is notified; it must already include the new headers.
        final int[] countSeen = {-1};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                countSeen[0] = adapter.getCount();
            }
        });
        // changeCursor swaps the cursor in and closes the old one.
        adapter.changeCursor(rows("A", "B", "B", "C"));
        // Four rows plus headers for A, B and C make 7.
        assertEquals(7, countSeen[0]);

        // Headers at 0, 2 and 5: A | 1 | B | 2 3 | C | 4
        boolean[] headers = {true, false, true, false, false, true, false};
        for (int i = 0; i < headers.length; i++) {
            assertEquals("position " + i, headers[i], !adapter.isEnabled(i));
        }
        // Position 6 minus the three headers before it is cursor position 3, whose id is 4.
        assertEquals(3, adapter.getCursorPosition(6));
        assertEquals(4L, adapter.getItemId(6));
        assertEquals(2, adapter.getGroupItemCount("B"));
        // Position 5 is the header for C, and its view shows the group name.
        assertEquals("C", ((TextView) adapter.getView(5, null, null)).getText().toString());
        assertTrue(adapter.isEnabled(4));

        // A null cursor leaves no rows and no headers.
        adapter.changeCursor(null);
        assertEquals(0, adapter.getCount());
    }
}
