/*
 * Two mutable static settings: an on/off flag and an integer limit, 32767.
 */
package com.elvalio.itelmobiledialer.filereceiver;

public final class FileConfig
{
	public static boolean enabled = true;
	public static int maxValue = (0x8000 - 1);
}
