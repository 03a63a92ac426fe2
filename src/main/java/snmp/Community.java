package snmp;

/**
 * Holder for standard SNMP community strings - "public" for read;
 * "private" for write.
 */
public final class Community {

  /**
   * Static and mutable; every new SnmpTarget takes readCommunity as its default.
   */
  public static String readCommunity = "public";

  public static String writeCommunity = "private";
}
