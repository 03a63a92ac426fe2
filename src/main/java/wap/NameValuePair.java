package wap;

/**
 * Simple class to simplify passing aggregate name=value data between methods.
 */
public final class NameValuePair {
	/**
	 * value stays null until the caller sets it.
	 */
	public NameValuePair(String name) {
		this.name= name;
	}
	
	public String name;
	public String value;
}
