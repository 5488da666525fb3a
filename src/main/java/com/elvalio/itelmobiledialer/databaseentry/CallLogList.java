/*
 * Holds one call log entry: a number, an optional lookup result and a list of time entries. The
 * inner class is not static, so an entry can only be created through an enclosing CallLogList
 * instance.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import java.io.Serializable;
import java.util.ArrayList;

public final class CallLogList {
    public class SingleCallLogEntry implements Serializable {
        public ArrayList<TimeEntry> logs = null;
        public PhoneLookupResult lookupResult = null;
        public String number = "";

        public SingleCallLogEntry() {
            logs = new ArrayList<>();
        }
    }
}
