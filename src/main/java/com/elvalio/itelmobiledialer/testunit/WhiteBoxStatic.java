/*
 * Counts events by CounterType. count() hands the type to the nested CounterTally, whose tally()
 * increments the one static int that matches the type. It does so only while the enabled flag is
 * true; otherwise it returns without changing anything.
 */
package com.elvalio.itelmobiledialer.testunit;

public final class WhiteBoxStatic {
    private static long minStamp = Long.MAX_VALUE;
    private static long lastStamp;
    private static int total;



    public enum CounterType {
        PHONE_CONTACT,
        AIRTEL_CONTACT,
        SUBSCRIBER,
        RECENT_CALLS,
        FAVORITE_CONTACT,
        MESSAGES,
        GROUP_MESSAGES,
        PHOTO_FOR_GROUP,
    }

    /**
     * A static boolean with no initialiser starts false, so tally() returns at once until the flag
     * is set.
     */
    private static boolean enabled /* = false */;

    public static void count(CounterType counterType) {
        CounterTally.tally(counterType);
    }

    /**
     * One static field per CounterType constant; the switch in tally() maps each constant to its
     * field, e.g. GROUP_MESSAGES to groupMessages.
     */
    private static final class CounterTally {
        static int phoneContacts;
        static int airtelContacts;
        static int subscribers;
        static int recentCalls;
        static int favoriteContacts;
        static int messages;
        static int groupMessages;
        static int photosForGroup;

        private static void tally(CounterType counterType) {
            // if counting is disabled, do nothing
            if (!enabled) {
                return;
            }
            // Switching on a null counterType throws a NullPointerException, and a constant added
            // to CounterType without a case here matches nothing and is not counted.
            switch(counterType) {
                case PHONE_CONTACT:
                    phoneContacts++;
                    break;
                case AIRTEL_CONTACT:
                    airtelContacts++;
                    break;
                case SUBSCRIBER:
                    subscribers++;
                    break;
                case RECENT_CALLS:
                    recentCalls++;
                    break;
                case FAVORITE_CONTACT:
                    favoriteContacts++;
                    break;
                case MESSAGES:
                    messages++;
                    break;
                case GROUP_MESSAGES:
                    groupMessages++;
                    break;
                case PHOTO_FOR_GROUP:
                    photosForGroup++;
                    break;
            }
        }
    }
}
