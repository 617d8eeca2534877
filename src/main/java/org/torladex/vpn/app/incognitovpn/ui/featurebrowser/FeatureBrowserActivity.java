/*
 * Opens a ViewPager2 whose adapter receives one integer per entry in FeatureBrowserPage.titles,
 * counting from 0 up to the last index, as its items.
 */
package org.torladex.vpn.app.incognitovpn.ui.featurebrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.pager.FeatureBrowserAdapter;

import java.util.ArrayList;

import org.torladex.vpn.app.incognitovpn.R;

/**
 * Pages through the features, one animated FeatureBrowserPage each.
 */
public class FeatureBrowserActivity extends AppCompatActivity {
	public ViewPager2 pager;
	public FeatureBrowserAdapter pageAdapter;

	public static void start(Context context) {
		Intent starter = new Intent(context, FeatureBrowserActivity.class);
		context.startActivity(starter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature_browser);

		pager = findViewById(R.id.pager);

		// With three titles the items are 0, 1 and 2. Adding a title adds an item, and
		// FeatureBrowserPage also indexes descriptions with the same position.
		ArrayList<Integer> pages = new ArrayList<>();
		for (int i = 0; i < FeatureBrowserPage.titles.length; i++) {
			pages.add(i);
		}
		pageAdapter = new FeatureBrowserAdapter(pages);
		pager.setAdapter(pageAdapter);
	}
}
