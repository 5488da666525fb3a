/*
 * Counts loader hits during a timed run and logs a summary when the run ends. initCounters() fills
 * a static map with one counter per TestType, and recordHit() bumps the matching one. startRun()
 * stamps the start time and schedules a one-shot task on a Timer thread, which stamps the end time
 * and calls finishRun(); that prints every counter and the run length. The nested TimerTracker
 * keeps one ElapsedTimer per TimerType in its own static map and logs each start and stop.
 */
package com.elvalio.itelmobiledialer.testunit;

import app.logging.AppLogger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts hits on the loaders during a timed test run and logs the results
 * when the run ends.
 * */
public final class TestRunTracker {
    /**
     * Keyed by TestType; a second initCounters() call replaces every counter with a fresh zeroed
     * one.
     */
    private static HashMap<TestType, TestHitCounter> counters = new HashMap<>();

    private static long startTime = 0;
    /**
     * printResults divides endTime minus startTime by 1000 with integer division, so a run of
     * 61500 ms reports 61 seconds.
     */
    private static long endTime = Long.MAX_VALUE;

    private static boolean running = false;

    private static int pendingCount = 0;

    /**
     * Tells whether to log each hit on the separate Loaders.
     * By default, {@code false}.
     * */
    private static boolean logging = false;

    /**
     * Starts a timer to fire after given milliseconds.
     * When fired, it calls {@code finishRun} method.
     * @param duration In Milliseconds.
     * */
    public static void startRun(long duration) {
        startTime = System.currentTimeMillis();
        running = true;

        // Every call creates a separate Timer with its own thread, which ends once the task has run.
        final Timer timer = new Timer();

        /* fire the counter after given milliseconds */
        TimerTask task = new TimerTask() {
            @Override
            public final void run() {
                timer.cancel();
                running = false;
                // The end time is stamped before finishRun(), so the printed duration covers the
                // run up to the moment the task fires.
                endTime = System.currentTimeMillis();
                pendingCount = 0;

                finishRun();
            }
        };

        // The task runs after the delay on the Timer's own thread, not the caller's, so the
        // results are read from that thread.
        timer.schedule(task, duration);
    }

    public static void recordHit(TestType what) {
        // initCounters() must run first; without an entry for the type, counter is null and
        // increment() throws a NullPointerException.
        TestHitCounter counter = counters.get(what);
        counter.increment();
        if (logging) {
            // With logging on, each hit prints the running total, e.g. the third call for
            // CALL_LOG_LOADER logs "Hit at CALL_LOG_LOADER : 3".
            AppLogger.log("Hit at " + counter.getName() + " : " + counter.getCount());
        }
    }

    public static void initCounters() {
        TestType[] whats = TestType.values();
        for(TestType what : whats){
            // The label is the constant's name, which becomes the left side of each result line.
            counters.put(what, new TestHitCounter(what.toString()));
        }
    }

    public static void disableLogging() {
        logging = false;
    }


    static void finishRun() {
        printResults();
    }

    private static void printResults() {
        StringBuilder builder = new StringBuilder();

        builder.append("==============================================\n\n");
        builder.append("==============Test Result=====================");
        builder.append("\n");
        // HashMap gives no fixed iteration order, so the result lines can appear in any order.
        for (TestType name : counters.keySet()) {
            TestHitCounter tc = counters.get(name);
            builder.append(tc.getName()).append(" : ").append(tc.getCount()).append("\n");
        }
        builder.append("\n\nTest run for ").append((endTime - startTime) / 1000).append(" seconds");

        AppLogger.log(builder.toString());
    }

    public static final class TimerTracker {
        static HashMap<TimerType, ElapsedTimer> timers = new HashMap<>();

        public static void start(TimerType type) {
            // Each call builds a new timer and replaces any earlier one for the same type, so a
            // restart drops the earlier start stamp.
            ElapsedTimer timer = new ElapsedTimer(type);

            timer.start();
            timers.put(type, timer);

            logTimer(type, true);
        }

        public static void stop(TimerType type) {
            if (timers.containsKey(type)) {
                ElapsedTimer timer = timers.get(type);
                // The guard keeps a repeated stop from moving the end stamp, so later stops log
                // the first stop's elapsed time again.
                if (!timer.isStopped()) {
                    timer.stop();
                }

                logTimer(type, false);

            } else {
                // A type that was never started reaches the null branch of logTimer and logs
                // "Timer is not initialised".
                logTimer(type, false);
            }
        }

        private static void logTimer(TimerType type, boolean start) {
            String hitAt = start ? "start : " : "stop : ";

            ElapsedTimer timer = timers.get(type);
            if (timer!=null) {
                // An end still at the Long.MAX_VALUE sentinel means stop() has not run yet.
                if (timer.getRange().getEnd() == Long.MAX_VALUE) {
                    AppLogger.log(hitAt + type.toString() + "<" + timer.getRange().getStart() + ", Timer is running>");
                } else {
                    AppLogger.log(hitAt + type.toString() + "<" + timer.getRange().getStart() + ", " + timer.getRange().getEnd() + "> # Total time needed :" + timer.getElapsed() + " milli seconds.");
                }
            } else {
                AppLogger.log(hitAt + type.toString() + " : Timer is not initialised");
            }

        }
    }
}
