/*
 * Mutable record of a subscribed package: group, package id and name, a status defaulting to 1,
 * activation and deactivation times, and available minutes.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class SubscribedPackage {
    public String groupId, packageId, packageName;
    public short status = 1;
    public long activationTime, deactivationTime;
    public int availableMinutes;
}
