package app.ui.cards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import org.torladex.vpn.app.incognitovpn.ui.home.GuideView;

/**
 * Takes the feature hint card out of the layout once its hide animation ends, so it no longer
 * takes up space.
 */
public class HideFeatureHintListener extends AnimatorListenerAdapter {

    public final GuideView view;

    public HideFeatureHintListener(GuideView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        view.cardLayout.setVisibility(View.GONE);
    }
}
