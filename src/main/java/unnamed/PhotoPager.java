/*
 * current is an index into photos and changes only through move and setPhotos. loadAround then
 * submits bitmap jobs for the pages near it and drops bitmaps far from it. requests maps each page
 * that has a job in flight to its Request, and cancelRequests stops them all on pause or refill.
 * Job callbacks arrive on the main thread. Nothing loads until resume, since paused starts true.
 */
package unnamed;

import android.graphics.Bitmap;

import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages of the open chapter, read from their files as the download engine writes them. Online,
 * an ad page comes first, so a page's position is its number plus one. Offsets in getPhoto and move
 * count pages to the right on screen: reading right to left, the page to the right is the one before. The current page and its neighbours are loaded; a page is loaded
 * again when its download completes.
 */
public class PhotoPager implements PhotoViewer.PageSource {

    public interface PhotoPagerListener {
        void onPhotoChanged(int index, PhotoItem item);

        void onContentChanged(boolean empty);

        void onPagesCleared();
    }

    private final PhotoViewer viewer;
    private final ViewerController controller;
    private final LazyComponents components;
    private final boolean online;
    private final List<Photo> photos = new ArrayList<Photo>();
    private final Map<Photo, ImageJobRunner.Request> requests = new HashMap<Photo, ImageJobRunner.Request>();
    private PhotoPagerListener listener;
    private long taskId;
    private int current;
    /**
     * True means offsets are added to current; false, for right-to-left reading, means they are
     * subtracted.
     */
    private boolean leftToRight = true;
    private boolean paused = true;

    public PhotoPager(PhotoViewer viewer, ViewerController controller, long taskId, List<String> files,
            List<String> urls, int index, LazyComponents components, boolean online) {
        this.viewer = viewer;
        this.controller = controller;
        this.components = components;
        this.online = online;
        setPhotos(files, urls, index, taskId);
    }

    public void setPhotos(List<String> files, List<String> urls, int index, long taskId) {
        cancelRequests();
        photos.clear();
        this.taskId = taskId;
        if (listener != null) {
            listener.onPagesCleared();
        }
        if (online) {
            // The ad page sits at position 0 with no file or url, so no download completion ever
            // matches it.
            photos.add(new PhotoViewerAd(viewer, new PhotoItem(0, null, null)));
        }
        for (int i = 0; i < files.size(); i++) {
            // urls may be null or shorter than files; such pages get a null url and are never
            // reloaded by onRequestComplete.
            String url = urls != null && i < urls.size() ? urls.get(i) : null;
            photos.add(new Photo(new PhotoItem(i, files.get(i), url), Photo.nextId()));
        }
        // Example: online with 10 pages, index 4 gives position 5 and index 20 is clamped to 10;
        // an empty offline list gives 0.
        current = Math.max(0, Math.min(photos.size() - 1, index + (online ? 1 : 0)));
        loadAround();
    }

    public void setListener(PhotoPagerListener listener) {
        this.listener = listener;
    }

    public boolean isLeftToRight() {
        return leftToRight;
    }

    public void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
    }

    public Photo getPhotoAt(int position) {
        return position >= 0 && position < photos.size() ? photos.get(position) : null;
    }

    @Override
    public Photo getPhoto(int offset) {
        return getPhotoAt(current + (leftToRight ? offset : -offset));
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean move(int offset) {
        int position = current + (leftToRight ? offset : -offset);
        // Moving past either end leaves current unchanged and returns false, with no load and no
        // listener call.
        if (getPhotoAt(position) == null) {
            return false;
        }
        current = position;
        loadAround();
        notifyPhotoChanged();
        return true;
    }

    @Override
    public boolean isEmpty() {
        return photos.isEmpty();
    }

    @Override
    public void resume() {
        paused = false;
        loadAround();
        notifyPhotoChanged();
    }

    @Override
    public void pause() {
        paused = true;
        // Cancelled jobs drop their results, so bitmaps already held stay but no new ones arrive.
        cancelRequests();
    }

    public void release() {
        pause();
        photos.clear();
    }

    /**
     * A page of this chapter's task finished downloading: its file is read again.
     */
    public void onRequestComplete(long creatorId, long requestId, String url, int status) {
        // Matches by task id and url, so a download for another chapter is ignored, and pages
        // already holding a bitmap are left alone.
        if (creatorId == taskId && DownloadStatus.isCompleted(status)) {
            for (Photo photo : photos) {
                if (url.equals(photo.getItem().getUrl()) && photo.getBitmap() == null) {
                    load(photo);
                }
            }
        }
    }

    private void notifyPhotoChanged() {
        if (listener != null && !photos.isEmpty()) {
            // With the ad page first, index is the position, not the page number; item.getIndex
            // gives the page number.
            listener.onPhotoChanged(current, photos.get(current).getItem());
        }
    }

    /**
     * Loads the current page and one page each side; pages further away give up their bitmaps.
     */
    private void loadAround() {
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            // Example: with current 5, pages 4 to 6 are loaded, pages 3 and 7 keep whatever bitmap
            // they hold, and all others are set to null.
            if (Math.abs(i - current) > 2) {
                photo.setBitmap(null);
            } else if (!paused && Math.abs(i - current) <= 1 && photo.getBitmap() == null && !requests.containsKey(photo)) {
                load(photo);
            }
        }
    }

    private void load(final Photo photo) {
        int width = viewer.getResources().getDisplayMetrics().widthPixels;
        requests.put(photo, components.getJobRunner().submit(photo.loadBitmap(width, true),
                new ImageJobRunner.Callback<Bitmap>() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // The entry is removed whether or not a bitmap came back, so a page that
                        // yielded null can be submitted again by a later loadAround.
                        requests.remove(photo);
                        if (bitmap != null && photos.contains(photo)) {
                            photo.setBitmap(bitmap);
                            controller.refresh();
                            if (listener != null && photo == getPhoto(0)) {
                                listener.onContentChanged(false);
                            }
                        }
                    }
                }));
    }

    private void cancelRequests() {
        for (ImageJobRunner.Request request : requests.values()) {
            request.cancel();
        }
        requests.clear();
    }
}
