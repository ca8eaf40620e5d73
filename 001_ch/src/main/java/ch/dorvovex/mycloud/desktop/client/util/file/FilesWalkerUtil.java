/*
 * Turns every entry below a subdirectory of a file store's sync root into a "local file created"
 * event, as if the whole tree had just appeared. The public method validates the root and
 * subdirectory, walks the tree with an anonymous visitor that fills a list, then copies the list
 * into a set ordered by LocalFileEventFirstPathLengthComparator. A Spring listener stores the
 * latest suspend event, and the timing logs use it so that scans overlapping a system sleep are
 * not reported as slow.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SystemWasSuspendedEvent;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.comparator.LocalFileEventFirstPathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class FilesWalkerUtil {

	private static final Logger LOG = LoggerFactory.getLogger(FilesWalkerUtil.class);

	private final PathFactory pathFactory;
	private final FileUtils fileUtils;
	private final FileNameUtils fileNameUtils;

	/**
	 * Set by the first summary logged from the slow or first-run branch, so later quick scans skip
	 * that branch's info log.
	 */
	private volatile boolean firstScanWasLogged;
	/**
	 * Only the most recent suspension is kept; it is written under the monitor and read without
	 * it, which volatile makes visible.
	 */
	private volatile SystemWasSuspendedEvent lastSystemWasSuspendedEvent;

	@Autowired
	public FilesWalkerUtil(PathFactory pathFactory, FileUtils fileUtils, FileNameUtils fileNameUtils) {
		this.pathFactory = pathFactory;
		this.fileUtils = fileUtils;
		this.fileNameUtils = fileNameUtils;
	}

	/**
	 * Each new event replaces the previous one, so wasSystemSleeping can only recognise the latest
	 * sleep period.
	 */
	@EventListener(SystemWasSuspendedEvent.class)
	public synchronized void onSystemWasSuspendedEvent(SystemWasSuspendedEvent systemWasSuspendedEvent) {
		lastSystemWasSuspendedEvent = systemWasSuspendedEvent;
	}

	/**
	 * The subdirectory itself yields no event. Each directory below it yields one with size 0, and
	 * each file one with its size, both with the last-modified time in milliseconds. A missing
	 * subdirectory gives an empty set, but unchecked errors about the sync root propagate.
	 */
	public SortedSet<LocalFileEvent> createOneLocalFileCreatedEventForEachChildren(FileStore fileStore, AbsoluteSyncPath subDirectory, RelativeSyncPath tempDirectoryRelativePath) throws IOException {

		AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();

		try {
			validate(syncDirectory, subDirectory);
		} catch (NoSuchFileException e) {
			return Collections.emptySortedSet();
		}

		long startTime = System.currentTimeMillis();

		final List<LocalFileEvent> createdFileEvents = new ArrayList<>();
		final Path subDirectoryAsJavaPath = subDirectory.asJavaPath();

		try {
			Files.walkFileTree(subDirectoryAsJavaPath, new SimpleFileVisitor<Path>() {
			    @Override
			    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes basicFileAttributes) {
			    	if (dir.equals(subDirectoryAsJavaPath)) {
			    		return FileVisitResult.CONTINUE;
					}
			    	AbsoluteSyncPath absolutePath = pathFactory.createDirectoryFromFileSystemPath(dir);
					// Directories whose name cannot exist in the Win32 namespace are pruned
					// together with everything below them.
					if (absolutePath.isInvalidInWin32NameSpace()) {
						return FileVisitResult.SKIP_SUBTREE;
					}
			    	RelativeSyncPath relativePath = pathFactory.getRelativePath(absolutePath);
			    	// Files are not tested against the temp directory; they are only reached
			    	// through directories that passed this test.
			    	if (isInTempDirectory(relativePath, tempDirectoryRelativePath)) {
			    		return FileVisitResult.SKIP_SUBTREE;
					}

					// Symbolic links to directories are not followed and get no event.
					boolean isSymbolicLink = fileNameUtils.isSymbolicLink(basicFileAttributes);
					if (isSymbolicLink) {
						return FileVisitResult.SKIP_SUBTREE;
					}

					createdFileEvents.add(LocalFileEvent.localFileCreatedEventNoWait(fileStore, relativePath, 0L, basicFileAttributes.lastModifiedTime().toMillis()));
					return FileVisitResult.CONTINUE;
			    }
			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes basicFileAttributes) {
					AbsoluteSyncPath absolutePath = pathFactory.createFileFromFileSystemPath(file);
					if (absolutePath.isInvalidInWin32NameSpace()) {
						return FileVisitResult.CONTINUE; // skip this file
					}

			        boolean isSymbolicLink = fileNameUtils.isSymbolicLink(basicFileAttributes);
					if (isSymbolicLink) {
			    		// For a file entry, SKIP_SUBTREE acts like CONTINUE, so the link just gets
			    		// no event.
			    		return FileVisitResult.SKIP_SUBTREE;
					}
			    	RelativeSyncPath relativePath = getRelativePath(syncDirectory, absolutePath);
			    	createdFileEvents.add(LocalFileEvent.localFileCreatedEventNoWait(fileStore, relativePath, basicFileAttributes.size(),
							basicFileAttributes.lastModifiedTime().toMillis()));
					return FileVisitResult.CONTINUE;
			    }
			    @Override
			    public FileVisitResult visitFileFailed(Path file, IOException e) {
			    	// An entry deleted between listing and reading is skipped without logging. Any
			    	// other failure is logged and skipped too, so one unreadable entry does not
			    	// abort the scan.
			    	if (e instanceof NoSuchFileException) {
			    		return FileVisitResult.CONTINUE;
					}
			    	LOG.warn("Silently ignore/skip this (probably) locked file/directory: {}, exception: {}, {}", file, e.getClass(), e.getMessage());
			    	return FileVisitResult.CONTINUE;
			    }
			});
		} catch (FileSystemException e) {
			// Caught before its supertype IOException so it is logged at warn rather than error;
			// both are rethrown. SimpleFileVisitor's default postVisitDirectory rethrows errors
			// met while listing a directory, so these can still end the walk.
			LOG.warn("FileSystemException", e);
			throw e;
		} catch (IOException e) {
			LOG.error("IOException", e);
			throw e;
		}

		long endTimeOfScan = System.currentTimeMillis();
		// Integer division floors to whole seconds: 10,999 ms gives 10 and no warning, while
		// 11,000 ms gives 11 and one.
		long secondsToScan = (endTimeOfScan - startTime) / 1000;
		// Only the two endpoints are tested against the stored sleep period, so a sleep that
		// starts and ends wholly inside the scan is not detected.
		boolean wasSystemSleepingDuringScan = wasSystemSleeping(startTime) || wasSystemSleeping(endTimeOfScan);
		if (!wasSystemSleepingDuringScan) {
			if (secondsToScan > 10) {
				LOG.warn("FilesWalkerUtil took {} seconds to scan directory tree. Directory: {}, started: {}, scan-ended: {}, number of events: {}",
						secondsToScan, subDirectory, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTimeOfScan), createdFileEvents.size());
			}
		}

		// A TreeSet keeps only the first of any events the comparator judges equal, so both order
		// and de-duplication depend on that comparator.
		SortedSet<LocalFileEvent> createdFileEventsSortedSet = new TreeSet<>(new LocalFileEventFirstPathLengthComparator());
		createdFileEventsSortedSet.addAll(createdFileEvents);

		long endTimeOfScanAndSort = System.currentTimeMillis();
		long secondsToScanAndSort = (endTimeOfScanAndSort - startTime) / 1000;
		boolean wasSystemSleepingDuringScanAndSort = wasSystemSleeping(startTime) || wasSystemSleeping(endTimeOfScanAndSort);
		if (!wasSystemSleepingDuringScanAndSort) {
			if (secondsToScanAndSort > 10) {
				// A slow scan also marks the summary as logged, so the info branch below fires at
				// most once, and only if no slow scan came first.
				firstScanWasLogged = true;
				LOG.warn("FilesWalkerUtil took {} seconds to scan directory tree and {} seconds to scan directory tree and create sorted events set. Directory: {}, started: {}, scan-ended: {}, scan-and-sort-ended: {}, number of events: {}",
						secondsToScan, secondsToScanAndSort, subDirectory, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTimeOfScan),
						Instant.ofEpochMilli(endTimeOfScanAndSort), createdFileEventsSortedSet.size());
			} else if (!firstScanWasLogged) {
				firstScanWasLogged = true;
				LOG.info("FilesWalkerUtil took {} seconds to scan directory tree and {} seconds to scan directory tree and create sorted events set. Directory: {}, started: {}, scan-ended: {}, scan-and-sort-ended: {}, number of events: {}",
						secondsToScan, secondsToScanAndSort, subDirectory, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTimeOfScan),
						Instant.ofEpochMilli(endTimeOfScanAndSort), createdFileEventsSortedSet.size());
			}
		}

		// Logged at info after every scan, including scans that overlapped a sleep.
		LOG.info("FilesWalkerUtil took {} seconds to scan directory tree and {} seconds to scan directory tree and create sorted events set. Directory: {}, started: {}, scan-ended: {}, scan-and-sort-ended: {}, number of events: {}",
				secondsToScan, secondsToScanAndSort, subDirectory, Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTimeOfScan),
				Instant.ofEpochMilli(endTimeOfScanAndSort), createdFileEventsSortedSet.size());

		return createdFileEventsSortedSet;
	}

	private void validate(AbsoluteSyncPath syncDirectory, AbsoluteSyncPath subDirectory) throws NoSuchFileException {

		if (!fileUtils.existsOnSystem(syncDirectory)) {
			// This exception is not declared, so it is unchecked and passes the caller's
			// NoSuchFileException handler.
			throw new SyncDirectoryNotFoundException("SyncDirectory was not found: " + subDirectory);
		}
		if (!fileUtils.existsAsDirectoryOnSystem(syncDirectory)) {
			throw new IllegalStateException("SyncDirectory is not a directory: " + subDirectory);
		}
		if (!fileUtils.existsOnSystem(subDirectory)) {
			LOG.info("SubDirectory does not exist: {}", subDirectory);
			throw new NoSuchFileException("SubDirectory does not exist: " + subDirectory);
		}
		if (!fileUtils.existsAsDirectoryOnSystem(subDirectory)) {
			throw new NoSuchFileException("SubDirectory is not a directory: " + subDirectory);
		}
		// Checked last, so a subdirectory outside the root that is also missing yields an empty
		// result instead of this error.
		boolean isSubDirectory = subDirectory.isChildOf(syncDirectory);
		if (!isSubDirectory) {
			throw new IllegalStateException("SubDirectory under the SyncDirectory is not in a parent/child relation. SyncDirectory: " + syncDirectory +
					", subDirectory: " + subDirectory);
		}
	}

	private RelativeSyncPath getRelativePath(AbsoluteSyncPath syncDirectoryPath, AbsoluteSyncPath file) {
		return syncDirectoryPath.relativize(file);
	}

	private boolean isInTempDirectory(RelativeSyncPath fileRelativePath, RelativeSyncPath tempDirectoryRelativePath) {
		return fileRelativePath.isChildOf(tempDirectoryRelativePath);
	}

	/**
	 * False until a suspension has been seen; after that, the stored event decides whether the
	 * timestamp falls in its sleep period.
	 */
	private boolean wasSystemSleeping(long timestamp) {
		return lastSystemWasSuspendedEvent != null && lastSystemWasSuspendedEvent.isTimestampWithinSleepPeriod(timestamp);
	}

}
