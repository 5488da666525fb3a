package com.elvalio.itelmobiledialer.profile.data;

/**
 * One outgoing call of the call history: the server sends its five values in the order
 * dialed number, connect time, duration in seconds, region, charge.
 */
public class CallRecord {
    private String serial;
    private String firstValue;
    private String secondValue;
    private String thirdValue;
    private String fourthValue;
    private String fifthValue;

    public CallRecord(String serial, String firstValue, String secondValue, String thirdValue, String fourthValue, String fifthValue) {
        this.serial = serial;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
        this.fifthValue = fifthValue;
    }

    public String getSerial() {
        return serial;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public String getFourthValue() {
        return fourthValue;
    }

    public String getFifthValue() {
        return fifthValue;
    }

    public String getDestination() {
        return firstValue;
    }

    public String getCallDate() {
        return secondValue;
    }

    public String getDuration() {
        return thirdValue;
    }

    public String getCharge() {
        return fifthValue;
    }
}
