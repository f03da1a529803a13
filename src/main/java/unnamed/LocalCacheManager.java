/*
 * Adds nothing to MangaSyncManager and only forwards the context to it.
 */
package unnamed;

import android.content.Context;

public class LocalCacheManager extends MangaSyncManager {
    public LocalCacheManager(Context context) {
        super(context);
    }
}
