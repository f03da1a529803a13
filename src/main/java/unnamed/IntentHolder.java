/*
 * Returns the Intent stored under "intent" in extras, which must be non-null.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

public class IntentHolder {
    Bundle extras;

    public Intent getIntent() {
        return (Intent) extras.getParcelable("intent");
    }
}
