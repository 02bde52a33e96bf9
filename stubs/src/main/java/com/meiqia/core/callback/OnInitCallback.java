/*
 * Stand-in for Meiqia's com.meiqia.core.callback.OnInitCallback (not served by any registry).
 */
package com.meiqia.core.callback;

public interface OnInitCallback {

    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
