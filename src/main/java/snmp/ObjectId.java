/*
 * Stores an object identifier as an int array and prints it as dotted text.
 */
package snmp;

import java.util.StringTokenizer;
import java.util.Vector;

public final class ObjectId {

    /*
     * Numeric components of the object identifier.
     */
    public int[] components;

    public ObjectId(Vector<Integer> nums) {
        setComponents(nums);
    }

    public ObjectId(String str) {
        
        Vector<Integer> args = new Vector<Integer>();
        // Tokens are split on space, dot, dash, comma, colon, slash or semicolon. Tokens that are
        // not integers are silently dropped, so "1.3.x.6" yields 1.3.6.
        for (StringTokenizer tokenizer = new StringTokenizer(str, " .-,:/;"); tokenizer.hasMoreTokens();) {
            try {
                String arg = tokenizer.nextToken();
                Integer x = new Integer(arg);
                args.addElement(x);
            } catch (NumberFormatException ex) {
            }
        }

        setComponents(args);
    }

    private ObjectId(int k1, int k2) {
        components = new int[2];
    }

    /**
     * Copies the numbers in order. An empty vector gives a zero-length array, which toString
     * prints as a single dot and Asn1Value.writeOid rejects.
     */
    private void setComponents(Vector<Integer> nums) {
        components = new int[nums.size()];
        for (int i = 0; i < components.length; i++) {
            Integer n = nums.elementAt(i);
            components[i] = n.intValue();
        }
    }

    public int[] getComponents() {
        return components;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (components.length > 0) {
            buf.append(String.valueOf(components[0]));
            for (int i = 1; i < components.length; i++) {
                buf.append(".");
                buf.append(String.valueOf(components[i]));
            }

            return buf.toString();
        } else {
            return ".";
        }
    }

    static {
        new ObjectId(0, 0);
    }
}
