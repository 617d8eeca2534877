/*
 * A location-hiding tour page that walks through four captions inside one inflated layout. It has
 * no footer or arrow; instead it holds a vertical locationsList that stays empty until see-all.
 * Three Groups stand for the first three steps. The feature card's switch callback moves between
 * steps 0 and 1 and always hides step 2, and the action-layout callback moves between steps 1 and
 * 2. See-all takes the feature data's viewHolder as a LocationsAdapter, sets its maxItems to 0 and
 * puts it in locationsList. The next button reports index 2.
 */
package org.torladex.vpn.app.incognitovpn.ui.tour.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.ui.cards.SettingsCard;
import app.ui.tour.TourPagerAdapter;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.home.FeatureView;
import org.torladex.vpn.app.incognitovpn.ui.home.LocationsView;
import org.torladex.vpn.app.incognitovpn.ui.tools.NpaLinearLayoutManager;

public class TourHideLocationPage extends FrameLayout {
	public String[] titles = {
			"Privacy protection",
			"Just the basics",
			"Choose your IP",
			"Around the world"
	};
	/**
	 * Parallel to titles. Index 0 to 2 belong to the three steps, and index 3 belongs to the
	 * see-all view.
	 */
	public String[] descriptions = {
			"Privora allows you to hide your phone’s location, making it handy for watching content while overseas",
			"Privora chooses the fastest location by default - likely somewhere in the country you’re in now.",
			"Your IP tells companies and organizations where you’re located. With Privora, you can be located anywhere.",
			"Here you’ll see all the servers Privora offers, all around the world. Choose the one that best suits your needs."
	};

	public TourHeaderView header;
	public FeatureView feature;
	public ConstraintLayout rootLayout;
	public TextView nextButton;
	public RecyclerView locationsList;
	public TourPagerAdapter.OnNextActionListener nextListener;
	public Group firstPageGroup;
	public Group secondPageGroup;
	public Group thirdPageGroup;

	public TourHideLocationPage(Context context) {
		super(context);
		initViews();
	}

	public TourHideLocationPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TourHideLocationPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public final void initViews() {
		inflate(getContext(), R.layout.page_tour_hide_location, this);
		header = findViewById(R.id.header);
		feature = findViewById(R.id.feature);
		firstPageGroup = findViewById(R.id.first_page_group);
		secondPageGroup = findViewById(R.id.second_page_group);
		thirdPageGroup = findViewById(R.id.third_page_group);
		rootLayout = findViewById(R.id.root_layout);
		nextButton = findViewById(R.id.next);

		locationsList = findViewById(R.id.list);
		// No adapter is set here; onSeeAllClick supplies one.
		locationsList.setLayoutManager(new NpaLinearLayoutManager(getContext()));

		header.setTitleColor(R.color.colorRed);
		header.setDescriptionColor(R.color.grey_cb1fc);
		// Step 0 is shown first. This page has no footer to toggle.
		showFirstPage(true);
		feature.setOnSwitchCheckedChangeListener(new FeatureView.OnSwitchCheckedChangeListener() {
			@Override
			public void onCheckedChanged(View view, boolean isChecked) {
				// Each branch sets the header for its step. The third step is then hidden, and
				// hiding writes no caption, so that header text stays.
				if (isChecked) {
					setFirstPageVisible(TourHideLocationPage.this,false);
					showSecondPage(true);
				} else {
					setFirstPageVisible(TourHideLocationPage.this,true);
					showSecondPage(false);
				}
				setThirdPageVisible(TourHideLocationPage.this, false);
			}

			@Override
			public boolean onCheckedChanging(View view, boolean isChecked) {
				return false;
			}
		});

		feature.setOnActionLayoutClickListener((view, isVisible) -> {
			// True puts step 2 in place of step 1; false brings step 1 back.
			if (isVisible) {
				showSecondPage(false);
				showThirdPage(true);
			} else {
				showSecondPage(true);
				showThirdPage(false);
			}
		});

		feature.setOnSeeAllClickListener(this::onSeeAllClick);

		nextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_cb1fc));
		nextButton.setOnClickListener(view -> {
			// Without a listener, the click does nothing.
			if (nextListener != null) {
				// In TourActivity's handler an index below 3, like this 2, selects that page
				// instead of leaving the tour.
				nextListener.onNextAction(2);
			}
		});
	}

	public void onSeeAllClick(View view, SettingsCard.CardType type) {
		rootLayout.setVisibility(View.VISIBLE);
		header.titleView.setText(titles[3]);
		header.descriptionView.setText(descriptions[3]);
		// The cast works only if viewHolder holds a LocationsView.LocationsAdapter; anything else
		// throws ClassCastException here.
		LocationsView.LocationsAdapter adapter = (LocationsView.LocationsAdapter) feature.getData().viewHolder;
		// A maxItems of 0 lifts the cap, so the list shows every location. The adapter object is
		// the same one the feature holds.
		adapter.maxItems = 0;
		locationsList.setAdapter(adapter);
	}

	/**
	 * Unlike the other tour pages, the show methods here change no footer, only a group and the
	 * header text.
	 */
	public final void showThirdPage(boolean visible) {
		thirdPageGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			header.titleView.setText(titles[2]);
			header.descriptionView.setText(descriptions[2]);
		}
	}

	public final void showSecondPage(boolean visible) {
		secondPageGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			header.titleView.setText(titles[1]);
			header.descriptionView.setText(descriptions[1]);
		}
	}

	public final void showFirstPage(boolean visible) {
		firstPageGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible) {
			header.titleView.setText(titles[0]);
			header.descriptionView.setText(descriptions[0]);
		}
	}

	public void setOnNextActionListener(TourPagerAdapter.OnNextActionListener listener) {
		this.nextListener = listener;
	}

	public static void setFirstPageVisible(TourHideLocationPage page, boolean visible) {
		page.showFirstPage(visible);
	}

	public static void setThirdPageVisible(TourHideLocationPage page, boolean visible) {
		page.showThirdPage(visible);
	}

}
