/*
 * Provides one row of a feature's alert list and the PagedListAdapter that creates and binds these
 * rows. A row shows the icon of the alert's package, the alert's host, and either a relative time
 * or a byte size. With showHeaders on, the adapter compares each alert with the one before it. It
 * shows a date header and a per-day label only on the first row of each calendar day, taking
 * labels from a map keyed by yyyymmdd date that the owner sets. The adapter reads from its items
 * list when that is set, and otherwise from its paged list.
 */
package org.torladex.vpn.app.incognitovpn.ui.home;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.alert.Alert;
import app.ui.cards.GenericViewHolder;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.torladex.vpn.app.incognitovpn.R;

public class FeatureDetailView extends ConstraintLayout {
    public static final String TAG = FeatureDetailView.class.getSimpleName();

    public TextView dateView;
    public TextView labelView;
    public ImageView iconView;
    public TextView titleView;
    public TextView valueView;

    public boolean relativeTime;
    public PackageManager packageManager;

    /**
     * The row fills the list's width and wraps its height. relativeTime is fixed here, from the
     * adapter's flag at the moment the holder is created.
     */
    public FeatureDetailView(Context context, boolean relativeTime) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_feature_detail, this, true);

        setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dateView = findViewById(R.id.guide_date_view);
        labelView = findViewById(R.id.guide_label_view);
        iconView = findViewById(R.id.detail_icon_view);
        titleView = findViewById(R.id.detail_title_view);
        valueView = findViewById(R.id.value_view);

        // Kept for the per-row icon lookups in bindData.
        packageManager = context.getPackageManager();

        this.relativeTime = relativeTime;
    }

    /**
     * Uses the same arguments as the size text in bindData, so header labels and row values format
     * bytes alike.
     */
    public static String formatBytes(long bytes) {
        return app.hermes.AppUtils.formatBytesWithBase(1000L, bytes, 2, " ", "B");
    }

    /**
     * The icon starts as the signal drawable. The "/HermesServer/" package gets the alert
     * drawable; any other non-empty package gets that app's icon. A failed lookup, such as
     * NameNotFoundException for an app that is not installed, is logged and keeps the default.
     */
    public void bindData(Alert alert) {
        Drawable applicationIcon = getResources().getDrawable(R.drawable.nav_icon_signal, null);

        if (alert.packageName != null && alert.packageName.length() > 0) {
            if ("/HermesServer/".equals(alert.packageName)) {
                applicationIcon = getResources().getDrawable(R.drawable.nav_icon_alert, null);
            } else {
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(alert.packageName, PackageManager.GET_META_DATA);

                    applicationIcon = applicationInfo.loadIcon(packageManager);
                } catch (Exception e) {
                    Log.d(TAG, "bindData: " + alert.packageName + "; e = " + e);
                }
            }
        }

        iconView.setImageDrawable(applicationIcon);
        titleView.setText(alert.host);

        // True shows the time since updatedAt measured from now; false shows the alert's size.
        if (relativeTime) {
            valueView.setText(DateUtils.getRelativeTimeSpanString(alert.updatedAt));
        } else {
            valueView.setText(app.hermes.AppUtils.formatBytesWithBase(1000L, alert.size, 2, " ", "B"));
        }
    }

    public static class FeatureAdapter extends PagedListAdapter<Alert, GenericViewHolder<FeatureDetailView>> {
        /**
         * When set, this list replaces the paged list both for counting and for item lookup, and
         * maxItems is then ignored.
         */
        public List<Alert> items;
        public Map<String, String> labels;

        public boolean relativeTime = true;
        /**
         * Caps only the paged list's row count; 0 or less means no cap. For example, 10 alerts
         * with maxItems 3 give 3 rows.
         */
        public int maxItems = 3;
        public boolean showHeaders = false;

        public FeatureAdapter() {
            super(FeatureAdapter.DIFF_CALLBACK);
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }

            int count = super.getItemCount();

            if ((maxItems > 0) && (count > maxItems)) {
                return maxItems;
            }

            return count;
        }

        @Override
        public void onBindViewHolder(@NonNull GenericViewHolder<FeatureDetailView> holder, int position) {
            // For a null item, such as a placeholder, the row keeps whatever it last showed.
            Alert alert = getItemOrNull(position);

            if (alert == null) {
                return;
            }

            ((FeatureDetailView) holder.itemView).bindData(alert);

            if (showHeaders) {
                // Position 0 asks for -1, which returns null, so the first row always gets a
                // header.
                Alert previousAlert = getItemOrNull(position - 1);
                String labelText = "";
                String dateText;
                boolean hideHeader;
                boolean sameDate = false;

                if (previousAlert == null) {
                    // DAY_IN_MILLIS makes the text count whole days rather than hours or minutes.
                    dateText = DateUtils.getRelativeTimeSpanString(alert.updatedAt, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
                    hideHeader = false;
                } else {
                    // The same-day test uses year and day of year in the default time zone. For
                    // example, 23:59 and 00:01 on the next day differ, so a header is shown. Equal
                    // timestamps skip the Calendar work.
                    if (alert.updatedAt != previousAlert.updatedAt) {
                        Calendar cal1 = Calendar.getInstance();
                        Calendar cal2 = Calendar.getInstance();

                        cal1.setTimeInMillis(alert.updatedAt);
                        cal2.setTimeInMillis(previousAlert.updatedAt);
                        sameDate = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
                    } else {
                        sameDate = true;
                    }

                    if (sameDate) {
                        hideHeader = true;
                        dateText = "";
                    } else {
                        hideHeader = false;

                        // Later headers are measured relative to now as well.
                        dateText = DateUtils.getRelativeTimeSpanString(alert.updatedAt, System.currentTimeMillis(),
                                DateUtils.DAY_IN_MILLIS).toString();
                    }
                }

                // A label is looked up only for rows that show a header; a date missing from the
                // map gives an empty label.
                if (labels != null) {
                    if (!dateText.isEmpty()) {
                        String dateKey = AppUtils.formatDateYyyymmdd(alert.updatedAt);
                        String label = labels.get(dateKey);

                        labelText = (label == null) ? "" : label;
                    }
                }

                FeatureDetailView detailView = (FeatureDetailView) holder.itemView;

                // Visibility is set both ways because rows are recycled: a view last used for a
                // header row must be hidden again.
                if (hideHeader) {
                    detailView.dateView.setVisibility(GONE);
                    detailView.labelView.setVisibility(GONE);
                } else {
                    detailView.dateView.setVisibility(VISIBLE);
                    detailView.labelView.setVisibility(VISIBLE);

                    detailView.dateView.setText(dateText);
                    detailView.labelView.setText(labelText);
                }
            }
        }

        @NonNull
        @Override
        public GenericViewHolder<FeatureDetailView> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GenericViewHolder<>(new FeatureDetailView(parent.getContext(), this.relativeTime));
        }

        /**
         * Negative positions give null. With items set, positions past its end also give null.
         * Otherwise getItem may return a paged-list placeholder as null and starts loading near
         * that position.
         */
        public Alert getItemOrNull(int position) {
            if (position < 0) {
                return null;
            }

            if (this.items != null) {
                if (position < items.size()) {
                    return items.get(position);
                }

                return null;
            }

            return getItem(position);
        }

        /**
         * Items are matched by id; a same-id item whose size or update time changed is bound
         * again.
         */
        public static final DiffUtil.ItemCallback<Alert> DIFF_CALLBACK = new DiffUtil.ItemCallback<Alert>() {
            @Override
            public boolean areItemsTheSame(Alert oldItem, Alert newItem) {
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(Alert oldItem, Alert newItem) {
                return oldItem.size == newItem.size && oldItem.updatedAt == newItem.updatedAt;
            }
        };
    }
}
