/*
 * Holds a server response that Gson builds from a JsonObject: a status flag, story and variant
 * ids, server details and a nested map of web contents. Gson fills the fields by reflection using
 * their SerializedName keys, and a missing key leaves the field at its default value (false, 0 or
 * null). After parsing, the object is read through getters and can be turned back into
 * pretty-printed JSON or into an indented debug text.
 */
package com.fenvalor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MediaJson {

  @SerializedName("status")
  private boolean status;

  @SerializedName("webContents")
  private WebContents webContents;

  @SerializedName("variantId")
  private int variantId;

  @SerializedName("storyId")
  private int storyId;

  @SerializedName("serverIP")
  private String serverIP;

  @SerializedName("serverName")
  private String serverName;

  @SerializedName("responseTime")
  private String responseTime;

  /**
   * The object is printed to a JSON string and parsed again, so a null argument throws
   * NullPointerException at json.toString().
   */
  public static MediaJson fromJson(JsonObject json) {
    Gson gson = new Gson();
    return gson.fromJson(json.toString(), MediaJson.class);
  }

  /**
   * @return the status
   */
  public boolean isStatus() {
    return status;
  }

  /**
   * @return the webContents
   */
  public WebContents getWebContents() {
    return webContents;
  }

  /**
   * @return the variantId
   */
  public int getVariantId() {
    return variantId;
  }

  /**
   * @return the storyId
   */
  public int getStoryId() {
    return storyId;
  }

  /**
   * @return the serverIP
   */
  public String getServerIP() {
    return serverIP;
  }

  /**
   * @return the serverName
   */
  public String getServerName() {
    return serverName;
  }

  /**
   * @return the responseTime
   */
  public String getResponseTime() {
    return responseTime;
  }

  public String toJsonString() {
    // With Gson's default settings, null fields are left out of the output.
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    return gson.toJson(this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("MediaJson{\n");
    sb.append("  status=").append(status).append(",\n");
    sb.append("  webContents={\n");

    // If webContents or its map is null, the output shows only an empty "webContents={ }" block.
    if (webContents != null && webContents.getContents() != null) {
      sb.append("     contents={\n");
      for (Map.Entry<String, Object> entry: webContents.getContents().entrySet()) {
        sb.append("       ").append(entry.getKey()).append("=").append(entry.getValue()).append(",\n");
      }
      sb.append("     },\n");
    }
    sb.append("  },\n");

    sb.append("  variantId=").append(variantId).append(",\n");
    sb.append("  storyId=").append(storyId).append(",\n");
    sb.append("  serverIP='").append(serverIP).append("',\n");
    sb.append("  serverName='").append(serverName).append("',\n");
    sb.append("  responseTime='").append(responseTime).append("'\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Gson fills contents under the JSON key "contents". Because the values are untyped, JSON
   * numbers become Double and nested objects become maps, so {"count":3} is shown as count=3.0.
   */
  public static class WebContents {
    Map<String, Object> contents;


    /**
     * @return the contents
     */
    public Map<String, Object> getContents() {
      return contents;
    }
  }
}
