package snmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream used while decoding BER data; reads stop once the
 * remaining byte count reaches zero, a negative count means unlimited.
 */
public final class LimitedInputStream extends InputStream {

  private InputStream source;

  /**
   * Number of bytes remaining.
   */
  public int remaining;

  public LimitedInputStream (InputStream source, int total) {
    this.source = source;
    remaining = total;
  }

  /**
   * Only single-byte reads are overridden; the inherited array reads call this one byte at a time,
   * so they honour the limit too.
   */
  @Override
  public final int read () throws IOException {
    if (remaining == 0)
      return -1;
    if (remaining < 0)
      return source.read();
    remaining--;
    return source.read();
  }
}
