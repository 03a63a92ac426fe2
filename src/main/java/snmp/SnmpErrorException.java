/*
 * Carries the error-status and error-index of an SNMP response in a message that names the status.
 * Statuses 0 to 5 appear by name, others as numbers. Status 2 with index 1 ends in "noSuchName:
 * 1".
 */
package snmp;

public final class SnmpErrorException extends SnmpException {

  public int errorStatus;

  public int errorIndex;

  public SnmpErrorException () {
  }

  public SnmpErrorException (Pdu pdu) {
    this("SNMP error in response: ", pdu.errorStatus, pdu.errorIndex);
  }

  private SnmpErrorException (String s, int err, int index) {
    super(s + ' ' +
	    ((err < 0 || err >= ERROR_NAMES.length) ?
	     String.valueOf(err) :
	     ERROR_NAMES[err]) +
	    ": " + String.valueOf(index));
    errorStatus = err;
    errorIndex = index;
  }

  private static String ERROR_NAMES[] = {
    "noError",
    "tooBig",
    "noSuchName",
    "badValue",
    "readOnly",
    "genErr"
  };
}
