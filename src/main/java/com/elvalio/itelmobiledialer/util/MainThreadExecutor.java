/*
 * One shared Executor posts each Runnable to a Handler on the main looper. Work sent from any
 * thread runs later on the UI thread, in post order.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the main thread.
 */
public final class MainThreadExecutor implements Executor {
    private static final MainThreadExecutor instance = new MainThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static MainThreadExecutor getInstance() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }
}
