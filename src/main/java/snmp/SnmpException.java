/*
 * Base checked exception for SNMP failures, optionally carrying a message.
 */
package snmp;

public class SnmpException extends Exception {

  public SnmpException () {
  }

  public SnmpException (String s) {
    super(s);
  }
}
