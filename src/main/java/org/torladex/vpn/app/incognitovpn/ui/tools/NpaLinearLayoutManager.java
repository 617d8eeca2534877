package org.torladex.vpn.app.incognitovpn.ui.tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NpaLinearLayoutManager extends LinearLayoutManager {

	public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public NpaLinearLayoutManager(Context context) {
		// The context is not passed on. Orientation is fixed to vertical and not reversed.
		super(VERTICAL, false);
	}

	/**
	 * Always returns false, whatever the base class would return.
	 */
	@Override
	public boolean Y0() {
		return false;
	}
}
