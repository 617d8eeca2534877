package app.model;

import app.hermes.AppUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A Gson-mapped server record with addresses, location, capabilities and performance data, plus
 * static helpers that turn a country code into a display name or flag emoji. Capabilities are
 * split into a cached set on first use, and getPerformance creates the performance object when the
 * JSON lacked one.
 */
public class Server {
  @SerializedName("Ip4")
  public String ip4;
  @SerializedName("Ip6")
  public String ip6;
  @SerializedName("CountryCode")
  public String countryCode;
  // comma separated list of server capabilities list.
  @SerializedName("Capabilities")
  public String capabilities;
  @SerializedName("City")
  public String city;
  @SerializedName("Dns")
  public String dns;
  @SerializedName("ExtraData")
  public String extraData;
  @SerializedName("Performance")
  public Performance performance;
  // Indexed string set of capabilities.
  public transient Set<String> capabilitySet;

  /**
   * Convert country code to name.
   */
  public static String countryName(String countryCode) {
    if ("\uD83D\uDE80".equals(countryCode)) {
      return "Local Network";
    }
    try {
      return new Locale("", countryCode).getDisplayName(Locale.getDefault());
    } catch (Exception ignored) {
    }
    return countryCode;
  }

  /**
   * Display the country code as flag emoji.
   */
  public static String displayCountry(String code) {
    if (code == null || code.length() == 0) {
      return "";
    }
    char c = code.charAt(0);
    // Only codes starting with an ASCII letter go to countryFlag, which turns a two-letter code
    // such as "us" into two regional indicator symbols and returns longer or shorter codes
    // unchanged.
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
      return AppUtils.countryFlag(code);
    }
    return code;
  }

  public Performance getPerformance() {
    if (performance == null) {
      performance = new Performance();
    }
    return performance;
  }

  public boolean hasCapability(String capability) {
    if (capabilitySet == null) {
      // The split does no trimming, so "free, paid" yields " paid"; the set is built once and
      // ignores later changes to capabilities.
      capabilitySet = new HashSet<>(Arrays.asList(capabilities.split(",")));
    }
    return capabilitySet.contains(capability);
  }

  @Override
  public String toString() {
    return new Gson().toJson(this);
  }

  public static class Performance {
    @SerializedName("latency")
    public int latency = 5000;
    /**
     * Sort position of the server in its lists (AppUtils.compareByOrder).
     */
    @SerializedName("order")
    public int order;
  }

}
