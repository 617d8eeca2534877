package app.hermes;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;

import app.model.LocalizedMessage;
import app.model.ServerConfig;
import app.model.Subscription;
import app.model.VpnConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import mobile.Mobile;

import org.json.JSONObject;

/**
 * The type Hermes
 */
public class Hermes {
    /**
     * Set only after a fully successful init. Any early return leaves it false, so the next call
     * retries.
     */
    public static boolean initialized = false;

    /**
     * Get the core versions
     *
     * @return the core version
     */
    public static String getCoreVersion() {
        return Mobile.ai();
    }

    /**
     * Fetch asset for URL
     *
     * @param url the url
     * @return the string of asset content
     */
    public static String fetchAssetForUrl(String token, String url) {
        // Only the last path segment is passed on, e.g. path "/a/b/list.json" yields "list.json".
        // Any failure, including a URI without a path, is returned as the exception text instead
        // of thrown.
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            return Mobile.bi(token, path.substring(path.lastIndexOf("/") + 1));
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Check subscription
     *
     * @param token the token
     * @return the subscription
     * @throws HermesException the hermes exception
     */
    public static Subscription checkSubscription(String token) throws HermesException {
        // Empty tokens are rejected before the native call.
        if (token == null || token.isEmpty()) {
            throw new HermesException("invalid auth token");
        }

        String ret = Mobile.ax(token, true);
        Log.d("d", "checkSubscription: ret = " + ret);
        return Subscription.parse(ret, token);
    }

    public static boolean deployAssets(Context context, File base) {
        AssetManager mgr = context.getAssets();
        try {
            // If the local asset.version matches the bundled one, nothing is copied. If it is
            // missing, all bundled files are copied.
            File version = new File(base, "asset.version");

            if (version.exists()) {
                String localVer = AppUtils.readFile(version);
                String bundleVer = AppUtils.readStream(
                        mgr.open(String.format("%s/%s", "incognito", "asset.version"))
                );

                if (bundleVer == null) {
                    Log.d("d", "deployAssets: read from asset.version failed");
                    return false;
                }

                if (bundleVer.equals(localVer)) {
                    return true;
                }
            }

            // Each file is written to a .tmp sibling and then renamed, so a failed copy never
            // replaces an existing file. The first failure returns false, and files already copied
            // stay in place, but the local asset.version goes, so the next call deploys again.
            String[] files = mgr.list("incognito");
            for (int i=0; i<files.length; i++) {
                String file = files[i];
                Log.d("d", "deployAssets: found " + file);

                try {
                    String tmpName = file + ".tmp";
                    File tmp = new File(base, tmpName);

                    try (InputStream stream = mgr.open(String.format("%s/%s", "incognito", file));
                         FileOutputStream out = new FileOutputStream(tmp)) {
                        AppUtils.copyStream(stream, out);
                    }

                    if (!tmp.renameTo(new File(base, file))) {
                        Log.d("d", String.format("deployAssets: rename %s to %s failed.", tmpName, file));
                        version.delete();
                        return false;
                    }
                } catch (IOException e) {
                    Log.d("d", "deployAssets: ", e);
                    version.delete();
                    return false;
                }
            }
        } catch (Exception e) {
            Log.d("d", "deployAssets: ", e);
            return false;
        }
        return true;
    }

    public static boolean downloadAssets(File base, String name, String userAgent, boolean useGzipped) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (
                    useGzipped
                            ? new URL("https://downloads.vendor.example/static/dl/" + name + ".gz")
                            : new URL("https://downloads.vendor.example/static/dl/" + name)
            ).openConnection();

            connection.setRequestProperty("User-Agent", userAgent);
            // Setting Accept-Encoding by hand turns off HttpURLConnection's transparent
            // decompression. The body is therefore unzipped below only when Content-Encoding says
            // gzip.
            if (!useGzipped) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }

            // Any status other than 200 counts as failure, and nothing is written.
            if (connection.getResponseCode() != 200) {
                return false;
            }

            String tmpName = name + ".tmp";
            File tmp = new File(base, tmpName);

            // .gz downloads are always unzipped.
            try (InputStream stream = (useGzipped || "gzip".equals(connection.getContentEncoding())) ?
                    new GZIPInputStream(connection.getInputStream()) :
                    connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                AppUtils.copyStream(stream, out);
            }

