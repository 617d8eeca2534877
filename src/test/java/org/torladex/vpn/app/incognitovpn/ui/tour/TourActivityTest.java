/*
 * Robolectric tests for TourActivity, whose pager shows the ad-blocker, data-control and
 * hide-location pages through TourPagerAdapter. On each page, the feature's switch and action
 * layout step the header title through its stages. Each page's next button advances the pager, and
 * the last page's next button finishes the activity. The hide-location page is also bound by hand
 * from stored server preferences, to check that its location list grows when all locations are
 * asked for.
 */
package org.torladex.vpn.app.incognitovpn.ui.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.hermes.HermesStorage;
import app.model.ServerConfig;
import app.ui.cards.FeatureSettingsData;
import app.ui.cards.SettingsCard;
import app.ui.tour.TourPagerAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.torladex.vpn.app.incognitovpn.ui.home.FeatureDetailView;
import org.torladex.vpn.app.incognitovpn.ui.home.LocationsView;
import org.torladex.vpn.app.incognitovpn.ui.tour.page.TourAdBlockerPage;
import org.torladex.vpn.app.incognitovpn.ui.tour.page.TourDataControlPage;
import org.torladex.vpn.app.incognitovpn.ui.tour.page.TourHideLocationPage;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    /**
     * Idles first so any layout after a page change has run. The pager's first child is the
     * RecyclerView that holds the pages. The result is null for a page that has not been laid out.
     */
    private static RecyclerView.ViewHolder pageAt(TourActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView pages = (RecyclerView) activity.pager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(position);
    }

    private static String firstHost(RecyclerView list) {
        // Reads the host of the first row of a feature list's adapter.
        return ((FeatureDetailView.FeatureAdapter) list.getAdapter()).items.get(0).host;
    }

    @Test
    public void tourWalksItsPagesToTheEnd() {
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        assertEquals(0, activity.pager.getCurrentItem());

        TourAdBlockerPage adBlocker = ((TourPagerAdapter.AdBlockerViewHolder) pageAt(activity, 0)).page;
        // The ad-blocker page starts with three sample entries.
        assertEquals(3, adBlocker.feature.recyclerView.getAdapter().getItemCount());
        assertEquals("ad.doubleclick.net", firstHost(adBlocker.feature.recyclerView));
        assertEquals("Ad blocking", adBlocker.header.titleView.getText().toString());
        adBlocker.nextButton.performClick();
        assertEquals(1, activity.pager.getCurrentItem());

        TourDataControlPage dataControl = ((TourPagerAdapter.DataControlViewHolder) pageAt(activity, 1)).page;
        assertEquals("graph.facebook.com", firstHost(dataControl.feature.recyclerView));
        // Switch, then action layout, moves the header to its last stage.
        dataControl.feature.switchButton.performClick();
        dataControl.feature.actionLayout.performClick();
        assertEquals("Take a deep dive", dataControl.header.titleView.getText().toString());
        assertTrue(dataControl.header.descriptionView.getText().toString().contains("apps that tried to send data"));
        assertFalse(activity.isFinishing());
        // Next on the last page finishes the tour instead of paging further.
        dataControl.nextButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchAndActionLayoutStepTheHeader() {
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        TourAdBlockerPage page = ((TourPagerAdapter.AdBlockerViewHolder) pageAt(activity, 0)).page;

        // The switch moves the title from its first stage to "Check the counter". The action
        // layout then toggles between that stage and "Take a deep dive", and the switch steps back
        // to the first stage.
        page.feature.switchButton.performClick();
        assertEquals("Check the counter", page.header.titleView.getText().toString());

        page.feature.actionLayout.performClick();
        assertEquals("Take a deep dive", page.header.titleView.getText().toString());
        page.feature.actionLayout.performClick();
        assertEquals("Check the counter", page.header.titleView.getText().toString());

        page.feature.switchButton.performClick();
        assertEquals("Ad blocking", page.header.titleView.getText().toString());
    }

    @Test
    public void hideLocationSeeAllShowsEveryLocation() {
        TourActivity activity = Robolectric.buildActivity(TourActivity.class).setup().get();
        HermesStorage storage = HermesStorage.getInstance(activity);
        StringBuilder servers = new StringBuilder();
        for (String country : new String[] {"US", "DE", "JP", "FR", "GB"}) {
            // Commas go only between entries, so the five servers form a valid JSON array.
            servers.append(servers.length() == 0 ? "" : ",")
                    .append("{\"CountryCode\":\"").append(country).append("\",\"Capabilities\":\"proxy,free\"}");
        }
        storage.setServerPrefs(ServerConfig.parse("{\"Servers\":[" + servers + "]}"));

        ArrayList<SettingsCard> cards = new ArrayList<>();
        cards.add(new FeatureSettingsData(activity, SettingsCard.CardType.HIDE_LOCATION).withAppState(storage));
        TourPagerAdapter adapter = new TourPagerAdapter(cards);
        // The adapter is driven directly, with a plain FrameLayout as parent, instead of through
        // the activity's pager.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TourHideLocationPage page = ((TourPagerAdapter.HideLocationViewHolder) holder).page;
        // After binding, the card's viewHolder field holds the locations adapter.
        LocationsView.LocationsAdapter locations = (LocationsView.LocationsAdapter) cards.get(0).viewHolder;
        // Only four of the five locations are shown before "see all".
        assertEquals(4, locations.getItemCount());

        page.feature.detailsButton.performClick();

        // "See all" reuses the same adapter and grows it to all five locations.
        assertSame(locations, page.locationsList.getAdapter());
        assertEquals(5, locations.getItemCount());
        assertEquals("Around the world", page.header.titleView.getText().toString());
    }
}
