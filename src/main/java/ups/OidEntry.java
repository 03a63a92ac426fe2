/*
 * Holds one table row: a name, its dotted OID and the name that follows it.
 */
package ups;

public final class OidEntry {
	String name;
	String oid;
	String nextName;

	public OidEntry(final String name, final String oid,
			final String type, final String nextName) {
		this.name = name;
		this.oid = oid;
		this.nextName = nextName;
	}
}
