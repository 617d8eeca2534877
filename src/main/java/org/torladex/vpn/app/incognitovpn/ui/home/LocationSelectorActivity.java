/*
 * A screen that lists every location for the HIDE_LOCATION card and reports the chosen row back to
 * whoever opened it. start launches the activity and stores the caller's listener in a static
 * field. onCreate builds the card, passing this activity as the row click handler, and removes the
 * adapter's item cap. A click on a premium row without an active subscription opens the purchase
 * screen; any other row is handed to the stored listener and the activity finishes.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.cards.SettingsCard;
import app.hermes.HermesStorage;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.purchase.PurchaseActivity;
import org.torladex.vpn.app.incognitovpn.ui.tools.NpaLinearLayoutManager;

public class LocationSelectorActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is still set when the new activity handles a click. It is read only at click
     * time, so assigning it after startActivity is enough. Cleared when the selector finishes.
     */
    public static View.OnClickListener pendingClickListener;
    public RecyclerView locationList;
    public HermesStorage purchaseManager;
    public SettingsCard locationsData;
    public ImageView closeButton;

    public static void start(Context context, View.OnClickListener listener) {
        Intent intent = new Intent(context, LocationSelectorActivity.class);
        context.startActivity(intent);
        pendingClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only LocationsView rows are handled, because their location data is needed.
        if (!(v instanceof LocationsView))
            return;
        LocationsView view = (LocationsView)v;
        // Premium rows are gated on an active subscription; the user stays on this screen after
        // the purchase screen is launched.
        if (view.getLocationData().premium && !purchaseManager.getSubscription().isActive()) {
            PurchaseActivity.startFromSource(this, "CountrySelector");
            return;
        }
        // With no stored listener a row click does nothing and the selector stays open.
        if (pendingClickListener == null)
            return;
        pendingClickListener.onClick(v);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_selector_activity);

        purchaseManager = HermesStorage.getInstance(this);
        // Builds its own HIDE_LOCATION card, so the list here is separate from the one on the home
        // card.
        locationsData = new SettingsCard(this, SettingsCard.CardType.HIDE_LOCATION);
        locationsData.bind(purchaseManager, this);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> finish());
        locationList = findViewById(R.id.locationsList);
        locationList.setLayoutManager(new NpaLinearLayoutManager(this));
        if (locationsData.viewHolder != null) {
            RecyclerView.Adapter adapter = locationsData.viewHolder;
            if (adapter instanceof LocationsView.LocationsAdapter)
                ((LocationsView.LocationsAdapter)adapter).maxItems = 0;
            locationList.setAdapter(locationsData.viewHolder);
            // Notified because the cap changed after the adapter may already have been filled.
            locationList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when finishing, so a recreation such as a rotation keeps the caller's
        // listener.
        if (isFinishing())
            pendingClickListener = null;
    }
}
