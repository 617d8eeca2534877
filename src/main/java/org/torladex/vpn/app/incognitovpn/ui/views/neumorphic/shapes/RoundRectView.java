/*
 * Draws a rounded rectangle in a fixed colour with a shadow, inset from the edges so the shadow
 * has room, and lays out its children as a FrameLayout does.
 */
package org.torladex.vpn.app.incognitovpn.ui.views.neumorphic.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A light grey-blue rectangle with rounded corners and a soft shadow, holding its children like a
 * FrameLayout.
 */
public class RoundRectView extends FrameLayout {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundRectView(Context context) {
        this(context, null);
    }

    public RoundRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
        paint.setColor(0xFFE3E8F2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Four density-independent pixels. At density 2 the inset is 8 px, the shadow blurs 8 px
        // and drops 4 px, and the corner radius is 32 px.
        float inset = getResources().getDisplayMetrics().density * 4;
        paint.setShadowLayer(inset, 0, inset / 2, 0x33000000);
        canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset, inset * 4, inset * 4, paint);
    }
}
