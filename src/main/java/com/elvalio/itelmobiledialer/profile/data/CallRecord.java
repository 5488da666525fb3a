package com.elvalio.itelmobiledialer.profile.data;

/**
 * One outgoing call of the call history: the server sends its five values in the order
 * dialed number, connect time, duration in seconds, region, charge.
 */
public class CallRecord {
    private String serial;
    private String destination;
    private String callDate;
    private String duration;
    private String region;
    private String charge;

    public CallRecord(String serial, String destination, String callDate, String duration, String region, String charge) {
        this.serial = serial;
        this.destination = destination;
        this.callDate = callDate;
        this.duration = duration;
        this.region = region;
        this.charge = charge;
    }

    public String getSerial() {
        return serial;
    }

    public String getRegion() {
        return region;
    }

    public String getDestination() {
        return destination;
    }

    public String getCallDate() {
        return callDate;
    }

    public String getDuration() {
        return duration;
    }

    public String getCharge() {
        return charge;
    }
}
