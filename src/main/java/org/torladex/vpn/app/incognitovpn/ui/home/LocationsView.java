/*
 * A list row that shows one location, together with the RecyclerView adapter that fills these
 * rows. The adapter binds each LocationData into a LocationsView wrapped in a GenericViewHolder
 * and stores the data on the row. Each row's click handler passes the row itself to the adapter's
 * listener, so the receiver can read getLocationData. Item count is capped by maxItems, which
 * defaults to 4, and 0 or less means no cap.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.cards.GenericViewHolder;
import app.hermes.HermesStorage;
import app.model.Server;

import java.util.List;

import org.torladex.vpn.app.incognitovpn.R;

public class LocationsView extends ConstraintLayout {

    public TextView nameView;
    public TextView codeView;
    public TextView titleView;
    public ImageView premiumIcon;
    public ImageView checkIcon;

    public LocationData locationData;

    public LocationsView(Context context) {
        super(context);
        initView(context);
    }

    public LocationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LocationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public LocationData getLocationData() {
        return locationData;
    }

    public void onItemClicked(View.OnClickListener listener, View v) {
        // Passes this row rather than v so the receiver can cast it to LocationsView.
        if (listener != null)
            listener.onClick(this);
    }

    public void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.location_view, this, true);

        // Rows are created in code with no parent, so RecyclerView params are set here: full
        // width, height wrapping the content.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        titleView = findViewById(R.id.titleView);
        checkIcon = findViewById(R.id.checkIcon);
        nameView = findViewById(R.id.nameView);
        codeView = findViewById(R.id.codeView);
        TextView switchText = findViewById(R.id.switchText);
        premiumIcon = findViewById(R.id.premiumIcon);

        // INVISIBLE keeps the check icon's space in the layout while hiding it.
        checkIcon.setVisibility(View.INVISIBLE);
        nameView.setVisibility(View.VISIBLE);
    }

    /**
     * Location list item data
     */
    public static class LocationData {
        /**
         * When hasTitle is true, the title is shown as a section header above this row.
         */
        public boolean hasTitle = false;
        public String title = null;
        public String name;
        public boolean premium;

        public LocationData(String name, boolean premium) {
            this.name = name;
            this.premium = premium;
        }
    }

    /**
     * Adapter class for location list items
     */
    public static class LocationsAdapter extends RecyclerView.Adapter {
        /**
         * Set from outside the constructor; while null, the adapter reports zero items.
         */
        public List<LocationData> locations;
        public HermesStorage purchaseManager;
        public String title;
        public int maxItems;
        public View.OnClickListener clickListener;

        public LocationsAdapter(HermesStorage purchaseManager, String title, View.OnClickListener listener) {
            this.purchaseManager = purchaseManager;
            this.title = title;
            this.clickListener = listener;
            // Lists show at most 4 rows unless a caller changes the cap, as the selector screen
            // does with 0.
            maxItems = 4;
        }

        @Override
        public int getItemCount() {
            if (locations == null)
                return 0;
            int count = locations.size();
            // With 10 locations, maxItems 4 gives 4 and maxItems 0 gives 10; with 3 locations and
            // a cap of 4 the count is 3.
            return maxItems <= 0 || count <= maxItems ? count : maxItems;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on onCreateViewHolder always producing a GenericViewHolder of
            // LocationsView.
            GenericViewHolder<LocationsView> viewHolder = (GenericViewHolder<LocationsView>) holder;
            if (position < locations.size()) {
                LocationData data = locations.get(position);
                // A null entry returns early, so a recycled row keeps whatever an earlier binding
                // set.
                if (data == null)
                    return;
                LocationsView view = (LocationsView) viewHolder.itemView;
                // The listener is read at bind time; a later change to clickListener reaches only
                // rows bound after it.
                View.OnClickListener listener = clickListener;
                view.locationData = data;

                if (data.hasTitle) {
                    view.titleView.setText(data.title);
                    view.titleView.setVisibility(View.VISIBLE);
                } else {
                    view.titleView.setVisibility(View.GONE);
                }

                // The name field feeds both text views: the display country for the name and the
                // country name for the code view.
                view.nameView.setText(Server.displayCountry(data.name));
                view.codeView.setText(Server.countryName(data.name));
                if (data.premium) {
                    view.premiumIcon.setImageResource(R.drawable.ic_premium);
                    view.premiumIcon.setVisibility(View.VISIBLE);
                } else {
                    view.premiumIcon.setVisibility(View.GONE);
                }
                // Set on every bind, replacing the click handler from any earlier binding of this
                // recycled row.
                view.setOnClickListener(v -> view.onItemClicked(listener, v));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GenericViewHolder<>(new LocationsView(parent.getContext()));
        }
    }
}
