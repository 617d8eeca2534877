package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.HttpUrl;

import app.settings.rules.SettingsCallback;
import app.hermes.Hermes;
import app.hermes.HermesException;
import app.hermes.HermesStorage;
import app.model.Server;
import app.model.Subscription;
import app.ui.cards.GuideFeaturesFragment;
import app.ui.cards.SettingsCard;
import app.ui.guide.GuideCompletionCallback;
import app.ui.purchaseresult.PurchaseCallback;
import app.ui.purchaseresult.GiftCardCallback;
import app.ui.util.ClipCallback;
import app.ui.util.ClipboardLifecycleCallbacks;
import app.ui.util.ClipboardReader;
import app.ui.util.LoadingDialog;
import app.ui.util.ToastCountdown;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Scanner;

import org.torladex.vpn.app.incognitovpn.MainApplication;
import org.torladex.vpn.app.incognitovpn.R;

public final class AppUtils {

    /**
     * Settings handler notified by {@link #refreshForAction}.
     */
    public static SettingsCallback cachedHandler;

    /**
     * Shows a Snackbar with the specified information.
     *
     * @param activity The activity to show the Snackbar for.
     * @param info The information to show.
     */
    public static void showSnackbar(Activity activity, String info) {
        // Posting to the UI thread lets this be called from any thread.
        activity.runOnUiThread(() -> Snackbar
                .make(activity.findViewById(android.R.id.content), info, Snackbar.LENGTH_LONG)
                .show());
    }

    /**
     * Signs in with the token of a purchase, trying up to five times one second apart.
     */
    public static void signInByPurchase(
            HermesStorage storage, com.android.billingclient.api.Purchase purchase, PurchaseCallback callback) {
        HermesException lastHermesException = null;
        try {
            for (int i = 0; i < 5; i++) {
                try {
                    // The wait comes before every attempt, including the first, so the calling
                    // thread blocks for one to five seconds. An interrupt is swallowed, and the
                    // attempt goes ahead.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                try {
                    // The "token" key is preferred, and "purchaseToken" is the fallback.
                    String token = purchase.getPurchaseToken();
                    Subscription subscription =
                            Hermes.signIn(token, Subscription.PlanType.GooglePlay);
                    storage.setSubscription(subscription, false);

                    // Will notify events OnSuccess.
                    callback.onSuccess(subscription);
                    // The first successful attempt ends the retries.
                    return;
                } catch (HermesException hermesException) {
                    lastHermesException = hermesException;
                    Log.d("Purchase", "signInByPurchase failed", lastHermesException);
                }
            }

            // Will notify events OnError.
            if (lastHermesException != null) {
                callback.onError(lastHermesException.getMessage(), lastHermesException);
            } else {
                callback.onError("expired purchase token", null);
            }

        } catch (Exception exception) {
            // A HermesException goes only to the callback. Any other exception is also recorded in
            // Crashlytics, and the callback then gets an empty message.
            if (!(exception instanceof HermesException)) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
            callback.onError("", exception);
        }
    }

    public static org.threeten.bp.LocalDateTime fromEpochMillis(long epochMillis) {
        org.threeten.bp.Instant instant = org.threeten.bp.Instant.ofEpochMilli(epochMillis);
        org.threeten.bp.ZoneId zone = org.threeten.bp.ZoneId.systemDefault();
        if (instant == null) {
            throw null;
        }
        requireNonNull(instant, "instant");
        requireNonNull(zone, "zone");
        return org.threeten.bp.ZonedDateTime.ofInstant(instant, zone).toLocalDateTime();
    }

    /**
     * Compares two servers by their order value.
     *
     * @param a The first server to compare.
     * @param b The other server to compare.
     * @return -1 if a comes first, 1 if b comes first, 0 if their order values are equal.
     */
    public static int compareByOrder(Server a, Server b) {
        // Servers sort in ascending order value.
        int orderA = a.getPerformance().order;
        int orderB = b.getPerformance().order;
        if (orderA > orderB) {
            return 1;
        } else if (orderA < orderB) {
            return -1;
        }
        return 0;
    }

    public static int compareInts(int x, int y) {
        return x < y ? -1 : x > y ? 1 : 0;
    }

