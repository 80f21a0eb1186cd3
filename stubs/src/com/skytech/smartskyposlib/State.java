package com.skytech.smartskyposlib;

/** Stand-in for the SmartSkyPos service's state; its code is what getState and the state callback carry. */
public enum State {
    STOPPED(0), READY(1);

    private final int code;

    State(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
