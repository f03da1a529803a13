/*
 * Asks the connected service for an image at a Uri and hands the outcome to an
 * ImageLoader.ImageCallback. loadImage sends the Uri and a bounding_box size, along with a
 * CallbackWrapper that receives the reply. CallbackWrapper.onDescriptor combines the status code
 * and the optional pending intent into a ResultInfo. It then queues a ResultWrapper through
 * RemoteClient.queueCallback, and that wrapper later calls onImageLoaded with the info and the
 * file descriptor.
 */
package unnamed;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class ImageService extends RemoteClient<UriResultCallback> {

    public void loadImage(ImageLoader.ImageCallback callback, Uri uri, int boundingBoxSize) {
        this.checkConnected();
        Bundle args = new Bundle();
        args.putInt("bounding_box", boundingBoxSize);
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback);
        try {
            this.getService().onUriResult(callbackWrapper, uri, args);
        } catch (RemoteException e) {
            // Report the failed call with status 8 and no result.
            callbackWrapper.onDescriptor(8, null, null);
        }
    }

    final class CallbackWrapper extends CallbackAdapter {
        private final ImageLoader.ImageCallback callback;

        public CallbackWrapper(ImageLoader.ImageCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onDescriptor(int statusCode, Bundle args, ParcelFileDescriptor file) {
            PendingIntent pendingIntent = null;
            // args can be null, as on the local failure path in loadImage; the pending intent then
            // stays null.
            if (args != null) {
                pendingIntent = args.getParcelable("pendingIntent");
            }
            ResultInfo resultInfo = new ResultInfo(statusCode, pendingIntent);
            // The listener is not called here; delivery is handed to queueCallback, which passes
            // the result to deliver.
            ImageService.this.queueCallback(new ResultWrapper(this.callback, resultInfo, file));
        }
    }

    final class ResultWrapper extends RemoteClient<UriResultCallback>.RemoteCallback<ImageLoader.ImageCallback> {
        private final ParcelFileDescriptor descriptor;
        private final ResultInfo info;

        public ResultWrapper(ImageLoader.ImageCallback listener, ResultInfo info, ParcelFileDescriptor descriptor) {
            super(listener);
            this.info = info;
            this.descriptor = descriptor;
        }

        @Override
        protected void deliver(ImageLoader.ImageCallback listener) {
            listener.onImageLoaded(this.info, this.descriptor);
        }
    }
}
