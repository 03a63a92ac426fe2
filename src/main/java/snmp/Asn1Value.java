/*
 * Holds one ASN.1 BER value as a one-byte tag plus a Java object, and converts between that form
 * and bytes. encode chooses the content encoding from the runtime class of value. Integer and Long
 * become minimal two's-complement integers, String and byte[] become length-prefixed octets, and
 * ObjectId becomes packed sub-identifiers. Vector and Asn1Value[] become constructed sequences
 * whose children are encoded first, so their total length can be written ahead of them. decode
 * reads through a LimitedInputStream whose remaining counter decodeValue and decodeOid narrow to
 * each value's length and then restore. Decoded INTEGERs come back as Long, tag 4 as String, tag 6
 * as ObjectId, constructed values as Vector and other primitives as raw bytes.
 */
package snmp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

public final class Asn1Value {

    public int tag;
    public Object value = null;

    public Asn1Value(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public int intValue() {
        // Truncates the long to int, so an unsigned 32-bit value above Integer.MAX_VALUE comes
        // back negative.
        return (int) longValue();
    }

    private long longValue() {
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        // Any value that is neither Long nor Integer, such as a String or byte[], throws
        // ClassCastException here.
        return ((Integer) value).intValue();
    }

    public int[] getIpAddress() {
        if (value instanceof byte[]) {
            byte addr[] = (byte[]) value;
            int out[] = {0, 0, 0, 0};
            // Reads exactly the first four bytes, so a shorter array throws
            // ArrayIndexOutOfBoundsException. A byte of -64 becomes -64 + 256 = 192.
            for (int i = 0; i < 4; i++) {
                out[i] = addr[i] < 0 ? unsignedByte(addr[i]) : addr[i];
            }
            return out;
        } else {
            return null;
        }
    }

    public int getUnsignedValue() {
        if (value instanceof byte[]) {
            byte buff[] = (byte[]) value;
            int val = 0;
            for (int i = 0; i < buff.length; i++) {
                // Big-endian accumulation: bytes {0x01, 0xFF} give 1, then (1 << 8) + 255 = 511.
                // With more than four bytes, only the last four survive the shifts.
                val = (val << 8) + (buff[i] < 0 ? unsignedByte(buff[i]) : buff[i]);
            }
            return val;
        } else {
            // Non-byte[] values fall back to intValue, so a Long or Integer value also works here.
            return intValue();
        }
    }

    public String getString() {
        return (String) value;
    }

    public Vector<Asn1Value> getVector() {
        return (Vector<Asn1Value>) value;
    }

    public ObjectId getOid() {
        return (ObjectId) value;
    }

    private static int unsignedByte(byte b) {
        // Only called with negative bytes, mapping -128..-1 to 128..255.
        return b + 256;
    }

    /**
     * Writes id in base 128, big-endian, with the high bit set on every byte but the last. For
     * 840, b becomes {0x48, 0x06}, so 0x86 then 0x48 are written. Five bytes hold 35 bits, enough
     * for any non-negative int.
     */
    private static void writeSubId(OutputStream out, int id) throws IOException {
        byte b[] = new byte[5];
        int n = 0;
        while (id != 0) {
            b[n] = (byte) (id & 0x7f);
            id >>= 7;
            ++n;
        }
        for (int i = n - 1; i > 0; i--) {
            out.write(b[i] | 0x80);
        }

        // The lowest group is written last without the continuation bit, which ends the
        // sub-identifier. When id is 0 the loops are skipped and a single 0 byte is written.
        out.write(b[0]);
    }

    /**
     * Lengths below 128 use one byte. Larger ones use 0x80 ORed with the byte count, followed by
     * the big-endian length bytes. For example, 300 becomes 0x82 0x01 0x2C.
     */
    private static void writeLength(OutputStream out, int length) throws IOException {
        if (length < 128) {
            out.write((byte) length);
        } else {
            byte b[] = new byte[4];
            byte size = 0;
            while (length != 0) {
                b[size] = (byte) length;
                length >>= 8;
                ++size;
            }
            out.write(0x80 | size);
            for (int i = size - 1; i >= 0; i--) {
                out.write(b[i]);
            }
        }
    }

    private void encode(OutputStream out) throws IOException {
        // Only the low eight bits of tag are written, so each tag must fit in one byte.
        out.write((byte) tag);
        if (value instanceof Integer) {
            writeInteger(out, intValue());
        } else if (value instanceof Long) {
            writeInteger(out, longValue());
        } else if (value instanceof String) {
            String s = (String) value;
            // The length counts the bytes from getBytes in the default charset, and the writer
            // below uses the same default charset, so the length matches the written bytes.
            writeLength(out, s.getBytes().length);
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(s);
            // close flushes the writer's buffered characters into out. Every caller passes a
            // ByteArrayOutputStream, whose close has no effect, so later writes to the same stream
            // still land.
            writer.close();
        } else if (value instanceof byte[]) {
            byte b[] = (byte[]) value;
            writeLength(out, b.length);
            out.write(b);
        } else if (value instanceof ObjectId) {
            writeOid(out, (ObjectId) value);
        } else if (value instanceof Vector) {
            writeSequence(out, (Vector<Asn1Value>) value);
        } else if (value instanceof Asn1Value[]) {
            writeSequenceArray(out, (Asn1Value[]) value);
        } else if (value == null) {
            // A null value, as in NULL_VALUE, is encoded as a zero length with no content.
            out.write(0);
        } else {
            throw new ClassCastException("invalid content class");
        }
    }

    private static void writeInteger(OutputStream out, long value) throws IOException {
        byte b[] = new byte[8];
        int n = 0;
        // sign is all ones for negative values and 0 otherwise. signExtBits is the top bit that
        // the last written byte must carry for the encoding to be minimal.
        long sign = ((value < 0) ? -1 : 0);
        long signExtBits = sign & 0x80;
        n = 0;
        // The loop stops once the unwritten part is pure sign extension and the top byte's high
        // bit already shows the sign. For 128 it writes 0x80, continues because that bit reads as
        // negative, and then adds 0x00, giving length 2 and bytes 00 80. For -1 it stops after one
        // 0xFF. For 0 the n == 0 test forces one 0x00 byte.
        while (n == 0 || (value != sign || (b[n - 1] & 0x80) != signExtBits)) {
            b[n] = (byte) (value & 0xFF);
            value >>= 8;
            ++n;
        }

        // n is at most 8, so it always fits the short length form.
        out.write(n);
        for (int i = n - 1; i >= 0; i--) {
            out.write(b[i]);
        }
    }

    private static void writeOid(OutputStream out, ObjectId oid) throws IOException {
        int comps[] = oid.getComponents();
        if (comps.length < 2) {
            throw new IllegalArgumentException("OID has less than 2 numbers");
        }
        int value = comps[0] * 40 + comps[1];
        // The sub-identifiers are buffered first because their total byte length must precede
        // them.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeSubId(bos, value);
        for (int i = 2; i < comps.length; i++) {
            int n = comps[i];
            writeSubId(bos, n);
        }

        byte subids[] = bos.toByteArray();
        writeLength(out, subids.length);
        out.write(subids);
    }

    private static void writeSequence(OutputStream out, Vector<Asn1Value> data) throws IOException {
        int length = 0;
        // Each child is encoded into its own buffer so the definite length of the whole sequence
        // is known before any child is written. An empty vector writes length 0.
        Vector<ByteArrayOutputStream> bin = new Vector<ByteArrayOutputStream>();
        Asn1Value child;
        for (Enumeration<Asn1Value> e = data.elements(); e.hasMoreElements(); ) {
            child = e.nextElement();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            child.encode(bos);
            bin.addElement(bos);
            length += bos.size();
        }

        writeLength(out, length);
        ByteArrayOutputStream element;
        // Each buffer is written in the loop's update step, right after it is fetched, so children
        // come out in vector order.
        for (Enumeration<ByteArrayOutputStream> e = bin.elements(); e.hasMoreElements(); out.write(element.toByteArray())) {
            element = e.nextElement();
        }

    }

    /**
     * Same two-pass scheme as writeSequence, used for sequences built from arrays, as toBer and
     * the array constructor do.
     */
    private static void writeSequenceArray(OutputStream out, Asn1Value data[]) throws IOException {
        ByteArrayOutputStream bin[] = new ByteArrayOutputStream[data.length];
        int length = 0;
        for (int i = 0; i < data.length; i++) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            data[i].encode(bos);
            bin[i] = bos;
            length += bos.size();
        }

        writeLength(out, length);
        for (int i = 0; i < data.length; i++) {
            out.write(bin[i].toByteArray());
        }

    }

    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only IOException is swallowed. The ClassCastException and IllegalArgumentException
        // thrown during encoding still reach the caller.
        try {
            encode(bos);
        } catch (IOException ie) {
        }
        return bos.toByteArray();
    }

    public static Asn1Value decode(InputStream source) throws IOException {
        // A remaining count of -1 means no limit until a constructed value narrows it.
        LimitedInputStream stream = new LimitedInputStream(source, -1);
        return decodeValue(stream);
    }

    private static Asn1Value decodeValue(LimitedInputStream stream) throws IOException {
        int b;
        if ((b = stream.read()) < 0) {
            throw new EOFException("Asn1Value: decode: EOF in identifier");
        }
        int tag = b;
        // The whole first byte is kept as the tag, so only single-byte tags are supported. Bit
        // 0x20 marks a constructed value.
        boolean isConstructed = (b & 0x20) != 0;
        if (!isConstructed) {
            int length = decodeLength(stream);
	    
            // INTEGER
            if (tag == 2) {
                // INTEGER is always stored as Long, so intValue and longValue take the Long branch
                // for decoded values.
                return new Asn1Value(tag, new Long(decodeInteger(stream, length)));
            }
            // OBJECT IDENTIFIER
            if (tag == 6) {
                return new Asn1Value(tag, decodeOid(stream, length));
            }

            // An indefinite length is rejected for every primitive except INTEGER and OBJECT
            // IDENTIFIER, which are handled above.
            if (length < 0) {
                throw new EOFException("Asn1Value: decode: invalid length in primitive value");
            }
            byte bval[] = readPrimitive(stream, length);
            // OCTET STRING
            if (tag == 4)
			{
                // Tag 4 is turned into text with the default charset. Other primitives, such as
                // NULL or application types, stay raw bytes for getUnsignedValue or getIpAddress.
                return new Asn1Value(tag, new String(bval));
            }else{
				return new Asn1Value(tag, bval);
			}
        } else {
	
		//length of the whole sequence
            int length = decodeLength(stream);
			
		
            Vector<Asn1Value> vec = new Vector<Asn1Value>();
            if (length < 0) {
                Asn1Value child;
                // For an indefinite length, children are read until one with tag 0 arrives. The
                // end-of-contents bytes 00 00 decode that way and are not added.
                while ((child = decodeValue(stream)).tag != 0) {
                    vec.addElement(child);
                }
            } else {
		
		
                // For a definite length, the outer budget is saved and this value's length becomes
                // the budget, so child decoding stops at its end. Afterwards the outer budget is
                // restored minus this length. An unlimited outer budget of -1 becomes -1 - length
                // and so stays negative, which still means unlimited.
                int origRemaining = stream.remaining;
                stream.remaining = length;
                while (stream.remaining > 0) {
                    vec.addElement(decodeValue(stream));
                }
                stream.remaining = origRemaining - length;
            }
            return new Asn1Value(tag, vec);
        }
    }

    private static byte[] readPrimitive(InputStream in, int length) throws IOException {
        // Reads in chunks of at most 1024 bytes. A length of 0 skips the loop and returns an empty
        // array.
        byte buf[] = new byte[Math.min(length, 1024)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
        int left = length;
        while (left > 0) {
            int n = in.read(buf, 0, Math.min(left, buf.length));
            if (n <= 0) {
                throw new EOFException("Asn1Value: decode: EOF in primitive value");
            }
            bos.write(buf, 0, n);
            left -= n;
        }
        return bos.toByteArray();
    }

    private static int decodeLength(InputStream in) throws IOException {
        int byte1 = in.read();
        // 0x80 signals an indefinite length, returned as -1.
        if (byte1 == 128) {
            return -1;
        }
        // At end of stream read returns -1, which is passed back unchanged, so callers see it as
        // an indefinite length.
        if (byte1 < 128) {
            return byte1;
        }
        int nbytes = byte1 & 0x7f;
        int rc = 0;
        for (; nbytes > 0; --nbytes) {
            int next = in.read();
            if (next < 0) {
                throw new EOFException("Asn1Value: decode: EOF in length");
            }
            // Long form, big-endian: 0x82 0x01 0x2C gives (1 << 8) + 0x2C = 300. More than four
            // length bytes overflow the int.
            rc = (rc << 8) + next;
        }

        return rc;
    }

    public static long decodeInteger(InputStream in, int length) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Asn1Value: decode: EOF in integer");
        }
        long rc = 0;
        // A set high bit in the first byte starts rc at -1, so the value is sign-extended.
        boolean negative = (b & 0x80) != 0;
        if (negative) {
            rc = -1;
        }
        // The update step shifts in the byte read by the body. For bytes FF 7F with length 2, rc
        // goes -1 to -1 to (-1 << 8) | 0x7F = -129.
        for (rc = rc << 8 | b; --length > 0; rc = rc << 8 | b) {
            b = in.read();
            if (b < 0) {
                throw new EOFException("Asn1Value: decode: EOF in integer");
            }
        }

        return rc;
    }

    private static ObjectId decodeOid(LimitedInputStream in, int length) throws IOException {
        Vector<Integer> vec = new Vector<Integer>();
        int origRemaining = in.remaining;
        // Narrows the stream to the OID's content length, as decodeValue does for sequences, so
        // the loop below stops at the OID's end.
        in.remaining = length;
        int first = decodeSubId(in);
        // Reverses the 40 * first + second packing: 43 gives 1 and 3.
        vec.addElement(first / 40);
        vec.addElement(first % 40);
        while (in.remaining > 0) {
            vec.addElement(decodeSubId(in));
        }
        in.remaining = origRemaining - length;
        return new ObjectId(vec);
    }

    private static int decodeSubId(InputStream in) throws IOException {
        int rc = 0;
        boolean more;
        do {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("Asn1Value: decode: EOF in tag integer");
            }
            more = (b & 0x80) != 0;
            // Inverse of writeSubId: bytes 86 48 give 6, then (6 << 7) + 72 = 840.
            rc = (rc << 7) + (b & 0x7f);
        } while (more);
        return rc;
    }

    /**
     * Tag 5 with no content, encoded as 05 00.
     */
    public static final Asn1Value NULL_VALUE = new Asn1Value(5, null);
    /**
     * Tag 2, INTEGER.
     */
    public Asn1Value(long n) {
        tag = 2;
        value = new Long(n);
    }

    /**
     * Tag 4, OCTET STRING.
     */
    public Asn1Value(String str) {
        tag = 4;
        value = str;
    }

    /**
     * Tag 6, OBJECT IDENTIFIER.
     */
    public Asn1Value(ObjectId oid) {
        tag = 6;
        value = oid;
    }

    /**
     * Tag 48 (0x30) is a constructed SEQUENCE. The array form is encoded by writeSequenceArray,
     * but decoding always yields a Vector, so getVector works only on decoded or Vector-built
     * values.
     */
    public Asn1Value(Asn1Value data[]) {
        tag = 48;
        value = data;
    }

}
