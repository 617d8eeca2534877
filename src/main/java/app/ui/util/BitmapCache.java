/*
 * Keeps bitmaps built from drawable resources in a shared LRU cache keyed by resource id, so
 * repeated loads of one id return the same Bitmap.
 */
package app.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.LruCache;

/**
 * The type bitmap cache
 */
public class BitmapCache {
    /**
     * With the default sizeOf each entry counts as one, so at most 32 bitmaps are kept, whatever
     * their pixel size.
     */
    public static final LruCache<Integer, Bitmap> cache = new LruCache<>(32);

    /**
     * Load bitmap from cache
     *
     * @param context the context
     * @param resId   the res id
     * @return the bitmap
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        Bitmap ret = cache.get(resId);
        if (ret != null) {
            return ret;
        }
        // The lock and the second lookup stop two threads that missed together from both building
        // the bitmap.
        synchronized (cache) {
            ret = cache.get(resId);
            if (ret != null) {
              return ret;
            }
            Bitmap bitmap = null;
            // Above API 21 the drawable is drawn at its intrinsic size into a new ARGB_8888
            // bitmap, which also works for drawables that aren't bitmaps.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Drawable drawable = context.getDrawable(resId);
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            }
            // A null result isn't cached, so the next call tries again.
            if (bitmap != null) {
                cache.put(resId, bitmap);
            }
            return bitmap;
        }
    }
}
