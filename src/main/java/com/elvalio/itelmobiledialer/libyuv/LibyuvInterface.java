/*
 * Gives Java code access to four native rotation routines in the "yuv" library. The static block
 * loads that library once, when the class is first initialized, so a load failure surfaces on
 * first use of the class. Callers reach the routines through the single instance returned by
 * getInstance.
 */
package com.elvalio.itelmobiledialer.libyuv;

public class LibyuvInterface {
    private static LibyuvInterface instance = null;

    static {
        // Load LibYUV library.
        System.loadLibrary("yuv");
    }

    private LibyuvInterface() {
    }

    /**
     * Synchronized so that two threads making the first call together still create only one
     * instance.
     */
    public static synchronized LibyuvInterface getInstance() {
        if (instance == null) {
            instance = new LibyuvInterface();
        }
        return instance;
    }

    public native void RotateBy0(byte[] input, byte[] output, int width, int height, int numPixels);

    public native void RotateBy90(byte[] input, byte[] output, int width, int height, int numPixels);

    public native void RotateBy180(byte[] input, byte[] output, int width, int height, int numPixels);

    public native void RotateBy270(byte[] input, byte[] output, int width, int height, int numPixels);


}
