package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

/**
 * A growable byte buffer for signalling packets: the bytes from offset to offset + length of arr
 * are the content.
 */
public class ByteArray {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String text) {
        arr = text.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** Copies data into arr from its start, keeping offset and length. */
    public void copy(byte[] data) {
        if (data != arr) {
            ensureCapacity(data.length);
            System.arraycopy(data, 0, arr, 0, Math.min(data.length, arr.length));
        }
    }

    public void append(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ensureCapacity(offset + length + b.length);
        System.arraycopy(b, 0, arr, offset + length, b.length);
        length += b.length;
    }

    /** Puts prefix's content before this content. */
    public void prepend(ByteArray prefix) {
        byte[] joined = new byte[prefix.length + length];
        System.arraycopy(prefix.arr, prefix.offset, joined, 0, prefix.length);
        System.arraycopy(arr, offset, joined, prefix.length, length);
        arr = joined;
        offset = 0;
        length = joined.length;
    }

    /**
     * Finds key and puts into out the text that follows it up to the next '\r' (or the end), at most
     * max bytes. Returns the length found, or -1 when key is absent.
     */
    public int getStrValueUptoSlashR(String key, ByteArray out, int max) {
        String text = toString();
        int start = text.indexOf(key);
        out.reset();
        if (start < 0) {
            return -1;
        }
        start += key.length();
        int end = text.indexOf('\r', start);
        if (end < 0) {
            end = text.length();
        }
        out.append(text.substring(start, Math.min(end, start + max)));
        return out.length;
    }

    private void ensureCapacity(int size) {
        if (arr.length < size) {
            byte[] bigger = new byte[size];
            System.arraycopy(arr, 0, bigger, 0, arr.length);
            arr = bigger;
        }
    }

    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
