/*
 * Lazily creates the one ApiManager on the first getInstance(); the method is synchronized so that
 * two threads cannot each create one.
 */
package unnamed;

/**
 * Holds the one catalogue API client.
 */
public class ApiManager {
    private static ApiManager instance;

    private final CatalogueApi api = new MangaRockApi();

    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    public CatalogueApi getApi() {
        return api;
    }
}
