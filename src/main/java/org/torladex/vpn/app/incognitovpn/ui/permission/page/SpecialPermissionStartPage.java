/*
 * First walkthrough page of the usage-access screen. It inflates its layout and relays the close
 * icon's clicks to a listener the host sets later; UsageAccessPermissionActivity uses that
 * listener to finish.
 */
package org.torladex.vpn.app.incognitovpn.ui.permission.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.torladex.vpn.app.incognitovpn.R;

public class SpecialPermissionStartPage extends FrameLayout {

    public ImageView closeButton;
    /**
     * Null until setOnCloseClickListener is called; clicks are ignored until then.
     */
    public OnClickListener closeClickListener;

    public SpecialPermissionStartPage(@NonNull Context context) {
        super(context);
        initViews();
    }

    public SpecialPermissionStartPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SpecialPermissionStartPage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    public final void initViews() {
        View.inflate(getContext(), R.layout.masker_permission_start_page, this);

        closeButton = findViewById(R.id.close);

        // The close icon is wired once and forwards to whichever listener is set at click time, so
        // the listener can be set or replaced later without rewiring. The layout must contain
        // R.id.close, or the call on a null view throws.
        closeButton.setOnClickListener(v -> {
            if (closeClickListener != null) {
                closeClickListener.onClick(v);
            }
        });


    }

    /**
     * Passing null makes the close icon do nothing again.
     */
    public void setOnCloseClickListener(OnClickListener listener) {
        closeClickListener = listener;
    }
}
