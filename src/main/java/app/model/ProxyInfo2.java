/*
 * Describes a route choice as an address, a note and a type such as proxy, direct or block, and
 * converts it to and from specs like "type@address - note". parse splits a spec with
 * ADDRESS_PATTERN and toSpec rebuilds it. The shared EMPTY instance means no selection, and
 * isEmpty compares all three fields against it.
 */
package app.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyInfo2 {
  public static final ProxyInfo2 EMPTY = new ProxyInfo2("NULL", null);
  /**
   * Group 1 is an optional type before "@", group 2 the address and group 3 the note after " - ",
   * so "direct@de - home" gives direct, de and home.
   */
  public static final Pattern ADDRESS_PATTERN = Pattern.compile("(?:(\\S+)@)?(\\S+)?(?: - (.+))?");
  public final String address;
  public final String note;
  public final String type;

  public ProxyInfo2(String address, String note) {
    this.address = address;
    this.note = "";
    this.type = "proxy";
  }

  public ProxyInfo2(String address, String note, String type) {
    if (address == null) {
      address = "";
    }
    this.address = address;
    if (note == null) {
      note = "";
    }
    this.note = note;
    // A missing type falls back to "proxy", so a bare spec like "US" parses as proxy@US.
    if (type == null || type.length() == 0) {
      type = "proxy";
    }
    this.type = type;
  }

  public static ProxyInfo2 of(String address) {
    if (address == null || address.length() == 0) {
      return EMPTY;
    }
    return new ProxyInfo2(address, null, "proxy");
  }

  public static ProxyInfo2 parse(String address) {
    if (address == null || address.length() == 0) {
      return EMPTY;
    }
    Matcher ma = ADDRESS_PATTERN.matcher(address);
    if (!ma.matches()) {
      return EMPTY;
    }
    return new ProxyInfo2(ma.group(2), ma.group(3), ma.group(1));
  }

  public CharSequence getLabel() {
    if (isEmpty()) {
      return "\uD83C\uDFC1";
    }
    if (isDirect()) {
      return "\uD83C\uDFAF";
    }
    if (isBlock()) {
      return "\uD83D\uDEB7";
    }
    return Server.displayCountry(address);
  }

  public boolean isAuto() {
    // An empty note counts as automatic selection: toSpec then leaves out the " - note" suffix and
    // toString shows "Auto".
    return note.length() == 0;
  }

  public boolean isBlock() {
    return "block".equals(type);
  }

  public boolean isDirect() {
    return "direct".equals(type);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ProxyInfo2)) {
      return false;
    }
    ProxyInfo2 other = (ProxyInfo2) o;
    return address.equals(other.address) &&
      note.equals(other.note) &&
      type.equals(other.type);
  }

  public boolean isEmpty() {
    return EMPTY.equals(this);
  }

  /**
   * Round-trips with parse: proxy@US with no note gives "proxy@US", and EMPTY gives an empty
   * string.
   */
  public String toSpec() {
    if (isEmpty()) {
      return "";
    }
    if (isAuto()) {
      return type + "@" + address;
    }
    return type + "@" + address + " - " + note;
  }

  @Override
  public String toString() {
    if (isDirect() || isBlock()) {
      switch (type) {
        case "block": {
          return "\uD83D\uDEB7 Block";
        }
        case "direct": {
          return "\uD83C\uDFAF Direct";
        }
        default: {
          return type;
        }
      }
    }
    if (isAuto()) {
      return address + " - Auto";
    }
    return address + " - " + note;
  }

}
