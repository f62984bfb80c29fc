/*
 * Stand-in for the player SDK's request signing, which can't be had: keeps the server's time.
 */
package com.lecloud.common.gpc;

public class LetvSign {

    /**
     * The GPC server's time in seconds, set after a timestamp error; null until then.
     */
    public static String mServerTimestemp;
}
