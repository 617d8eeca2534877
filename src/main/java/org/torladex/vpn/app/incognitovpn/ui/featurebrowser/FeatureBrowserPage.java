/*
 * Inflates page_feature_browser into itself and shows the title and description found at one
 * shared index of the two static arrays. The animation view is only stopped and rewound here.
 * Every constructor inflates, so a page built in code and a page built from XML are both ready to
 * use.
 */
package org.torladex.vpn.app.incognitovpn.ui.featurebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import org.torladex.vpn.app.incognitovpn.R;

/**
 * One feature page: an animation with the feature's title and description, picked by index.
 */
public class FeatureBrowserPage extends FrameLayout {
	/**
	 * Entry i of titles pairs with entry i of descriptions, so both arrays must keep the same
	 * length.
	 */
	public static String[] titles = {
			"Ad blocking",
			"Data control",
			"Privacy protection"
	};
	public static String[] descriptions = {
			"With the ad blocker on you’ll be able to browse the web, use apps, and play games virtually ad free.",
			"Some apps may try to move data when they should be closed. Data Control stops that from happening.",
			"Hide your phone’s location, making it handy for watching content while overseas."
	};

	public LottieAnimationView animationView;
	public TextView titleView;
	public TextView descriptionView;

	public FeatureBrowserPage(Context context) {
		super(context);
		initViews();
	}

	public FeatureBrowserPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public FeatureBrowserPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public final void initViews() {
		// Inflating attaches the layout to this frame, which lets the findViewById calls below
		// find its children.
		inflate(getContext(), R.layout.page_feature_browser, this);
		animationView = findViewById(R.id.animation_view);
		titleView = findViewById(R.id.title);
		descriptionView = findViewById(R.id.description);
	}

	/**
	 * position must lie between 0 and titles.length - 1; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setCurrentItem(int position) {
		titleView.setText(titles[position]);
		descriptionView.setText(descriptions[position]);
	}

	/**
	 * Stops the animation and rewinds it, so the next play starts from the beginning.
	 */
	public void restartAnimation() {
		animationView.cancelAnimation();
		animationView.setProgress(0);
	}
}
