/*
 * Ignores files by name. Each parent folder name is checked first, and the first failing folder
 * decides the result; only after that is the file's own name checked with the same rules. The
 * rules match a fixed set of names regardless of case, a leading tilde, the suffixes .tmp and .eml
 * regardless of case, and a trailing carriage return, and every match yields IGNORED_NAME.
 */
package ch.dorvovex.mycloud.desktop.client.filters.ignored;

import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilter;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class NameFileFilter implements FileFilter {

    @Override
    public FileFilterResult accept(FileDataAccessor fileDataAccessor) {

        // A match on any folder excludes everything below it: path elements "docs" and "~old"
        // reject "report.pdf".
        FileFilterResult parentCheckResult = checkParentDirectories(fileDataAccessor.pathElements());
        if(parentCheckResult != FileFilterResult.OK) {
            return parentCheckResult;
        }

        String fileName = fileDataAccessor.name();

        return check(fileName);
    }

    private FileFilterResult checkParentDirectories(Collection<String> pathElements) {
        // findFirst on the mapped stream stops at the first non-OK element, and an empty
        // collection yields OK.
        Optional<FileFilterResult> optionalNotOkParentDirectory = pathElements.stream()
                .map(this::check)
                .filter(result -> result != FileFilterResult.OK)
                .findFirst();

        return optionalNotOkParentDirectory.orElse(FileFilterResult.OK);
    }

    private FileFilterResult check(String fileName) {
        if(fileName.equalsIgnoreCase("thumbs.db")) {
            return FileFilterResult.IGNORED_NAME;
        }
        if(fileName.equalsIgnoreCase("_.ds_store")) {
            return FileFilterResult.IGNORED_NAME;
        }
        if(fileName.equalsIgnoreCase(".DS_Store")) {
            return FileFilterResult.IGNORED_NAME;
        }
        if(fileName.equalsIgnoreCase("desktop.ini")) {
            return FileFilterResult.IGNORED_NAME;
        }
        if(fileName.equalsIgnoreCase(".temp")) {
            return FileFilterResult.IGNORED_NAME;
        }
        // The tilde and trailing "\r" tests are case-sensitive. The suffix tests lower-case with
        // Locale.ENGLISH so the result does not depend on the default locale, for example the
        // Turkish dotless i.
        if(fileName.startsWith("~")) {
            return FileFilterResult.IGNORED_NAME;
        }

        if(fileName.toLowerCase(Locale.ENGLISH).endsWith(".tmp")) {
            return FileFilterResult.IGNORED_NAME;
        }
        if(fileName.toLowerCase(Locale.ENGLISH).endsWith(".eml")) {
            return FileFilterResult.IGNORED_NAME;
        }
        if(fileName.endsWith("\r")) {
            return FileFilterResult.IGNORED_NAME;
        }
        return FileFilterResult.OK;
    }
}
