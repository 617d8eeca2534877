package app.hermes;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AppUtils {

  /**
   * Copy all bytes from the in stream to out stream.
   */
  public static void copyStream(InputStream is, OutputStream os) throws IOException {
    // Reads until end of stream and writes only the len bytes each read filled. Neither stream is
    // closed or flushed here; that stays with the caller.
    final byte[] buf = new byte[1024];
    int len;
    while ((len = is.read(buf)) != -1) {
      os.write(buf, 0, len);
    }
  }

  /**
   * Format a byte count to numbers with units (KMGTPE).
   */
  public static String formatBytes(long bytes, int precision, String separator, String unit) {
    return formatBytesWithBase(1024L, bytes, precision, separator, unit);
  }

  /**
   * Format a byte count to numbers with units (KMGTPE).
   */
  public static String formatBytesWithBase(long base, long bytes, int precision, String separator, String unit) {
    unit = unit != null ? unit : "";
    separator = separator != null ? separator : "";
    long absBytes = Math.abs(bytes);
    String[] parts;
    // Counts below one base keep the raw number and the bare unit, with no prefix letter and no
    // decimals.
    if (absBytes < base) {
      parts = new String[]{Long.toString(bytes), unit};
    } else {
      long div = base;
      long qBytes = absBytes / base;
      int i;
      // Each pass moves one prefix up. With base 1024 and 3145728 bytes, qBytes starts at 3072,
      // the loop runs once, div becomes 1048576, i is 1, and the prefix is "M".
      for (i = 0; qBytes >= base; i++) {
        div *= base;
        qBytes /= base;
      }
      // Divides the signed value, so negative counts keep their sign. String.format uses the
      // default locale, so the decimal separator can differ between devices.
      double d = ((double) bytes) / div;
      String fmt = "%." + precision + "f";
      parts = new String[]{String.format(fmt, d), "KMGTPE".charAt(i) + unit};
    }
    return parts[0] + separator + parts[1];
  }

  public static String countryFlag(String countryCode) {
    if (countryCode.length() != 2) {
      return countryCode;
    }
    countryCode = countryCode.toUpperCase();
    // Upper-casing can make a string longer for some characters, so the result is cut back to two
    // chars.
    if (countryCode.length() > 2) {
      countryCode = countryCode.substring(0, 2);
    }
    if (countryCode.startsWith("UK")) {
      countryCode = "GB";
    }
    // Each letter A-Z maps to a regional indicator symbol at 0x1F1E6 + (letter - 'A'). For
    // example, 'D' becomes 0x1F1E9.
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    int firstChar = Character.codePointAt(countryCode, 0) - asciiOffset + flagOffset;
    int secondChar = Character.codePointAt(countryCode, 1) - asciiOffset + flagOffset;
    return new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
  }

  public static File externalCacheDir(Context context, boolean forceCacheDirAsFallback) {
    File dir = context.getExternalCacheDir();
    if (dir == null && forceCacheDirAsFallback) {
      dir = context.getCacheDir();
    }
    return dir;
  }

  /**
   * Joins the array based on a delimiter.
   */
  public static String join(String delimiter, String[] array) {
    if (array.length == 0) {
      return "";
    }
    StringBuilder buf = new StringBuilder();
    for (String e : array) {
      buf.append(e).append(delimiter);
    }
    // Removes the trailing delimiter. Null elements are appended as "null".
    return buf.substring(0, buf.length() - delimiter.length());
  }

  /**
   * Parses a string if present, returns Zero if failed to convert or no value.
   */
  public static long parseLongOrZero(String s) {
    // Also returns 0 for non-numeric text and for values outside the long range.
    if (s == null || s.length() == 0) {
      return 0;
    }
    try {
      return Long.parseLong(s);
    } catch (Exception ignored) {
    }
    return 0;
  }

  /**
   * Read all content of the file.
   *
   * <p>This is not suitable for reading large amount content.
   */
  public static String readFile(File file) {
    try {
      // Returns null when the file cannot be opened.
      return readStream(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      Log.d("g", "readAll: ", e);
      return null;
    }
  }

  /**
   * Read all content of the input stream.
   *
   * <p>This method is not suitable for reading large amount content.
   */
  public static String readStream(InputStream inputStream) {
    StringBuilder buf = new StringBuilder();
    // The reader closes the stream. Line breaks come back as "\n" with no trailing newline, an
    // empty stream gives "", and a read error gives null.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
      StandardCharsets.UTF_8))) {
      String str = reader.readLine();
      if (str != null) {
        buf.append(str);
        while ((str = reader.readLine()) != null) {
          buf.append("\n").append(str);
        }
        return buf.toString();
      }
    } catch (IOException e) {
      Log.d("g", "readAll", e);
      return null;
    }
    return buf.toString();
  }

}
