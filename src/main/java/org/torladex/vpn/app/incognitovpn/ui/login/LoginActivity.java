/*
 * Shows the login layout, and its connect button opens HomeActivity. This activity is not
 * finished, so pressing back from HomeActivity returns here.
 */
package org.torladex.vpn.app.incognitovpn.ui.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.torladex.vpn.app.incognitovpn.HomeActivity;
import org.torladex.vpn.app.incognitovpn.R;

public class LoginActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.connect).setOnClickListener(v -> {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        });

    }
}
