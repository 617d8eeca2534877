package org.torladex.vpn.app.incognitovpn.ui.views.switchbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A switch drawn as one of two bitmaps. A tap asks the listener first and toggles only when the
 * listener does not intercept the change; setChecked reports a change without asking.
 */
public class SwitchButton extends ImageView {

    public boolean checked;
    public Bitmap checkedButtonBitmap;
    public Bitmap uncheckedButtonBitmap;
    public OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        showState();
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean performClick() {
        boolean newState = !checked;
        if (listener == null || !listener.interceptCheckedChange(this, newState)) {
            setChecked(newState);
        }
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setCheckedButtonBitmap(Bitmap bitmap) {
        checkedButtonBitmap = bitmap;
        showState();
    }

    public void setUncheckedButtonBitmap(Bitmap bitmap) {
        uncheckedButtonBitmap = bitmap;
        showState();
    }

    public void showState() {
        setImageBitmap(checked ? checkedButtonBitmap : uncheckedButtonBitmap);
    }

    public interface OnCheckedChangeListener {
        /**
         * Called before a tap toggles the switch; true keeps the switch as it is.
         */
        boolean interceptCheckedChange(SwitchButton button, boolean isChecked);

        void onCheckedChanged(SwitchButton button, boolean isChecked);
    }
}
