/*
 * One ad blocker tour page that steps through four captions inside a single inflated layout. Three
 * Groups stand for the first three steps, and the feature card's switch and action-layout
 * callbacks decide which group is visible. Each show method also sets the header from the matching
 * index of titles and descriptions. The see-all click reveals rootLayout with the fourth caption,
 * and the next button reports index 1 to the listener set through setOnNextActionListener.
 */
package org.torladex.vpn.app.incognitovpn.ui.tour.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import app.ui.cards.SettingsCard;
import app.ui.tour.TourPagerAdapter;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.home.FeatureView;

public class TourAdBlockerPage extends FrameLayout {
	public String[] titles = {
			"Ad blocking",
			"Check the counter",
			"Take a deep dive",
			"Watch for trends"
	};
	/**
	 * Must keep the same length and order as titles, because every step reads both arrays at one
	 * index, from 0 to 3.
	 */
	public String[] descriptions = {
			"With the ad blocker on you’ll be able to browse the web, use apps, and play games virtually ad free.",
			"The total number of ads will start to rack up quickly as you use your phone normally. ",
			"You can now see the most recent blocks, including company information, urls, and a time stamp.",
			"See when Privora blocked the most ads for you, and remember how great it is to be ad free."
	};

	public TourHeaderView header;
	public FeatureView feature;
	public ConstraintLayout rootLayout;
	public TextView nextButton;
	public ImageView arrowView;
	public TextView footerText;
	public TourPagerAdapter.OnNextActionListener nextListener;
	public Group firstPageGroup;
	public Group secondPageGroup;
	public Group thirdPageGroup;

	public TourAdBlockerPage(Context context) {
		super(context);
		initViews();
	}

	public TourAdBlockerPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TourAdBlockerPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public final void initViews() {
		inflate(getContext(), R.layout.page_tour_ad_blocker, this);
		header = findViewById(R.id.header);
		feature = findViewById(R.id.feature);
		firstPageGroup = findViewById(R.id.first_page_group);
		secondPageGroup = findViewById(R.id.second_page_group);
		thirdPageGroup = findViewById(R.id.third_page_group);
		arrowView = findViewById(R.id.arrow);
		rootLayout = findViewById(R.id.root_layout);
		nextButton = findViewById(R.id.next);
		footerText = findViewById(R.id.footer_text);

		// These are R.color resource ids; TourHeaderView turns them into colors.
		header.setTitleColor(R.color.colorWhite);
		header.setDescriptionColor(R.color.colorGrey);
		// Opens on step 0, which shows the first group, caption 0 and the footer. The other groups
		// keep the visibility the layout gives them.
		showFirstPage(true);
		arrowView.setRotation(180);

		feature.setOnSwitchCheckedChangeListener(new FeatureView.OnSwitchCheckedChangeListener() {
			@Override
			public void onCheckedChanged(View view, boolean isChecked) {
				// Switching on moves to step 1 and switching off returns to step 0. The third
				// group is hidden in both branches, so turning the switch off after a deep dive
				// still lands on the start.
				if (isChecked) {
					setFirstPageVisible(TourAdBlockerPage.this, false);
					showSecondPage(true);
					showThirdPage(false);
				} else {
					setFirstPageVisible(TourAdBlockerPage.this, true);
					showSecondPage(false);
					showThirdPage(false);
				}
			}

			@Override
			public boolean onCheckedChanging(View view, boolean isChecked) {
				return false;
			}
		});

		feature.setOnActionLayoutClickListener((view, isVisible) -> {
			// A true report puts step 2 in place of step 1, and false brings step 1 back.
			if (isVisible) {
				showSecondPage(false);
				showThirdPage(true);
			} else {
				showSecondPage(true);
				showThirdPage(false);
			}
		});

		feature.setOnSeeAllClickListener(this::onSeeAllClick);

		nextButton.setOnClickListener(view -> {
			// Clicks that come before a listener is set do nothing.
			if (nextListener != null) {
				// Each tour page reports a fixed index: 1 here, 3 on the data control page and 2
				// on the hide location page.
				nextListener.onNextAction(1);
			}
		});
	}

	/**
	 * Unlike the show methods, this changes no group. It reveals rootLayout, puts caption 3 in the
	 * header and hides the footer.
	 */
	public void onSeeAllClick(View view, SettingsCard.CardType type) {
		rootLayout.setVisibility(View.VISIBLE);
		header.titleView.setText(titles[3]);
		header.descriptionView.setText(descriptions[3]);
		footerText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hiding changes only the group and leaves the header on its last caption, so each hide is
	 * paired with a show of another step.
	 */
	public final void showThirdPage(boolean visible) {
		thirdPageGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			header.titleView.setText(titles[2]);
			header.descriptionView.setText(descriptions[2]);
			footerText.setVisibility(View.INVISIBLE);
		}
	}

	public final void showSecondPage(boolean visible) {
		secondPageGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			header.titleView.setText(titles[1]);
			header.descriptionView.setText(descriptions[1]);
			footerText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only step 0 makes the footer visible; steps 1 to 3 hide it.
	 */
	public final void showFirstPage(boolean visible) {
		firstPageGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			header.titleView.setText(titles[0]);
			header.descriptionView.setText(descriptions[0]);
			footerText.setVisibility(View.VISIBLE);
		}
	}

	public void setOnNextActionListener(TourPagerAdapter.OnNextActionListener listener) {
		this.nextListener = listener;
	}

	public static void setFirstPageVisible(TourAdBlockerPage page, boolean visible) {
		page.showFirstPage(visible);
	}
}
