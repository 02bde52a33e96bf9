/*
 * Callback with two notifications: a position paired with a double value, and a text message.
 */
package com.galdelio.sszq.common.callback;

public interface ValueListener {
	void onValueChanged(int position, double oldValue); 
	void onMessage(String message);
}
