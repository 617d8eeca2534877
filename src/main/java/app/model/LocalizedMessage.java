/*
 * A Gson-mapped message with subject, content, URL template and weight; toString writes it back as
 * JSON.
 */
package app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.MessageFormat;

public class LocalizedMessage {

  @SerializedName("subject")
  public String subject;
  @SerializedName("content")
  public String content;
  @SerializedName("url")
  public String url;
  @SerializedName("weight")
  public float weight;

  /**
   * Treats url as a MessageFormat pattern and fills its {0} slot, so the pattern "a/{0}" with "de"
   * gives "a/de".
   */
  public String format(String param) {
    MessageFormat f = new MessageFormat(this.url);
    return f.format(new Object[]{param});
  }

  @Override
  public String toString() {
    return new Gson().toJson(this);
  }
}
