/*
 * Parses server and provider-rule JSON into a config and indexes its servers by IPv4 address so
 * measured latencies can be recorded by name. parse never returns null: bad JSON or a missing
 * server list gives an empty config with loaded left false. toString uses the same Gson settings,
 * so longs are written as strings.
 */
package app.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains all information about servers and rules.
 */
public class ServerConfig {
  @SerializedName("UpdatedAt")
  public long updatedAt;
  @SerializedName("Servers")
  public List<Server> servers = new ArrayList<>();
  @SerializedName("Rules")
  public List<ProviderInfo> rules = new ArrayList<>();
  @SerializedName("Production")
  public boolean production;
  public transient boolean loaded;
  public transient Map<String, Server> serversByName = new HashMap<>();

  /**
   * Builds the Gson used for the server config: identity field naming, HTML escaping
   * and longs written as strings.
   */
  public static Gson createGson() {
    return new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .setLongSerializationPolicy(LongSerializationPolicy.STRING)
        .create();
  }

  /**
   * Parse the Server info from a Json string.
   */
  public static ServerConfig parse(String json) {
    ServerConfig obj;
    try {
      obj = createGson().fromJson(json, ServerConfig.class);
    } catch (Exception e) {
      obj = new ServerConfig();
    }
    if (obj == null) {
      obj = new ServerConfig();
    }
    // Without a server list the rules are dropped too, so a partial document counts as unloaded.
    if (obj.servers == null) {
      obj.servers = new ArrayList<>();
      obj.rules = new ArrayList<>();
      obj.serversByName = new HashMap<>();
    } else {
      obj.loaded = true;
      obj.serversByName = new HashMap<>();
      for (Server server : obj.servers) {
        // A later server with the same ip4 replaces the earlier one in this map.
        obj.serversByName.put(server.ip4, server);
      }
    }
    if (obj.updatedAt == 0) {
      obj.updatedAt = System.currentTimeMillis();
    }
    return obj;
  }

  public void setLatency(String serverName, long latencyMs) {
    Server server = serversByName.get(serverName);
    if (server == null) {
      return;
    }
    // The name must match a server's ip4; unknown names are ignored, and the value is narrowed to
    // int.
    server.getPerformance().latency = (int) latencyMs;
  }

  @Override
  public String toString() {
    return createGson().toJson(this);
  }
}
