/*
 * Stand-in for the player SDK's video rates, which can't be had: each gives its text.
 */
package com.lecloud.common.entity;

public enum VideoRateType {
    STANDARD("标清"), HIGH("高清"), SUPER("超清"), ORIGINAL("原画");

    private final String value;

    VideoRateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
