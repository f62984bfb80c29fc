/*
 * Stand-in for the player SDK's request error, which can't be had.
 */
package com.android.levolley;

public class ac extends Exception {

    public ac(String message) {
        super(message);
    }
}
