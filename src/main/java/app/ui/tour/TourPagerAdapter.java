/*
 * Feeds the onboarding tour pager: each SettingsCard becomes one full-size page, and the card's
 * type chooses an ad-blocker, hide-location or data-control page. getItemViewType and
 * onCreateViewHolder must agree on the codes 0, 1 and 2, and any other code falls to the
 * ad-blocker page. Binding hands the card to the page's feature view, puts sample alerts on two of
 * the pages and passes on the next-action listener.
 */
package app.ui.tour;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.alert.Alert;
import app.ui.cards.SettingsCard;

import java.util.ArrayList;
import java.util.Arrays;

import org.torladex.vpn.app.incognitovpn.ui.home.FeatureDetailView;
import org.torladex.vpn.app.incognitovpn.ui.tour.page.TourAdBlockerPage;
import org.torladex.vpn.app.incognitovpn.ui.tour.page.TourDataControlPage;
import org.torladex.vpn.app.incognitovpn.ui.tour.page.TourHideLocationPage;

/**
 * The type Tour pager adapter
 */
public class TourPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own copy of the cards, filled once in the constructor.
     */
    public ArrayList<SettingsCard> items;

    /**
     * The interface On next action listener
     */
    public interface OnNextActionListener {
        /**
         * On next action change
         *
         * @param page the target page index
         */
        void onNextAction(int page);
    }

    /**
     * Handed to a page each time it is bound, so a listener set later reaches a page only on its
     * next bind.
     */
    public OnNextActionListener listener;

    /**
     * Instantiates a new Tour pager adapter.
     *
     * @param cards the cards
     */
    public TourPagerAdapter(ArrayList<SettingsCard> cards) {
        super();

        // The field has no initializer, so items is null when the constructor runs and a new list
        // is made here; later changes to the caller's list don't reach the adapter.
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        items.addAll(cards);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position or a card with no type gives 0, the ad-blocker page.
        if (position >= items.size()) {
            return 0;
        }

        if (items.get(position).type == null) {
            return 0;
        }

        // These codes must match the cases in onCreateViewHolder; for example a DATA_CONTROL card
        // gives 2 and so gets a TourDataControlPage.
        switch (items.get(position).type) {
            case AD_BLOCKS:
                return 0;
            case HIDE_LOCATION:
                return 1;
            case DATA_CONTROL:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Each holder keeps its page under the page's own type, so onBindViewHolder reaches the
     * feature view and listener setter without a cast.
     */
    public static class AdBlockerViewHolder extends RecyclerView.ViewHolder {
        public TourAdBlockerPage page;

        public AdBlockerViewHolder(@NonNull TourAdBlockerPage view) {
            super(view);
            this.page = view;
        }
    }

    public static class HideLocationViewHolder extends RecyclerView.ViewHolder {
        public TourHideLocationPage page;

        public HideLocationViewHolder(@NonNull TourHideLocationPage view) {
            super(view);
            this.page = view;
        }
    }

    public static class DataControlViewHolder extends RecyclerView.ViewHolder {
        public TourDataControlPage page;

        public DataControlViewHolder(@NonNull TourDataControlPage view) {
            super(view);
            this.page = view;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Past the end of the list nothing is bound, and the holder keeps whatever it showed
        // before.
        if (items == null || items.size() <= position) {
            return;
        }

        SettingsCard card = items.get(position);
        if (holder instanceof AdBlockerViewHolder) {
            AdBlockerViewHolder adBlockerViewHolder = (AdBlockerViewHolder) holder;
            // sample alerts shown on the tour page
            ((FeatureDetailView.FeatureAdapter) card.viewHolder).items = Arrays.asList(
                    new Alert("ad.doubleclick.net", "ad_blocker"),
                    new Alert("static.ads-twitter.com", "ad_blocker"),
                    new Alert("bat.bing.com", "ad_blocker")
                    );
            // setData runs after the sample list is set, so the page shows those alerts. A card whose
            // viewHolder isn't a FeatureDetailView.FeatureAdapter fails with
            // ClassCastException at the cast above.
            adBlockerViewHolder.page.feature.setData(card);
            adBlockerViewHolder.page.feature.animateIn(251L);

            adBlockerViewHolder.page.setOnNextActionListener(listener);
        } else if (holder instanceof HideLocationViewHolder) {
            HideLocationViewHolder hideLocationViewHolder = (HideLocationViewHolder) holder;
            hideLocationViewHolder.page.feature.setData(card);
            // The hide-location page gets no sample alerts; after setData the card's own adapter
            // is told to refresh the items it already holds.
            card.viewHolder.notifyDataSetChanged();
            hideLocationViewHolder.page.setOnNextActionListener(listener);
        } else if (holder instanceof DataControlViewHolder) {
            DataControlViewHolder dataControlViewHolder = (DataControlViewHolder) holder;
            // sample alerts shown on the tour page
            ((FeatureDetailView.FeatureAdapter) card.viewHolder).items = Arrays.asList(
                    new Alert("graph.facebook.com", "data_control"),
                    new Alert("graph.facebook.com", "data_control"),
                    new Alert("ssl.google-analytics.com", "data_control")
                    );
            // As on the ad-blocker page, the sample list is set before setData, so it is what this
            // page shows.
            dataControlViewHolder.page.feature.setData(card);
            dataControlViewHolder.page.feature.animateIn(251L);

            dataControlViewHolder.page.setOnNextActionListener(listener);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            // default is listed first but still matches only codes other than 1 and 2, so 0 and
            // any unknown code build the ad-blocker page.
            default: {
                TourAdBlockerPage view = new TourAdBlockerPage(parent.getContext());
                // MATCH_PARENT in both directions, so each page fills the pager.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new AdBlockerViewHolder(view);
            }

            case 1: {
                TourHideLocationPage view = new TourHideLocationPage(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new HideLocationViewHolder(view);
            }

            case 2: {
                TourDataControlPage view = new TourDataControlPage(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new DataControlViewHolder(view);
            }
        }
    }
}
