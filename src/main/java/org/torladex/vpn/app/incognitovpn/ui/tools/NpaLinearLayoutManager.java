/*
 * A vertical LinearLayoutManager that reports no support for predictive item animations.
 * RecyclerView then skips the extra pre-layout pass it would otherwise run to animate items
 * entering from off-screen.
 */
package org.torladex.vpn.app.incognitovpn.ui.tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NpaLinearLayoutManager extends LinearLayoutManager {

	public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public NpaLinearLayoutManager(Context context) {
		// Orientation is fixed to vertical and not reversed.
		super(context, VERTICAL, false);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}
}
