/*
 * Holds a label and a hit count that starts at zero and only grows through increment();
 * TestRunTracker keeps one per TestType.
 */
package com.elvalio.itelmobiledialer.testunit;

final class TestHitCounter {
    private int count;
    private String name;

    TestHitCounter(String name) {
        this.name = name;
        count = 0;
    }

    public final int getCount() {
        return count;
    }

    public final String getName() {
        return name;
    }

    public final void increment() {
        count++;
    }
}
