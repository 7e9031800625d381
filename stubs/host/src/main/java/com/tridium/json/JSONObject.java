// Stand-in of the station framework's JSON object: org.json's.
package com.tridium.json;

public class JSONObject extends org.json.JSONObject
{
  public JSONObject() {}

  public JSONObject(String source) { super(source); }
}
