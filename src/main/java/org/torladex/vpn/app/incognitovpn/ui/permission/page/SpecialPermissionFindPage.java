/*
 * Second walkthrough page of the usage-access screen: a frame that inflates its layout and ties
 * its Lottie animation to window attachment, starting it on attach and stopping it on detach.
 * Switching the page to INVISIBLE does not detach it, so the animation keeps running while the
 * page is hidden.
 */
package org.torladex.vpn.app.incognitovpn.ui.permission.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;

import org.torladex.vpn.app.incognitovpn.R;

public class SpecialPermissionFindPage extends FrameLayout {

    /**
     * Null if the layout has no lottie_anim view; both lifecycle methods check for that before
     * use.
     */
    public LottieAnimationView lottieView;


    public SpecialPermissionFindPage(@NonNull Context context) {
        super(context);
        initViews();
    }

    public SpecialPermissionFindPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SpecialPermissionFindPage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    public final void initViews() {
        View.inflate(getContext(), R.layout.masker_permission_find_app_page, this);
        // The lookup runs after inflate, because the view exists only once the layout is attached
        // to this frame.
        lottieView=findViewById(R.id.lottie_anim);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(lottieView!=null){
            // The isAnimating check keeps an attach from restarting an animation that is already
            // playing.
            if(!lottieView.isAnimating()){
                lottieView.playAnimation();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(lottieView!=null){
            // If the animation has already stopped on its own, nothing is reset, and the next
            // attach plays from the current progress.
            if(lottieView.isAnimating()){
                // Progress goes back to 0 before cancelAnimation(), so the next attach starts
                // from the beginning.
                lottieView.setProgress(0);
                lottieView.cancelAnimation();
            }
        }
    }
}
