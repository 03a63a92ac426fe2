package wap;

/**
 * Receiver of the datagrams the WAP server takes in.
 */
interface PduHandler {
	/**
	 * Package-private, so only classes of this package can implement it.
	 */
	public void handlePdu(WspRequest request);
}
