/*
 * A plain holder for a code, description, type, timestamp, status and count, with a getter and
 * setter for each field and no checks on the values. The fields are package-private, so classes in
 * this package can read and write them directly without the accessors.
 */
package com.elvalio.itelmobiledialer.profile.data;

public final class PackageData {
    String code;
    String description;
    String type;
    /**
     * A primitive long, so it reads 0 until it is set.
     */
    long timestamp;
    int status;
    int count;

    public final String getCode() {
        return code;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
