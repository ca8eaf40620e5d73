/*
 * Collects the files found under one parent directory. Directories passed to addFile are only
 * counted, not kept, so a screen can report how many files and folders a selection holds.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.photouploader.fileselector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryAndFiles {

    private final List<File> filesList = new ArrayList<>();
    private final File parentDir;
    private int dirCount;

    public DirectoryAndFiles(File parentDir) {
        this.parentDir = parentDir;
    }

    /**
     * Uses File.isDirectory, so a path that does not exist is stored as a file rather than counted
     * as a directory.
     */
    public void addFile(File file) {
        if(!file.isDirectory())
            filesList.add(file);
        else
            dirCount++;
    }

    public List<File> getFilesList() {
        return filesList;
    }

    public int getFileCount() {
        return filesList.size();
    }

    public int getDirCount() {
        return dirCount;
    }

    public File getParentDir() {
        return parentDir;
    }
}
