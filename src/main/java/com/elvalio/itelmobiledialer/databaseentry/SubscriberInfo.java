/*
 * Mutable record of a subscriber: ids, name, lookup key, number, image hash, presence state and
 * note, favourite flag, last online time and small numeric defaults.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class SubscriberInfo {
    public int id;
    public int subscriberId;
    public String name, lookupKey, number, imageHash, presenceNote;
    public short presenceState = 0;
    public short subscriberType = 1;
    public short maxPresence = 100;
    public boolean favourite;
    public long lastOnlineTime;
    public int version = 1;
}
