package ch.dorvovex.mycloud.desktop.client.photouploader.responses;

/**
 * Terminator helper class to check during scheduling, that executor is not terminated or canceled.
 */
public class PhotoManagerExecutorServiceTerminator {

	/**
	 * Flag to define an executor is canceled.
	 */
	private boolean isCancelled = false;

	/**
	 * Flag to define an executor is terminated.
	 */
	private boolean isTerminated = false;

	public boolean isCancelled() {
		return isCancelled;
	}

	public void setCancelled(final boolean cancelled) {
		isCancelled = cancelled;
	}

	public boolean isTerminated() {
		return isTerminated;
	}

	public void setTerminated(final boolean terminated) {
		isTerminated = terminated;
	}
}
