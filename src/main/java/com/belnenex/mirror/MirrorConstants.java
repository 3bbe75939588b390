/*
 * Shared constants for the mirroring code: intent action strings, the control and RTSP TCP ports,
 * H.264 video stream settings, and the integer status and error codes that RtspManager passes to
 * StatusListener.onStatus.
 */
package com.belnenex.mirror;

public class MirrorConstants {

    public static final String startMirrorAction = "com.belnenex.mirror.startmirror";

    public static final String stopMirrorAction = "com.belnenex.mirror.stopmirror";

    public static final int controlPort = 51030;
    public static final int rtspPort = 51040;

    public static final int bufferCount = 100;

    public static final String videoMimeType = "video/avc";

    public static final int frameRate = 30;

    /**
     * Evaluates to 108000.
     */
    public static final int clockRate = 90 * 1200;

    public static final int videoBitRate = 4000000;
    public static final boolean debugEnabled = false;

    public static final int statusOk = 0;

    public static final int statusStarted = 1;

    /**
     * Error codes start at 0x100, apart from the status values 0 and 1; RtspManager checks only
     * for statusOk, so any other code returned by the receiver ends its session.
     */
    public static final int errorConnectFailed = 0x100;

    public static final int errorHandshakeFailed = 0x101;

    public static final int errorStreamSetup = 0x102;

    public static final int errorStreamStart = 0x103;

    public static final int errorUnknown = 0x104;

    public static final int errorStreamLost = 0x105;

    public static final int maxRetries = 6;


    public static final String buttonClickAction = "com.belnenex.mirror.ButtonClick";
}
