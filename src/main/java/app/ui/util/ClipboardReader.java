package app.ui.util;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The type Clipboard reader
 */
public final class ClipboardReader implements Runnable {
    public final ClipCallback callback;
    public final Activity activity;

    /** Instantiates a new Clipboard reader.
     *
     * @param activity the activity
     * @param callback the callback
     */
    public ClipboardReader(Activity activity, ClipCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (manager != null && manager.hasPrimaryClip()) {
            callback.onClipReceived(manager.getPrimaryClip());
        } else {
            callback.onClipReceived(null);
        }
    }
}
