package ch.dorvovex.mycloud.desktop.client.util.file;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;

import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Also reports the progress of a transfer the user sees: on each periodic check in which bytes
 * were read, it publishes the ongoing event of the activity's type. The transferred amount counts
 * from the activity's offset, so a resumed or segmented transfer reports its place in the whole
 * file. Deletes and renames have no progress event.
 */
public class ForegroundInputStreamThroughputLoggerDecorator extends InputStreamThroughputLoggerDecorator {

	private final ApplicationEventPublisher applicationEventPublisher;
	/**
	 * Volatile and set last: the monitor thread starts in the super constructor, so it may run
	 * before this is set, and once it sees the activity it also sees the publisher.
	 */
	private volatile Activity activity;
	/**
	 * Only used by the monitor thread.
	 */
	private long numberOfReadBytesLastPublished;

	public ForegroundInputStreamThroughputLoggerDecorator(ApplicationEventPublisher applicationEventPublisher, Activity activity, String name,
			InputStream inputStream, HttpRequestBase httpRequestBase) {
		super(name, inputStream, httpRequestBase);
		this.applicationEventPublisher = applicationEventPublisher;
		this.activity = activity;
	}

	@Override
	protected void additionalCheck() {
		// Read once into a local, so the null check and every use below see the same activity.
		Activity activity = this.activity;
		long numberOfReadBytes = getNumberOfReadBytes();
		// Publishes nothing when no new bytes were read since the last event, so a stalled
		// transfer sends no repeated progress.
		if (activity == null || numberOfReadBytes == numberOfReadBytesLastPublished) {
			return;
		}
		// Recorded before publishing. If publishing throws, the next check sees the same count and
		// does not retry it.
		numberOfReadBytesLastPublished = numberOfReadBytes;
		// For example, resuming at offset 1000 after reading 500 bytes reports 1500 of getSize().
		long alreadyTransferred = activity.getOffset() + numberOfReadBytes;
		switch (activity.getType()) {
			case UPLOAD:
				applicationEventPublisher.publishUploadOngoing(activity.getRelativePath(), activity.getFileStore(), activity.getSize(), alreadyTransferred);
				break;
			case DOWNLOAD:
				applicationEventPublisher.publishDownloadOngoing(activity.getRelativePath(), activity.getFileStore(), activity.getSize(), alreadyTransferred);
				break;
			case MEDIA_UPLOAD:
				applicationEventPublisher.publishMediaUploadOngoing(activity.getRelativePath(), activity.getFileStore(), activity.getSize(), alreadyTransferred);
				break;
			default:
				break;
		}
	}
}
