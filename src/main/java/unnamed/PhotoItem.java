/*
 * An immutable value whose three fields are set once in the constructor; PhotoPager matches a
 * finished download to its page by url.
 */
package unnamed;

/**
 * A page of the open chapter: its number, its file and the URL it is downloaded from (both null
 * for the ad page).
 */
public class PhotoItem {
    private final int index;
    private final String file;
    private final String url;

    public PhotoItem(int index, String file, String url) {
        this.index = index;
        this.file = file;
        this.url = url;
    }

    public int getIndex() {
        return index;
    }

    public String getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }
}
