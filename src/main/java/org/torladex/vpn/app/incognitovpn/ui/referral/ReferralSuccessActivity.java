/*
 * Shows the content behind a referral link and lets the user share their own referral. The link
 * comes either from the launching intent's data or from pendingLink, which handleClipboard fills
 * from a copied link. onCreate uses the link once and fetches its asset on a worker thread behind
 * a loading dialog. loadReferral decodes that asset into a string map and fills icon, subject and
 * content, falling back to defaults. Templates are shared through ReferralActivity's static field,
 * and closing a screen opened from a link goes back through SplashActivity.
 */
package org.torladex.vpn.app.incognitovpn.ui.referral;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import app.referral.ReferralMapTypeToken;
import app.ui.util.LoadingDialog;
import app.hermes.Hermes;
import app.hermes.HermesException;
import app.hermes.HermesStorage;
import app.model.LocalizedMessage;
import app.model.Subscription;
import app.util.AppUtils;

import java.text.MessageFormat;
import java.util.Map;

import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.SplashActivity;

public class ReferralSuccessActivity extends AppCompatActivity {
    public static final String TAG = ReferralSuccessActivity.class.getSimpleName();

    public TextView shareButton;
    public ImageView closeButton;

    public TextView iconText;
    public TextView messageText;
    public TextView subjectText;
    public TextView contentText;
    public LoadingDialog loadingDialog;

    public boolean fromDeepLink;
    public HermesStorage session;

    /**
     * Holds a link waiting to be shown. It comes either from the clipboard or from a deep link
     * that arrived while the auth token was empty, and onCreate clears it once used.
     */
    public static String pendingLink = null;

