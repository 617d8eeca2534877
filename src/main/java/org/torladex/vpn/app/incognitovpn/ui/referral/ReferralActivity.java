/*
 * Shares the user's referral code through the system share sheet. The static templates array is
 * shared with ReferralSuccessActivity. It is filled from the "referral_template" storage entry or
 * from the server, and a server fetch also rewrites that entry. shareReferral picks a template by
 * weight and fills it with the referral code and full name. Users without a full name go first
 * through ReferralSetFirstNameActivity, whose static callback returns control to
 * shareAfterNameSet.
 */
package org.torladex.vpn.app.incognitovpn.ui.referral;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

import app.analytics.AnalyticsEvents;
import app.ui.util.LoadingDialog;
import app.hermes.Hermes;
import app.hermes.HermesException;
import app.hermes.HermesStorage;
import app.model.LocalizedMessage;
import app.model.Subscription;

import java.text.MessageFormat;
import java.util.Random;

import org.torladex.vpn.app.incognitovpn.R;

public class ReferralActivity extends AppCompatActivity {
    public static final String TAG = ReferralActivity.class.getSimpleName();

    public ImageView backButton;
    public TextView closeButton;
    public TextView shareButton;
    public HermesStorage session;

    /**
     * Null until loaded; each use in these screens checks for null or empty first.
     */
    public static LocalizedMessage[] templates = null;
    public static Random random = new Random();

    public static void shareReferral(Activity activity, Subscription subscription) {
        if (ReferralActivity.templates == null || ReferralActivity.templates.length == 0) {
            Log.d(TAG, "share: can't start share sheet, templates is empty");
            return;
        }

        // select template
        LocalizedMessage selected = templates[0];
        // Walks the cumulative weights. Example: with weights 0.3 and 0.7 and rand 0.5, 0.5
        // exceeds 0.3, so rand becomes 0.2; that is within 0.7, so the second template is picked.
        // If rand outruns every weight, the first template stays selected.
        if (ReferralActivity.templates.length > 1) {
            float rand = random.nextFloat();
            for (LocalizedMessage template : ReferralActivity.templates) {
                if (rand <= template.weight) {
                    selected = template;
                    break;
                }
                rand -= template.weight;
            }
        }

        // bind template
        String name = subscription.fullname;
        String code = subscription.referralCode;

        // generate referral content
        MessageFormat format = new MessageFormat(selected.content);
        // The pattern's {0} receives the referral code and {1} the full name.
        String shareText = format.format(new Object[]{code, name});

        // start share chooser
        ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(activity);
        builder.setText(shareText);
        builder.setSubject(selected.subject);
        builder.setType("text/plain");
        activity.startActivity(Intent.createChooser(builder.getIntent(), "Share Incognito"));

        // log purchase success events
        AnalyticsEvents.logPurchaseItemSucceed("Referral", "");
    }

    public void onShareClicked(View view) {
        // A full name is required before sharing. The static callback is set before the name
        // screen starts, so that screen can call shareAfterNameSet once the name is saved.
        Subscription subscription = session.getSubscription();
        if (subscription.fullname == null || subscription.fullname.length() == 0) {
            ReferralSetFirstNameActivity.nameSavedCallback = this::shareAfterNameSet;
            startActivity(new Intent(ReferralActivity.this, ReferralSetFirstNameActivity.class));
            return;
        }
        ReferralActivity.shareReferral(this, subscription);
    }

    /**
     * Runs on a worker thread. Only a non-empty result replaces the stored cache, and after a
     * HermesException the previous templates stay in place. When a dialog is passed, it is
     * dismissed on the UI thread whether or not the fetch succeeded.
     */
    public final void loadReferralContent(LoadingDialog loadingDialog) {
        String serverList = session.getSettings().authToken;
        try {
            // load from server
            templates = Hermes.fetchReferralTemplates(serverList);
            if (templates.length > 0) {
                session.putObject("referral_template", templates);
            }
        } catch (HermesException e) {
            Log.d(TAG, "loadReferralContent: ");
        } finally {
            if (loadingDialog != null) {
                runOnUiThread(loadingDialog::dismiss);
            }
        }
    }

    public final void shareAfterNameSet() {
        // The subscription is read again from storage so it carries the name just saved.
        ReferralActivity.shareReferral(ReferralActivity.this, session.getSubscription());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        // reading input
        session = HermesStorage.getInstance(this);

        // bind views
        closeButton = findViewById(R.id.closeButton);
        shareButton = findViewById(R.id.shareButton);
        backButton = findViewById(R.id.backButton);

        // click listeners
        shareButton.setOnClickListener(this::onShareClicked);
        closeButton.setOnClickListener(v -> ReferralActivity.this.finish());
        backButton.setOnClickListener(v -> ReferralActivity.this.finish());

        // resume latest share
        if (templates == null || templates.length == 0) {
            templates = session.getObject("referral_template", LocalizedMessage[].class);
            if (templates == null || templates.length == 0) {
                // show loading dialog
                final LoadingDialog loadingDialog = new LoadingDialog(ReferralActivity.this);
                loadingDialog.show();

                // load share text
                new Thread(() -> ReferralActivity.this.loadReferralContent(loadingDialog)).start();
            } else {
                // refresh share text in background
                new Thread(() -> ReferralActivity.this.loadReferralContent(null)).start();
            }
        }

        // share right away when the launching intent asks for it
        Intent intent = getIntent();
        // This path does not ask for a name first. If templates are still being fetched,
        // shareReferral finds them empty and returns without sharing.
        if (intent != null && intent.getBooleanExtra("share", false)) {
            ReferralActivity.shareReferral(this, session.getSubscription());
        }
    }
}
