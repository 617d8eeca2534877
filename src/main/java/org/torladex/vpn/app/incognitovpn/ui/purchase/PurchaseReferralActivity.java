/*
 * Shows a fixed referral screen from its layout. Its only behaviour is a back button that hands
 * off to the normal back handling.
 */
package org.torladex.vpn.app.incognitovpn.ui.purchase;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.torladex.vpn.app.incognitovpn.R;

public class PurchaseReferralActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_referral);

        // click listener
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
    }
}
