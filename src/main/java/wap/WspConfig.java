package wap;

/**
 * Session data of one WAP client.
 */
final class WspConfig {
	/** Session state: 16 NULL, 17 CONNECTING, 19 CONNECTING2, 20 CONNECTED, 22 RESUMING. */
	byte retryCount= 16;
	long lastActivity;
	/** Send the home page on the first request. */
	boolean connected;
	int incomingMru;
	int outgoingMru;
	int maxOutstanding;
	int maxConcurrent;
	byte version;

	private static byte nextId= 0;

	/**
	 * Server session id for the Connect reply, one octet of a uintvar (1..127).
	 */
	final byte allocateTid() {
		synchronized (WspConfig.class) {
			nextId= (byte) (nextId % 127 + 1);
			return nextId;
		}
	}
}
