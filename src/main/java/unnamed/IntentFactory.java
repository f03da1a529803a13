/*
 * Builds an Intent with the main action and launcher category for the given component.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;

class IntentFactory {
    public static Intent createMainIntent(ComponentName name) {
        return Intent.makeMainActivity(name);
    }
}
