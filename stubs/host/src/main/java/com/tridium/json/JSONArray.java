// Stand-in of the station framework's JSON array: org.json's, giving this package's objects.
package com.tridium.json;

public class JSONArray extends org.json.JSONArray
{
  public JSONArray(String source) { super(source); }

  @Override
  public JSONObject getJSONObject(int index) { return new JSONObject(super.getJSONObject(index).toString()); }
}
