package app.ui.util;

import android.content.ClipData;

/**
 * The Clip callback
 */
public interface ClipCallback {
    /**
     * When Clip Received
     *
     * @param data the data
     */
    void onClipReceived(ClipData data);
}
