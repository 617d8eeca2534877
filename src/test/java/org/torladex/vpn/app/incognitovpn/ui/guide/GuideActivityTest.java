/*
 * Tests GuideActivity's two ways out and its page dots. Sign-in shows a dialog and waits for a
 * background thread. On success it sets the skip flag, starts VPNPermissionActivity and finishes.
 * On failure it dismisses the dialog, shows a network error and stores nothing. Purchase sets the
 * flag and opens PurchaseActivity after a single idle. The pagination view shows only the dot of
 * the current page among its four.
 */
package org.torladex.vpn.app.incognitovpn.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.hermes.HermesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.app.incognitovpn.ui.permission.VPNPermissionActivity;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /**
     * Cast to MainApplication because a test writes its static hashedId.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    /** Idles the main looper until the sign-in thread has posted back and the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep followed by an idle, about five seconds. The
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Searches the tree depth first for a TextView whose text equals the given one. Visibility is
     * not checked, so a hidden view with that text also matches.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void signInStoresSkipFlagAndOpensVpnPermission() throws Exception {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertFalse(GuideActivity.isSkipped(HermesStorage.getInstance(app)));

        activity.signInButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Finishing marks the end of the success path. The started activity is read only after
        // that.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VPNPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GuideActivity.isSkipped(HermesStorage.getInstance(app)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failingSignInDismissesDialogAndShowsNetworkError() throws Exception {
        // The sign-in stand-in refuses a device without an id.
        MainApplication.hashedId = "";
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

        activity.signInButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = activity.findViewById(android.R.id.content);

        // The error text may appear anywhere under the content view, so the whole tree is
        // searched.
        waitFor(() -> showsText(content, "Network error, please try again."));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(GuideActivity.isSkipped(HermesStorage.getInstance(app)));
    }

    @Test
    public void purchaseStoresSkipFlagAndOpensPurchaseScreen() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

        activity.purchaseButton.performClick();
        // The purchase path has no background work, so one idle is enough before reading the
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GuideActivity.isSkipped(HermesStorage.getInstance(app)));
    }

    @Test
    public void paginationDotFollowsThePage() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        GuidePaginationView dots = activity.paginationView;
        assertEquals(4, activity.pagerAdapter.getItemCount());
        assertEquals(View.VISIBLE, dots.firstDot.getVisibility());

        // Passing false jumps without a smooth scroll. Index 2 is the third page, so only the
        // third dot should show.
        activity.viewPager.setCurrentItem(2, false);

        assertEquals(View.INVISIBLE, dots.firstDot.getVisibility());
        assertEquals(View.INVISIBLE, dots.secondDot.getVisibility());
        assertEquals(View.VISIBLE, dots.thirdDot.getVisibility());
        assertEquals(View.INVISIBLE, dots.fourthDot.getVisibility());
    }
}
