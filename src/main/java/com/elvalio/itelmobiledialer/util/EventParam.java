package com.elvalio.itelmobiledialer.util;

/** One named value sent with an analytics event. */
public final class EventParam {
    public final String name;
    public final String value;

    public EventParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
