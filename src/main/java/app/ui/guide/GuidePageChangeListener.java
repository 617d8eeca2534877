/*
 * Keeps the guide activity's pagination indicator in step with the ViewPager2 by passing each
 * selected page position to it.
 */
package app.ui.guide;

import androidx.viewpager2.widget.ViewPager2;

import org.torladex.vpn.app.incognitovpn.ui.guide.GuideActivity;

public class GuidePageChangeListener extends ViewPager2.OnPageChangeCallback {

    public final GuideActivity activity;

    public GuidePageChangeListener(GuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.paginationView.setCurrentPosition(position);
    }
}
