/*
 * Splits a JWT at its dots, decodes the first two parts from Base64url as UTF-8 JSON, and copies
 * the header's alg and the listed claims into fields read by getters. Any failure, such as a null
 * token, fewer than two parts, or bad Base64 or JSON, is logged at FINE. Fields set before the
 * failure keep their values and the rest stay null.
 */
package com.tridium.cloud.client.sentience.util;

import com.tridium.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * The fields of a JWT bearer token: the algorithm from its header, the rest from its claims. A
 * token that cannot be read leaves them all null.
 */
public class BearerTokenInfo
{
  public BearerTokenInfo(String jwt)
  {
    try
    {
      String[] parts = jwt.split("\\.");
      JSONObject header = new JSONObject(decode(parts[0]));
      JSONObject claims = new JSONObject(decode(parts[1]));
      // An absent claim gives null rather than an empty string.
      algorithm = header.optString("alg", null);
      systemId = claims.optString("systemId", null);
      systemType = claims.optString("systemType", null);
      issuer = claims.optString("iss", null);
      audience = claims.optString("aud", null);
      // nbf and exp are seconds since the epoch and BAbsTime.make takes milliseconds, so an exp of
      // 3600 becomes 3600000.
      notBefore = claims.has("nbf") ? BAbsTime.make(claims.getLong("nbf") * 1000L) : null;
      expirationTime = claims.has("exp") ? BAbsTime.make(claims.getLong("exp") * 1000L) : null;
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "Cannot read bearer token", e);
    }
  }

  private static String decode(String part)
  {
    // The URL decoder accepts parts without = padding, which is how JWT parts are written.
    return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
  }

  public String getAlgorithm() { return algorithm; }

  public String getSystemId() { return systemId; }

  public String getSystemType() { return systemType; }

  public String getIssuer() { return issuer; }

  public String getAudience() { return audience; }

  public BAbsTime getNotBefore() { return notBefore; }

  public BAbsTime getExpirationTime() { return expirationTime; }

  private String algorithm;
  private String systemId;
  private String systemType;
  private String issuer;
  private String audience;
  private BAbsTime notBefore;
  private BAbsTime expirationTime;

  private static final Logger log = Logger.getLogger("cloud.connector.sentience");
}
