/*
 * Receives either a success result or a failure message as a string.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

public interface ResultCallback {
    void onSuccess(String result);

    void onFailure(String error);
}
