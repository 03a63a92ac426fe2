package wap;

/**
 * Session data of one WAP client.
 */
final class Session {
	/** Session state: 16 NULL, 17 CONNECTING, 19 CONNECTING2, 20 CONNECTED, 22 RESUMING. */
	byte state= 16;
	long lastActivity;
	/** Send the home page on the first request. */
	boolean sendHome;
	int incomingMru;
	int outgoingMru;
	int maxOutstanding;
	int maxConcurrent;
	byte protocolOptions;

	private static byte nextId= 0;

	/**
	 * Server session id for the Connect reply, one octet of a uintvar (1..127).
	 */
	final byte allocateSessionId() {
		synchronized (Session.class) {
			// Counts 1 to 127 and wraps: 0 gives 1, 127 gives 127 % 127 + 1 = 1, so 0 is never
			// returned.
			nextId= (byte) (nextId % 127 + 1);
			return nextId;
		}
	}
}
