/*
 * Runnable that hands one received WSP request to its PDU handler on its own thread.
 */
package wap;

final class RequestTask implements Runnable {
	RequestTask(WspRequest request, PduHandler handler) {
		this.request= request;
		this.handler= handler;
	}
	public final void run() {
		handler.handlePdu(request);
	}
	private WspRequest request;
	private PduHandler handler;
}
