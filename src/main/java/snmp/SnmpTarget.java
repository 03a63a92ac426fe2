/*
 * Describes one SNMP agent: address, UDP port (161 unless given), per-attempt timeouts, maximum
 * message size and community. timeouts starts as this instance's own three-entry array of 3000,
 * and community starts as the read community.
 */
package snmp;

import java.net.InetAddress;

public final class SnmpTarget {

  private int[] defaultTimeouts = { 3000, 3000, 3000 };
  private int defaultMaxSize = 65536;

  public InetAddress address = null;

  public int port = 161;

  public int[] timeouts = defaultTimeouts;

  public int maxSize = defaultMaxSize;

  public String community = Community.readCommunity;

  public SnmpTarget() {
  }

  public SnmpTarget(InetAddress address, int port) {
    this.address = address;
    this.port = port;
  }

  public SnmpTarget(String title, InetAddress address, int port) {
    this.address = address;
    this.port = port;
  }
}
