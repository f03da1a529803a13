/*
 * Base for upgrade steps. It keeps the Context they were built with, a version that subclasses set
 * (0 otherwise) and a description that is empty unless overridden.
 */
package unnamed;

import android.content.Context;

public abstract class UpgradeJob {
    private String description;
    private Context context;
    protected int version;

    public UpgradeJob(Context context) {
        super();
        this.description = "";
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public int getVersion() {
        return this.version;
    }

    public String getDescription() {
        return this.description;
    }

    public abstract void run();
}
