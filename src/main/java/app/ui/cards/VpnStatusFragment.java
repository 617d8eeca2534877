/*
 * Drives the VPN connect button, the status text and the server location label. A tap either stops
 * a running service or, after the system VPN consent check, starts it. When consent is still
 * needed, the request goes out under code 2374 and onActivityResult repeats the tap once it is
 * approved. A broadcast receiver, registered in onCreateView and unregistered in onDestroyView,
 * refreshes the status on connect failure or disconnect, and onResume refreshes it as well.
 * Choosing a location stores a new default server and applies it on a background thread.
 */
package app.ui.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsEvents;
import app.hermes.HermesStorage;
import app.model.ProxyInfo2;
import app.model.Server;
import app.model.VpnConfig;
import app.vpn.VpnLaunchConfig;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.VpnService;
import org.torladex.vpn.app.incognitovpn.ui.home.LocationSelectorActivity;
import org.torladex.vpn.app.incognitovpn.ui.home.LocationsView;
import org.torladex.vpn.hermes.android.HermesBroadcastReceiver;
import org.torladex.vpn.hermes.services.StandardVpnService;

public class VpnStatusFragment extends Fragment {

    public ImageView flagIcon;
    public ImageView connectIcon;
    public TextView statusText;
    public TextView locationText;

    public VpnLaunchConfig vpnConfig;
    public HermesBroadcastReceiver vpnReceiver;
    public HermesStorage appState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appState = HermesStorage.getInstance(getContext());
        // The method reference lets VpnLaunchConfig launch intents through this fragment, so
        // results arrive in onActivityResult below.
        vpnConfig = new VpnLaunchConfig(getActivity(), VpnService.class, "org.torladex.vpn.app.incognitovpn",
                this::startActivityForResult);
        View view = inflater.inflate(R.layout.fragment_vpn_status, container, false);

        flagIcon = view.findViewById(R.id.flag_icon);
        connectIcon = view.findViewById(R.id.connect_icon);
        statusText = view.findViewById(R.id.vpn_status_text);
        locationText = view.findViewById(R.id.server_location_field);
        FrameLayout wrapperView = view.findViewById(R.id.vpn_connection_controls);

        flagIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.checkBoxTint));
        connectIcon.setOnClickListener(this::onConnectClicked);
        locationText.setOnClickListener(v ->
                LocationSelectorActivity.start(getContext(), this::onLocationSelected)
        );

        // Only failure and disconnect events are handled, and both just re-read whether the
        // service is running.
        vpnReceiver = new HermesBroadcastReceiver("org.torladex.vpn.app.incognitovpn") {
            @Override
            public void onConnectFailure(String error) {
                requestStatusRefresh(VpnStatusFragment.this);
            }

            @Override
            public void onDisconnected() {
                requestStatusRefresh(VpnStatusFragment.this);
            }
        };

        // Registered on the activity, so onDestroyView has to unregister it from that same
        // activity.
        getActivity().registerReceiver(vpnReceiver, new IntentFilter("VPN_ACTION"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(vpnReceiver);
    }

    /**
     * Once the user has given the VPN consent asked for under 2374, the connect tap is taken again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2374 && resultCode == Activity.RESULT_OK) {
            onConnectClicked(connectIcon);
        }
    }

    public void onLocationSelected(View view) {
        // Views other than LocationsView are ignored. The chosen name becomes the default server
        // in the rule config and the settings are saved. The label then shows the server label,
        // followed by the country name for automatic servers or by the server note otherwise.
        if (view instanceof LocationsView) {
            LocationsView locationsView = (LocationsView) view;
            LocationsView.LocationData locationData = locationsView.getLocationData();

            VpnConfig config = appState.getSettings();
            VpnConfig.RuleConfig ruleConfig = config.ruleConfig;

            ProxyInfo2 defaultServer = ProxyInfo2.of(locationData.name);
            ruleConfig.setDefaultServer(defaultServer);
            appState.setSettings(config);
            locationText.setText(defaultServer.getLabel() + " " + (defaultServer.isAuto() ?
                    Server.countryName(defaultServer.address) : defaultServer.note));

            AnalyticsEvents.logServerLocationChanged(defaultServer);
            // Applying the server config runs off the main thread and reads the settings from
            // storage again when it runs.
            new Thread(this::persistSelectedLocation).start();
        }
    }

    public void persistSelectedLocation() {
        appState.getSettings().ruleConfig.applyServerConfig(appState.getLocalServerPrefs());
    }

    @Override
    public void onResume() {
        super.onResume();

        updateVpnStatus();
        // Active subscribers see a rank icon on the right side of the location label; everyone
        // else sees no compound drawable.
        if (appState.getSubscription().isActive()) {
            locationText.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, R.drawable.ic_rank, 0);
        } else {
            locationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void onConnectClicked(View v) {
        // Running service: the disconnect intent is sent and the UI shows disconnected at once,
        // without waiting for a broadcast.
        if (StandardVpnService.isServiceRunning(vpnConfig.activity, vpnConfig.serviceClass,
                vpnConfig.profileName)) {
            Activity activity = vpnConfig.activity;
            Intent intent = StandardVpnService.createDisconnectIntent(
                    activity, vpnConfig.serviceClass);
            activity.startService(intent);
            connectIcon.setImageResource(R.drawable.ic_disconnected);
            statusText.setText(R.string.disconnected);
        } else {
            // The system VPN consent has to be requested before the service can start
            Intent prepareIntent = android.net.VpnService.prepare(vpnConfig.activity);
            // A non-null intent means the user's consent is still needed. The service is not
            // started here then; onActivityResult starts it once consent returns under 2374.
            if (prepareIntent != null) {
                VpnLaunchConfig.Launcher launcher = vpnConfig.listener;
                if (launcher != null) {
                    launcher.launchForResult(prepareIntent, 2374);
                } else {
                    vpnConfig.activity.startActivityForResult(prepareIntent, 2374);
                }
            } else {
                Intent connectIntent = StandardVpnService.createConnectIntent(vpnConfig.activity,
                        vpnConfig.serviceClass);
                // Only releases after O use startForegroundService; O itself and earlier releases
                // use startService.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    vpnConfig.activity.startForegroundService(connectIntent);
                } else {
                    vpnConfig.activity.startService(connectIntent);
                }
            }
            // Shown as connected right after the request, even while the consent dialog is still
            // pending; onResume and the receiver reset it if the service is not running.
            connectIcon.setImageResource(R.drawable.ic_connected);
            statusText.setText(R.string.connected);
        }
    }

    /**
     * Static helper the receiver's callbacks use to refresh the fragment that owns them.
     */
    public static void requestStatusRefresh(VpnStatusFragment fragment) {
        fragment.updateVpnStatus();
    }

    /**
     * Sets the icon and text purely from whether the service is running, so it can be called any
     * number of times.
     */
    public final void updateVpnStatus() {
        if (StandardVpnService.isServiceRunning(vpnConfig.activity, vpnConfig.serviceClass,
                vpnConfig.profileName)) {
            connectIcon.setImageResource(R.drawable.ic_connected);
            statusText.setText(R.string.connected);
        } else {
            connectIcon.setImageResource(R.drawable.ic_disconnected);
            statusText.setText(R.string.disconnected);
        }
    }

    /**
     * Has an empty body, so nothing is released.
     */
    public void releaseResources() {
    }
}
