/*
 * Holds the application it was built with and exposes no members.
 */
package unnamed;

import android.app.Application;

/**
 * The reader's store, made on first use by LazyComponents.getStore(), which nothing calls yet: it
 * only holds the application.
 */
public class ReaderStore {
    private final Application application;

    public ReaderStore(Application application) {
        this.application = application;
    }
}
