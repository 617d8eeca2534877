/*
 * A status header that counts how many entries in a list of booleans are true and switches between
 * two layouts to match. When none are enabled, a large 280dp card is shown. When at least one is,
 * a compact 120dp rounded rectangle shows a "n/total Protected" text and a row of circles. The
 * swap is animated only when the visibilities show the other state is still showing; otherwise
 * applyFinalState snaps sizes and opacity. Clicks on firstLayout or hintText are forwarded to
 * clickListener with the GuideView as the source.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.cards.HideFeatureHintListener;
import app.ui.cards.HideGuideHintListener;

import java.util.List;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.views.neumorphic.shapes.CircleView;
import org.torladex.vpn.app.incognitovpn.ui.views.neumorphic.shapes.RoundRectView;

public class GuideView extends LinearLayout {

    public TextView statusText;
    public RoundRectView roundRect;
    public LinearLayout circlesLayout;
    public TextView hintText;
    public LinearLayout cardLayout;
    public LinearLayout firstLayout;
    public View.OnClickListener clickListener;

    /**
     * Number of TRUE entries from the last updateStatus call; null entries count as false.
     */
    public int enabledCount;

    public GuideView(Context context) {
        super(context);
        initView(context);
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Returns an unstarted animator that writes each frame's value into the view's layout params
     * height and requests a layout. The caller sets the duration and starts it, and the view must
     * already have layout params.
     */
    public final ValueAnimator animateHeight(final View view, int start, int end) {
        ValueAnimator heightAnimator = ValueAnimator.ofInt(start, end);
        heightAnimator.addUpdateListener(animation -> {
            int value = (Integer) animation.getAnimatedValue();
            view.getLayoutParams().height = value;
            view.requestLayout();
        });
        return  heightAnimator;
    }

    public final int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 120dp at density 1.333 gives
        // 159.96 + 0.5, which truncates to 160.
        return (int) (dp * density + 0.5f);
    }

    public void onViewClick(View v) {
        // Passes this view rather than the clicked child, so listeners see the same source for
        // both clickable areas.
        if (clickListener != null)
            clickListener.onClick(this);
    }

    public void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.guide_view, this, true);

        roundRect = findViewById(R.id.roundRect);
        firstLayout = findViewById(R.id.firstLayout);
        LinearLayout secondLayout = findViewById(R.id.secondLayout);
        circlesLayout = findViewById(R.id.circlesLayout);
        statusText = findViewById(R.id.statusText);
        cardLayout = findViewById(R.id.cardLayout);
        hintText = findViewById(R.id.hintText);
        // The starting state is the one for zero enabled: the big card is shown and the compact
        // summary is gone.
        cardLayout.setVisibility(VISIBLE);
        roundRect.setVisibility(GONE);

        firstLayout.setOnClickListener(this::onViewClick);

        hintText.setOnClickListener(this::onViewClick);
    }

    public void updateStatus(List<Boolean> statusList) {
        enabledCount = 0;
        for (int i = 0; i < statusList.size(); i++) {
            Boolean value = statusList.get(i);
            // Checks for null before unboxing, so a null entry counts as disabled instead of
            // throwing.
            if (value != null && value)
                ++enabledCount;
        }

        if (enabledCount > 0) {
            // Animates only on the switch into the enabled state. For example, the first call with
            // 1 of 3 enabled finds the card VISIBLE and roundRect GONE and animates, while a later
            // call with 2 finds roundRect VISIBLE and just applies final state.
            if (cardLayout.getVisibility() != GONE && roundRect.getVisibility() != VISIBLE) {
                roundRect.setVisibility(VISIBLE);
                // Starts at zero height and alpha so the animators grow it from nothing.
                roundRect.setAlpha(0.0f);
                roundRect.getLayoutParams().height = 0;
                roundRect.requestLayout();
                ValueAnimator roundRectAnimator = animateHeight(roundRect, 0, dpToPx(120));
                ObjectAnimator alphaAnimatorRoundRect = ObjectAnimator.ofFloat(roundRect, "alpha", 0.0f, 1.0f);

                ValueAnimator cardAnimator = animateHeight(cardLayout, dpToPx(280), 0);
                // The listener is attached to the card's shrink animator, which runs from 280dp to
                // 0.
                cardAnimator.addListener(new HideFeatureHintListener(this));
                ObjectAnimator alphaAnimatorCard = ObjectAnimator.ofFloat(cardLayout, "alpha", 1.0f, 0.0f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(roundRectAnimator, alphaAnimatorRoundRect, cardAnimator, alphaAnimatorCard);
                // All four animators run together for 500 ms with linear timing.
                animatorSet.setDuration(500);
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.start();
            } else {
                applyFinalState();
            }
            // For example, two true entries out of five produce "2/5 Protected".
            statusText.setText("" + enabledCount + "/" + statusList.size() + " Protected");
            // Circles are rebuilt from scratch on each call, one per list entry, whether it is
            // true or false.
            circlesLayout.removeAllViews();
            for (int i = 0; i < statusList.size(); ++i) {
                CircleView circleView = new CircleView(getContext());
                int circleSize = getResources().getDimensionPixelSize(R.dimen.image_size);
                LayoutParams lp = new LayoutParams(circleSize, circleSize);
                // A negative left margin of -50 px makes the circles overlap horizontally.
                lp.leftMargin = -50;
                circlesLayout.addView(circleView, lp);
                circleView.setBackgroundColor(0xFFFFFFFF);
                circleView.shadowRadius = 5.0f;
                circleView.shadowOffsetX = 5.0f;
                circleView.shadowOffsetY = 5.0f;

                // Ticks go on the first enabledCount circles, not on the positions that were true:
                // [false, true, true] puts ticks on circles 0 and 1.
                if (i < enabledCount) {
                    View checkView = new View(circleView.getContext());
                    checkView.setBackgroundResource(R.drawable.ic_tick_drawable);
                    circleSize = getResources().getDimensionPixelSize(R.dimen.tick_size);
                    FrameLayout.LayoutParams fwlp = new FrameLayout.LayoutParams(circleSize, circleSize, Gravity.CENTER);
                    circleView.addView(checkView, fwlp);
                }
            }
        } else {
            // The reverse transition runs only when the card is not yet VISIBLE and roundRect is
            // not yet GONE.
            if (cardLayout.getVisibility() != VISIBLE && roundRect.getVisibility() != GONE) {
                ValueAnimator roundRectAnimator = animateHeight(roundRect, dpToPx(120), 0);
                roundRectAnimator.addListener(new HideGuideHintListener(this));
                ObjectAnimator alphaAnimatorRoundRect = ObjectAnimator.ofFloat(roundRect, "alpha", 1.0f, 0.0f);

                // The card is made visible at height 0 first so it can grow to 280dp while
                // roundRect shrinks.
                cardLayout.setVisibility(VISIBLE);
                cardLayout.getLayoutParams().height = 0;
                cardLayout.requestLayout();
                ValueAnimator cardAnimator = animateHeight(cardLayout, 0, dpToPx(280));
                ObjectAnimator alphaAnimatorCard = ObjectAnimator.ofFloat(cardLayout, "alpha", 0.0f, 1.0f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(roundRectAnimator, alphaAnimatorRoundRect, cardAnimator, alphaAnimatorCard);
                animatorSet.setDuration(500);
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.start();
            } else {
                applyFinalState();
            }
        }
    }

    /**
     * Restores full height and opacity only where a measured height or alpha is exactly 0, and
     * does so for both layouts whatever their visibility. A height of 0 also occurs before the
     * first layout pass.
     */
    public final void applyFinalState() {
        if (roundRect.getHeight() == 0) {
            roundRect.getLayoutParams().height = dpToPx(120);
            roundRect.requestLayout();
        }
        if (roundRect.getAlpha() == 0)
            roundRect.setAlpha(1.0f);

        if (cardLayout.getHeight() == 0) {
            cardLayout.getLayoutParams().height = dpToPx(280);
            cardLayout.requestLayout();
        }
        if (cardLayout.getAlpha() == 0)
            cardLayout.setAlpha(1.0f);
    }

    public int getEnabledCount() {
        return enabledCount;
    }
}
