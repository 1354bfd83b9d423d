/*
 * Adapts NetClass2's listener to one abstract request(String): subclasses get only the success
 * body, errors are logged under the Nest tag and progress is dropped.
 */
package org.egret.runtime.nest;

import android.util.Log;

/**
 * A NetClass2 listener that hands the response body to request(String) and only logs errors.
 */
public abstract class IRequestCallBack implements NetClass2.OnNetListener {

    public abstract void request(String result);

    @Override
    public void onSuccess(String responseStr) {
        request(responseStr);
    }

    @Override
    public void onError(String errorMsg) {
        Log.e("Nest", errorMsg);
    }

    @Override
    public void onProgress(int completeLen, int totalLen) {
    }
}