            // Temp file then rename, so readers never see a half-written asset.
            if (!tmp.renameTo(new File(base, name))) {
                Log.d("d", String.format("downloadAssets: rename %s to %s failed.", tmpName, name));
                return false;
            }

            return true;
        } catch (IOException e) {
            Log.d("d", "downloadAssets: " + name, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Fetch referral templates
     *
     * @param token the auth token
     * @return the localized message list
     * @throws HermesException the hermes exception
     */
    public static LocalizedMessage[] fetchReferralTemplates(String token) throws HermesException {
        try {
            // Any failure, including JSON that doesn't match LocalizedMessage[], surfaces as
            // HermesException.
            String templates = Mobile.bj(token);
            return new Gson().fromJson(templates, LocalizedMessage[].class);
        } catch (Exception e) {
            throw new HermesException("invalid response", e);
        }
    }

    /**
     * Parse server prefrence
     *
     * @param token the auth token
     * @return the server config
     */
    public static ServerConfig parseServerPrefs(String token) {
        String ret = Mobile.ak(token);
        // Results of two characters or fewer, such as "{}", mean no usable config.
        if (ret.length() <= 2) {
            return null;
        }

        return ServerConfig.parse(ret);
    }

    /**
     * Init
     *
     * @param context the context
     * @param appName the app name
     * @param apiKey the api key
     * @param appVersion the app version
     */
    public static synchronized boolean init(
            Context context,
            String appName,
            String apiKey,
            String appVersion) {
        // synchronized together with this flag makes repeated or concurrent calls run setup only
        // once.
        if (initialized) {
            return true;
        }

        // Directories must exist first because the next call receives cacheDir's path.
        VpnConfig.initDirs(context);
        if (!Mobile.ae(
                appName,
                appVersion,
                apiKey,
                VpnConfig.cacheDir.getAbsolutePath()
        )) {
            return false;
        }

        File assetDir = VpnConfig.assetDir;
        // The geo database download runs in the background and is not awaited, so init can return
        // true before it finishes.
        new Thread(() -> downloadGeoDatabase(assetDir)).start();
        if (!deployAssets(context, VpnConfig.assetDir)) {
            return false;
        }

        File cacheDir = AppUtils.externalCacheDir(context, true);
        if (cacheDir != null) {
            try {
                // Deletes .log files at least 7 days old: 7 × 24 × 3600 × 1000 = 604800000 ms.
                // Cleanup errors are ignored.
                File[] files = cacheDir.listFiles((file) ->
                        file.isFile() &&
                        file.getName().endsWith(".log") &&
                        System.currentTimeMillis() - file.lastModified() >= 604800000 // 7 days
                );

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
            }
        }

        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);

            // 1L keeps the math in long, since 2 × 1024³ = 2147483648 exceeds int range. Up to 1
            // GiB free gets the stricter profile, up to 2 GiB the lighter one, and more gets none.
            // Failures here don't fail init.
            if (mi.availMem <= 1L * 1024 * 1024 * 1024) {
                setHermesEnv("HERMES", "lowmem=1=kcp=0");
                Log.d("d", "init: enable low memory profile G1");
            } else if (mi.availMem <= 2L * 1024 * 1024 * 1024) {
                setHermesEnv("HERMES", "lowmem=1");
                Log.d("d", "init: enable low memory profile G2");
            }
        } catch (Exception ex) {
            Log.d("d", "init: ", ex);
        }

        initialized = true;
        return true;
    }

    public static void downloadGeoDatabase(File base) {
        final String userAgent = Mobile.bf();
        final String[] files = new String[]{"GeoLite2-Country.mmdb"};

        // Only missing files are fetched, and an existing file is never refreshed. The .gz copy is
        // tried first, then the plain one, whose result is ignored.
        for (int i = 0; i < files.length; ++i) {
            String name = files[i];
            File file = new File(base, name);

            if (!file.exists()) {
                if (!downloadAssets(base, name, userAgent, true)) {
                    downloadAssets(base, name, userAgent, false);
                }
            }
        }
    }

    /**
     * Sign up with credentials
     *
     * @param email the email address
     * @param password the password
     * @return the subscription
     * @throws HermesException the hermes exception
     */
    public static Subscription signUpWithCredentials(String email, String password) throws HermesException {
        String ret = Mobile.bk(email, password);
        try {
            return Subscription.parse(ret, email);
        } catch (Exception ex) {
            // A HermesException from parsing is passed on unchanged. Any other failure uses the
            // raw response as the message.
            if (ex instanceof HermesException) {
                HermesException hex = (HermesException) ex;
                throw hex;
            }

            throw new HermesException(ret);
        }
    }

    /**
     * Set hermes env variable
     *
     * @param env the env
     * @param val the val
     * @return the bool
     */
    public static boolean setHermesEnv(String env, String val) {
        String err = Mobile.ar(env, val);
        // A null or empty error string means success.
        if (err != null && err.length() > 0) {
            Log.d("d", "setHermesEnv: " + env + " = " + val + ", err: " + err);
            return false;
        }

        return true;
    }

    /**
     * Set log level
     *
     * @param level the level
     */
    public static void setLogLevel(int level) {
        Mobile.ab(level);
    }

    /**
     * Set config
     *
     * @param conf the conf
     */
    public static void setConfig(JSONObject conf) {
        Mobile.as(conf.toString());
    }

    /**
     * Set server preferences
     *
     * @param serverPrefs the server prefs
     * @return the bool
     */
    public static boolean setServerPrefs(ServerConfig serverPrefs) {
        // Only loaded production configs are sent. Anything else returns false without the native
        // call.
        if (!serverPrefs.loaded || !serverPrefs.production) {
            return false;
        }
        String err = Mobile.al(serverPrefs.toString());
        if (err != null && err.length() > 0) {
            Log.d("d", "setServerPrefs: " + err);
            return false;
        }

        return true;
    }

    /**
     * Latency listener
     * */
    public interface LatencyListener {
        /**
         * On latency updated
         * @param address the ip address
         * @param millis millis
         * @param reachable is reachable
         * @param isTcp is tcp
         * */
        void onLatencyUpdated(String address, long millis, boolean reachable, boolean isTcp);
    }

    /**
     * Sign in
     *
     * @param extra the extra
     * @param type the type
     * @return the subscription
     * @throws HermesException the hermes exception
     */
    public static Subscription signIn(String extra, Subscription.PlanType type) throws HermesException {
        String ret = Mobile.aw(extra, type.label);
        try {
            return Subscription.parse(ret, null);
        } catch (Exception ex) {
            Log.d("d", "signIn: ret = " + ret);
            // Same error handling as signUpWithCredentials.
            if (ex instanceof HermesException) {
                HermesException hex = (HermesException) ex;
                throw hex;
            }

            throw new HermesException(ret);
        }
    }

    /**
     * Connect
     *
     * @param host the host
     * @param key the key
     * @param ip the ip
     * @param port the port
     * @return the bool
     */
    public static boolean connect(String host, String key, String ip, int port) {
        return Mobile.bb(host, key, ip, port);
    }

    /**
     * Login with token
     *
     * @param extra the extra
     * @return the subscription
     * @throws HermesException the hermes exception
     */
    public static Subscription loginWithToken(String extra) throws HermesException {
        String ret = Mobile.ay(extra);
        try {
            return Subscription.parse(ret, null);
        } catch (Exception ex) {
            if (ex instanceof HermesException) {
                HermesException hex = (HermesException) ex;
                throw hex;
            }

            throw new HermesException(ret);
        }
    }

    /**
     * Send request
     *
     * @param token the auth token
     * @return the string
     */
    public static String sendRequest(String token, Map<String, String> params) {
        return Mobile.bh(token, new Gson().toJson(params));
    }

    /**
     * Apply settings
     *
     * @param ruleConfig the rule config
     * @param serverConfig the server config
     * @return the bool
     */
    public static boolean applySettings(VpnConfig.RuleConfig ruleConfig, ServerConfig serverConfig) {
        // A null serverConfig is passed on as null rather than as text.
        return Mobile.ap(ruleConfig.toString(), serverConfig != null ? serverConfig.toString() : null);
    }
}
