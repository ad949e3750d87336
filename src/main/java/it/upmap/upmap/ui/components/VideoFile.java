/*
 * Pairs a File with its modification time, read once at construction, and orders instances newest
 * first.
 */
package it.upmap.upmap.ui.components;

import java.io.File;

public class VideoFile implements Comparable {

    private long lastModified;
    private File file;

    public VideoFile(final File file) {
        this.file = file;
        this.lastModified = file.lastModified();
    }

    @Override
    public int compareTo(Object f) {
        long compared = ((VideoFile)f).lastModified;
        // A file modified at 200 compared with one at 100 returns -1, so the newer file sorts
        // first.
        return lastModified < compared
                ? 1
                : (lastModified == compared
                ? 0
                : -1);
    }

    public File getFile() {
        return file;
    }
}
