/*
 * Sets a file's last-modified time from epoch milliseconds through the NIO basic attribute view.
 * The bean exists only when WinCondition matches.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.win;

import ch.dorvovex.mycloud.desktop.client.os.condition.WinCondition;
import ch.dorvovex.mycloud.desktop.client.util.file.FileTimeUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WinCondition.class)
public class WinFileTimeUtils implements FileTimeUtils {

	@Override
	public void setModificationTime(Path path, long modificationDateTime) throws IOException {
		FileTime fileTime = FileTime.fromMillis(modificationDateTime);

		// The basic view is available on all platforms; a failure such as a missing file
		// propagates as an IOException.
		Files.setAttribute(path, "basic:lastModifiedTime", fileTime);
	}
}
