package com.abedelazizshe.lightcompressorlibrary;

/** Stand-in for the LightCompressor library (not served): the events of one compression. */
public interface CompressionListener {

    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float percent);

    void onCancelled();
}
