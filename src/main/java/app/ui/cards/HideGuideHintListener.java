package app.ui.cards;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import org.torladex.vpn.app.incognitovpn.ui.home.GuideView;

/**
 * Takes the guide's roundRect out of the layout once its hide animation ends, so it no longer
 * takes up space.
 */
public class HideGuideHintListener extends AnimatorListenerAdapter {

    public final GuideView view;

    public HideGuideHintListener(GuideView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        view.roundRect.setVisibility(View.GONE);
    }
}
