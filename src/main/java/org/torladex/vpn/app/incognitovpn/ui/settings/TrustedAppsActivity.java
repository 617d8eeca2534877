/*
 * Lists the apps stored as trusted background apps in the rule config. onCreate wires a vertical
 * list to an InstalledAppsAdapter and reads the rule config from HermesStorage on the main thread.
 * It then hands the app-list build to AsyncTask's executor. loadTrustedApps runs there and posts
 * showApps back to the UI thread, which replaces the adapter's items and redraws. Until that post
 * arrives, the list shows whatever the adapter held when it was built.
 */
package org.torladex.vpn.app.incognitovpn.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.hermes.HermesStorage;
import app.model.VpnConfig;
import app.settings.rules.InstalledAppsAdapter;
import app.settings.rules.SettingsFragment;
import h.a.a.b.vpn.AppInspector;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.tools.NpaLinearLayoutManager;

public class TrustedAppsActivity extends AppCompatActivity implements InstalledAppsAdapter.AppSelectionListener {
	public ImageView closeButton;
	public RecyclerView recyclerView;
	public InstalledAppsAdapter adapter;
	public HermesStorage storage;
	public AppInspector appInspector;

	public static void start(Context context) {
		Intent starter = new Intent(context, TrustedAppsActivity.class);
		context.startActivity(starter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trusted_apps);

		storage = HermesStorage.getInstance(this);
		appInspector = new AppInspector(this);

		closeButton = findViewById(R.id.close);
		closeButton.setOnClickListener(v -> finish());

		recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new InstalledAppsAdapter(this);
		recyclerView.setAdapter(adapter);

		// The config is read here and captured by the lambda; only the list build below runs on
		// the worker thread.
		VpnConfig.RuleConfig ruleConfig = SettingsFragment.getRuleConfig(storage);
		WeakReference<Activity> weakActivity = new WeakReference<>(this);
		AsyncTask.execute(() -> loadTrustedApps(ruleConfig, weakActivity));
	}

	// Builds the app list off the main thread and shows it only if the activity is still alive.
	public void loadTrustedApps(VpnConfig.RuleConfig ruleConfig, WeakReference<Activity> weakActivity) {
		// The trusted package entries go into a LinkedHashSet, which drops duplicates while
		// keeping their stored order.
		List trustedApps = InstalledAppsAdapter.buildAppList(appInspector, new LinkedHashSet<>(ruleConfig.trustedBackgroundApps));
		Activity activity = weakActivity.get();
		// If the screen was closed while the list was being built, the result is simply dropped.
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(() -> showApps(trustedApps));
		}
	}

	public void showApps(List trustedApps) {
		// Must run on the UI thread. The whole list is swapped and notifyDataSetChanged rebinds
		// every visible row.
		adapter.items = trustedApps;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
