/*
 * Checks and prepares a sync folder before it is registered. check() first requires the folder's
 * last name to be "myCloud". It then calls four DirectoryChecker steps in a fixed order and
 * returns the first result that is not OK. Only when all four pass is the absolute path string
 * handed to FileStoreFactory, so a failed step never registers the folder.
 */
package ch.dorvovex.mycloud.desktop.client.directorychecker.sync;

import ch.dorvovex.mycloud.desktop.client.directorychecker.DirectoryCheckResult;
import ch.dorvovex.mycloud.desktop.client.directorychecker.DirectoryChecker;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncDirectoryCheckService
{
	private static final Logger LOG = LoggerFactory.getLogger( SyncDirectoryCheckService.class );
	private final DirectoryChecker directoryChecker;
	private final FileStoreFactory fileStoreFactory;

	@Autowired
	public SyncDirectoryCheckService( DirectoryChecker directoryChecker, FileStoreFactory fileStoreFactory )
	{
		this.directoryChecker = directoryChecker;
		this.fileStoreFactory = fileStoreFactory;
	}

	public DirectoryCheckResult check( Path syncDirectory )
	{
		// The match is exact and case-sensitive. The exception is thrown before the try block, so
		// the caller receives it instead of GENERAL_ERROR.
		boolean isMyCloudDirectory = syncDirectory.getFileName().toString().equals( "myCloud" );
		if ( !isMyCloudDirectory )
		{
			throw new IllegalStateException( "SyncDirectory has an invalid name: " + syncDirectory );
		}

		try
		{
			// Each step's non-OK result is returned unchanged, and the later steps and the
			// registration are skipped.
			DirectoryCheckResult createSyncDirectoryResult = directoryChecker.createSyncDirectory( syncDirectory );
			if ( createSyncDirectoryResult != DirectoryCheckResult.OK )
			{
				return createSyncDirectoryResult;
			}

			DirectoryCheckResult ensureSyncDirectoryExistsResult = directoryChecker.ensureSyncDirectoryExists( syncDirectory );
			if ( ensureSyncDirectoryExistsResult != DirectoryCheckResult.OK )
			{
				return ensureSyncDirectoryExistsResult;
			}
			DirectoryCheckResult createSyncTempDirectoryResult = directoryChecker.createSyncTempDirectory( syncDirectory );
			if ( createSyncTempDirectoryResult != DirectoryCheckResult.OK )
			{
				return createSyncTempDirectoryResult;
			}
			DirectoryCheckResult performCommonChecksResult = directoryChecker.performCommonSyncChecks( syncDirectory );
			if ( performCommonChecksResult != DirectoryCheckResult.OK )
			{
				return performCommonChecksResult;
			}
			// Registers the absolute form, so a relative sync path is resolved against the current
			// working directory first.
			fileStoreFactory.addSyncDirectory( syncDirectory.toAbsolutePath().toString() );
		}
		catch ( Exception e )
		{
			// Any exception from the checker calls or the registration is logged and mapped to
			// GENERAL_ERROR, so nothing thrown inside the try block reaches the caller.
			LOG.error( "Unexpected exception", e );
			return DirectoryCheckResult.GENERAL_ERROR;
		}
		return DirectoryCheckResult.OK;
	}
}
