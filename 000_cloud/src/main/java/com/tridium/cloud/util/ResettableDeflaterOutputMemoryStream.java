/*
 * Keeps one compressed payload at a time in memory: writes pass through the deflater into a
 * ByteArrayOutputStream, and finish completes the format. reset swaps in a fresh deflater over the
 * emptied memory, and open picks the format.
 */
package com.tridium.cloud.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses payloads in memory with deflate (zlib format).
 */
public class ResettableDeflaterOutputMemoryStream
  implements IResettableOutputMemoryStream
{
  public ResettableDeflaterOutputMemoryStream()
    throws IOException
  {
    // open runs from the constructor, so a subclass override runs before that subclass's own
    // fields are initialised.
    out = open(bytes);
  }

  /**
   * Open the compressing stream over the given memory.
   */
  protected DeflaterOutputStream open(OutputStream memory)
    throws IOException
  {
    return new DeflaterOutputStream(memory);
  }

  @Override
  public void write(byte[] b)
    throws IOException
  {
    out.write(b);
  }

  @Override
  public void finish()
    throws IOException
  {
    out.finish();
  }

  @Override
  public byte[] toCompressedByteArray()
  {
    return bytes.toByteArray();
  }

  @Override
  public void reset()
    throws IOException
  {
    // Closing the old deflater also closes the ByteArrayOutputStream, which has no effect on it,
    // so the same memory is reused.
    out.close();
    bytes.reset();
    out = open(bytes);
  }

  @Override
  public void close()
    throws IOException
  {
    out.close();
  }

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private DeflaterOutputStream out;
}
