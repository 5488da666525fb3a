/*
 * Loads a directory listing off the main thread and keeps it current. loadFiles returns
 * subdirectories and then regular files, the result is cached in files, and a FileObserver on the
 * directory calls onContentChanged so that a new load runs. onStartLoading redelivers the cache,
 * starts watching and loads when needed; onStopLoading cancels the load; onReset drops the cache.
 * The observer is stopped on reset, on cancel, and when a new list replaces a different earlier
 * one, and the next start then creates a new observer.
 */
package com.elvalio.itelmobiledialer.fileutility;

import android.content.Context;
import android.os.FileObserver;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileListLoader extends AsyncTaskLoader {
    private String directory;
    private List<File> files;
    private FileObserver fileObserver;

    public FileListLoader(Context context, String directory) {
        super(context);
        this.directory = directory;
    }

    /**
     * Directories come first, then regular files, and each group is sorted with
     * FileFilters.COMPARATOR. Example: two subdirectories and three files give five entries, with
     * the directories at indexes 0 and 1. listFiles returns null when the path cannot be listed as
     * a directory; that group is then skipped, so the result can be empty but never null.
     */
    private List<File> loadFiles() {
        ArrayList<File> result = new ArrayList();
        File dir = new File(this.directory);
        File[] directories = dir.listFiles(FileFilters.DIRECTORY_FILTER);
        if (directories != null) {
            Arrays.sort(directories, FileFilters.COMPARATOR);
            int count = directories.length;

            for (int index = 0; index < count; ++index) {
                File entry = directories[index];
                result.add(entry);
            }
        }

        File[] regularFiles = dir.listFiles(FileFilters.FILE_FILTER);
        if (regularFiles != null) {
            Arrays.sort(regularFiles, FileFilters.COMPARATOR);
            int fileCount = regularFiles.length;

            for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                File regularFile = regularFiles[fileIndex];
                result.add(regularFile);
            }
        }

        return result;
    }

    /**
     * When isReset() is true the result is dropped and watching stops. Otherwise the result is cached
     * before delivery, and the observer stops once a different earlier list is replaced.
     */
    private void deliverFiles(List<File> newFiles) {
        if (this.isReset()) {
            this.stopFileObserver();
        } else {
            List<File> oldFiles = this.files;
            this.files = newFiles;
            if (this.isStarted()) {
                super.deliverResult(newFiles);
            }

            if (oldFiles != null && oldFiles != newFiles) {
                this.stopFileObserver();
            }
        }

    }

    @Override
    protected final void onStartLoading() {
        List<File> cachedFiles = this.files;
        if (cachedFiles != null) {
            this.deliverFiles(cachedFiles);
        }

        // The observer is created once and reused on later starts until stopFileObserver clears
        // the field.
        if (this.fileObserver == null) {
            // 4034: modify, move, create and delete events
            this.fileObserver = new FileObserver(this.directory, 4034) {
                @Override
                public final void onEvent(int event, String path) {
                    // onContentChanged forces a load while the loader is started. Otherwise it
                    // marks the content as changed, and the next onStartLoading picks that up
                    // through takeContentChanged.
                    FileListLoader.this.onContentChanged();
                }
            };
        }

        this.fileObserver.startWatching();
        // A reload runs when nothing is cached, or when takeContentChanged() is true.
        if (this.takeContentChanged() || this.files == null) {
            this.forceLoad();
        }

    }

    @Override
    protected final void onStopLoading() {
        // Only the load in progress is cancelled. The cache and the observer are kept for the next
        // start.
        this.cancelLoad();
    }

    @Override
    protected final void onReset() {
        this.onStopLoading();
        // Dropping the cache after stopping the observer makes the next onStartLoading() load again instead of
        // redelivering the old list.
        if (this.files != null) {
            this.stopFileObserver();
            this.files = null;
        }

    }

    private void deliverFilesNow(List<File> canceledFiles) {
        // The cancelled list goes to the base class and watching stops, so the next onStartLoading
        // builds a new observer.
        super.onCanceled(canceledFiles);
        this.stopFileObserver();
    }

    private void stopFileObserver() {
        FileObserver observer = this.fileObserver;
        if (observer != null) {
            observer.stopWatching();
            this.fileObserver = null;
        }

    }

    @Override
    public final void onCanceled(Object data) {
        this.deliverFilesNow((List) data);
    }

    @Override
    public final void deliverResult(Object data) {
        this.deliverFiles((List) data);
    }

    @Override
    public final Object loadInBackground() {
        return this.loadFiles();
    }
}
