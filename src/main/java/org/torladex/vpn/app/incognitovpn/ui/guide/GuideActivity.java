/*
 * Runs a four-page onboarding guide and records in shared preferences, under the "skip_guide" key,
 * whether it has been passed. onCreate builds the ordered list of page types, hands it to a
 * GuidePagerAdapter on a ViewPager2 and registers a GuidePageChangeListener for page changes. The
 * purchase button marks the guide as skipped before opening the purchase screen with the source
 * "SkipGuide". The sign-in button shows a loading dialog and runs the default-account sign-in on a
 * new thread, passing the dialog to a GuideCompletionCallback.
 */
package org.torladex.vpn.app.incognitovpn.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.hermes.HermesStorage;
import app.ui.guide.GuideCompletionCallback;
import app.ui.guide.GuidePageChangeListener;
import app.ui.guide.GuidePagerAdapter;
import app.ui.util.LoadingDialog;
import app.util.AppUtils;

import java.util.ArrayList;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;
import org.torladex.vpn.app.incognitovpn.ui.referral.ReferralSuccessActivity;

public class GuideActivity extends AppCompatActivity {
    public ViewPager2 viewPager;
    public GuidePagerAdapter pagerAdapter;
    public GuidePaginationView paginationView;

    public TextView purchaseButton;
    public TextView backButton;
    public TextView signInButton;

    /**
     * Writes with apply(), which saves in the background; isSkipped reads the same key and returns
     * false until this has run once.
     */
    public static void setSkipped(Context context) {
        HermesStorage.getInstance(context).prefs.edit()
                .putBoolean("skip_guide", true)
                .apply();
    }

    public static boolean isSkipped(HermesStorage preferenceHelper) {
        return preferenceHelper.prefs.getBoolean("skip_guide", false);
    }
    
    public static void launch(Context context) {
        Intent intent = new Intent(context, GuideActivity.class);

        context.startActivity(intent);
    }

    /**
     * Only delegates to setSkipped; it does not close or leave the screen.
     */
    public static void skip(Context context) {
        setSkipped(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);
        // A first run reads the clipboard here; later runs read it on the splash screen.
        if (!isSkipped(HermesStorage.getInstance(this))) {
            ReferralSuccessActivity.checkClipboard(this);
        }

        paginationView = findViewById(R.id.guide_pagination_view);
        viewPager = findViewById(R.id.instructions_view_pager);

        purchaseButton = findViewById(R.id.purchase_button);
        backButton = findViewById(R.id.back_button);
        signInButton = findViewById(R.id.sign_in_button);

        purchaseButton.setOnClickListener(v -> {
            setSkipped(GuideActivity.this);

            PurchaseActivity.startFromSource(GuideActivity.this, "SkipGuide");
        });

        signInButton.setOnClickListener(v -> {
            // The dialog is handed to GuideCompletionCallback below, because nothing in this
            // listener closes it.
            final LoadingDialog loadingDialog = new LoadingDialog(GuideActivity.this);
            loadingDialog.show();

            // The sign-in call runs on its own thread so it does not block the main thread.
            new Thread(() -> AppUtils.signInWithDefaultAccount(HermesStorage.getInstance(this), new GuideCompletionCallback(this, loadingDialog))).start();
        });

        backButton.setVisibility(View.GONE);

        ArrayList<GuidePage.PageType> guidePages = new ArrayList<>();

        guidePages.add(GuidePage.PageType.ADS);
        guidePages.add(GuidePage.PageType.IDENTITY);
        guidePages.add(GuidePage.PageType.CONTENT);
        guidePages.add(GuidePage.PageType.DATA);

        // A new adapter is built when none exists; otherwise the existing adapter receives the
        // same page list.
        if (pagerAdapter == null) {
            pagerAdapter = new GuidePagerAdapter(guidePages);

            // A limit equal to the page count (4) keeps every page created, so swiping back and
            // forth never rebuilds a page.
            viewPager.setOffscreenPageLimit(guidePages.size());
            viewPager.setAdapter(pagerAdapter);

            // ViewPager2's first child is its internal RecyclerView, so over-scroll mode can only
            // be set there; NEVER removes the edge glow at the first and last page.
            View child = viewPager.getChildAt(0);

            if (child instanceof RecyclerView) {
                child.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            }

            viewPager.registerOnPageChangeCallback(new GuidePageChangeListener(this));
        } else {
            pagerAdapter.setGuides(guidePages);
        }
    }
}
