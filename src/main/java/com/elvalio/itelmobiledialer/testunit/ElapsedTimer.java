/*
 * Records one wall-clock interval for a TimerType. start() and stop() stamp the two ends of a
 * TimeRange with System.currentTimeMillis(), and getElapsed() subtracts them. Until stamped, the
 * ends hold the sentinels Long.MIN_VALUE and Long.MAX_VALUE, so callers can tell an unfinished
 * timer by comparing the end with Long.MAX_VALUE.
 */
package com.elvalio.itelmobiledialer.testunit;

public final class ElapsedTimer {
    private TimerType timerType;
    private TimeRange<Long> range;
    private boolean stopped = false;

    public final class TimeRange<T> {
        private T start;
        private T end;

        public TimeRange(T start, T end) {
            this.start = start;
            this.end = end;
        }

        public final T getStart() {
            return start;
        }

        public final void setStart(T start) {
            this.start = start;
        }

        public final T getEnd() {
            return end;
        }

        public final void setEnd(T end) {
            this.end = end;
        }

        @Override
        public final String toString() {
            return "<" + start + ", " + end + ">";
        }
    }

    public ElapsedTimer(TimerType timerType) {
        this.timerType = timerType;
        // The sentinel ends mark "not stamped yet"; TimerTracker.logTimer treats an end still
        // equal to Long.MAX_VALUE as a running timer.
        range = new TimeRange<Long>(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public final TimeRange<Long> getRange() {
        return range;
    }

    public final void start() {
        this.range.setStart(System.currentTimeMillis());
    }

    public final void stop() {
        this.range.setEnd(System.currentTimeMillis());
        // The flag is kept apart from the end stamp, and calling stop() again re-stamps the end.
        stopped = true;
    }

    @Override
    public final String toString() {
        return timerType.toString() + "\n\t" + range.toString();
    }

    public final long getElapsed() {
        // Meaningful only after both start() and stop() have run, e.g. start 1000 and end 3500
        // give 2500 ms.
        return range.getEnd() - range.getStart();
    }

    public final boolean isStopped() {
        return stopped;
    }
}
