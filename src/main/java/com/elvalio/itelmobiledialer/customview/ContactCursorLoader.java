/*
 * The subclass's queryContacts runs in the background, and the loader owns the cursor it returns.
 * That cursor is closed when a newer one replaces it, when its load is cancelled, when it arrives
 * after reset, and on reset. onStartLoading redelivers the cursor it holds, and queries again when
 * none is held or the content changed.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads a list cursor in the background and loads it again when its notification URI changes.
 */
public abstract class ContactCursorLoader extends AsyncTaskLoader<Cursor> {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public ContactCursorLoader(Context context) {
        super(context);
    }

    public abstract Cursor queryContacts();

    @Override
    public Cursor loadInBackground() {
        return queryContacts();
    }

    /**
     * Reloads when uri is notified.
     */
    public void setCursorNotificationUri(Cursor cursor, Uri uri) {
        // The observer is a ForceLoadContentObserver, so a change at uri calls onContentChanged,
        // which queries again while the loader is started.
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data) {
        // After reset no client owns results, so a late one is closed here.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // The old cursor is closed only after the new one has been delivered, so the client never
        // holds a closed cursor. When onStartLoading redelivers the same cursor, old equals data
        // and the close is skipped.
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // This query runs when nothing is held yet or when a change was flagged while stopped.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