    /**
     * Converts a socket address to hex.
     *
     * @param socketAddress Address to convert.
     * @param forceIpv6     Force conversion to IPv6.
     * @return The hex string representation of the address.
     */
    public static String toHexAddress(InetSocketAddress socketAddress, boolean forceIpv6) {
        StringBuilder result = new StringBuilder();
        byte[] address = socketAddress.getAddress().getAddress();
        // IPv4-mapped IPv6 prefix
        if (forceIpv6 && address.length == 4) {
            result.append("0000");
            result.append("0000");
            result.append("0000");
            result.append("0000");
            result.append("FFFF");
            result.append("0000");
        }
        for (int i = 0; i < address.length / 4; i++) {
            for (int j = 3; j >= 0; j--) {
                result.append(String.format("%02X", address[i * 4 + j]));
            }
        }
        result.append(":");
        int port = socketAddress.getPort();
        return result.append(String.format("%04X", port)).toString();
    }

    /**
     * Finds the UID owner of a connection.
     *
     * @param protocol      Protocol number of the connection (6 for TCP, 17 for UDP).
     * @param localAddress  Address of the device side of the connection.
     * @param targetAddress Address of the remote side of the connection.
     * @param forceHexIpv6  Treat the addresses as IPv6.
     * @return The UID owner, or -1 if it was not found.
     */
    public static int findConnectionUid(int protocol, InetSocketAddress localAddress,
                                        InetSocketAddress targetAddress, boolean forceHexIpv6) {
        // When forceHexIpv6 is set, an IPv4 pair is converted to the mapped form and the tcp6 or
        // udp6 table is read.
        boolean hexIpv6 = localAddress.getAddress() instanceof Inet6Address;
        if (forceHexIpv6) {
            hexIpv6 = true;
        }
        String procUdpPath = null;
        String procTcpPath = null;
        // Each line lists the local and remote addresses in hex; after splitting on spaces
        // (the leading space yields an empty first field) the UID is at index 8.
        if (protocol == 6) {
            procTcpPath = hexIpv6 ? "/proc/net/tcp6" : "/proc/net/tcp";
        } else if (protocol == 17) {
            procUdpPath = hexIpv6 ? "/proc/net/udp6" : "/proc/net/udp";
        }
        // A protocol other than 6 or 17 leaves this null, so no file is read and -1 is returned.
        String procPath = procTcpPath != null ? procTcpPath : procUdpPath;
        String connectionLine = null;
        if (procPath != null) {
            String localHex = toHexAddress(localAddress, hexIpv6);
            String remoteHex = toHexAddress(targetAddress, hexIpv6);
            // The ports are part of both halves, so only a line with this exact local and remote
            // pair matches.
            String search = localHex + " " + remoteHex;
            Scanner scanner = null;
            try {
                scanner = new Scanner(new File(procPath));
                // An empty file throws here; the exception is caught and the result is -1.
                scanner.nextLine(); // Skip header.
                // Find a line in which both local and remote hex addresses are present.
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    if (line.indexOf(search) >= 0) {
                        // We found it.
                        connectionLine = line;
                        break;
                    }
                }
            } catch (Exception ex) {
                // Ignore.
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        // The line was found. Read the UID field.
        if (connectionLine != null) {
            try {
                String[] columns = connectionLine.split(" +");
                // A short line or a non-numeric UID field gives -1.
                if (columns.length >= 9) {
                    return Integer.parseInt(columns[8]);
                }
            } catch (Exception ex) {
                // Ignore.
            }
        }
        return -1;
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : b != null && a.equals(b);
    }

    public static void applyTransition(Activity target, int value) {
        // Other values keep the default transition.
        switch (value) {
            case 1:
                target.overridePendingTransition(R.anim.anim_activity_slide_in_left,
                        R.anim.anim_activity_slide_out_right);
                break;
            case 2:
                target.overridePendingTransition(R.anim.anim_activity_slide_in_left,
                        R.anim.anim_dialog_slide_out_right);
                break;
        }
    }

    /**
     * For example, x = -7 and y = 2 gives (-6) / 2 - 1 = -4. An exact case, x = -6, gives -5 / 2 -
     * 1 = -3.
     */
    public static long floorDivLong(long x, long y) {
        // Rounds towards negative infinity for a positive divisor.
        return x >= 0 ? x / y : (x + 1) / y - 1;
    }

    public static int floorModInt(long x, int y) {
        // The sign of % follows x. Adding y and taking % again moves the result into [0, y) for a
        // positive y, so -7 and 3 give -1, then 2. The cast cannot lose bits because the result is
        // smaller in magnitude than y.
        long longMod = x % y;
        return (int) ((longMod + y) % y);
    }

    public static long floorModLong(long x, long y) {
        return (x % y + y) % y;
    }

    public static void signInWithDefaultAccount(HermesStorage storage, PurchaseCallback callback) {
        try {
            Subscription subscription = Hermes.loginWithToken(MainApplication.hashedId);
            storage.setSubscription(subscription, false);

            // Will notify events OnSuccess.
            final GuideCompletionCallback guideCallback = (GuideCompletionCallback) callback;
            final Activity activity = guideCallback.activity;
            final LoadingDialog finishAction = guideCallback.finishAction;
            // Completion is delivered on the UI thread.
            activity.runOnUiThread(() -> guideCallback.finishGuide(finishAction));

        } catch (Exception exception) {
            if (!(exception instanceof HermesException)) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
            String info = exception.getMessage();
            // Will notify events OnError.
            ((GuideCompletionCallback) callback).onError(info, exception);
        }
    }

    public static void readClipboard(Activity activity, ClipCallback callback) {
        // From Android 10 the clipboard can be read only while the app has focus. The read is
        // therefore posted to the decor view, with lifecycle callbacks registered first.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && activity != null) {
            ClipboardReader reader = new ClipboardReader(activity, callback);
            activity.registerActivityLifecycleCallbacks(new ClipboardLifecycleCallbacks(reader));
            activity.getWindow().getDecorView().post(reader);
        } else {
            ClipboardManager clipboardMan =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip =
                    clipboardMan != null && clipboardMan.hasPrimaryClip() ? clipboardMan.getPrimaryClip() :
                            null;
            // The clip is null when there is no clipboard service or no primary clip.
            callback.onClipReceived(clip);
        }
    }

