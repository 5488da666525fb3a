/*
 * Mutable holder for a single lookup key string, with no other behaviour.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class LookupEntry {
    public String lookupKey;
}
