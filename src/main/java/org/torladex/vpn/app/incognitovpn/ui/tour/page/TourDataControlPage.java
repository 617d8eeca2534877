/*
 * One data control tour page that walks through four captions inside a single inflated layout.
 * Three Groups stand for the first three steps. The feature card's switch callback moves between
 * steps 0 and 1, its action-layout callback moves between steps 1 and 2, and each show method
 * writes the header from the same index of titles and descriptions. The see-all click reveals
 * rootLayout with the fourth caption. The next button reports index 3 to the listener set through
 * setOnNextActionListener.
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

import androidx.core.content.ContextCompat;

import app.ui.cards.SettingsCard;
import app.ui.tour.TourPagerAdapter;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.home.FeatureView;

public class TourDataControlPage extends FrameLayout {
	public String[] titles = {
			"Data control",
			"Check the counter",
			"Take a deep dive",
			"Watch for trends"
	};
	/**
	 * Must stay parallel to titles: each step reads both arrays at the same index, from 0 to 3.
	 */
	public String[] descriptions = {
			"Some apps may try to move data when they should be closed. Data Control stops that from happening.", 
			"The number of blocked requests increase as apps try (and fail) to share data about you with their clients. ", 
			"You can now see the most recent blocks, including the apps that tried to send data and a time stamp.",
			"See when apps tried to move the most data in the background, and how much Data Control kept in."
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

	public TourDataControlPage(Context context) {
		super(context);
		initViews();
	}

	public TourDataControlPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TourDataControlPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
	public final void initViews() {
		inflate(getContext(), R.layout.page_tour_data_control, this);
		header = findViewById(R.id.header);
		feature = findViewById(R.id.feature);
		firstPageGroup = findViewById(R.id.first_page_group);
		secondPageGroup = findViewById(R.id.second_page_group);
		thirdPageGroup = findViewById(R.id.third_page_group);
		arrowView = findViewById(R.id.arrow);
		rootLayout = findViewById(R.id.root_layout);
		nextButton = findViewById(R.id.next);
		footerText = findViewById(R.id.footer_text);

		// Header colors are resource ids, which TourHeaderView passes through ContextCompat.getColor.
		header.setTitleColor(R.color.colorRed);
		header.setDescriptionColor(R.color.grey_cb1fc);
		// The page starts on step 0 with the first group, caption 0 and the footer shown.
		showFirstPage(true);
		arrowView.setRotation(180);

		feature.setOnSwitchCheckedChangeListener(new FeatureView.OnSwitchCheckedChangeListener() {
			@Override
			public void onCheckedChanged(View view, boolean isChecked) {
				// Checking the switch leaves step 0 for step 1, and unchecking goes back. Step 2
				// is hidden either way, so the header ends on the caption of the step that was
				// shown.
				if (isChecked) {
					setFirstPageVisible(TourDataControlPage.this,false);
					showSecondPage(true);
					showThirdPage(false);
				} else {
					setFirstPageVisible(TourDataControlPage.this,true);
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
			// When the callback reports true, step 2 replaces step 1; false restores step 1.
			if (isVisible) {
				showSecondPage(false);
				showThirdPage(true);
			} else {
				showSecondPage(true);
				showThirdPage(false);
			}
		});

		feature.setOnSeeAllClickListener(this::onSeeAllClick);

		// The next label shares the grey resource used for the header description.
		nextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_cb1fc));
		nextButton.setOnClickListener(view -> {
			// With no listener set yet, the click is ignored.
			if (nextListener != null) {
				// 3 is not a page to scroll to. In TourActivity's handler, it is the value that
				// leaves the tour instead of paging.
				nextListener.onNextAction(3);
			}
		});
	}

	/**
	 * This touches no step group. It makes rootLayout visible, shows caption 3 and hides the
	 * footer, so a later show call can overwrite the header text.
	 */
	public void onSeeAllClick(View view, SettingsCard.CardType type) {
		rootLayout.setVisibility(View.VISIBLE);
		header.titleView.setText(titles[3]);
		header.descriptionView.setText(descriptions[3]);
		footerText.setVisibility(View.INVISIBLE);
	}

	/**
	 * A hide call sets only the group's visibility and writes no caption, so the header keeps the
	 * text from the last shown step.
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
	 * Step 0 is the only one that makes the footer visible again; every other show hides it.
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

	public static void setFirstPageVisible(TourDataControlPage page, boolean visible) {
		page.showFirstPage(visible);
	}

}
