package app.analytics;

import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.torladex.vpn.app.incognitovpn.HomeActivity;

/**
 * Hands the picked bottom navigation item to the activity it was created with.
 */
public class HomeNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final HomeActivity activity;

    public HomeNavigationListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return activity.showPage(item.getItemId());
    }
}
