/*
 * Signals BER data whose structure or content doesn't form the expected PDU.
 */
package snmp;

public final class SnmpProtocolException extends SnmpException {

  public SnmpProtocolException () {
  }

  public SnmpProtocolException (String s) {
    super(s);
  }
}
