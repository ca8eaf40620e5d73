/*
 * Decides whether a folder may be added as a new backup folder, given the folders already backed
 * up and the sync folder. validation() runs a fixed chain of private checks, each returning a
 * BackupDirectoryCheckResult, and stops at the first one whose status is not OK. The only shared
 * state is the list of system folder paths, filled once from environment variables when the
 * component is built and only read afterwards.
 */
package ch.dorvovex.mycloud.desktop.client.directorychecker.backup;

import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupDirectoryCheckService
{
	private static final String DOUBLE_BACKSLASH = "\\";
	private static final String SLASH = "/";

	/**
	 * System folder paths matched by isSystemFolder and iterated by isRootFolder; filled only by
	 * the constructor.
	 */
	private final List<Path> pathConstants = new ArrayList<>();

	@Autowired
	public BackupDirectoryCheckService()
	{
		initPathConstant();
	}

	/**
	 * The order decides which status the caller sees when several checks would fail. For example,
	 * a folder inside the sync folder that also lies under a stored backup folder reports
	 * SYNC_DIRECTORY, not SUBDIRECTORY_OF. When every check passes, the last check's OK result is
	 * returned.
	 */
	public BackupDirectoryCheckResult validation( Path newDirectory, List<Path> pathList, Path syncDirectory )
	{
		BackupDirectoryCheckResult status;

		status = isRootFolder( newDirectory );
		if ( checkState( status ) )
		{
			return status;
		}

		status = isSyncDirectory( newDirectory, syncDirectory );
		if ( checkState( status ) )
		{
			return status;
		}

		status = containsSyncDirectory( newDirectory, syncDirectory );
		if ( checkState( status ) )
		{
			return status;
		}

		status = isSystemFolder( newDirectory );
		if ( checkState( status ) )
		{
			return status;
		}

		status = isSubdirectory( newDirectory, pathList );
		if ( checkState( status ) )
		{
			return status;
		}

		status = isParentDirectory( newDirectory, pathList );
		if ( checkState( status ) )
		{
			return status;
		}

		status = isAlreadyBackedUp( newDirectory, pathList );
		if ( checkState( status ) )
		{
			return status;
		}

		status = hasPathWhiteSpacesAsPrefixOrSuffix( newDirectory );
		if ( checkState( status ) )
		{
			return status;
		}

		return status;
	}

	private BackupDirectoryCheckResult isSubdirectory( Path newDirectory, List<Path> pathList )
	{
		List<Path> affectedPaths = new ArrayList<>();
		for ( Path path : pathList )
		{
			// Name-wise prefix plus a deeper name count: "C:\data\x" is under "C:\data".
			// "C:\database\x" does not match, because the prefix check is on name elements.
			if ( newDirectory.startsWith( path ) && newDirectory.getNameCount() > path.getNameCount() )
			{
				affectedPaths.add( path );
			}
		}

		if ( !affectedPaths.isEmpty() )
		{
			// Every stored ancestor is listed, so nested stored folders can both appear.
			return BackupDirectoryCheckResult.invalid( BackupResultStatus.SUBDIRECTORY_OF, affectedPaths );
		}
		return BackupDirectoryCheckResult.ok();

	}

	private BackupDirectoryCheckResult isParentDirectory( Path newDirectory, List<Path> pathList )
	{

		List<Path> affectedPaths = new ArrayList<>();
		for ( Path path : pathList )
		{
			// The new directory must be a name-wise prefix of the stored path.
			if ( path.startsWith( newDirectory ) && path.getNameCount() > newDirectory.getNameCount() )
			{
				affectedPaths.add( path );
			}
		}

		if ( !affectedPaths.isEmpty() )
		{
			return BackupDirectoryCheckResult.invalid( BackupResultStatus.PARENT_DIRECTORY_OF, affectedPaths );
		}
		return BackupDirectoryCheckResult.ok();
	}

	private BackupDirectoryCheckResult isSystemFolder( Path newDirectory )
	{
		List<Path> affectedPaths = new ArrayList<>();
		for ( Path path : pathConstants )
		{
			// This is an exact string comparison, so a folder below a system folder, such as a
			// subfolder of the Windows folder, passes this check.
			if ( newDirectory.toString().equals( path.toString() ) )
			{
				affectedPaths.add( path );
			}
		}
		if ( !affectedPaths.isEmpty() )
		{
			return BackupDirectoryCheckResult.invalid( BackupResultStatus.SYSTEM_DIRECTORY, affectedPaths );
		}
		return BackupDirectoryCheckResult.ok();
	}

	private BackupDirectoryCheckResult isRootFolder( Path newDirectory )
	{
		List<Path> affectedPaths = new ArrayList<>();
		for ( Path path : pathConstants )
		{
			// Only the new directory's name count is tested. A bare root such as "/" or "C:\" has
			// no name elements and adds every constant. The list always holds at least the "/" and
			// backslash entries, so such a root yields ROOT_DIRECTORY, and any other path yields
			// OK.
			if ( newDirectory.getNameCount() == 0 )
			{
				affectedPaths.add( path );
			}
		}
		if ( !affectedPaths.isEmpty() )
		{
			return BackupDirectoryCheckResult.invalid( BackupResultStatus.ROOT_DIRECTORY, affectedPaths );
		}
		return BackupDirectoryCheckResult.ok();
	}

	private BackupDirectoryCheckResult isSyncDirectory( Path newDirectory, Path syncDirectory )
	{

		int newDirectoryNameCount = newDirectory.getNameCount();
		int syncDirectoryNameCount = syncDirectory.getNameCount();
		List<Path> affectedPaths = new ArrayList<>();
		// The sync directory is the single affected path for both failure branches.
		affectedPaths.add( syncDirectory );

		// Equal depth needs an exact string match; a deeper new directory is rejected when the
		// sync path is a name-wise prefix of it, which covers folders inside the sync directory.
		if ( newDirectoryNameCount == syncDirectoryNameCount )
		{
			if ( newDirectory.toString().equals( syncDirectory.toString() ) )
			{

				return BackupDirectoryCheckResult.invalid( BackupResultStatus.SYNC_DIRECTORY, affectedPaths );
			}
		}
		else
		{
			if ( newDirectoryNameCount > syncDirectoryNameCount )
			{
				if ( newDirectory.startsWith( syncDirectory ) )
				{
					return BackupDirectoryCheckResult.invalid( BackupResultStatus.SYNC_DIRECTORY, affectedPaths );
				}
			}
		}
		// A shallower new directory ends up here as OK, which leaves the ancestor case to
		// containsSyncDirectory.
		return BackupDirectoryCheckResult.ok();
	}

	// Invalid when the shorter of both paths is a name-wise prefix of the longer one
	private BackupDirectoryCheckResult containsSyncDirectory( Path newDirectory, Path syncDirectory )
	{

		// Only name elements are compared, over the length of the shorter list. For example, sync
		// Users/a/myCloud and new Users give lists of sizes 3 and 1. Their first names match, so
		// the result is CONTAINS_SYNC_DIRECTORY. Any mismatch at a compared index returns OK at
		// once.
		List<String> syncDirList = pathToStringList( syncDirectory );
		List<String> newDirList = pathToStringList( newDirectory );
		if ( newDirList.size() < syncDirList.size() )
		{
			for ( int i = 0; i < newDirList.size(); i++ )
			{
				if ( !syncDirList.get( i ).equals( newDirList.get( i ) ) )
				{
					return BackupDirectoryCheckResult.ok();
				}
			}
		}
		else
		{
			for ( int i = 0; i < syncDirList.size(); i++ )
			{
				if ( !syncDirList.get( i ).equals( newDirList.get( i ) ) )
				{
					return BackupDirectoryCheckResult.ok();
				}
			}
		}

		List<Path> affectedPaths = new ArrayList<>();
		affectedPaths.add( syncDirectory );

		return BackupDirectoryCheckResult.invalid( BackupResultStatus.CONTAINS_SYNC_DIRECTORY, affectedPaths );
	}

	private List<String> pathToStringList( Path path )
	{
		List<String> list = new ArrayList<>();
		// The root component is left out, e.g. C:\Users\a gives [Users, a].
		for ( int i = 0; i < path.getNameCount(); i++ )
		{
			list.add( path.getName( i ).toString() );
		}
		return list;
	}

	private BackupDirectoryCheckResult isAlreadyBackedUp( Path newDirectory, List<Path> pathList )
	{

		List<Path> affectedPaths = new ArrayList<>();
		for ( Path path : pathList )
		{
			// Compares whole path strings, unlike the name-wise prefix checks for sub- and parent
			// directories.
			if ( newDirectory.toString().equals( path.toString() ) )
			{
				affectedPaths.add( path );
			}
		}

		if ( !affectedPaths.isEmpty() )
		{
			return BackupDirectoryCheckResult.invalid( BackupResultStatus.ALREADY_BACKED_UP, affectedPaths );
		}
		return BackupDirectoryCheckResult.ok();
	}

	private boolean checkState( BackupDirectoryCheckResult addBackupDirectoryValidationResult )
	{
		// Any status other than OK counts as a failure that ends the chain in validation().
		return addBackupDirectoryValidationResult.getType() != BackupResultStatus.OK;
	}

	private void initPathConstant()
	{
		if ( null != System.getenv( "SystemDrive" ) )
		{
			// SystemDrive holds a drive name without a separator, so a backslash is appended to
			// form the drive root string.
			pathConstants.add( new File( System.getenv( "SystemDrive" ) + DOUBLE_BACKSLASH ).toPath() );
		}
		if ( null != System.getenv( "WINDIR" ) )
		{
			pathConstants.add( new File( System.getenv( "WINDIR" ) ).toPath() );
		}
		if ( null != System.getenv( "SystemRoot" ) )
		{
			pathConstants.add( new File( System.getenv( "SystemRoot" ) ).toPath() );
		}
		// These two entries are added unconditionally, so the list is never empty, even where none
		// of the Windows variables is set.
		pathConstants.add( new File( SLASH ).toPath() );
		pathConstants.add( new File( DOUBLE_BACKSLASH ).toPath() );
	}

	private BackupDirectoryCheckResult hasPathWhiteSpacesAsPrefixOrSuffix( Path newDirectory )
	{
		List<Path> affectedPaths = new ArrayList<>();
		for ( int i = 0; i < newDirectory.getNameCount(); i++ )
		{
			final Path subPath = newDirectory.getName( i );
			// Each name element is tested on its own. For example, C:\ data\x flags " data". The
			// affected list therefore holds single-name paths, not full paths.
			if ( subPath.toString().startsWith( " " ) || subPath.toString().endsWith( " " ) )
			{
				affectedPaths.add( subPath );
			}
		}
		if ( affectedPaths.isEmpty() )
		{
			return BackupDirectoryCheckResult.ok();
		}
		else
		{
			return BackupDirectoryCheckResult.invalid( BackupResultStatus.HAS_WHITESPACES_PREFIX_OR_SUFFIX, affectedPaths );
		}
	}
}
