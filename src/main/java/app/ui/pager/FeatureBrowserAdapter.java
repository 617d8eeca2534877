package app.ui.pager;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.torladex.vpn.app.incognitovpn.ui.featurebrowser.FeatureBrowserPage;

public class FeatureBrowserAdapter extends RecyclerView.e_2<RecyclerView.a0> {
    public ArrayList<Integer> items;

    public FeatureBrowserAdapter(ArrayList<Integer> items) {
        setItems(items);
    }

    /**
     * Items are copied into the adapter's own list, so later edits to the caller's list do not
     * show. A null argument throws from addAll; passing this.items empties it.
     */
    public void setItems(ArrayList<Integer> items){
        if(this.items == null)
            this.items = new ArrayList<>();
        else
            this.items.clear();

        this.items.addAll(items);
        // Notify observers that the data set changed
        a_5.b();
    }

    @Override
    public RecyclerView.a0 f(ViewGroup parent, int viewType) {
        FeatureBrowserPage view = new FeatureBrowserPage(parent.getContext());
        // Each page fills its parent in both directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageViewHolder(view);
    }

    @Override
    public int a() {
        return items.size();
    }

    @Override
    public void e(RecyclerView.a0 holder, int position) {
        if (holder instanceof PageViewHolder) {
            PageViewHolder pageHolder = (PageViewHolder) holder;
            // The page gets only its position; the stored Integer is not read here.
            if (items.size() > 0 && items.size() > position) {
                pageHolder.pageView.setCurrentItem(position);
            }
        }
    }

    public static class PageViewHolder extends RecyclerView.a0 {

        public FeatureBrowserPage pageView;

        public PageViewHolder(FeatureBrowserPage itemView) {
            super(itemView);
            this.pageView = itemView;
        }
    }

    /**
     * Holders of any other type are ignored here and in h.
     */
    @Override
    public void g(RecyclerView.a0 holder) {
        if (holder instanceof PageViewHolder) {
            FeatureBrowserPage pageView = ((PageViewHolder) holder).pageView;
            if (!pageView.animationView.g()) {
                pageView.animationView.h();
            }
        }
    }

    @Override
    public void h(RecyclerView.a0 holder) {
        if (holder instanceof PageViewHolder) {
            ((PageViewHolder) holder).pageView.restartAnimation();
        }
    }
}
