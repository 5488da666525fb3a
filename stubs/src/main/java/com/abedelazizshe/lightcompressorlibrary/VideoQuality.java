package com.abedelazizshe.lightcompressorlibrary;

/** Stand-in for the LightCompressor library (not served): the quality preset callers name. */
public enum VideoQuality {
    MEDIUM
}