    /**
     * Accepts HTML, plain-text or URI-list clips and reads only the first item's text. A match on
     * the referral link prefix is stored in pendingLink, and the clipboard is overwritten with an
     * empty clip so the same link is not picked up again. The screen starts whenever pendingLink
     * is set, even with no clip, so a link deferred by onCreate resumes here. Any failure is
     * recorded to Crashlytics rather than thrown.
     */
    public static void handleClipboard(Activity activity, ClipData clipData) {
        if (clipData != null) {
            try {
                ClipDescription description = clipData.getDescription();
                boolean isPlainText = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) ||
                        description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                        description.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST);
                if (isPlainText) {
                    CharSequence content = clipData.getItemAt(0).getText();
                    if (content != null && content.toString().startsWith("incognito://referral/")) {
                        pendingLink = content.toString();
                        ((ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, null));
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        // referral link exists
        if (pendingLink != null) {
            activity.startActivity(new Intent(activity, ReferralSuccessActivity.class));
        }
    }

    /// <summary>
    /// 将快盘中的引用链接放到 pendingLink 上，并清空快盘，以及判断是否从快盘想到这里
    /// </summary>
    public static void checkClipboard(Activity activity) {
        // Exceptions raised while starting the clipboard read are recorded, not propagated.
        try {
            AppUtils.readClipboard(activity, (clipData) -> {
                handleClipboard(activity, clipData);
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Fills the link label from the first template and the referral code. Without templates the
     * label is left unchanged.
     */
    public void showTemplateMessage() {
        LocalizedMessage[] templates = ReferralActivity.templates;
        if (templates == null || templates.length == 0) {
            return;
        }
        messageText.setText(templates[0].format(session.getSubscription().referralCode));
    }

    /**
     * Runs on a worker thread. A fetch or JSON failure is only logged and leaves the map null,
     * which shows the invalid-link title. In a valid map, each missing key falls back to its own
     * default. The dialog is dismissed on the UI thread in every case.
     */
    public void loadReferral(String url) {
        String content = "";
        Map<String, String> obtained = null;

        // get referral data template
        try {
            // load from server
            content = Hermes.fetchAssetForUrl(session.getSettings().authToken, url);
            obtained = new Gson().fromJson(content, new ReferralMapTypeToken(this).getType());
        } catch (Exception e) {
            Log.d(TAG, "bindReferral: " + content, e);
        }

        // bind data model
        final Map<String, String> data = obtained;
        runOnUiThread(() -> {
            loadingDialog.dismiss();
            if (data == null) {
                iconText.setText("\uD83E\uDD14");
                subjectText.setText(R.string.referral_invalid_title);
                return;
            }

            String icon = data.get("icon");
            String subject = data.get("subject");
            String referralContent = data.get("content");

            if (icon != null) {
                iconText.setText(icon);
            } else {
                iconText.setText("\uD83C\uDF89");
            }

            if (subject != null) {
                subjectText.setText(subject);
            } else {
                subjectText.setText(R.string.referral_default_title);
            }

            if (referralContent != null) {
                contentText.setText(referralContent);
            } else {
                contentText.setText(R.string.referral_default_content);
            }
        });
    }

    public void onShareClicked(View view) {
        Subscription subscription = session.getSubscription();
        if (subscription.fullname == null || subscription.fullname.length() == 0) {
            ReferralSetFirstNameActivity.nameSavedCallback = ReferralSuccessActivity.this::shareAfterNameSet;
            startActivity(new Intent(ReferralSuccessActivity.this, ReferralSetFirstNameActivity.class));
            return;
        }
        ReferralActivity.shareReferral(this, subscription);
    }

    /**
     * A worker-thread refresh like ReferralActivity.loadReferralContent, except that its finally
     * always posts showTemplateMessage. That call shows whatever templates are in memory after the
     * attempt.
     */
    public void loadReferralTemplates() {
        String serverList = session.getSettings().authToken;
        try {
            // load from server
            ReferralActivity.templates = Hermes.fetchReferralTemplates(serverList);
            if (ReferralActivity.templates.length > 0) {
                session.putObject("referral_template", ReferralActivity.templates);
            }
        } catch (HermesException e) {
            Log.d(TAG, "loadReferralContent: ");
        } finally {
            runOnUiThread(ReferralSuccessActivity.this::showTemplateMessage);
        }
    }

    public final void shareAfterNameSet() {
        ReferralActivity.shareReferral(ReferralSuccessActivity.this, session.getSubscription());
    }

    @Override
    public void finish() {
        super.finish();
        // Screens opened from a deep link or a pending link return to the splash screen on close.
        // The bare finish in onCreate's last branch leaves fromDeepLink false, so it does not.
        if (fromDeepLink) {
            SplashActivity.startSplash(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_success);

        // bind views
        shareButton = findViewById(R.id.shareButton);
        closeButton = findViewById(R.id.backButton);

        iconText = findViewById(R.id.iconText);
        messageText = findViewById(R.id.referralLinkLabel);
        subjectText = findViewById(R.id.referralSubject);
        contentText = findViewById(R.id.referralContent);

        // reading input
        session = HermesStorage.getInstance(this);
        String referralLink;
        Uri data = getIntent().getData();
        // With an empty auth token, the deep link is saved in pendingLink and the screen closes.
        // fromDeepLink is already set, so finish opens the splash screen, and handleClipboard
        // reopens this screen while pendingLink is set.
        if (data != null && data.isHierarchical()) {
            referralLink = getIntent().getDataString();
            fromDeepLink = true;
            // append pendingLink if server is not loaded
            if (session.getSettings().authToken.isEmpty()) {
                pendingLink = referralLink;
                finish();
                return;
            }
        } else if (pendingLink != null) {
            referralLink = pendingLink;
            fromDeepLink = true;
        } else {
            finish();
            return;
        }
        // Cleared before loading so the same link is not shown twice.
        pendingLink = null;

        // load referral content
        String finalReferralLink = referralLink;
        // The thread starts before loadingDialog is assigned. This works because loadReferral's UI
        // post cannot run until onCreate returns on the UI thread, and by then the dialog exists.
        new Thread(() -> loadReferral(finalReferralLink)).start();

        // prompt loading dialog
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // click listeners
        closeButton.setOnClickListener((view) -> finish());
        shareButton.setOnClickListener(ReferralSuccessActivity.this::onShareClicked);

        // resume latest template
        if (ReferralActivity.templates == null || ReferralActivity.templates.length == 0) {
            ReferralActivity.templates = session.getObject("referral_template", LocalizedMessage[].class);
            // refresh share text in background
            new Thread(ReferralSuccessActivity.this::loadReferralTemplates).start();
        } else {
            LocalizedMessage selected = ReferralActivity.templates[0];
            String code = session.getSubscription().referralCode;
            messageText.setText(new MessageFormat(selected.url).format(new Object[]{code}));
        }
    }
}
