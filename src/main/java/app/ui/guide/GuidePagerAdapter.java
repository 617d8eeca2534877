/*
 * A RecyclerView adapter that turns guide page types into full-size GuidePage views. Binding sets
 * the page type for the holder's position. The adapter keeps its own list, filled by copying from
 * whatever list it is given.
 */
package app.ui.guide;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.torladex.vpn.app.incognitovpn.ui.guide.GuidePage;

public class GuidePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<GuidePage.PageType> guides;

    public GuidePagerAdapter(ArrayList<GuidePage.PageType> items) {
        setGuides(items);
    }

    @Override
    public int getItemCount() {
        return guides.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GuidePageViewHolder) {
            GuidePageViewHolder viewHolder = (GuidePageViewHolder) holder;
            // Positions beyond the list leave the page unchanged instead of throwing.
            if (guides.size() > 0 && guides.size() > position) {
                viewHolder.page.setGuideType(guides.get(position));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        GuidePage view = new GuidePage(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return new GuidePageViewHolder(view);
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen; the list is created on the first call, from the constructor. A null argument makes
     * addAll throw NullPointerException. Each call redraws every item.
     */
    public void setGuides(ArrayList<GuidePage.PageType> newList) {
        if (guides == null) {
            guides = new ArrayList<>(4);
        } else {
            guides.clear();
        }
        guides.addAll(newList);
        notifyDataSetChanged();
    }

    public static class GuidePageViewHolder extends RecyclerView.ViewHolder {

        public GuidePage page;

        public GuidePageViewHolder(GuidePage guidePage) {
            super(guidePage);
            this.page = guidePage;
        }
    }
}
