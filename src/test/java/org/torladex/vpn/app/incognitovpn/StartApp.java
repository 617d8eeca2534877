package org.torladex.vpn.app.incognitovpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import playstore.BillingService;

/**
 * The host's part, as Android plays it: the application from the manifest is created, the launcher
 * activity is launched, and each activity it starts is followed. Every screen's class and visible
 * texts are printed and it is drawn to target/screens/N-Name.png. Run: mvn test -Dtest=StartApp
 * A screen that waits for the user gets the next tap of -Dtap (view id names, comma-separated), e.g.
 * -Dtap=purchase_button,btn_yearly; the screen is drawn again if the tap opens no other one. A system
 * screen (the VPN consent dialog) is answered as a user who agrees. The host's Play Store is the
 * stand-in playstore.BillingService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File(System.getProperty("buildDir", "target"), "screens");
        dir.mkdirs();
        installStore(app);
        String[] taps = System.getProperty("tap", "").split(",");
        Activity activity = null;
        for (int n = 1, tapped = 0; n <= 10; n++) {
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).setup().get();
                intent = next(app);
            }
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("screen " + n + ": " + activity.getClass().getName() + texts);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (intent == null) {
                if (tapped == taps.length || taps[tapped].isEmpty()) {
                    break;
                }
                activity.findViewById(activity.getResources().getIdentifier(taps[tapped++], "id", app.getPackageName())).performClick();
                intent = next(app);
            }
            if (intent != null && intent.getComponent() == null) {
                // A system screen, such as the VPN consent dialog: the user agrees, so the app is
                // prepared from then on.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
                intent = next(app);
            }
        }
    }

    /** Installs the Play Store stand-in as com.android.vending's service for billing's BIND intent. */
    public static BillingService installStore(Application app) {
        BillingService store = new BillingService();
        ComponentName name = new ComponentName("com.android.vending", BillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(name, store);
        return store;
    }

    /** Lets time pass until the screen starts another activity, or for five seconds. */
    private static Intent next(Application app) throws InterruptedException {
        Intent intent = null;
        for (int wait = 0; intent == null && wait < 50; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(100);
            }
        }
        return intent;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
