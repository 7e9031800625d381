/*
 * Sends each POST over a fresh HttpURLConnection, with an optional proxy and timeouts, the headers
 * and the body from the writer. It then checks the status and hands the response stream to the
 * reader. One stateless instance is shared through getInstance.
 */
package com.tridium.cloud.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * HttpUtils over HttpURLConnection, so https trusts what the JVM's trust store holds.
 */
public final class StandardHttpUtils
  extends HttpUtils
{
  public static HttpUtils getInstance() { return INSTANCE; }

  private StandardHttpUtils() {}

  @Override
  public <T> T post(String url, String contentType, Map<String, String> headers, long timeout,
                    Optional<Consumer<OutputStream>> body,
                    Optional<Function<InputStream, T>> responseReader,
                    Optional<Proxy> proxy)
    throws IOException
  {
    URL u = new URL(url);
    HttpURLConnection conn = (HttpURLConnection)(proxy.isPresent() ? u.openConnection(proxy.get()) : u.openConnection());
    try
    {
      // A timeout of 0 or -1 leaves the connection's defaults; the same value serves both
      // connecting and reading.
      if (timeout > 0)
      {
        conn.setConnectTimeout((int)timeout);
        conn.setReadTimeout((int)timeout);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", contentType);
      // Applied after Content-Type, so a Content-Type entry in headers replaces it.
      headers.forEach(conn::setRequestProperty);
      conn.setDoOutput(true);
      // The body stream is opened even with no writer, so an empty POST is still sent.
      try (OutputStream out = conn.getOutputStream())
      {
        body.ifPresent(b -> b.accept(out));
      }

      int status = conn.getResponseCode();
      // For example, 204 passes, while 302 or 500 throws with the code and the reason phrase.
      if (status < 200 || status >= 300)
      {
        throw new HttpStatusException(status, conn.getResponseMessage());
      }
      try (InputStream in = conn.getInputStream())
      {
        return responseReader.isPresent() ? responseReader.get().apply(in) : null;
      }
    }
    catch (UncheckedIOException e)
    {
      // The HttpUtils writers and readers wrap IOException in UncheckedIOException; unwrapping
      // gives the caller back the declared checked exception.
      throw e.getCause();
    }
    finally
    {
      conn.disconnect();
    }
  }

  private static final StandardHttpUtils INSTANCE = new StandardHttpUtils();
}
