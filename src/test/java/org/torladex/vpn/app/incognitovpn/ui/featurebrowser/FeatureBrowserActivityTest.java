/*
 * Opens FeatureBrowserActivity and checks that it has three pages, the first titled "Ad blocking".
 * It waits for that page's animation to finish loading. Calling the adapter's detach hook must
 * stop and rewind the animation, and calling attach must start it again.
 */
package org.torladex.vpn.app.incognitovpn.ui.featurebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.pager.FeatureBrowserAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureBrowserActivityTest {

    @Test
    public void opensOnItsPagesAndPlaysTheAnimationWhileAttached() throws Exception {
        FeatureBrowserActivity activity = Robolectric.buildActivity(FeatureBrowserActivity.class).setup().get();
        assertEquals(3, activity.pageAdapter.getItemCount());

        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the pager is the RecyclerView that holds the pages, and it lets the
        // test look up the holder at position 0.
        RecyclerView pages = (RecyclerView) activity.pager.getChildAt(0);
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(0);
        FeatureBrowserPage page = ((FeatureBrowserAdapter.PageViewHolder) holder).pageView;
        assertEquals("Ad blocking", page.titleView.getText().toString());

        // The animation file loads off the main thread.
        for (int i = 0; i < 500 && page.animationView.getComposition() == null; i++) {
            // Polls for up to 500 rounds, about five seconds. The idle runs any callback posted by
            // the loader.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(page.animationView.getComposition());

        // The adapter's hooks are called directly, so the holder's view never actually leaves the
        // window.
        activity.pageAdapter.onViewDetachedFromWindow(holder);
        assertFalse(page.animationView.isAnimating());
        assertEquals(0f, page.animationView.getProgress(), 0f);

        activity.pageAdapter.onViewAttachedToWindow(holder);
        assertTrue(page.animationView.isAnimating());
    }
}
