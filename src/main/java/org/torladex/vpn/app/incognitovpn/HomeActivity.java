package org.torladex.vpn.app.incognitovpn;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.analytics.HomeNavigationListener;
import app.settings.rules.SettingsFragment;
import app.ui.cards.GuideFeaturesFragment;
import app.ui.cards.VpnStatusFragment;

import org.torladex.vpn.app.incognitovpn.ui.permission.VPNPermissionActivity;

/**
 * The main screen: the VPN status, the features and the settings, one at a time under the bottom
 * navigation.
 */
public class HomeActivity extends AppCompatActivity {

    public BottomNavigationView bottomNavigation;

    /**
     * The home screen is reached through the VPN permission screen, which forwards here once the
     * permission is granted.
     */
    public static void openVpnPermission(Activity activity) {
        VPNPermissionActivity.launch(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new HomeNavigationListener(this));
        if (savedInstanceState == null) {
            showPage(R.id.nav_vpn);
        }
    }

    /**
     * Shows the fragment of the picked navigation item; an unknown item is not selected.
     */
    public boolean showPage(int itemId) {
        Fragment fragment;
        if (itemId == R.id.nav_vpn) {
            fragment = new VpnStatusFragment();
        } else if (itemId == R.id.nav_features) {
            fragment = new GuideFeaturesFragment();
        } else if (itemId == R.id.nav_settings) {
            fragment = new SettingsFragment();
        } else {
            return false;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, fragment)
                .commit();
        return true;
    }
}
