/*
 * Stand-in for the VPN core native library (mobile.Mobile) and its provider's servers behind it
 * (sign-in, subscription, server list, referral data, tunnel). The real library is not served by
 * any registry, so this keeps what it is told in memory and answers from that: accounts it
 * creates from a device id, the tokens it issued, and the small server list in SERVER_PREFS. It
 * moves no traffic and never grants a paid or active subscription: purchase and gift-card sign-in
 * always refuse.
 */
package mobile;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Mobile {
    static final String INVALID_TOKEN = "invalid auth token";

    /** The provider's server list and rules (servers.json beside this file), served as the ServerConfig JSON. */
    static final String SERVER_PREFS = read("servers.json");

    /** Share templates (templates.json beside this file): {0} the referral code, {1} the full name; url is the referral link. */
    static final String SHARE_TEMPLATES = read("templates.json");

    static String read(String name) {
        try (InputStream in = Mobile.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static class Account {
        String authToken;
        String referralCode;
        long createdAt;
        final Map<String, String> fields = new LinkedHashMap<>();

        String toSubscriptionJson() {
            JsonObject o = new JsonObject();
            o.addProperty("authToken", authToken);
            o.addProperty("referralCode", referralCode);
            o.addProperty("fullname", fields.get("fullname"));
            o.addProperty("channel", "Trial");
            // a trial that ended when the account was made: never active, never paid
            o.addProperty("expiryAt", createdAt);
            return o.toString();
        }
    }

    static final Map<String, Account> accountsById = new HashMap<>();
    static final Map<String, Account> accountsByToken = new HashMap<>();
    static final Map<String, Account> accountsByCode = new HashMap<>();

    // settings
    static String appName;
    static String appVersion;
    static String apiKey;
    static String cacheDir;
    static String logTarget;
    static long logLevel;
    static String config;
    static final Map<String, String> env = new HashMap<>();
    static String serverPrefs;
    static String ruleConfig;
    static String ruleServerConfig;

    // tunnel
    static Callback callback;
    static String tunnelConfig;
    static String tunnelServerPrefs;
    static String tunnelToken;
    static boolean started;
    static long tunnelFd = -1;
    static boolean hasNetwork;
    static String networkType;
    static String networkDns;

    private Mobile() {
    }

    public static synchronized boolean ae(String name, String version, String key, String dir) {
        appName = name;
        appVersion = version;
        apiKey = key;
        cacheDir = dir;
        return dir != null && new File(dir).isDirectory();
    }

    public static synchronized void aa(String target) {
        logTarget = target;
    }

    public static synchronized void ab(long level) {
        logLevel = level;
    }

    public static synchronized String ar(String name, String value) {
        if (name == null || name.isEmpty()) {
            return "empty variable name";
        }
        env.put(name, value);
        return "";
    }

    public static synchronized void as(String json) {
        config = json;
    }

    public static synchronized String bf() {
        return appName + "/" + appVersion;
    }

    /** Auth status of the token the tunnel was started with. */
    public static synchronized String ai() {
        return tunnelToken != null && accountsByToken.containsKey(tunnelToken) ? "" : INVALID_TOKEN;
    }

    /** Login with the device's hashed id: finds or creates the account of that id. */
    public static synchronized String ay(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return "missing device id";
        }
        Account account = accountsById.get(deviceId);
        if (account == null) {
            account = new Account();
            account.authToken = hash("token:" + deviceId);
            account.referralCode = hash("referral:" + deviceId).substring(0, 8).toUpperCase();
            account.createdAt = System.currentTimeMillis();
            accountsById.put(deviceId, account);
            accountsByToken.put(account.authToken, account);
            accountsByCode.put(account.referralCode, account);
        }
        return account.toSubscriptionJson();
    }

    /** Subscription of a token it issued. */
    public static synchronized String ax(String token, boolean refresh) {
        Account account = token == null ? null : accountsByToken.get(token);
        return account == null ? INVALID_TOKEN : account.toSubscriptionJson();
    }

    /** Sign-in with a purchase token: no purchase is ever accepted here. */
    public static synchronized String aw(String purchaseToken, String channel) {
        return "purchase not accepted: " + channel + " sign-in is not available";
    }

    /** Redeems a gift-card code: no code is ever accepted here. */
    public static synchronized String bk(String account, String code) {
        return "gift card code not accepted";
    }

    /** Server prefs for a token it issued, "{}" for any other. */
    public static synchronized String ak(String token) {
        if (token == null || !accountsByToken.containsKey(token)) {
            return "{}";
        }
        JsonObject prefs = JsonParser.parseString(SERVER_PREFS).getAsJsonObject();
        prefs.addProperty("UpdatedAt", System.currentTimeMillis());
        return prefs.toString();
    }

    public static synchronized String al(String prefs) {
        serverPrefs = prefs;
        return "";
    }

    public static synchronized boolean ap(String rules, String servers) {
        ruleConfig = rules;
        ruleServerConfig = servers;
        return true;
    }

    /** Stores the given fields on the account of the token. */
    public static synchronized String bh(String token, String paramsJson) {
        Account account = token == null ? null : accountsByToken.get(token);
        if (account == null) {
            return INVALID_TOKEN;
        }
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(paramsJson).getAsJsonObject().entrySet()) {
                account.fields.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (RuntimeException e) {
            return "invalid request: " + e.getMessage();
        }
        return "";
    }

    /** Share templates for the account of the token. */
    public static synchronized String bj(String token) {
        return token != null && accountsByToken.containsKey(token) ? SHARE_TEMPLATES : INVALID_TOKEN;
    }

    /** Referral data of a code it issued. */
    public static synchronized String bi(String token, String code) {
        Account account = code == null ? null : accountsByCode.get(code);
        if (account == null) {
            return "unknown referral code";
        }
        String name = account.fields.get("fullname");
        Map<String, String> data = new LinkedHashMap<>();
        data.put("subject", (name != null ? name : "A friend") + " invited you");
        data.put("content", "Referral code " + account.referralCode);
        return new Gson().toJson(data);
    }

    /** Prepares the tunnel with the callback, config and server prefs. */
    public static synchronized String af(Callback cb, String configJson, String prefsJson, String extra) {
        callback = cb;
        tunnelConfig = configJson;
        tunnelServerPrefs = prefsJson;
        started = false;
        try {
            JsonElement token = JsonParser.parseString(configJson).getAsJsonObject().get("AuthToken");
            tunnelToken = token == null || token.isJsonNull() ? null : token.getAsString();
        } catch (RuntimeException e) {
            tunnelToken = null;
        }
        return tunnelToken != null && accountsByToken.containsKey(tunnelToken) ? "" : INVALID_TOKEN;
    }

    public static synchronized String bg() {
        if (callback == null || !accountsByToken.containsKey(tunnelToken)) {
            return "tunnel is not configured";
        }
        started = true;
        return "";
    }

    /** Takes the tunnel's file descriptor: true when it is an open one. */
    public static synchronized boolean ag(long fd, boolean owned) {
        if (!started || fd < 0 || !new File("/proc/self/fd/" + fd).exists()) {
            return false;
        }
        tunnelFd = fd;
        return true;
    }

    public static synchronized void ah() {
        started = false;
        callback = null;
        tunnelFd = -1;
    }

    public static synchronized void aq(boolean network, String type, String dns) {
        hasNetwork = network;
        networkType = type;
        networkDns = dns;
    }

    /** Whether the server is in its list. */
    public static synchronized boolean bb(String host, String key, String ip, long port) {
        for (JsonElement s : JsonParser.parseString(SERVER_PREFS).getAsJsonObject().getAsJsonArray("Servers")) {
            String ip4 = s.getAsJsonObject().get("Ip4").getAsString();
            if (ip4.equals(ip) || ip4.equals(host)) {
                return true;
            }
        }
        return false;
    }

    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
