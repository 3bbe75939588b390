/*
 * Connection-attempt callbacks: onConnecting first, then onConnected or onConnectFailed.
 */
package com.belnenex.device;

public interface ConnectCallback {
	void onConnecting();

	void onConnected();

	void onConnectFailed();
}
