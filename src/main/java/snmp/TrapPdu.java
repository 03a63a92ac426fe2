/*
 * parse reads six fields of a trap PDU by position and stores them in public fields: enterprise
 * OID, agent address, generic and specific trap numbers, time stamp and variable bindings.
 */
package snmp;

import java.util.Vector;

/**
 * Protocol data unit (PDU) of an SNMP trap.
 */
public final class TrapPdu {

  public ObjectId enterprise;

  public int[] agentAddress;

  public int genericTrap;

  public int specificTrap;

  public int timeStamp;

  public Vector<VarBind> varBinds = null;

  /**
   * Sets nothing, so TrapPdu() has null enterprise, agentAddress and varBinds and zero numeric
   * fields.
   */
  private TrapPdu (Vector<VarBind> b) {
  }

  public TrapPdu() {
    this(null);
  }

  private TrapPdu (ObjectId enterprise, int[] agentAddress,
	       int genericTrap, int specificTrap, int timeStamp,
	       Object o) {
    this.enterprise = enterprise;
    this.agentAddress = agentAddress;
    this.genericTrap = genericTrap;
    this.specificTrap = specificTrap;
    this.timeStamp = timeStamp;
    varBinds = new Vector<VarBind>();
    // A Vector argument becomes the binding list itself. Any other non-null object is wrapped in
    // one VarBind, and null leaves an empty list.
    if (o != null) {
      if (o instanceof Vector)
	varBinds = (Vector<VarBind>) o;
      else
	varBinds.addElement(new VarBind (o));
    }
  }

  /**
   * Parse an ASN.1 BER value to extract a trap PDU.
   *
   * @param data ASN.1 BER value of PDU sequence
   * @exception SnmpProtocolException if PDU has an invalid format
   */
  public static TrapPdu parse (Asn1Value data) throws SnmpProtocolException {
    try {
      if (!(data.value instanceof Vector))
	throw new SnmpProtocolException("pdu content");
      Vector fields = (Vector) data.value;
      Asn1Value enterprise = (Asn1Value) fields.elementAt(0);
      Asn1Value addr = (Asn1Value) fields.elementAt(1);
      Asn1Value generic = (Asn1Value) fields.elementAt(2);
      Asn1Value specific = (Asn1Value) fields.elementAt(3);
      Asn1Value timeStamp = (Asn1Value) fields.elementAt(4);
      Asn1Value varBinds = (Asn1Value) fields.elementAt(5);
      // The time stamp is a non-INTEGER primitive kept as bytes, which getUnsignedValue reads
      // big-endian as unsigned: 00 FF gives 255. getIpAddress gives null if the address is not raw
      // bytes.
      return new TrapPdu(enterprise.getOid(),
		     addr.getIpAddress(),
		     generic.intValue(),
		     specific.intValue(),
		     timeStamp.getUnsignedValue(),
		     VarBind.parseVarBinds(varBinds));
    } catch (ArrayIndexOutOfBoundsException ex) {}
    // Reached when fewer than six fields make elementAt throw.
    throw new SnmpProtocolException("pdu structure");
  }
}
