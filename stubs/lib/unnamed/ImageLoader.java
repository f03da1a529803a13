/*
 * Stands in for the play-services library's internals: the listener that receives a loaded image.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

public interface ImageLoader {
    interface ImageCallback {
        void onImageLoaded(ResultInfo info, ParcelFileDescriptor descriptor);
    }
}
