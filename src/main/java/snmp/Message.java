/*
 * Encodes and decodes SNMPv1 messages as an ASN.1 sequence of version, community and a PDU. A
 * message holds its community and either a request/response Pdu or a TrapPdu, chosen by the
 * constructor used. toBer encodes the pdu field. fromBer and fromBerTrap run the same structural
 * checks and differ only in how the third element is decoded. Each missing or invalid part becomes
 * an SnmpProtocolException named after that part.
 */
package snmp;

import java.util.Vector;

// Costruisce il pacchetto di richieste snmp ed effettua il parsing dei pacchetti di risposta

public final class Message {

    private String community;
    public Pdu pdu;
    public TrapPdu trapPdu;
    /**
     * Shared version element; SNMPv1 is encoded as integer 0, and the parsers reject any other
     * value.
     */
    private static Asn1Value zero = new Asn1Value(0L);

    public Message(String community, Pdu pdu) {
        this.community = community;
        this.pdu = pdu;
    }

    public Message() {
    }

    public Message(String community, TrapPdu trapPdu) {
        this.community = community;
        this.trapPdu= trapPdu;
    }


    /**
     * Builds the sequence version, community, PDU in that order, matching the positions 0, 1 and 2
     * that fromBer reads.
     */
    public final Asn1Value toBer() {

        Asn1Value[] packets = {zero, new Asn1Value(community), pdu.toBer()};
        Asn1Value asn1 = new Asn1Value(packets);
        return asn1;
    }



    // parsing di un messaggio con Pdu

    public static Message fromBer(Asn1Value ber) throws SnmpProtocolException {
        // Only a constructed value, decoded into a Vector, can be a message; a primitive top-level
        // value is rejected.
        if (!(ber.value instanceof Vector)) {
            throw new SnmpProtocolException("message");
        }
        else {
            Vector items = (Vector) ber.value;
            Asn1Value version;
            // controllo versione
            try {
                // Vector.elementAt throws ArrayIndexOutOfBoundsException past the end, so an empty
                // sequence becomes a protocol error named after the missing field.
                version = (Asn1Value) items.elementAt(0);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new SnmpProtocolException("version");
            }

            if (version.intValue() != 0) {
                //versione non valida (non v1)
                throw new SnmpProtocolException("illegal version");
            }
            else {
                //recupero della community
                Asn1Value community;
                try {
                    community = (Asn1Value) items.elementAt(1);
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new SnmpProtocolException("community");
                }

                Asn1Value pduValue;

                try {
                    pduValue = (Asn1Value) items.elementAt(2);
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new SnmpProtocolException("pdu missing");
                }

                // The community element is read as a string, and the PDU element is passed to
                // Pdu.fromBer for decoding.
                return new Message(community.getString(), Pdu.fromBer(pduValue));
            }
        }
    }

    // parsing di un messaggio con TrapPdu
    public static Message fromBerTrap(Asn1Value ber) throws SnmpProtocolException {
        // Same checks as fromBer; only the last step differs, decoding element 2 with
        // TrapPdu.parse and using the trap constructor, which leaves pdu null.
        if (!(ber.value instanceof Vector)) {
            throw new SnmpProtocolException("message");
        }
        else {
            Vector items = (Vector) ber.value;
            Asn1Value version;
            // controllo versione
            try {
                version = (Asn1Value) items.elementAt(0);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new SnmpProtocolException("version");
            }

            if (version.intValue() != 0) {
                //versione non valida (non v1)
                throw new SnmpProtocolException("illegal version");
            }
            else {
                //recupero della community
                Asn1Value community;
                try {
                    community = (Asn1Value) items.elementAt(1);
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new SnmpProtocolException("community");
                }

                Asn1Value pduValue;

                try {
                    pduValue = (Asn1Value) items.elementAt(2);
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new SnmpProtocolException("pdu missing");
                }

                return new Message(community.getString(), TrapPdu.parse(pduValue));
            }
        }
    }


}
