package com.elvalio.itelmobiledialer.util;

/**
 * The dialpad's helper; it keeps no state of its own yet.
 */
public class DialerHelper {
}
