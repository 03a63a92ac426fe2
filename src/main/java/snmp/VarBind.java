package snmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Basic implementation of SNMP variable bindings
 */
public final class VarBind {

    /**
     * Empty constructor.
     */
    public VarBind() {
	super();
    }

    /**
     * Constructor for a variable binding
     *
     * @param oid the object id of the instance
     * @param value the value of the variable (Asn1Value)
     */
    public VarBind(Asn1Value oid, Asn1Value value) {
	super();
	this.oid = oid;
	this.value = value;
    }

    /**
     * Constructor for a variable binding without a value, so NULL will be used
     *
     * @param oid the object id of the instance
     */
    public VarBind(ObjectId oid) {
	this(new Asn1Value(oid));
    }

    private VarBind(Asn1Value oid) {
	super();
	this.oid = oid;
	this.value = Asn1Value.NULL_VALUE;
    }

    public VarBind(Object obj) {
	if (obj instanceof VarBind) {
	    setFields(((VarBind)obj).oid, ((VarBind)obj).value);
	} else if (obj instanceof ObjectId) {
	    setFields(new Asn1Value((ObjectId)obj), Asn1Value.NULL_VALUE);
	} else if (obj instanceof Asn1Value[]) {
	    setFields(((Asn1Value[])obj)[0], ((Asn1Value[])obj)[1]);
	} else if (obj instanceof Asn1Value) {
	    setFields(((Asn1Value)obj), Asn1Value.NULL_VALUE);
	}
    }

    private void setFields(Asn1Value oid, Asn1Value value) {
	this.oid = oid;
	this.value = value;
    }

    /**
     * @return the Asn1Value version of this variable binding
     */
    public final Asn1Value[] getParts() {
	Asn1Value[] vbArray = {oid, value};
	return vbArray;
    }

    /**
     * @return a new Vector of all decoded VarBinds read from the input
     */
    public static Vector<Object>	parseVarBinds(Asn1Value sequence) {
	Vector elements = sequence.getVector();
	Vector result = new Vector();
	Enumeration enumeration = elements.elements();
	
	while(enumeration.hasMoreElements()) {
	Asn1Value element;
	// Each element is an OID-value pair; a pair with fewer than two items throws.
	Vector pair = (element = (Asn1Value)enumeration.nextElement()).getVector();
	 Asn1Value pairValue = (Asn1Value)pair.elementAt(1);
	 decodeValue(pairValue);
	 VarBind varBind = new VarBind((Asn1Value)pair.elementAt(0), pairValue);
	 result.addElement(varBind);
	}

	return result;
    }

    private static void decodeValue(Asn1Value ber) {
	byte[] bytes;
	// Tag 64 is an IP address; four bytes are assumed, and fewer throw.
	if (ber.tag == 64) {
	    //casting per recupero indirizzo IP in formato byte
	    bytes = (byte[]) ber.value;
	    ber.value = unsignedByte(bytes, 0) + "." + unsignedByte(bytes, 1) + "." + unsignedByte(bytes, 2) + "." + unsignedByte(bytes, 3);
	} else if (ber.tag == 65 || ber.tag == 66 || ber.tag == 67) {
	    try {
		bytes = (byte[]) ber.value;
		ber.value = new Long(Asn1Value.decodeInteger(new ByteArrayInputStream(bytes), bytes.length));
	    } catch (IOException e) {
	    }
	}
    }

    private static String unsignedByte(byte[] bytes, int index) {
	int unsigned;
	if ((unsigned = bytes[index]) < 0) {
	    // Java bytes are signed, e.g. -64 becomes 192.
	    unsigned += 256;
	}

	return String.valueOf(unsigned);
    }


    public String toString() {
	return oid.toString() + " = " + value.toString();
    }

    public Asn1Value oid;
    public Asn1Value value;
}
