/*
 * Models an SNMP request or response PDU and converts it to and from the Asn1Value tree. toBer
 * builds a value tagged with the PDU type. Its children are request-id, error-status, error-index
 * and a sequence holding one sequence per variable binding, built from that binding's getParts.
 * fromBer reads those four children by position and passes the last to VarBind.parseVarBinds. The
 * public typed constructor takes a fresh request id from a static counter shared by every
 * instance.
 */
package snmp;

import java.util.Enumeration;
import java.util.Vector;

public final 
class Pdu {
	private int type = 0xa0;

	public int requestId = 0;
	public int errorStatus = 0;
	public int errorIndex = 0;
	public Vector<VarBind> varBinds;

	// local utility-constructor
	private Pdu(int type, int requestId,
		int error_status, int error_index, Vector<Object> varbinds) {

		this.type        = type;
		this.requestId    = requestId;
		this.errorStatus  = error_status;
		this.errorIndex   = error_index;
		
		this.varBinds = new Vector<>();
		this.addVarBinds(varbinds);
	}

	private Pdu(int type, int _nonAsn1) {
		this(type, 0, 0, 0, null);
	}

	public Pdu(int type) {
		this(type, 0);

		// generate the next request-id
		this.requestId = ++Pdu.counter;
	}

	/**
	 * Leaves varBinds null. getVarBinds then returns null, and addVarBinds and toBer need varBinds
	 * set before use.
	 */
	public Pdu() {
		;
	}

	/**
	 * Request ID counter, incremented for each new request.
	 */
	private static int counter = 0;

	final public void addVarBinds(Vector<Object> varbinds) {
		if (null != varbinds) {
			Enumeration<Object> e = varbinds.elements();

			while (e.hasMoreElements()) {
				Object obj = e.nextElement();
				// Null entries are skipped, and every other object is wrapped in its own VarBind.
				if (null != obj) {
					this.varBinds.addElement(new VarBind(obj));
				}
			}
		}
		return;
	}

	final public Asn1Value toBer() {
		Asn1Value varbindv[] = new Asn1Value[this.varBinds.size()];
		for (int n = 0; n < varbindv.length; n++) {
			VarBind v = this.varBinds.elementAt(n);
			varbindv[n] = new Asn1Value(v.getParts());
		}

		Asn1Value[] parts = new Asn1Value[] {
			new Asn1Value(this.requestId),
			new Asn1Value(this.errorStatus),
			new Asn1Value(this.errorIndex),
			new Asn1Value(varbindv),
			};

		return new Asn1Value(this.type, parts);
	}

	final public VarBind[] getVarBinds() {
		if (null == this.varBinds) {
			return null;
		}

		VarBind[] result = new VarBind[this.varBinds.size()];
		// Returns a new array, so resizing or refilling it does not change the vector, though the
		// VarBind objects are shared.
		this.varBinds.copyInto(result);
		return result;
	}

	public static 
	Pdu fromBer(Asn1Value ber) throws snmp.SnmpProtocolException {
		try {
			if (!(ber.value instanceof Vector)) {

				throw new snmp.SnmpProtocolException("pdu content");
			}

			@SuppressWarnings("unchecked")
			Vector<Asn1Value> wrkv = (Vector<Asn1Value>)ber.value;

			// request-id
			Asn1Value  reqId       = wrkv.elementAt(0);

			// error-status
			Asn1Value err_status   = wrkv.elementAt(1);

			// error-index
			Asn1Value err_index    = wrkv.elementAt(2);

			// variable bindings
			Asn1Value varbindList  = wrkv.elementAt(3);

			// The incoming tag becomes the PDU type. Fewer than four children make elementAt throw
			// ArrayIndexOutOfBoundsException, which is reported as a protocol error.
			return new Pdu(ber.tag,
				reqId.intValue(),
				err_status.intValue(),
				err_index.intValue(),
				VarBind.parseVarBinds(varbindList)
				);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new snmp.SnmpProtocolException("pdu structure");
		}
	}
}
