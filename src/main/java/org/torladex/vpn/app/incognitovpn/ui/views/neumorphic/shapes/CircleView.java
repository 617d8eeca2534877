package org.torladex.vpn.app.incognitovpn.ui.views.neumorphic.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A circle filled with the background colour and carrying a soft shadow, holding its children
 * like a FrameLayout.
 */
public class CircleView extends FrameLayout {

    public float shadowRadius;
    public float shadowOffsetX;
    public float shadowOffsetY;
    public int fillColor = Color.WHITE;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** The colour fills the circle instead of the whole square. */
    @Override
    public void setBackgroundColor(int color) {
        fillColor = color;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f - shadowRadius - Math.max(shadowOffsetX, shadowOffsetY);
        paint.setColor(fillColor);
        paint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, 0x33000000);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(radius, 0f), paint);
    }
}
