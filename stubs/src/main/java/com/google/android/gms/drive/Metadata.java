package com.google.android.gms.drive;

/** Stand-in for the Google Drive Android API (shut down, not served): the service is gone, so no file comes back. */
public final class Metadata {

    public String getOriginalFilename() {
        return null;
    }

    public String getTitle() {
        return null;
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
        return 0;
    }

    public boolean isPinned() {
        return false;
    }
}
