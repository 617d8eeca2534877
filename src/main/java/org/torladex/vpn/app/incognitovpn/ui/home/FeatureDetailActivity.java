/*
 * Shows the detail screen of one feature card, ad blocks or data control. It has a title, a
 * running total, a seven-day line chart and a full paged list of alerts with day headers. onCreate
 * rebuilds a SettingsCard from the "feature_type" extra, finishes for any other type, and reuses
 * the card's viewHolder as the list adapter. onResume picks the four FeatureViewModel LiveData
 * streams that match the card type and observes them; onPause removes those same observers.
 * Counter records become chart entries padded to seven days, and record values become per-day
 * header labels on the adapter.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;

import app.alert.Alert;
import app.alert.RecordData;
import app.hermes.HermesStorage;
import app.ui.cards.FeatureViewModel;
import app.ui.cards.SettingsCard;
import app.util.AppUtils;

import com.github.mikephil.charting.data.Entry;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.tools.NpaLinearLayoutManager;
import org.torladex.vpn.app.incognitovpn.ui.views.chart.FeatureLineChart;

public class FeatureDetailActivity extends AppCompatActivity {
    public RecyclerView recyclerView;

    public TextView totalView;
    public FeatureLineChart chart;

    public HermesStorage preferenceHelper;
    public ImageView backButton;
    public TextView titleView;
    public SettingsCard feature;

    public FeatureViewModel viewModel;

    /**
     * Only the card's type travels in the intent, as a serializable enum; onCreate builds a new
     * card from it.
     */
    public static void start(Context context, SettingsCard feature) {
        Intent intent = new Intent(context, FeatureDetailActivity.class);
        intent.putExtra("feature_type", feature.type);

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feature_detail);
        // ViewModelProvider scopes the FeatureViewModel to this activity, so the same instance
        // survives configuration changes.
        this.viewModel = new ViewModelProvider(this).get(FeatureViewModel.class);
        this.preferenceHelper = HermesStorage.getInstance(this);

        if (getIntent().hasExtra("feature_type")) {
            SettingsCard.CardType cardType = (SettingsCard.CardType) getIntent().getSerializableExtra("feature_type");

            // Only AD_BLOCKS and DATA_CONTROL produce a card; every other type leaves feature
            // null.
            switch (cardType) {
                case AD_BLOCKS:
                case DATA_CONTROL:
                    SettingsCard feature = new SettingsCard(this, cardType);

                    feature.bind(preferenceHelper, null);

                    this.feature = feature;
                    break;
                default:
                    break;
            }
        }

        // Finishing here covers a missing extra and any unsupported type. The return keeps the
        // setup below from using a null feature.
        if (feature == null) {
            finish();

            return;
        }

        backButton = findViewById(R.id.show_home_view);
        titleView = findViewById(R.id.feature_title_view);

        totalView = findViewById(R.id.total_view);
        chart = findViewById(R.id.activity_feature_chart);

        backButton.setOnClickListener(v -> {
            finish();
        });

        titleView.setText(feature.resources.getString(feature.titleRes));

        recyclerView = findViewById(R.id.feature_recycler_view);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));

        // These three settings turn the card's compact adapter into a full list. It shows sizes
        // instead of relative times, drops the default cap of 3 rows (0 means no cap) and shows
        // day headers.
        if (this.feature.viewHolder != null) {
            if (this.feature.viewHolder instanceof FeatureDetailView.FeatureAdapter) {
                ((FeatureDetailView.FeatureAdapter) this.feature.viewHolder).relativeTime = false;
                ((FeatureDetailView.FeatureAdapter) this.feature.viewHolder).maxItems = 0;
                ((FeatureDetailView.FeatureAdapter) this.feature.viewHolder).showHeaders = true;
            }

            recyclerView.setAdapter(this.feature.viewHolder);
        }

        // The line colour, fill colour and marker unit word depend on the feature. Types other
        // than these two keep the chart's defaults.
        switch (this.feature.type) {
            case AD_BLOCKS:
                this.chart.setLineColor(Color.parseColor("#F7E041"));
                this.chart.setLineFilledColor(Color.parseColor("#F5EEBD"));
                this.chart.setMaskerTextUnit("ads");

                break;
            case DATA_CONTROL:
                this.chart.setLineColor(Color.parseColor("#8099B9"));
                this.chart.setLineFilledColor(Color.parseColor("#E1F4FD"));
                this.chart.setMaskerTextUnit("requests");

                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes all observers this activity attached to the four streams for its type. This
        // undoes onResume, so repeated resume and pause cycles do not stack observers.
        if (feature.type == SettingsCard.CardType.AD_BLOCKS) {
            viewModel.adBlockStatusLive.removeObservers(this);
            viewModel.adBlockDetailLive.removeObservers(this);

            viewModel.adBlockCountLive.removeObservers(this);
            viewModel.adBlockPagedLive.removeObservers(this);
        } else if (feature.type == SettingsCard.CardType.DATA_CONTROL) {
            viewModel.dataControlStatusLive.removeObservers(this);
            viewModel.dataControlDetailLive.removeObservers(this);

            viewModel.dataControlCountLive.removeObservers(this);
            viewModel.dataControlPagedLive.removeObservers(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LiveData<PagedList<Alert>> alertsLive = null;
        LiveData<RecordData> totalLive = null;
        LiveData<PagedList<RecordData>> counterLive = null;
        LiveData<PagedList<RecordData>> recordsLive = null;

        // The locals stay null for any other type, and each observe below is then skipped.
        if (feature.type == SettingsCard.CardType.AD_BLOCKS) {
            alertsLive = viewModel.adBlockStatusLive;
            totalLive = viewModel.adBlockDetailLive;
            counterLive = viewModel.adBlockCountLive;
            recordsLive = viewModel.adBlockPagedLive;
        } else if (feature.type == SettingsCard.CardType.DATA_CONTROL) {
            alertsLive = viewModel.dataControlStatusLive;
            totalLive = viewModel.dataControlDetailLive;
            counterLive = viewModel.dataControlCountLive;
            recordsLive = viewModel.dataControlPagedLive;
        }

        if (alertsLive != null) {
            alertsLive.observe(this, alerts -> {
                updateItems(alerts);
            });
        }

        if (totalLive != null) {
            totalLive.observe(this, record -> {
                // A null record shows "0 total".
                long total = (record == null) ? 0 : record.value;

                totalView.setText(FeatureView.numberFormat.format(total) + " total");
            });
        }

        if (counterLive != null) {
            counterLive.observe(this, records -> {
                if (records == null) {
                    return;
                }

                try {
                    ArrayList<Entry> entries = new ArrayList<>();
                    ArrayList<Long> timestamps = new ArrayList<>();
                    int size = records.size();

                    // Pad the chart with empty days so it always spans seven days
                    if (size < 7) {
                        // Padding is anchored on the createdAt of the last list item, or on the
                        // current time when the list is empty.
                        long now = (size > 0) ? records.get(size - 1).createdAt : System.currentTimeMillis();

                        for (int day = 0; day < (7 - size); day++) {
                            entries.add(new Entry(day, 0));
                            // One day apart, ending the day before now. This is int arithmetic; at
                            // most 7 × 86,400,000 = 604,800,000, which fits in an int.
                            timestamps.add(now - ((7 - size - day) * 1000 * 3600 * 24));
                        }
                    }

                    // For example, with 3 records there are 4 padding points at x = 0 to 3, and
                    // offset 4 puts the records at x = 4, 5 and 6.
                    int offset = (size < 7) ? 7 - size : 0;

                    // The loop walks the list backwards: list item size-1 goes to x = offset and
                    // item 0 to the rightmost point. Null items, such as unloaded paged-list
                    // placeholders, are skipped.
                    for (int position = 0; position < records.size(); position++) {
                        RecordData record = records.get(records.size() - 1 - position);

                        if (record != null) {
                            entries.add(new Entry(offset + position, record.value));
                            timestamps.add(record.createdAt);
                        }
                    }

                    chart.buildMonthLabels(timestamps);
                    chart.setEntries(entries);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        }

        if (recordsLive != null) {
            recordsLive.observe(this, records -> {
                updateLabels(records);
            });
        }
    }

    /**
     * A null list is ignored. submitList lets the PagedListAdapter diff the new list against the
     * old one with DIFF_CALLBACK.
     */
    public void updateItems(PagedList<Alert> items) {
        if (items == null) {
            return;
        }

        FeatureDetailView.FeatureAdapter adapter = (FeatureDetailView.FeatureAdapter) this.feature.viewHolder;
        adapter.submitList(items);
    }

    /**
     * Builds a map from a yyyymmdd date key to a formatted byte value. When two records share a
     * date, the later one in iteration order wins. With no adapter, throw null raises a
     * NullPointerException.
     */
    public void updateLabels(PagedList<RecordData> records) {
        FeatureDetailView.FeatureAdapter adapter = (FeatureDetailView.FeatureAdapter) this.feature.viewHolder;

        if (adapter == null) {
            throw null;
        }

        if (records != null) {
            Map<String, String> labels = new HashMap<>();

            for (RecordData record : records) {
                if (record == null) {
                    continue;
                }

                String label = FeatureDetailView.formatBytes(record.value);
                String dateId = AppUtils.formatDateYyyymmdd(record.createdAt);

                labels.put(dateId, label);
            }

            adapter.labels = labels;
        } else {
            adapter.labels = null;
        }

        // Every row is rebound because a label can change the header of any row.
        adapter.notifyDataSetChanged();
    }
}
