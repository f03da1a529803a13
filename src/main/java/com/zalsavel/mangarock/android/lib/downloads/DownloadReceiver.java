/*
 * Connects the download code to the UI in two ways. Any broadcast routed here, such as the retry
 * alarm, makes onReceive start BackgroundService with its download action. Separately, static
 * registries hold the task-start, task-complete and per-page listeners. The send methods can be
 * called from any thread: each one posts a single runnable to the main looper, and that runnable
 * calls every listener registered at the moment it runs. A listener keeps being called until
 * removeListener drops it.
 */
package com.zalsavel.mangarock.android.lib.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wakes BackgroundService when its retry alarm goes off, and tells the screens and the reader
 * about download tasks: their listeners are called back on the main thread.
 */
public class DownloadReceiver extends BroadcastReceiver {

    public interface TaskStartListener {
        void onTaskStart(int priority, int status, long taskId);
    }

    /**
     * progress is the count of the task's pages downloaded.
     */
    public interface TaskCompleteListener {
        void onTaskComplete(int priority, int status, long taskId, int progress);
    }

    /**
     * creatorId is the id of the task the page belongs to; progress the count of its pages
     * downloaded.
     */
    public interface RequestCompleteListener {
        void onRequestComplete(int priority, long creatorId, long requestId, String url, int status, int progress);
    }

    /**
     * Bound to the main looper, so every callback runs on the UI thread, whichever thread called
     * the send method.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let a listener add or remove itself or others during dispatch without a
     * ConcurrentModificationException, because the running loop keeps the snapshot it started
     * with. A listener added twice is called twice.
     */
    private static final List<TaskStartListener> startListeners = new CopyOnWriteArrayList<TaskStartListener>();
    private static final List<TaskCompleteListener> completeListeners = new CopyOnWriteArrayList<TaskCompleteListener>();
    private static final List<RequestCompleteListener> requestListeners = new CopyOnWriteArrayList<RequestCompleteListener>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The work is chosen by this action string, not by anything in the received intent, so
        // every broadcast that reaches here has the same effect.
        Intent service = new Intent(context, BackgroundService.class);
        service.setAction("com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE");
        context.startService(service);
    }

    /**
     * The overloads pick the registry by listener type. An object that implements more than one of
     * the interfaces needs a cast to pick an overload, and must be added once for each registry it
     * should join.
     */
    public static void addListener(TaskStartListener listener) {
        startListeners.add(listener);
    }

    public static void removeListener(TaskStartListener listener) {
        startListeners.remove(listener);
    }

    public static void addListener(TaskCompleteListener listener) {
        completeListeners.add(listener);
    }

    public static void removeListener(TaskCompleteListener listener) {
        completeListeners.remove(listener);
    }

    public static void addListener(RequestCompleteListener listener) {
        requestListeners.add(listener);
    }

    public static void removeListener(RequestCompleteListener listener) {
        requestListeners.remove(listener);
    }

    public static void sendTaskStart(final int priority, final int status, final long taskId) {
        // The arguments are captured as finals, but the listener list is read only when the
        // runnable runs. A listener added after this call and before the post runs still gets the
        // event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskStartListener listener : startListeners) {
                    listener.onTaskStart(priority, status, taskId);
                }
            }
        });
    }

    public static void sendTaskComplete(final int priority, final int status, final long taskId, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskCompleteListener listener : completeListeners) {
                    listener.onTaskComplete(priority, status, taskId, progress);
                }
            }
        });
    }

    /**
     * A page of task taskId ended with status; completed pages of the task are done so far.
     */
    public static void sendRequestUpdate(Context context, final int priority, final long taskId, final long requestId,
            final String url, final int status, final int completed) {
        // Each page result is posted on its own, so listeners see results in the order they were
        // sent. taskId reaches listeners as their creatorId argument.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RequestCompleteListener listener : requestListeners) {
                    listener.onRequestComplete(priority, taskId, requestId, url, status, completed);
                }
            }
        });
    }
}
