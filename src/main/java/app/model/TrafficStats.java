package app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A Gson-mapped snapshot of traffic statistics in which every figure, including duration, volumes,
 * speeds and request counts, arrives as a preformatted string; toString writes the object back as
 * JSON.
 */
public class TrafficStats {
  @SerializedName("Duration")
  public String duration;
  @SerializedName("UpVolume")
  public String uploadVolume;
  @SerializedName("DlVolume")
  public String downloadVolume;
  @SerializedName("UpSpeed")
  public String uploadSpeed;
  @SerializedName("DlSpeed")
  public String downloadSpeed;
  @SerializedName("ProxyReq")
  public String proxyRequests;
  @SerializedName("DirectReq")
  public String directRequests;
  @SerializedName("BlockedReq")
  public String blockedRequests;
  @SerializedName("SavedDlVolume")
  public String savedDownloadVolume;

  /**
   * Blocked request counts keyed by category, held as strings; Gson leaves this null when the JSON
   * has no such key.
   */
  @SerializedName("CategoryBlockedReq")
  public Map<String, String> categoryBlockedRequests;

  @SerializedName("DebugInfo")
  public Map<String, String> debugInfo;

  @Override
  public String toString() {
    return new Gson().toJson(this);
  }
}
