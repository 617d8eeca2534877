package app.ui.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered on the activity whose decor view holds a posted clipboard read: when that activity
 * is destroyed before the read ran, the read is dropped and these callbacks unregister.
 */
public final class ClipboardLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final ClipboardReader reader;

    public ClipboardLifecycleCallbacks(ClipboardReader reader) {
        this.reader = reader;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == reader.activity) {
            activity.getWindow().getDecorView().removeCallbacks(reader);
            activity.unregisterActivityLifecycleCallbacks(this);
        }
    }
}
