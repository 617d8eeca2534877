/*
 * Hosts the feature tour as a ViewPager2 of settings cards. onCreate builds two
 * FeatureSettingsData cards, ad blocks and then data control, each given the HermesStorage state,
 * and passes them to TourPagerAdapter. User swiping is turned off, so the page changes only
 * through the adapter's next-page listener. Both the close button and a large enough next index
 * leave through onBackPressed.
 */
package org.torladex.vpn.app.incognitovpn.ui.tour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.hermes.HermesStorage;
import app.ui.cards.FeatureSettingsData;
import app.ui.cards.SettingsCard;
import app.ui.tour.TourPagerAdapter;

import java.util.ArrayList;

import org.torladex.vpn.app.incognitovpn.R;

public class TourActivity extends AppCompatActivity {
	public HermesStorage storage;
	public ViewPager2 pager;
	public TourPagerAdapter pageAdapter;

	public static void start(Context context) {
		Intent starter = new Intent(context, TourActivity.class);
		context.startActivity(starter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour);

		pager = findViewById(R.id.pager);
		findViewById(R.id.close).setOnClickListener(v -> onBackPressed());
		storage = HermesStorage.getInstance(this);

		ArrayList<SettingsCard> settings = new ArrayList<>();
		FeatureSettingsData adBlocksData = new FeatureSettingsData(this, SettingsCard.CardType.AD_BLOCKS);
		adBlocksData.withAppState(storage);
		settings.add(adBlocksData);
		FeatureSettingsData data = new FeatureSettingsData(this, SettingsCard.CardType.DATA_CONTROL);
		data.withAppState(storage);
		settings.add(data);

		pageAdapter = new TourPagerAdapter(settings);
		// A page index of 3 or more ends the tour.
		pageAdapter.listener = nextPage -> {
			if (nextPage < 3) {
				// Passing false jumps straight to the page with no sliding animation.
				pager.setCurrentItem(nextPage, false);
			} else {
				onBackPressed();
			}
		};
		pager.setAdapter(pageAdapter);

		// ViewPager2 holds its pages in an inner RecyclerView at child index 0. The instanceof
		// check removes the over-scroll glow only when that child really is one.
		View recyclerView = pager.getChildAt(0);
		if (recyclerView instanceof RecyclerView) {
			recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		pager.setUserInputEnabled(false);
	}
}
