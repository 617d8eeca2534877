/*
 * Overlay that VPNPermissionActivity shows while the system consent dialog is up. Each of the
 * three constructors inflates masker_permission_vpn into itself, so the view works whether it is
 * built in code or from XML.
 */
package org.torladex.vpn.app.incognitovpn.ui.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.torladex.vpn.app.incognitovpn.R;

public class VPNPermissionMaskView extends FrameLayout {
    public VPNPermissionMaskView(@NonNull Context context) {
        super(context);
        initView();
    }

    public VPNPermissionMaskView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VPNPermissionMaskView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Passing this as the root attaches the inflated views as children of this FrameLayout.
     */
    public final void initView() {
        View.inflate(getContext(), R.layout.masker_permission_vpn, this);
    }
}
