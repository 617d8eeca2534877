/*
 * Draws four page-indicator dots, one per guide page, each filled with GuidePage.pageColors at the
 * same index and rounded by 4 dp. All dots start hidden, and setCurrentPosition shows only the dot
 * for the current page.
 */
package org.torladex.vpn.app.incognitovpn.ui.guide;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import org.torladex.vpn.app.incognitovpn.R;

public class GuidePaginationView extends FrameLayout {
    public View firstDot;
    public View secondDot;
    public View thirdDot;
    public View fourthDot;

    public GuidePaginationView(Context context) {
        super(context);

        initViews();
    }

    public GuidePaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public GuidePaginationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast. For example, 4 dp at density
     * 2.625 gives 10.5 + 0.5 = 11.0, so 11 px.
     */
    public final int dpToPx(float dp) {
        float density = getContext().getApplicationContext().getResources().getDisplayMetrics().density;

        return (int) ((dp * density) + 0.5f);
    }

    public final void initViews() {
        inflate(getContext(), R.layout.view_guide_pagination, this);

        firstDot = findViewById(R.id.first_circle_view);
        secondDot = findViewById(R.id.second_circle_view);
        thirdDot = findViewById(R.id.third_circle_view);
        fourthDot = findViewById(R.id.fourth_circle_view);

        // Each dot gets its own GradientDrawable, so each keeps its own colour.
        GradientDrawable shape = new GradientDrawable();

        shape.setColor(ContextCompat.getColor(getContext(), GuidePage.pageColors[0]));
        shape.setCornerRadius(dpToPx(4));

        firstDot.setBackground(shape);
        // INVISIBLE rather than GONE keeps each dot's layout space, so the row does not shift when
        // one dot appears.
        firstDot.setVisibility(View.INVISIBLE);

        shape = new GradientDrawable();

        shape.setColor(ContextCompat.getColor(getContext(), GuidePage.pageColors[1]));
        shape.setCornerRadius(dpToPx(4));

        secondDot.setBackground(shape);
        secondDot.setVisibility(View.INVISIBLE);

        shape = new GradientDrawable();

        shape.setColor(ContextCompat.getColor(getContext(), GuidePage.pageColors[2]));
        shape.setCornerRadius(dpToPx(4));

        thirdDot.setBackground(shape);
        thirdDot.setVisibility(View.INVISIBLE);

        shape = new GradientDrawable();

        shape.setColor(ContextCompat.getColor(getContext(), GuidePage.pageColors[3]));
        shape.setCornerRadius(dpToPx(4));

        fourthDot.setBackground(shape);
        fourthDot.setVisibility(View.INVISIBLE);
    }

    /**
     * Positions 0 to 3 show exactly one dot. Any other position, such as -1 or 4, hides all four.
     */
    public void setCurrentPosition(int position) {
        firstDot.setVisibility((position == 0) ? View.VISIBLE : View.INVISIBLE);
        secondDot.setVisibility((position == 1) ? View.VISIBLE : View.INVISIBLE);
        thirdDot.setVisibility((position == 2) ? View.VISIBLE : View.INVISIBLE);
        fourthDot.setVisibility((position == 3) ? View.VISIBLE : View.INVISIBLE);
    }
}
