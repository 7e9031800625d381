// Stand-in of the station framework's JSON writer: org.json's.
package com.tridium.json;

public class JSONWriter extends org.json.JSONWriter
{
  public JSONWriter(Appendable out) { super(out); }
}
