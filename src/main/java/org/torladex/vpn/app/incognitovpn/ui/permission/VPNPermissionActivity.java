/*
 * Gets the user's VPN consent before HomeActivity opens. VpnService.prepare returns null when the
 * app already holds consent; the activity then forwards straight to HomeActivity and finishes.
 * Otherwise the allow button launches the returned system consent intent and shows the mask view
 * until a result arrives or the mask is tapped.
 */
package org.torladex.vpn.app.incognitovpn.ui.permission;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.R;

public class VPNPermissionActivity extends AppCompatActivity {

    public VPNPermissionMaskView maskView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_permission);

        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent == null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        maskView = findViewById(R.id.masker);

        findViewById(R.id.allow_button).setOnClickListener(v -> {
            // 0x946 is the request code matched in onActivityResult; the mask stays up over the
            // screen while the system dialog is pending.
            startActivityForResult(vpnIntent, 0x946);
            maskView.setVisibility(View.VISIBLE);
        });
        maskView.setOnClickListener(v -> {
            maskView.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0x946) {
            // A result other than OK keeps this screen open with the mask hidden, so the user can
            // tap allow again.
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, HomeActivity.class));
                finish();

            }
            maskView.setVisibility(View.INVISIBLE);
            return;
        }
        // Results for other request codes go to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void launch(Context context) {
        Intent perm = new Intent(context, VPNPermissionActivity.class);
        context.startActivity(perm);
    }
}
