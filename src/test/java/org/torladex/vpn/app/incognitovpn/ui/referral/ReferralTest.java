package org.torladex.vpn.app.incognitovpn.ui.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.LocalizedMessage;
import app.model.Subscription;
import app.model.VpnConfig;

import java.text.MessageFormat;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.torladex.vpn.app.incognitovpn.R;
import org.torladex.vpn.app.incognitovpn.SplashActivity;
import org.torladex.vpn.app.incognitovpn.ui.guide.GuideActivity;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    /**
     * The application, its storage and the signed-in account, rebuilt for each test in setUp.
     */
    private Application app;
    private HermesStorage storage;
    private Subscription subscription;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's network and wake-lock code runs under Robolectric only with these permissions
        // granted.
        shadowOf(app).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK");
        // The statics are reset so that no storage object, template, random source, pending link
        // or callback from an earlier test carries over.
        HermesStorage.instance = null;
        ReferralActivity.templates = null;
        ReferralActivity.random = new Random();
        ReferralSuccessActivity.pendingLink = null;
        ReferralSetFirstNameActivity.nameSavedCallback = null;
        storage = HermesStorage.getInstance(app);
        // a fresh account of the core for each test
        subscription = Hermes.loginWithToken(UUID.randomUUID().toString());
        // stores the account's token in the settings too
        storage.setSubscription(subscription, false);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for about five seconds in 10 ms steps. It idles first so main-thread callbacks
        // posted by core work run before the check. Unlike a silent wait, it fails on timeout.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Unwraps the chooser, checks that the inner intent shares plain text, and returns the shared
     * text.
     */
    private static String sharedText(Intent chooser) {
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static LocalizedMessage template(String content, float weight) {
        LocalizedMessage m = new LocalizedMessage();
        m.subject = "subject " + content;
        m.content = content;
        // The link uses {0}, so the referral code is formatted into it.
        m.url = "link/{0}";
        m.weight = weight;
        return m;
    }

    private void saveName(String name) {
        subscription.fullname = name;
        // The account is saved again so that screens reading from storage see the new name.
        storage.setSubscription(subscription, true);
    }

    private ActivityController<ReferralSuccessActivity> openLink(String link) {
        // A null link gives a view intent with no data. The class is set explicitly so the intent
        // reaches the success screen.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        intent.setClass(app, ReferralSuccessActivity.class);
        return Robolectric.buildActivity(ReferralSuccessActivity.class, intent).setup();
    }

    @Test
    public void shareLoadsTemplatesFromCoreAndStartsChooserWithCodeAndName() throws Exception {
        saveName("Ann");
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        waitFor(() -> ReferralActivity.templates != null);
        // The loaded templates are also persisted in storage.
        assertNotNull(storage.getObject("referral_template", LocalizedMessage[].class));

        activity.shareButton.performClick();
        String text = sharedText(shadowOf(activity).getNextStartedActivity());
        assertTrue(text, text.contains(subscription.referralCode));
        assertTrue(text, text.contains("Ann"));
    }

    @Test
    public void shareWithoutNameAsksForItSendsItAndThenShares() throws Exception {
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        waitFor(() -> ReferralActivity.templates != null);
        referral.shareButton.performClick();
        // Without a saved name, the share button opens the name screen instead of the chooser.
        Intent next = shadowOf(referral).getNextStartedActivity();
        assertEquals(ReferralSetFirstNameActivity.class.getName(), next.getComponent().getClassName());

        ReferralSetFirstNameActivity nameScreen =
                Robolectric.buildActivity(ReferralSetFirstNameActivity.class, next).setup().get();
        // Surrounding spaces are trimmed on save, so the stored name is "Bob".
        nameScreen.firstNameInput.setText(" Bob ");
        nameScreen.saveButton.performClick();
        waitFor(nameScreen::isFinishing);

        assertEquals("Bob", storage.getSubscription().fullname);
        // The share resumes on the referral screen after the name screen closes.
        String text = sharedText(shadowOf(referral).getNextStartedActivity());
        assertTrue(text, text.contains("Bob") && text.contains(subscription.referralCode));
        // the core holds the name: the account's referral data now names it
        String data = Hermes.fetchAssetForUrl(storage.getSettings().authToken,
                "incognito://referral/" + subscription.referralCode);
        assertTrue(data, data.contains("Bob"));
    }

    @Test
    public void blankNameShowsError() {
        ReferralSetFirstNameActivity activity =
                Robolectric.buildActivity(ReferralSetFirstNameActivity.class).setup().get();
        activity.firstNameInput.setText("   ");
        activity.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.errorText.getVisibility());
        assertEquals(app.getString(R.string.first_name_is_invalid), activity.errorText.getText().toString());
        // Input that is blank after trimming is cleared, and the screen stays open.
        assertEquals("", activity.firstNameInput.getText().toString());
        assertFalse(activity.isFinishing());

        // typing hides the error again
        activity.firstNameInput.setText("C");
        assertEquals(View.GONE, activity.errorText.getVisibility());
    }

    @Test
    public void deepLinkWithKnownCodeShowsItsDataAndClosingStartsSplash() throws Exception {
        ReferralSuccessActivity activity =
                openLink("incognito://referral/" + subscription.referralCode).get();
        // The texts are filled asynchronously, so the test waits until both are non-empty.
        waitFor(() -> activity.subjectText.getText().length() > 0 && activity.messageText.getText().length() > 0);

        assertEquals("\uD83C\uDF89", activity.iconText.getText().toString());
        assertEquals("A friend invited you", activity.subjectText.getText().toString());
        assertEquals("Referral code " + subscription.referralCode, activity.contentText.getText().toString());
        // the first template's link, with the own code
        assertEquals("incognito://referral/" + subscription.referralCode, activity.messageText.getText().toString());

        // Closing hands control to SplashActivity rather than only finishing.
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deepLinkWithUnknownCodeShowsInvalidText() throws Exception {
        // The core has no data for this code, so the invalid title and a different icon are shown.
        ReferralSuccessActivity activity = openLink("incognito://referral/NOSUCHCODE").get();
        waitFor(() -> activity.subjectText.getText().length() > 0);

        assertEquals(app.getString(R.string.referral_invalid_title), activity.subjectText.getText().toString());
        assertEquals("\uD83E\uDD14", activity.iconText.getText().toString());
    }

    @Test
    public void deepLinkBeforeSignInWaitsForSplash() {
        VpnConfig settings = storage.getSettings();
        // An empty token means not signed in.
        settings.authToken = "";
        storage.setSettings(settings);

        ReferralSuccessActivity activity = openLink("incognito://referral/ABC").get();
        // The screen finishes at once but keeps the link in pendingLink so it can be opened after
        // sign-in.
        assertTrue(activity.isFinishing());
        assertEquals("incognito://referral/ABC", ReferralSuccessActivity.pendingLink);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clipboardLinkOpensSuccessScreen() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = "incognito://referral/" + subscription.referralCode;
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));

        // on a later run the launcher reads the clipboard
        GuideActivity.setSkipped(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Drains the started intents until the success screen appears. Running out of intents
        // fails the assertNotNull.
        do {
            next = shadowOf(splash).getNextStartedActivity();
            assertNotNull("success screen not started", next);
        } while (!ReferralSuccessActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(link, ReferralSuccessActivity.pendingLink);
        // The clip is consumed once read, so the same link is not handled twice.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText() == null);

        ReferralSuccessActivity activity = Robolectric.buildActivity(ReferralSuccessActivity.class, next).setup().get();
        // Opening the success screen takes the pending link, leaving pendingLink null.
        assertNull(ReferralSuccessActivity.pendingLink);
        waitFor(() -> activity.subjectText.getText().length() > 0);
        assertEquals("Referral code " + subscription.referralCode, activity.contentText.getText().toString());
    }

    @Test
    public void clipboardLinkAtFirstLaunchIsReadOnTheGuide() throws Exception {
        String link = "incognito://referral/" + subscription.referralCode;
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", link));
        VpnConfig settings = storage.getSettings();
        settings.authToken = "";
        storage.setSettings(settings);

        // a first run's launcher opens the guide and finishes in onCreate, so Android destroys it unshown
        Robolectric.buildActivity(SplashActivity.class).create().destroy();
        // The splash was destroyed, so the guide's intent is taken from the application's queue of
        // started activities.
        Robolectric.buildActivity(GuideActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReferralSuccessActivity.class.getName(), next.getComponent().getClassName());
        ReferralSuccessActivity activity = Robolectric.buildActivity(ReferralSuccessActivity.class, next).setup().get();
        waitFor(() -> activity.contentText.getText().length() > 0);
        assertEquals("Referral code " + subscription.referralCode, activity.contentText.getText().toString());
    }

    @Test
    public void templatePickFollowsWeights() throws Exception {
        saveName("Ann");
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // the core's templates, each with its own weight
        waitFor(() -> ReferralActivity.templates != null);
        LocalizedMessage[] served = ReferralActivity.templates;

        // a draw past the first weight falls in the second
        ReferralActivity.random = fixed(served[0].weight + 0.01f);
        // fixed overrides only nextFloat, so the pick depends on that one draw. shareReferral is
        // static and takes the activity only to start the chooser.
        ReferralActivity.shareReferral(activity, subscription);
        // The expected text is built the same way: code as {0}, name as {1}.
        assertEquals(MessageFormat.format(served[1].content, subscription.referralCode, "Ann"),
                sharedText(shadowOf(activity).getNextStartedActivity()));

        // at or under the first weight picks the first
        ReferralActivity.random = fixed(served[0].weight);
        ReferralActivity.shareReferral(activity, subscription);
        assertEquals(MessageFormat.format(served[0].content, subscription.referralCode, "Ann"),
                sharedText(shadowOf(activity).getNextStartedActivity()));

        // weights that sum below the draw leave the first selected
        ReferralActivity.templates = new LocalizedMessage[]{template("first {0}", 0.1f), template("second {0}", 0.1f)};
        // 0.9 is past the running totals 0.1 and 0.2, so no template claims the draw and the first
        // is kept.
        ReferralActivity.random = fixed(0.9f);
        ReferralActivity.shareReferral(activity, subscription);
        assertTrue(sharedText(shadowOf(activity).getNextStartedActivity()).startsWith("first"));

        // no templates: nothing to share
        ReferralActivity.templates = new LocalizedMessage[0];
        ReferralActivity.shareReferral(activity, subscription);
        // An empty array starts no chooser at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareTextFormatsCodeAsZeroAndNameAsOne() throws Exception {
        saveName("Ann");
        // A weight of 0 still gets picked when it is the only template.
        LocalizedMessage only = template("{1} says: use {0}", 0f);
        // Setting templates before the activity is built means the share uses this array.
        ReferralActivity.templates = new LocalizedMessage[]{only};
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();

        ReferralActivity.shareReferral(activity, subscription);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Ann says: use " + subscription.referralCode, sharedText(chooser));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(only.subject, share.getStringExtra(Intent.EXTRA_SUBJECT));

        // the success screen shows the first template's link with the own code
        ReferralSuccessActivity success = openLink("incognito://referral/X").get();
        waitFor(() -> success.subjectText.getText().length() > 0);
        // The link shown comes from the first template's url with the account's own code, not from
        // the code in the opened link.
        assertEquals("link/" + subscription.referralCode, success.messageText.getText().toString());
    }

    private static Random fixed(float value) {
        // Returns the same value for every nextFloat call, making the template pick repeatable.
        return new Random() {
            @Override
            public float nextFloat() {
                return value;
            }
        };
    }
}
