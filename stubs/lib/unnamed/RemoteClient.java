/*
 * Stands in for the play-services library's internals: a client of a bound remote service. It
 * hands queued results to their listeners on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

public abstract class RemoteClient<T extends IInterface> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected T service;

    protected void checkConnected() {
        if (this.service == null) {
            throw new IllegalStateException("Not connected.");
        }
    }

    protected T getService() {
        return this.service;
    }

    protected void queueCallback(RemoteCallback<?> callback) {
        this.handler.post(callback);
    }

    public abstract class RemoteCallback<L> implements Runnable {
        private final L listener;

        public RemoteCallback(L listener) {
            this.listener = listener;
        }

        protected abstract void deliver(L listener);

        @Override
        public void run() {
            this.deliver(this.listener);
        }
    }
}
