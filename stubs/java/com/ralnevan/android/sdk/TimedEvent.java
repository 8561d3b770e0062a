// Stand-in for the ralnevan location SDK's TimedEvent: a named event with a type and a duration,
// handed to SdkClient.
package com.ralnevan.android.sdk;

public class TimedEvent {
    private String name;
    private String type;
    private long duration;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return name + (type == null ? "" : " (" + type + ")") + " " + duration + " ms";
    }
}
