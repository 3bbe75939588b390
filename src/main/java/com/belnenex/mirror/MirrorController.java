package com.belnenex.mirror;

import android.media.MediaCodec;
import android.media.projection.MediaProjection;

/**
 * Shared state of phone-screen mirroring: the MediaProjection that MainActivity obtained, the H.264
 * encoder that AndroidMirrorScreenCaptureService made for it (read by StreamReceiver), and whether
 * the service is mirroring now.
 */
public class MirrorController {
    private static MirrorController instance;

    private MediaProjection mediaProjection;

    private MediaCodec encoder;

    private volatile boolean running;

    private MirrorController() {
    }

    public static synchronized MirrorController getInstance() {
        if (instance == null) {
            instance = new MirrorController();
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    void setEncoder(MediaCodec encoder) {
        this.encoder = encoder;
    }

    MediaCodec getEncoder() {
        return encoder;
    }
}
