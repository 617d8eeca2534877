/*
 * A two-line header inflated from one layout. The tour pages write the title and description text
 * straight into the public TextViews and color them through the setters, which return this so
 * calls can chain.
 */
package org.torladex.vpn.app.incognitovpn.ui.tour.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.torladex.vpn.app.incognitovpn.R;

public class TourHeaderView extends FrameLayout {
	public TextView titleView;
	public TextView descriptionView;

	public TourHeaderView(Context context) {
		super(context);
		initViews();
	}

	public TourHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public TourHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public final void initViews() {
		inflate(getContext(), R.layout.view_tour_header, this);
		titleView = findViewById(R.id.title);
		descriptionView = findViewById(R.id.description);
	}

	/**
	 * Expects a color resource id, not an ARGB value. ContextCompat.getColor looks it up and
	 * throws Resources.NotFoundException for an id that does not exist.
	 */
	public TourHeaderView setDescriptionColor(int color) {
		descriptionView.setTextColor(ContextCompat.getColor(getContext(), color));
		return this;
	}

	public TourHeaderView setTitleColor(int color) {
		titleView.setTextColor(ContextCompat.getColor(getContext(), color));
		return this;
	}
}
