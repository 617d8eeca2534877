/*
 * A settings row that inflates a title, a switch and a bottom divider into itself, then gives the
 * switch its checked and unchecked button bitmaps from BitmapCache. Every constructor runs init,
 * so the public view fields are set by the time construction returns. Callers set the title and
 * read the switch through those fields, and hide the divider through setBottomDividerVisibility.
 */
package org.torladex.vpn.app.incognitovpn.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.util.BitmapCache;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.views.switchbutton.SwitchButton;

public class SettingsSwitchItemView extends ConstraintLayout {
	public TextView titleView;
	public SwitchButton switchButton;
	public View bottomDivider;

	public SettingsSwitchItemView(Context context) {
		super(context);
		init(context);
	}

	public SettingsSwitchItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SettingsSwitchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context) {
		// attachToRoot is true, so the inflated views become children of this layout, and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.item_settings_switch, this, true);
		titleView = findViewById(R.id.text);
		switchButton = findViewById(R.id.switch_button);
		bottomDivider = findViewById(R.id.divider_bottom);

		switchButton.setCheckedButtonBitmap(BitmapCache.loadBitmap(context, R.drawable.ic_switch_data_control));
		switchButton.setUncheckedButtonBitmap(BitmapCache.loadBitmap(context, R.drawable.ic_switch_off));
	}

	/**
	 * Takes a View visibility constant such as View.GONE and applies it to the divider as given.
	 */
	public void setBottomDividerVisibility(int visibility) {
		bottomDivider.setVisibility(visibility);
	}
}
