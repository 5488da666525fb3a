package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for the Google Drive Android API (shut down, not served), a small working replacement:
 * a file's name and size; no name when the drive's folder holds no such file. It keeps no type,
 * dates or pinning.
 */
public final class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getOriginalFilename() {
        return file.isFile() ? file.getName() : null;
    }

    public String getTitle() {
        return getOriginalFilename();
    }

    public String getFileExtension() {
        return null;
    }

    public String getMimeType() {
        return null;
    }

    public java.util.Date getCreatedDate() {
        return null;
    }

    public java.util.Date getModifiedDate() {
        return null;
    }

    public long getFileSize() {
        return file.length();
    }

    public boolean isPinned() {
        return false;
    }
}
