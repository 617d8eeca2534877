/*
 * Shows one onboarding page, filling a background colour, icon, title and description from four
 * static parallel arrays. Each constructor inflates the page layout and looks up its four child
 * views through initViews. setGuideType then picks one array index for the given PageType and
 * applies all four values from that index.
 */
package org.torladex.vpn.app.incognitovpn.ui.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.torladex.vpn.app.incognitovpn.R;

public class GuidePage extends FrameLayout {
    /**
     * setGuideType maps each constant to an array index with an explicit case, not by ordinal, so
     * new constants need both a case and a new array slot.
     */
    public enum PageType { ADS, IDENTITY, CONTENT, DATA }

    public ImageView backgroundView;
    public ImageView iconView;
    public TextView titleView;
    public TextView descriptionView;

    /**
     * The four arrays are parallel and indexed 0 to 3 in PageType order; GuidePaginationView also
     * reads pageColors by index, so reordering one array changes dots and pages together.
     */
    public static int[] pageColors = {
            R.color.guide_ads,
            R.color.guide_identity,
            R.color.guide_content,
            R.color.guide_data
    };

    /**
     * Drawable resource ids, passed to setImageResource.
     */
    public static int[] pageIcons = {
            R.drawable.guide_ads,
            R.drawable.guide_identity,
            R.drawable.guide_content,
            R.drawable.guide_data
    };

    /**
     * Titles and descriptions are literal strings rather than string resources, so they are shown
     * the same in every locale.
     */
    public static String[] pageTitles = {
            "Get rid of ads",
            "Protect your identity",
            "Fast borderless content",
            "Control your data"
    };

    public static String[] pageDescriptions = {
            "Our customers browse the web and use any app virtually ad free. Less ads means less drain on your data.",
            "Sometimes good guys wear masks. That’s why we block organizations and companies from tracking you.",
            "Our passport feature allows you to view your content no matter what country you’re currently in.",
            "Some apps may leak your data even after you’ve closed them. Incognito helps you take back control."
    };

    /**
     * Every constructor ends in initViews, so the child views exist whether the page is built in
     * code or inflated from XML.
     */
    public GuidePage(Context context) {
        super(context);

        initViews();
    }

    public GuidePage(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public GuidePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * Passing this as the root attaches the inflated views under this frame. If an id is missing
     * from view_guide_page, findViewById returns null and setGuideType then fails on that view.
     */
    public final void initViews() {
        inflate(getContext(), R.layout.view_guide_page, this);

        backgroundView = findViewById(R.id.background_view);
        iconView = findViewById(R.id.icon_view);
        titleView = findViewById(R.id.title_view);
        descriptionView = findViewById(R.id.description_view);
    }

    /**
     * Must run after initViews. A null guideType throws NullPointerException, because a Java
     * switch on a null enum does. ContextCompat.getColor turns the colour resource id into an ARGB
     * int.
     */
    public void setGuideType(PageType guideType) {
        switch (guideType) {
            // ADS reads index 0 of each array; the other cases read 1, 2 and 3 in the same way.
            case ADS:
                backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), pageColors[0]));
                iconView.setImageResource(pageIcons[0]);
                titleView.setText(pageTitles[0]);
                descriptionView.setText(pageDescriptions[0]);

                break;
            case IDENTITY:
                backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), pageColors[1]));
                iconView.setImageResource(pageIcons[1]);
                titleView.setText(pageTitles[1]);
                descriptionView.setText(pageDescriptions[1]);
                break;
            case CONTENT:
                backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), pageColors[2]));
                iconView.setImageResource(pageIcons[2]);
                titleView.setText(pageTitles[2]);
                descriptionView.setText(pageDescriptions[2]);
                break;
            case DATA:
                backgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), pageColors[3]));
                iconView.setImageResource(pageIcons[3]);
                titleView.setText(pageTitles[3]);
                descriptionView.setText(pageDescriptions[3]);
                break;

        }
    }
}
