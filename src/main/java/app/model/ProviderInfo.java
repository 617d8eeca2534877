/*
 * A Gson-mapped provider description whose JSON keys are capitalized, as in "Name" and
 * "ServerCapability"; every field is a plain string, and toString writes the object back as JSON.
 */
package app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ProviderInfo {

  @SerializedName("Name")
  public String name;
  @SerializedName("Desc")
  public String description;
  @SerializedName("Icon")
  public String icon;
  @SerializedName("Title")
  public String title;
  @SerializedName("Url")
  public String url;
  @SerializedName("Updated")
  public String updated;
  @SerializedName("ServerCapability")
  public String serverCapability;

  @Override
  public String toString() {
    return new Gson().toJson(this);
  }
}
