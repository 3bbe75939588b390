package com.belnenex.mirror;

/**
 * Receives the MirrorConstants status codes of a mirroring session (statusStarted, or one of the
 * error codes that end it).
 */
public interface StatusListener {
    void onStatus(int code);
}
