package com.tridium.cloud.util;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * HTTP requests to the cloud.
 */
public abstract class HttpUtils
{
  /**
   * Post a request.
   *
   * @param url the URL
   * @param contentType the request's content type
   * @param headers more request headers
   * @param timeout the connect and read timeout in ms, or -1 for none
   * @param body writes the request body, if any
   * @param responseReader reads the response body, if wanted
   * @param proxy the proxy to go through, if any
   * @return what the reader made of the response, or null without a reader
   * @throws HttpStatusException for an answer other than 2xx
   */
  public abstract <T> T post(String url, String contentType, Map<String, String> headers, long timeout,
                             Optional<Consumer<OutputStream>> body,
                             Optional<Function<InputStream, T>> responseReader,
                             Optional<Proxy> proxy)
    throws IOException, HttpStatusException;

  public static Consumer<OutputStream> fromStringToOutputStreamFunc(String s)
  {
    return out -> {
      try
      {
        out.write(s.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    };
  }

  public static JSONObject fromInputStreamToJsonObject(InputStream in)
  {
    return new JSONObject(readString(in));
  }

  public static JSONArray fromInputStreamToJsonArray(InputStream in)
  {
    return new JSONArray(readString(in));
  }

  public static Map<String, String> makeAuthHeaderMap(String bearerToken)
  {
    return Map.of("Authorization", "Bearer " + bearerToken);
  }

  private static String readString(InputStream in)
  {
    try
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }
}
