package org.torladex.vpn.app.incognitovpn;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
            // Every page is added here once, tagged with its item, and kept: the features page's
            // view is the settings handler that Settings applies through, even before it is shown.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, new VpnStatusFragment(), String.valueOf(R.id.nav_vpn))
                    .add(R.id.home_container, new GuideFeaturesFragment(), String.valueOf(R.id.nav_features))
                    .add(R.id.home_container, new SettingsFragment(), String.valueOf(R.id.nav_settings))
                    .commitNow();
            showPage(R.id.nav_vpn);
        }
    }

    /**
     * Shows the page of the picked navigation item and hides the others; an unknown item is not
     * selected.
     */
    public boolean showPage(int itemId) {
        Fragment page = getSupportFragmentManager().findFragmentByTag(String.valueOf(itemId));
        if (page == null) {
            return false;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            transaction.hide(fragment);
        }
        transaction.show(page).commit();
        return true;
    }
}
