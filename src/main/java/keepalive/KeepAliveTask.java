package keepalive;

public final class KeepAliveTask implements Runnable {

	// Sleeps forever; interruptions and other exceptions are ignored.
	@Override
	public final void run() {
		// Loop has no exit; run() never returns, even when interrupted.
		while (true) {
			try {
				Thread.sleep(3000);
			} catch (Exception e) {}
		}
	}
}
