/*
 * Carries the outcome of one backup folder check: a status and, for failures, the paths that
 * caused it. The constructor is private, so results come only from ok(), which pairs OK with no
 * paths, or from invalid(), which takes any status and an optional path list.
 */
package ch.dorvovex.mycloud.desktop.client.directorychecker.backup;

import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;

import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class BackupDirectoryCheckResult
{
	private final BackupResultStatus type;
	private final List<Path> alreadyBackedUp;

	private BackupDirectoryCheckResult( BackupResultStatus type, List<Path> alreadyBackedUp )
	{
		this.type = type;
		this.alreadyBackedUp = alreadyBackedUp;
	}

	public static BackupDirectoryCheckResult ok()
	{
		return new BackupDirectoryCheckResult( BackupResultStatus.OK, null );
	}

	public static BackupDirectoryCheckResult invalid( BackupResultStatus type )
	{
		return invalid( type, null );
	}

	public static BackupDirectoryCheckResult invalid( BackupResultStatus type, List<Path> alreadyBackedUp )
	{
		return new BackupDirectoryCheckResult( type, alreadyBackedUp );
	}

	public BackupResultStatus getType()
	{
		return type;
	}

	/**
	 * Joins the last name element of each stored path into a quoted, comma-separated list, e.g.
	 * [C:\a\docs, D:\pics] gives "docs","pics". The trailing comma is cut off, so this needs a
	 * non-null, non-empty path list.
	 */
	public String getAlreadyBackedUpToString()
	{
		StringBuilder folders = new StringBuilder();
		for ( Path entry : alreadyBackedUp )
		{
			folders.append( "\"" ).append( entry.getName( entry.getNameCount() - 1 ) ).append( "\"," );
		}
		return folders.substring( 0, folders.length() - 1 );

	}

	@Override
	public String toString()
	{
		// Renders as JSON style, with the path list printed through its own toString.
		return new ToStringBuilder( "AddBackupDirectoryValidationResult", ToStringStyle.JSON_STYLE )
			.append( "AddBackupDirectoryValidationResult", "" )
			.append( "type", type )
			.append( "alreadyBackedUp", alreadyBackedUp )
			.toString();
	}
}
