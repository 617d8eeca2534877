/*
 * Feeds a RecyclerView one full-size FeatureBrowserPage for each entry in an integer list. Binding
 * passes the adapter position to the page, and attaching or detaching a holder starts or resets
 * the page's animation view. Only the list's size matters, never its values.
 */
package app.ui.pager;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.torladex.vpn.app.incognitovpn.ui.featurebrowser.FeatureBrowserPage;

public class FeatureBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Adapter-owned list; setItems refills it instead of keeping the caller's list.
     */
    public ArrayList<Integer> items;

    public FeatureBrowserAdapter(ArrayList<Integer> items) {
        setItems(items);
    }

    /**
     * Copies the elements, so later edits to the caller's list are not seen; a null argument
     * throws in addAll.
     */
    public void setItems(ArrayList<Integer> items){
        if(this.items == null)
            this.items = new ArrayList<>();
        else
            this.items.clear();

        this.items.addAll(items);
        // Notify observers that the data set changed
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FeatureBrowserPage view = new FeatureBrowserPage(parent.getContext());
        // MATCH_PARENT on both axes makes each page fill the RecyclerView.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PageViewHolder) {
            PageViewHolder pageHolder = (PageViewHolder) holder;
            // Skips a position past the current list; for example, position 3 with 3 items is
            // ignored.
            if (items.size() > 0 && items.size() > position) {
                pageHolder.pageView.setCurrentItem(position);
            }
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {

        public FeatureBrowserPage pageView;

        public PageViewHolder(FeatureBrowserPage itemView) {
            super(itemView);
            this.pageView = itemView;
        }
    }

    /**
     * Holders of any other type are ignored here and in onViewDetachedFromWindow.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof PageViewHolder) {
            FeatureBrowserPage pageView = ((PageViewHolder) holder).pageView;
            // Starts playback only when the animation is idle, so a page that re-attaches
            // mid-animation is not restarted.
            if (!pageView.animationView.isAnimating()) {
                pageView.animationView.playAnimation();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof PageViewHolder) {
            ((PageViewHolder) holder).pageView.restartAnimation();
        }
    }
}
