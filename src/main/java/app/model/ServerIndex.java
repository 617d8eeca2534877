package app.model;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Groups servers by country, and by country then city, into sets sorted with
 * AppUtils.compareByOrder, keeping countries and cities in the order they are first met. With one
 * dns-based pair of maps and one free-or-paid pair, every server is added to four sets in all.
 */
public class ServerIndex {
  // country -> sorted server set
  public final LinkedHashMap<String, TreeSet<Server>> serversByCountry = new LinkedHashMap<>();
  // country -> {city -> sorted server set}
  public final LinkedHashMap<String, LinkedHashMap<String, TreeSet<Server>>> countryCityServers = new LinkedHashMap<>();
  // dns servers are excluded
  // country -> sorted server set
  public final LinkedHashMap<String, TreeSet<Server>> serversByCountryNoCity = new LinkedHashMap<>();
  // country -> {city -> sorted server set}
  // dns servers are excluded
  public final LinkedHashMap<String, LinkedHashMap<String, TreeSet<Server>>> countryCityServersNoCity = new LinkedHashMap<>();

  /**
   * These maps and the paid ones below split servers only on the "free" capability, regardless of
   * dns.
   */
  public final LinkedHashMap<String, TreeSet<Server>> freeServersByCountry = new LinkedHashMap<>();
  public final LinkedHashMap<String, LinkedHashMap<String, TreeSet<Server>>> freeCountryCityServers = new LinkedHashMap<>();

  public final LinkedHashMap<String, TreeSet<Server>> paidServersByCountry = new LinkedHashMap<>();
  public final LinkedHashMap<String, LinkedHashMap<String, TreeSet<Server>>> paidCountryCityServers = new LinkedHashMap<>();

  static {
    new TreeSet<>();
    new LinkedHashMap<>();
  }

  /**
   * Servers are read in list order, which sets the key order of every map; hasCapability runs on
   * each server, so each needs a non-null capabilities string.
   */
  public ServerIndex(String authToken, List<Server> servers) {
    for (Server s : servers) {
      String country = s.countryCode;
      // each server goes into one map of the dns split and one map of the free/paid split
      boolean hasDns = s.dns != null && s.dns.length() != 0;
      LinkedHashMap<String, TreeSet<Server>> serversByCountry;
      LinkedHashMap<String, LinkedHashMap<String, TreeSet<Server>>> countryCityServers;
      // A server with a null or empty dns goes to the NoCity maps instead.
      if (hasDns) {
        serversByCountry = this.serversByCountry;
        countryCityServers = this.countryCityServers;
      } else {
        serversByCountry = this.serversByCountryNoCity;
        countryCityServers = this.countryCityServersNoCity;
      }
      List<Map<String, TreeSet<Server>>> serverSet;
      LinkedHashMap<String, TreeSet<Server>> freeServersByCountry;
      LinkedHashMap<String, LinkedHashMap<String, TreeSet<Server>>> freeCountryCityServers;
      if (s.hasCapability("free")) {
        freeServersByCountry = this.freeServersByCountry;
        freeCountryCityServers = this.freeCountryCityServers;
      } else {
        freeServersByCountry = this.paidServersByCountry;
        freeCountryCityServers = this.paidCountryCityServers;
      }
      serverSet = Arrays.asList(serversByCountry, freeServersByCountry);
      for (Map<String, TreeSet<Server>> map : serverSet) {
        TreeSet<Server> serversByCity = map.get(country);
        if (serversByCity == null) {
          // A TreeSet keeps only one of any servers its comparator ranks equal, so such ties leave
          // a server out of that set.
          serversByCity = new TreeSet<>(AppUtils::compareByOrder);
          map.put(country, serversByCity);
        }
        serversByCity.add(s);
      }
      List<Map<String, LinkedHashMap<String, TreeSet<Server>>>> cityServers =
          new ArrayList<>(Arrays.asList(countryCityServers, freeCountryCityServers));
      for (Map<String, LinkedHashMap<String, TreeSet<Server>>> map : cityServers) {
        LinkedHashMap<String, TreeSet<Server>> servers1 = map.get(country);
        if (servers1 == null) {
          servers1 = new LinkedHashMap<>();
          map.put(country, servers1);
        }
        String city = s.city;
        // Example: a server in "DE", "Berlin" with a dns value and the free capability lands in
        // serversByCountry, freeServersByCountry, countryCityServers["DE"]["Berlin"] and
        // freeCountryCityServers["DE"]["Berlin"].
        TreeSet<Server> serversByCity2 = servers1.get(city);
        if (serversByCity2 == null) {
          serversByCity2 = new TreeSet<>(AppUtils::compareByOrder);
          servers1.put(city, serversByCity2);
        }
        serversByCity2.add(s);
      }
    }
  }
}
