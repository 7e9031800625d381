package com.tridium.cloud.util;

import java.io.IOException;

/**
 * An in-memory compressing stream that can be reset and used again for the next payload.
 */
public interface IResettableOutputMemoryStream
{
  void write(byte[] bytes)
    throws IOException;

  /**
   * Finish the compressed data of the current payload.
   */
  void finish()
    throws IOException;

  byte[] toCompressedByteArray();

  /**
   * Discard the current payload and start a new compressed stream.
   */
  void reset()
    throws IOException;

  void close()
    throws IOException;
}
