/*
 * A card view for one settings feature that binds a SettingsCard to an inflated layout and
 * forwards user input to optional listeners. setData stores the card, installs its adapter, sets
 * the switch from the card, then renders through updateViews. The data field and the expanded flag
 * are the shared state. A switch toggle can first be vetoed by switchListener; if it goes through,
 * it collapses the card, writes the new state into the card, re-renders, notifies the listener and
 * logs an analytics event. Every public entry point returns early until setData has been called.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsEvents;
import app.ui.cards.SettingsCard;

import java.text.NumberFormat;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.tools.NpaLinearLayoutManager;
import org.torladex.vpn.app.incognitovpn.ui.views.switchbutton.SwitchButton;

public class FeatureView extends ConstraintLayout {

    /**
     * Shared by every FeatureView: an integer format with grouping separators for the default
     * locale, so 1234567 shows as "1,234,567" in an English locale.
     */
    public static NumberFormat numberFormat;
    static {
        numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setGroupingUsed(true);
    }

    public RecyclerView recyclerView;
    public ConstraintLayout detailsLayout;
    public LinearLayout actionLayout;
    public LinearLayout expandedLayout;
    public SwitchButton switchButton;
    public OnActionListener actionListener;
    public OnSwitchCheckedChangeListener switchListener;
    public OnSeeAllClickListener seeAllListener;
    /**
     * Whether expandedLayout is shown. The action row click flips it and any switch change resets
     * it to false, but setData leaves it as it is.
     */
    public boolean expanded = false;
    public TextView titleView;
    public TextView hiddenText;
    public TextView summaryView;
    public TextView dataUsageView;
    public TextView actionText;
    public ImageView actionIcon;
    public TextView detailsButton;
    public SettingsCard data;

    public FeatureView(Context context) {
        super(context);
        initView(context);
    }

    public FeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FeatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SettingsCard getData() {
        return data;
    }

    /**
     * data must be non-null because it is dereferenced right away. The adapter is replaced only
     * when the card has one, so a null viewHolder keeps the list's earlier adapter.
     */
    public void setData(SettingsCard data) {
        this.data = data;
        RecyclerView.Adapter adapter = data.viewHolder;
        if (adapter != null)
            recyclerView.setAdapter(adapter);
        if (data.type == SettingsCard.CardType.HIDE_LOCATION) {
            // The usage view is only ever hidden here and is not made visible again when the view
            // is reused for another card type.
            dataUsageView.setVisibility(View.GONE);
        }
        switchButton.setChecked(data.isEnabled());
        // Passes false because the switch was already set on the line above.
        updateViews(false);
    }

    public void onDetailClick(View v) {
        if (data == null)
            return;
        // A registered seeAllListener takes priority; without one the card is opened in
        // FeatureDetailActivity.
        if (seeAllListener != null)
            seeAllListener.onSeeAllClick(v, data.type);
        else
            FeatureDetailActivity.start(getContext(), data);
    }

    /**
     * Runs from every constructor, so all child references exist before any setter or listener can
     * use them.
     */
    public void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.feature_view, this, true);

        titleView = findViewById(R.id.titleView);
        hiddenText = findViewById(R.id.hiddenText);
        detailsLayout = findViewById(R.id.detailsLayout);
        dataUsageView = findViewById(R.id.dataSizeView);
        actionLayout = findViewById(R.id.actionLayout);
        actionText = findViewById(R.id.actionText);
        actionIcon = findViewById(R.id.actionIcon);
        expandedLayout = findViewById(R.id.expandedLayout);
        summaryView = findViewById(R.id.summaryView);
        detailsButton = findViewById(R.id.detailsButton);
        recyclerView = findViewById(R.id.recyclerView);
        switchButton = findViewById(R.id.switchButton);
        TextView switchText = findViewById(R.id.switchText);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(getContext()));

        // Captured so the anonymous listener passes this FeatureView, not the SwitchButton, to
        // switchListener.
        FeatureView self = this;
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public boolean interceptCheckedChange(SwitchButton v, boolean isChecked) {
                // The listener's result is handed back to SwitchButton as the veto decision; with
                // no listener this returns false.
                if (switchListener != null)
                    return switchListener.onCheckedChanging(self, isChecked);
                return false;
            }

            @Override
            public void onCheckedChanged(SwitchButton v, boolean isChecked) {
                if (data == null)
                    return;
                // Any toggle collapses the card before the card's state is written and the views
                // are redrawn.
                expanded = false;
                data.setEnabled(isChecked);
                updateViews(false);
                if (switchListener != null)
                    switchListener.onCheckedChanged(self, isChecked);
                // Logs the card type's enum name together with the new checked state.
                AnalyticsEvents.logOptionChanged(data.type.name(), isChecked);
            }
        });

        actionLayout.setOnClickListener(v -> {
            if (data == null)
                return;
            // Toggles first and redraws, so actionListener receives the new value.
            expanded = !expanded;
            refresh();
            if (actionListener != null)
                actionListener.onExpandChanged(v, expanded);
        });

        detailsButton.setOnClickListener(this::onDetailClick);
    }

    public void refresh() {
        updateViews(false);
    }

    /**
     * Fades the card in over the given number of milliseconds.
     */
    public void animateIn(long duration) {
        setAlpha(0f);
        animate().alpha(1f).setDuration(duration).start();
    }

    /**
     * An enabled card shows detailsLayout with the card title as action text, and a disabled one
     * shows hiddenText with the summary string instead. The arrow icon and expandedLayout follow
     * the expanded flag. Only a true updateSwitch re-syncs the switch; the callers in this class
     * pass false.
     */
    public void updateViews(boolean updateSwitch) {
        if (data == null)
            return;
        boolean isEnabled = data.isEnabled();
        switchButton.setCheckedButtonBitmap(data.primaryIcon);
        switchButton.setUncheckedButtonBitmap(data.secondaryIcon);
        titleView.setText(data.resources.getString(data.titleRes));
        if (isEnabled) {
            hiddenText.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.VISIBLE);
            actionText.setText(data.getTitle());
        } else {
            hiddenText.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.GONE);
            hiddenText.setText(data.resources.getString(data.summaryRes));
        }
        actionIcon.setImageResource(expanded ? R.drawable.ic_action_up : R.drawable.ic_action_down);
        expandedLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        summaryView.setText(data.resources.getString(data.hintRes));
        if (updateSwitch)
            switchButton.setChecked(data.isEnabled());
    }

    /**
     * Formats the value with the shared grouping format, so 12345 becomes "12,345" in an English
     * locale.
     */
    public void setDataUsage(long millis) {
        dataUsageView.setText(numberFormat.format(millis));
    }

    public void setOnActionLayoutClickListener(OnActionListener listener) {
        actionListener = listener;
    }

    public void setOnSeeAllClickListener(OnSeeAllClickListener listener) {
        seeAllListener = listener;
    }

    public void setOnSwitchCheckedChangeListener(OnSwitchCheckedChangeListener listener) {
        switchListener = listener;
    }

    public interface OnActionListener {
        void onExpandChanged(View view, boolean expanded);
    }

    public interface OnSeeAllClickListener {
        void onSeeAllClick(View view, SettingsCard.CardType type);
    }

    public interface OnSwitchCheckedChangeListener {
        /**
         * Its return value becomes interceptCheckedChange's result for the switch.
         */
        boolean onCheckedChanging(View view, boolean isChecked);
        void onCheckedChanged(View view, boolean isChecked);
    }
}
