/*
 * A main-looper Handler base. Subclasses handle messages as usual, and every dispatch also asks
 * the content root to render.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Main-thread handler of the reader screen: after each message the content root is redrawn, since
 * the message may have changed what it shows.
 */
public abstract class UiHandler extends Handler {
    private final ContentRoot root;

    public UiHandler(ContentRoot root) {
        super(Looper.getMainLooper());
        this.root = root;
    }

    @Override
    public void dispatchMessage(Message message) {
        // The render is requested after the message is handled, so it shows whatever the message
        // changed.
        super.dispatchMessage(message);
        root.requestRender();
    }
}
