package com.elvalio.itelmobiledialer.fileutility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

/**
 * Filters and order of the file chooser's listing (hidden entries are left out), and the file
 * path behind a picked Uri.
 */
public final class FileFilters {

    public static final FileFilter DIRECTORY_FILTER = file -> file.isDirectory() && !file.getName().startsWith(".");

    public static final FileFilter FILE_FILTER = file -> file.isFile() && !file.getName().startsWith(".");

    public static final Comparator<File> COMPARATOR = (first, second) -> first.getName().compareToIgnoreCase(second.getName());

    /**
     * The path of a file Uri, or the "_data" column a content provider gives for it; null when
     * neither is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
