/*
 * Stand-in for the player SDK's request callback, which can't be had.
 */
package com.lecloud.common.base.net;

import com.android.levolley.ac;
import com.lecloud.common.base.net.json.ResultJson;

public interface BaseCallback<T> {

    void onSuccess(ResultJson<T> result);

    void onFail(ac error);
}
