/*
 * Walks the user through three pages toward the system usage-access settings and closes itself
 * once access is granted. The only state is step, from 0 to 2: showStep sets it and picks which
 * page, link and button label are visible, while the next button and the back key move it forward
 * or back. The last step's button and the show-how link both open the settings screen for a
 * result. On return, onActivityResult tells the static listener if access is now granted, and
 * onResume then finishes the activity.
 */
package org.torladex.vpn.app.incognitovpn.ui.permission;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import h.a.a.b.vpn.AppInspector;

import app.util.AppUtils;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.ui.permission.page.SpecialPermissionFindPage;
import org.torladex.vpn.app.incognitovpn.ui.permission.page.SpecialPermissionStartPage;
import org.torladex.vpn.app.incognitovpn.ui.permission.page.SpecialPermissionSwitchPage;

public class UsageAccessPermissionActivity extends AppCompatActivity {

    /**
     * Index of the visible page; showStep handles only 0, 1 and 2.
     */
    public int step = 0;

    public TextView nextButton;
    public TextView showHowLink;
    public SpecialPermissionStartPage startPage;
    public SpecialPermissionFindPage findPage;
    public SpecialPermissionSwitchPage switchPage;

    public AppInspector accessChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_control);

        startPage = findViewById(R.id.spsp);
        findPage = findViewById(R.id.spfp);
        switchPage = findViewById(R.id.spswp);
        nextButton = findViewById(R.id.next);
        showHowLink = findViewById(R.id.show_how);
        accessChecker = new AppInspector(this);

        // Called before the listeners are set, so the start page is what shows first.
        showStep(0);
        startPage.setOnCloseClickListener(v -> finish());
        nextButton.setOnClickListener(this::onNextClick);
        showHowLink.setOnClickListener(this::onSettingsClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs on the first open, so the screen closes at once if access is already
        // granted. Android delivers onActivityResult before onResume, so the listener fires before
        // this finish.
        if (accessChecker.hasUsageAccess()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps backwards through the pages and leaves the screen only from the first page.
        if (step == 0) {
            finish();
        } else {
            showStep(step - 1);
        }
    }

    @Override
    public void finish() {
        super.finish();
        Intent intent = getIntent();
        // The exit transition comes from the "animation_style" extra; it is 0 when the extra or
        // the intent is missing.
        AppUtils.applyTransition(this, intent != null ? intent.getIntExtra("animation_style", 0) : 0);
    }

    // 页面切换器
    public final void showStep(int step) {
        this.step = step;
        // Hidden pages use INVISIBLE, not GONE, so each one keeps its layout space.
        startPage.setVisibility(this.step == 0 ? View.VISIBLE : View.INVISIBLE);
        findPage.setVisibility(this.step == 1 ? View.VISIBLE : View.INVISIBLE);
        switchPage.setVisibility(this.step == 2 ? View.VISIBLE : View.INVISIBLE);

        showHowLink.setVisibility(this.step == 0 ? View.VISIBLE : View.INVISIBLE);

        switch (this.step) {
            case 0: {
                nextButton.setText("Show me how");
                break;
            }
            case 1: {
                nextButton.setText("Next");
                break;
            }
            case 2: {
                nextButton.setText("Go to usage access");
                break;
            }
        }
    }

    public void onNextClick(View view) {
        // Earlier steps only advance by one, 0 to 1 to 2; on step 2 the same button opens the
        // settings screen.
        if (step >= 2) {
            // 918 is the request code for the usage access settings screen
            startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 918);
        } else {
            showStep(step + 1);
        }
    }

    /**
     * The link is visible only on step 0, so it is a shortcut that skips the walkthrough.
     */
    public void onSettingsClick(View v) {
        startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 918);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 918) {
            // The listener is static, so all instances share it; it stays null unless other code
            // sets it, and then nothing is called.
            if(accessChecker.hasUsageAccess() && accessGrantedListener!=null){
                accessGrantedListener.onAccessGranted();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so it outlives any one activity instance and is replaced by each assignment.
     */
    public static AccessGrantedListener accessGrantedListener;


    public interface AccessGrantedListener{
        void onAccessGranted();
    }
}
