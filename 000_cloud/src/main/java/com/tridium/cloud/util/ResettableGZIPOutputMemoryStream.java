/*
 * Changes only the format: open wraps the memory in a GZIPOutputStream, so each finished payload
 * is a complete gzip stream with header and trailer.
 */
package com.tridium.cloud.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses payloads in memory with gzip.
 */
public class ResettableGZIPOutputMemoryStream
  extends ResettableDeflaterOutputMemoryStream
{
  public ResettableGZIPOutputMemoryStream()
    throws IOException
  {
  }

  @Override
  protected DeflaterOutputStream open(OutputStream memory)
    throws IOException
  {
    return new GZIPOutputStream(memory);
  }
}
