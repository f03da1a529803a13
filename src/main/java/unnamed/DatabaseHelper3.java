package unnamed;

import android.app.Application;

/**
 * The reader's store, made on first use by LazyComponents.getStore(), which nothing calls yet: it
 * only holds the application.
 */
public class DatabaseHelper3 {
    private final Application application;

    public DatabaseHelper3(Application application) {
        this.application = application;
    }
}
