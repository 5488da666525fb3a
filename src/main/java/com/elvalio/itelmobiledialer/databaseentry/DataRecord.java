/*
 * Mutable record of an amount, a name, a timestamp, a start and end time and several flags, with
 * no behaviour of its own.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class DataRecord {
    public double amount;
    public long timestamp;
    public String name;
    public boolean synced;
    public short flags = 0;
    public long startTime = 0, endTime = 0;
    public boolean enabled = false;
}
