package app.analytics;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.torladex.vpn.app.incognitovpn.HomeActivity;

/**
 * Only stores the activity it was created with.
 */
public class HomeNavigationListener implements BottomNavigationView.c_2 {
    public final HomeActivity activity;

    public HomeNavigationListener(HomeActivity activity) {
        this.activity = activity;
    }
}
