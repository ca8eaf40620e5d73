/*
 * Maps file names to 24-by-24 icons for the activity list. Each TypeIconEnum constant loads its
 * PNG from the classpath when the enum is first initialised, and it lists the extensions that icon
 * covers. The constructor copies those lists into a static map keyed by extension, plus the FOLDER
 * and DEFAULT sentinel keys. get picks the folder icon for directories; otherwise it looks up the
 * last dot-separated part of the name, falls back to the default icon, and scales the chosen image
 * through CanvasUtils.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.activity;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.ui.screen.util.CanvasUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class FileExtensionIconService {
    /**
     * The map is static, so every instance shares it and each construction fills it again; a later
     * put for the same extension replaces an earlier one.
     */
    private static final Map<String, Image> EXTENSION_ICONS = new HashMap<>();

    /**
     * These sentinel keys are upper case, while get lowercases real extensions before the lookup,
     * so a file named "x.FOLDER" never reaches this entry.
     */
    private static final String FOLDER_EXT = "FOLDER";

    private static final String DEFAULT_EXT = "DEFAULT";
    private final CanvasUtils canvasUtils;


    public enum TypeIconEnum {

        DOCUMENT_PHOTO("154-photo.png",
                // IMAGES
                "ai", "arw", "bmp", "cr2", "crw", "dng", "gif", "img", "iso", "jpeg", "jpg", "nef", "orf", "pef", "png",
                "psd", "raw", "rw2", "smd", "sr2", "srf", "svg", "tif", "tiff", "xif", "vmhd", "vmdk", "wim", "wmf"),
        DOCUMENT_MUSIC("148-music.png",
                // MUSIC
                "aac", "aif", "alc", "flac", "m4a", "mid", "mka", "mp3", "mpa", "oga", "ogg", "ram", "rm", "wav", "wave", "wma"),
        DOCUMENT_MOVIE("146-movie-3.png",
                // MOVIE
                "avi", "flv", "mov", "m4v", "mpeg", "mkv", "mp4", "ogv", "ts", "webm", "wmv"),
        /**
         * "ts" appears both here and under DOCUMENT_MOVIE; values() runs in declaration order, so
         * this later entry wins and .ts files get the code icon.
         */
        DOCUMENT_CODE("126-document-code.png",
                // CODE
                "action", "as", "axd", "asx", "asmx", "asxh", "aspx", "bash", "c", "cc", "cfm", "cgi", "ccss", "coffee",
                "cs", "css", "cpp", "cxx", "d", "dir", "do", "h", "hss", "erb", "fs", "j", "jav", "java", "js", "jsl",
                "jsp", "less", "lua", "m", "mm", "mxml", "pcss", "php", "php3", "php4", "phtml", "py", "pyt", "pl", "rb",
                "ruby", "rjs", "rhtml", "s", "sass", "sh", "swf", "ts", "xaml", "yaws"),
        DOCUMENT_ZIP("125-document-zip.png",
                // ZIP / ARCHIVES
                "7z", "s7z", "a", "ace", "afa", "alz", "apk", "app", "arc", "ar", "arj", "bl", "ba", "bh", "bz2", "cab",
                "cfs", "cpt", "dar", "deb", "f", "gz", "kgb", "ice", "lbr", "lha", "lzma", "lzo", "lzx", "partim", "pak",
                "pack", "pea", "pim", "rar", "rz", "rpm", "sen", "shar", "sit", "tar", "tbz2", "tlz", "tz", "uca", "uha",
                "war", "xar", "xp3", "yzl", "zip", "zipx", "zpag", "z", "zz"),
        DOCUMENT_TXT("124-document-txt.png",
                // TEXT
                "atom", "info", "json", "nfo", "rss", "rtf", "txt", "text", "xml", "xtd", "xsl"),
        DOCUMENT_PDF("123-document-pdf.png",
                //PDF
                "pdf"),
        DOCUMENT_WORD("122-document-word.png",
                // WORD
                "dot", "doc", "docx", "odt"),
        DOCUMENT_POWERPOINT("121-document-powerpoint.png",
                // POWER POINT
                "ppt", "pptx", "pps", "ppsx", "odp"),
        DOCUMENT_EXCEL("120-document-excel.png",
                // EXCEL
                "csv", "xls", "xlsx", "xlt", "ods"),
        FOLDER("132-folder.png",
                FOLDER_EXT),
        DEFAULT("118-document.png",
                DEFAULT_EXT);

        private final Image iconFileContent;
        private final String[] extensions;

        /**
         * The image is loaded eagerly in the constant's constructor, so every icon is read as soon
         * as the enum class is initialised.
         */
        TypeIconEnum(String iconFilename, String... extensions) {
            this.iconFileContent = getContent(iconFilename);
            this.extensions = extensions;
        }

        private Image getContent(String iconFilename) {
            ClassPathResource classPathResource = new ClassPathResource("fxml/main/activity/"+ iconFilename);
            try (InputStream inputStream = classPathResource.getInputStream()) {
                return new Image(inputStream);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to content of iconFile", e);
            }
        }
    }


    public FileExtensionIconService(CanvasUtils canvasUtils) {
        this.canvasUtils = canvasUtils;
        Arrays.stream(TypeIconEnum.values()).forEach(typeIconEnum ->
                Arrays.stream(typeIconEnum.extensions).forEach(extension -> {
                    EXTENSION_ICONS.put(extension, typeIconEnum.iconFileContent);
                })
        );
    }

    public Canvas get(RelativeSyncPath relativePath) {
        if(relativePath.isDirectory()) {
            return canvasUtils.scale(EXTENSION_ICONS.get(FOLDER_EXT), 24, 24);
        }

        String filename = relativePath.getName();
        // For example, "archive.tar.gz" splits into [archive, tar, gz] and uses "gz", the zip
        // icon. "README" gives one part, and so does "notes.", because split drops trailing empty
        // strings. ".bashrc" gives ["", "bashrc"] and gets the default icon through a map miss.
        String[] splittedFilename = filename.split("\\.");
        boolean noExtension = splittedFilename.length == 1;

        if(noExtension) {
            return canvasUtils.scale(EXTENSION_ICONS.get(DEFAULT_EXT), 24, 24);
        }
        String extension = splittedFilename[splittedFilename.length - 1];
        // Locale.ENGLISH keeps the case folding independent of the user's locale; under a Turkish
        // default locale, "TIF" would otherwise lowercase to a dotless form and miss the "tif"
        // entry.
        String lowerCaseExtension = extension.toLowerCase(Locale.ENGLISH);

        Image customIconFilContent = EXTENSION_ICONS.get(lowerCaseExtension);
        boolean hasCustomIcon = customIconFilContent != null;
        if (hasCustomIcon) {
            return canvasUtils.scale(customIconFilContent, 24, 24);
        } else {
            return canvasUtils.scale(EXTENSION_ICONS.get(DEFAULT_EXT), 24, 24);
        }
    }

}
