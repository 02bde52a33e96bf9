/*
 * Stand-in for Meiqia's com.meiqia.core.callback.OnClientInfoCallback (not served by any
 * registry).
 */
package com.meiqia.core.callback;

public interface OnClientInfoCallback {

    void onSuccess();

    void onFailure(int code, String message);
}
