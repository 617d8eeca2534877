package app.model;

import android.content.Context;

import app.hermes.Hermes;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Holds the tunnel, DNS, proxy and rule settings serialized as JSON, built either from defaults or
 * by parsing a stored string. initDirs records the app's cache and private asset directories in
 * static fields, and defaults reads assetDir for the GeoIP path, so initDirs has to run first. The
 * nested RuleConfig keeps its rules in insertion-ordered collections and stores the default server
 * as a ProxyInfo2 spec string.
 */
public class VpnConfig {

  @SerializedName("AuthToken")
  public String authToken;

  @SerializedName("RuleConfig")
  public RuleConfig ruleConfig = new RuleConfig();

  @SerializedName("NameServer")
  public String nameServer;
  @SerializedName("TunGw")
  public String tunGateway;
  @SerializedName("TunIP")
  public String tunAddress;
  @SerializedName("TunDns")
  public String tunDns;
  @SerializedName("FakeIPMin")
  public String fakeIpMin;
  @SerializedName("FakeIPMax")
  public String fakeIpMax;
  @SerializedName("HttpProxyServerAddr")
  public String httpProxyAddress;
  @SerializedName("ProxyToken")
  public String proxyToken;
  @SerializedName("GeoIPFile")
  public String geoIpFile;

  /**
   * Static, so Gson neither writes nor reads these; every config shares them.
   */
  public static File cacheDir;
  public static File assetDir;

  public static File initDirs(Context context) {
    cacheDir = context.getCacheDir();
    // getDir creates the private "asset" directory when it does not exist yet.
    assetDir = context.getDir("asset", Context.MODE_PRIVATE);
    return cacheDir;
  }

  public static VpnConfig defaults() {
    VpnConfig config = new VpnConfig();
    config.tunGateway = "198.18.1.1";
    config.tunAddress = "198.18.1.2";
    config.tunDns = "1.0.0.1";
    config.fakeIpMin = "198.18.1.10";
    config.fakeIpMax = "198.18.1.254";
    config.httpProxyAddress = "127.0.0.1:2046";
    config.authToken = "";
    config.proxyToken = "";
    config.nameServer = "";
    // With assetDir still null the File has no parent, so the path resolves against the working
    // directory instead of the asset directory.
    config.geoIpFile = new File(assetDir, "GeoLite2-Country.mmdb").getAbsolutePath();
    config.ruleConfig = new RuleConfig();
    config.ruleConfig.blockingRules = new LinkedHashSet<>();
    config.ruleConfig.directRules = new LinkedHashSet<>();
    config.ruleConfig.splitRules = new LinkedHashMap<>();
    config.ruleConfig.prioritizedRules = new LinkedHashMap<>();
    config.ruleConfig.defaultServerLocation = "US";
    config.ruleConfig.blockBackgroundApp = false;
    return config;
  }

  /**
   * Parses the string into config object.
   *
   * @param value JsonString to parse.
   */
  public static VpnConfig fromJson(String value) {
    try {
      // Malformed JSON falls back to defaults, while Gson returns null for a null or empty string,
      // which reaches the caller unchanged.
      return new Gson().fromJson(value, VpnConfig.class);
    } catch (Exception e) {
      return VpnConfig.defaults();
    }
  }

  public String getAuthToken() {
    return authToken;
  }

  public RuleConfig getRuleConfig() {
    return this.ruleConfig;
  }

  @Override
  public String toString() {
    Gson gson = new Gson();
    RuleConfig config = this.ruleConfig;
    // Serializing has a side effect: the legacy processNameBlocking flag is folded into
    // blockBackgroundApp on the stored RuleConfig, and it stays set afterwards.
    if (config.processNameBlocking) {
      config.blockBackgroundApp = true;
    }
    return gson.toJson(this);
  }

  public static class RuleConfig {
    @SerializedName("BlockingRules")
    public LinkedHashSet<String> blockingRules = new LinkedHashSet<>();
    @SerializedName("DirectRules")
    public LinkedHashSet<String> directRules = new LinkedHashSet<>();
    @SerializedName("SplitRules")
    public LinkedHashMap<String, String> splitRules = new LinkedHashMap<>();
    @SerializedName("PrioritizedRules")
    public LinkedHashMap<String, String> prioritizedRules = new LinkedHashMap<>();
    @SerializedName("DefaultServerLocation")
    public String defaultServerLocation;
    @SerializedName("BlockBackgroundApp")
    public boolean blockBackgroundApp;
    @SerializedName("ProcessNameBlocking")
    @Deprecated
    public boolean processNameBlocking;
    @SerializedName("TrustedBackgroundApps")
    public LinkedHashSet<String> trustedBackgroundApps = new LinkedHashSet<>();
    @SerializedName("HermesServerConfig")
    public String hermesServerConfig;

    /**
     * Add blocking rule.
     */
    public void addBlockingRule(String rulesSpec) {
      blockingRules.add(rulesSpec);
    }

    public ProxyInfo2 getDefaultServer() {
      // A null or empty location parses to ProxyInfo2.EMPTY; the default "US" parses to type
      // proxy, address US and an empty note.
      return ProxyInfo2.parse(defaultServerLocation);
    }

    public void applyServerConfig(ServerConfig serverList) {
      Hermes.applySettings(this, serverList);
    }

    /**
     * Stores the spec form, so proxy@US with no note is kept as "proxy@US", and EMPTY sets the
     * location to an empty string.
     */
    public void setDefaultServer(ProxyInfo2 info) {
      String spec = info.toSpec();
      if (defaultServerLocation == null || !defaultServerLocation.equals(spec)) {
        defaultServerLocation = spec;
      }
    }

    @Override
    public String toString() {
      Gson gson = new Gson();
      if (processNameBlocking) {
        blockBackgroundApp = true;
      }
      return gson.toJson(this);
    }
  }
}
