/*
 * Shows the credit-card layout, and its next button opens PurchaseReferralActivity. This activity
 * is not finished, so pressing back returns here.
 */
package org.torladex.vpn.app.incognitovpn.ui.purchase;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.torladex.vpn.app.incognitovpn.R;

public class PurchaseCreditCardActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_credit_card);


        findViewById(R.id.btn_next).setOnClickListener(v -> {

            Intent intent = new Intent(this, PurchaseReferralActivity.class);
            startActivity(intent);
        });
    }
}