    public static String formatDateYyyymmdd(long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        StringBuffer buf = new StringBuffer();

        int year = calendar.get(Calendar.YEAR);
        buf.append(year);

        // Calendar.MONTH counts from 0, so index 0 is written as "01". The day and month are
        // padded to two digits, but the year is not padded. The default time zone applies.
        int month = calendar.get(Calendar.MONTH) + 1;

        if (month < 10) {
            buf.append("0");
        }

        buf.append(month);

        int day = calendar.get(Calendar.DATE);
        if (day < 10) {

            buf.append("0");
        }

        buf.append(day);

        return buf.toString();
    }

    public static void showMessage(
            Activity activity, String message, boolean centerTextToast) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        @SuppressLint("ShowToast")
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        if (centerTextToast) {
            new ToastCountdown(2000, 1000, centerTextToast, activity).start();
        }
    }

    public static int multiplyExactInt(int x, int y) {
        // Two ints multiplied as longs never overflow, since the magnitude is at most 2^62, so the
        // range check is exact.
        long r = (long) x * (long) y;

        if (r < Integer.MIN_VALUE || r > Integer.MAX_VALUE) {
            throw new ArithmeticException("Multiplication overflows an int: " + x + " * " + y);
        }
        return (int) r;
    }

    public static long multiplyExactLongInt(long x, int y) {
        // The -1 case is handled here because Long.MIN_VALUE * -1 would pass the division check
        // below. Returning early for 0 also avoids dividing by zero.
        switch (y) {
            case -1:
                if (x == Long.MIN_VALUE) {
                    throw new java.lang.ArithmeticException(
                            "Multiplication overflows a long: " + x + " * " + y);
                }
                return -x;
            case 0:
                return 0;
            case 1:
                return x;
        }

        long total = x * y;
        long u = y;
        if (total / u != x) {
            throw new java.lang.ArithmeticException(
                    "Multiplication overflows a long: " + x + " * " + y);
        }
        return total;
    }

    public static long multiplyExactLong(long x, long y) {
        if (y == 1) {
            return x;
        }

        if (x == 1) {
            return y;
        }

        // This also keeps y nonzero for the division check below.
        if (x == 0 || y == 0) {
            return 0;
        }

        long r = x * y;
        // The division check misses Long.MIN_VALUE * -1, because the result wraps to
        // Long.MIN_VALUE and dividing it by -1 wraps again. The explicit clauses catch that case.
        if (r / y != x
                || (x == Long.MIN_VALUE && y == -1L)
                || (y == Long.MIN_VALUE && x == -1L)) {
            throw new java.lang.ArithmeticException(
                    "Multiplication overflows a long: " + x + " * " + y);
        }
        return r;
    }

    /**
     * Applies the given card action to the cached handler and saves the settings.
     */
    public static void refreshForAction(SettingsCard.CardType action) {
        // With no handler, nothing is applied and nothing is saved.
        if (cachedHandler == null) {
            return;
        }
        // Any handler other than a GuideFeaturesFragment throws ClassCastException here.
        GuideFeaturesFragment featureHandler = (GuideFeaturesFragment) cachedHandler;
        // Dispatches on the declaration order of the card types.
        switch (action.ordinal()) {
            case 0:
                featureHandler.adBlockFeature.getData().applyEnabled();
                break;
            case 1:
                featureHandler.dataControlFeature.getData().applyEnabled();
                break;
            case 2:
                SettingsCard.applyToConfig(featureHandler.appState, action, true);
                break;
            default:
                return;
        }
        // Only handled card types reach this point. Saving runs off the calling thread.
        new Thread(featureHandler::persistSettings).start();
    }

    public static boolean isUnsafeMethod(String method) {
        // The comparison is case-sensitive, so "get" counts as unsafe.
        return !method.equals("GET") && !method.equals("HEAD");
    }

    public static void signInWithToken(
            HermesStorage storage, String code, PurchaseCallback callback) {
        try {

            String username = storage.getSettings().authToken;

            // With no stored username, the device's hashed id is used to log in first. That
            // subscription is stored, then replaced by the one from signUpWithCredentials.
            if (username == null || username.isEmpty()) {
                Subscription loginSubscription = Hermes.loginWithToken(MainApplication.hashedId);
                storage.setSubscription(loginSubscription, false);
            }

            Subscription subscription =
                    Hermes.signUpWithCredentials(username, code);
            storage.setSubscription(subscription, false);

            // Will notify events OnSuccess.
            final GiftCardCallback createAccountCallback = (GiftCardCallback) callback;
            final Activity activity = createAccountCallback.activity;
            final LoadingDialog callbackFinishAction = createAccountCallback.callback;
            // As with the guide, completion runs on the UI thread, and the callback must be a
            // GiftCardCallback.
            activity.runOnUiThread(() -> createAccountCallback.finishRedeem(callbackFinishAction));

        } catch (Exception exception) {
            if (!(exception instanceof HermesException)) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
            String info = exception.getMessage();
            // Will notify events OnError.
            ((GiftCardCallback) callback).onError(info, exception);
        }
    }

    public static String fullUrl(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        // A null second part gives the first part alone. An empty but non-null one still adds a
        // trailing '?'.
        return query != null ? (path + '?' + query) : path;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message + " must not be null");
        }
        return obj;
    }

    public static int addExactInt(int x, int y) {
        int r = x + y;
        // Overflow iff both arguments have the opposite sign of the result
        if (((x ^ r) & (y ^ r)) < 0) {
            throw new ArithmeticException("Addition overflows an int: " + x + " + " + y);
        }
        return r;
    }

    public static long addExactLong(long x, long y) {
        long r = x + y;
        // Overflow iff both arguments have the opposite sign of the result
        if (((x ^ r) & (y ^ r)) < 0) {
            throw new ArithmeticException("Addition overflows a long: " + x + " + " + y);
        }
        return r;
    }

    public static long subtractExactLong(long x, long y) {
        long r = x - y;
        // Overflow iff the arguments have different signs and
        // the sign of the result is different than the sign of x
        if (((x ^ y) & (x ^ r)) < 0) {
            throw new ArithmeticException("Subtraction overflows a long: " + x + " - " + y);
        }
        return r;
    }

    public static int compareLongs(long x, long y) {
        return x < y ? -1 : x > y ? 1 : 0;
    }
}
