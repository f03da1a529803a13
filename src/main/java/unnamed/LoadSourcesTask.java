/*
 * execute runs loadSources on a background thread. Any Throwable is caught there and stored in
 * error. onPostExecute then calls exactly one of the two listener methods on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.util.List;

/**
 * Loads the manga sources off the main thread and hands them, or the error, to the listener on
 * the main thread. Of the two flags given to execute, the second forces a reload from the server.
 */
public class LoadSourcesTask extends AsyncTask<Boolean, Void, List<MangaSource>> {
    private final ResultListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order on
     * their threads.
     */
    private Throwable error;

    public LoadSourcesTask(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * The background work; subclasses add to it and call super.
     */
    public List<MangaSource> loadSources(Boolean... force) throws Exception {
        // force must hold at least two values and only force[1] is passed on, so execute(false,
        // true) reloads; fewer arguments throw here and reach onLoadError.
        return ServiceFactory.getInstance().getSourceService().getSources(force[1]);
    }

    @Override
    protected List<MangaSource> doInBackground(Boolean... force) {
        try {
            return loadSources(force);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<MangaSource> sources) {
        if (error != null) {
            listener.onLoadError(error);
        } else {
            // sources is null here only if loadSources itself returned null.
            listener.onSourcesLoaded(sources);
        }
    }

    public interface ResultListener {
        void onSourcesLoaded(List<MangaSource> sources);

        void onLoadError(Throwable throwable);
    }
}
