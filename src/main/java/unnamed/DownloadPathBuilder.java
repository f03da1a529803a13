/*
 * Resolves storage roots with fallbacks, creates folders on demand, and turns failures to create
 * or fit files into exceptions carrying the file error code. buildPath picks the chapter folder
 * and buildFilePath adds a page file name under it. toFilePaths maps a chapter's urls to file
 * paths without touching the disk.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.zalsavel.mangarock.android.shaolin.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Where downloaded chapters and their pages are kept: one folder per chapter, source/manga/chapter
 * under the downloads storage (or the cache for the reader's own chapters), one file per page
 * named after the last segment of its url.
 */
public class DownloadPathBuilder {
    public static final Random random = new Random();

    /**
     * The chapter's folder, made if missing. With cache the reader's cache holds it.
     */
    public static String buildPath(int sourceId, int mangaId, String chapterName, int chapterId, boolean cache)
            throws DiskFullException {
        Context context = App.getContext();
        // For downloads the root is the stored preference path, else external files; for cache it
        // is the external cache. Internal storage is the last resort when the chosen root is null.
        File root = cache ? context.getExternalCacheDir() : null;
        if (!cache) {
            String storage = AppPreferences.getDownloadsStorage();
            root = storage != null ? new File(storage) : context.getExternalFilesDir(null);
        }
        if (root == null) {
            root = cache ? context.getCacheDir() : context.getFilesDir();
        }
        // Example: source 3, manga 12 and chapter 400 give root/3/12/400.
        File dir = new File(root, sourceId + "/" + mangaId + "/" + chapterId);
        // mkdirs also fails when a file already sits on the path, and either failure is reported
        // as DiskFullException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DiskFullException("can't make the folder " + dir);
        }
        return dir.getPath();
    }

    /**
     * The file of one page in folder. With create the folder is made and must have room for size
     * bytes.
     */
    public static String buildFilePath(Context context, String url, String name, String mimeType, String folder,
            long size, boolean create) throws BaseException {
        File dir = new File(folder);
        if (create) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new BaseException(492, "can't make the folder " + folder);
            }
            // A size of 0 always passes this check.
            if (dir.getUsableSpace() < size) {
                throw new DiskFullException("no room for " + size + " bytes in " + folder);
            }
        }
        return new File(dir, fileName(url)).getPath();
    }

    /**
     * The page files of urls in folder, in url order.
     */
    public static List<String> toFilePaths(List<String> urls, String folder) throws BaseException {
        List<String> paths = new ArrayList<String>(urls.size());
        for (String url : urls) {
            // create is false, so no folder is made and no space is checked.
            paths.add(buildFilePath(App.getContext(), url, null, null, folder, 0, false));
        }
        return paths;
    }

    private static String fileName(String url) {
        // getLastPathSegment ignores the query and fragment. A url with no path gives null, and
        // new File(dir, null) then throws NullPointerException.
        return Uri.parse(url).getLastPathSegment();
    }
}
