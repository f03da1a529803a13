/*
 * Stores the filter choices as preferences through PrefsHelper. The status and both sort orders
 * default to 0. The category ids are kept as one comma-joined string.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list and latest screens' filter: status, sort orders and the chosen category ids.
 */
public class SortPrefs {
    public static int getStatusFilter() {
        return PrefsHelper.getInt("filter-status", 0);
    }

    /** null resets the status filter to all. */
    public static void setStatusFilter(Integer status) {
        PrefsHelper.setInt("filter-status", status == null ? 0 : status);
    }

    public static int getMangaSortBy() {
        return PrefsHelper.getInt("manga-sort-by", 0);
    }

    public static void setMangaSortBy(int sortBy) {
        PrefsHelper.setInt("manga-sort-by", sortBy);
    }

    public static int getLatestSortBy() {
        return PrefsHelper.getInt("latest-sort-by", 0);
    }

    public static void setLatestSortBy(int sortBy) {
        PrefsHelper.setInt("latest-sort-by", sortBy);
    }

    public static List<String> getCategoryIds() {
        String joined = PrefsHelper.getString("filter-categories", "");
        // An empty or missing value gives an empty list, not a list holding one empty string; e.g.
        // "3,7" reads back as ["3", "7"]. Copying into a new ArrayList makes the list resizable.
        return TextUtils.isEmpty(joined) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(joined.split(",")));
    }

    public static void setCategoryIds(List<String> categoryIds) {
        // Ids must not contain commas, since reading splits on them. Null and an empty list both
        // store an empty string.
        PrefsHelper.setString("filter-categories", categoryIds == null ? "" : TextUtils.join(",", categoryIds));
    }
}
