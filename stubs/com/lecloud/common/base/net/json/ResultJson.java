/*
 * Stand-in for the player SDK's request result, which can't be had: holds the answer's root.
 */
package com.lecloud.common.base.net.json;

public class ResultJson<T> {

    private final T data;

    public ResultJson(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
