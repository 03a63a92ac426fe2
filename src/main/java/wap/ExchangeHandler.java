package wap;

/**
 * A page of the WAP server: fills the response to one request.
 */
public interface ExchangeHandler {
	/**
	 * Writes its output into response instead of returning it.
	 */
	public void handleExchange(WspRequest request, WspResponse response);
}
