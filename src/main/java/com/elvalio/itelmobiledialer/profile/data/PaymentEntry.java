/*
 * Holds one payment row: a date text, a title, an epoch-ms time and a type that HistoryFragment
 * sets to 1 for packages and 2 for recharges.
 */
package com.elvalio.itelmobiledialer.profile.data;

public final class PaymentEntry implements Comparable {
    String date;
    String title;
    long timestamp;
    int type;

    /**
     * The natural order is newest first: the other entry's time is compared against this one's,
     * matching PaymentComparator.
     */
    public final int compareTo(Object o) {
        return this.compareTimestamp((PaymentEntry) o);
    }

    public final String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    private int compareTimestamp(PaymentEntry other) {
        return Long.compare(other.getTimestamp(), this.getTimestamp());
    }
}
