package com.belnenex.mirror;

import android.content.Context;
import android.media.MediaCodec;

import com.zalletia.escreen.util.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * The media side of a mirroring session (it receives what the screen encoder produces): it starts
 * the H.264 encoder that MirrorController holds, and each receive() takes the encoded output and
 * sends it to the box as RTP (RFC 6184: single NAL units, FU-A fragments above 1400 bytes, payload
 * type 96, clock MirrorConstants.clockRate) over UDP to the box's rtspPort, with an RTCP sender
 * report (NTP time) once a second on the same port.
 */
public class StreamReceiver {
    private static final int PAYLOAD_TYPE = 96;
    private static final int MAX_PAYLOAD = 1400;

    private final Context context;
    private final String host;
    private StatusListener listener;
    private MediaCodec encoder;
    private DatagramSocket socket;
    private InetAddress address;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final byte[] packet = new byte[12 + 2 + MAX_PAYLOAD];
    private final int ssrc = new Random().nextInt();
    private int sequence;
    private long rtpTime;
    private int packetCount;
    private int octetCount;
    private long lastReport;
    private int status = MirrorConstants.statusOk;

    public StreamReceiver(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void start() {
        try {
            address = InetAddress.getByName(host);
            socket = new DatagramSocket();
        } catch (IOException e) {
            DebugLog.logError("stream socket failed: " + e);
            status = MirrorConstants.errorStreamSetup;
            return;
        }
        encoder = MirrorController.getInstance().getEncoder();
        if (encoder == null) {
            status = MirrorConstants.errorStreamSetup;
            return;
        }
        try {
            encoder.start();
        } catch (RuntimeException e) {
            DebugLog.logError("encoder start failed: " + e);
            status = MirrorConstants.errorStreamStart;
            return;
        }
        sendReport();
        if (listener != null) {
            listener.onStatus(MirrorConstants.statusStarted);
        }
    }

    /**
     * Sends what the encoder has ready without waiting for more; returns statusOk, or the error that
     * ends the session.
     */
    public int receive() {
        if (status != MirrorConstants.statusOk) {
            return status;
        }
        try {
            int index;
            while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index < 0) {
                    continue; // format or buffers changed
                }
                ByteBuffer data = encoder.getOutputBuffer(index);
                if (data != null && info.size > 0) {
                    byte[] frame = new byte[info.size];
                    data.position(info.offset);
                    data.get(frame, 0, info.size);
                    rtpTime = info.presentationTimeUs * MirrorConstants.clockRate / 1000000L;
                    sendFrame(frame);
                }
                encoder.releaseOutputBuffer(index, false);
            }
            if (System.currentTimeMillis() - lastReport >= 1000) {
                sendReport();
            }
        } catch (IOException e) {
            DebugLog.logError("stream send failed: " + e);
            status = MirrorConstants.errorStreamLost;
        } catch (RuntimeException e) {
            DebugLog.logError("encoder failed: " + e);
            status = MirrorConstants.errorUnknown;
        }
        return status;
    }

    public void stop() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            encoder = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** Splits an Annex-B access unit at its start codes and sends each NAL unit. */
    private void sendFrame(byte[] frame) throws IOException {
        int start = nextNal(frame, 0);
        while (start >= 0 && start < frame.length) {
            int next = nextNal(frame, start);
            int end = next < 0 ? frame.length : next - startCodeLength(frame, next);
            sendNal(frame, start, end - start, next < 0);
            start = next;
        }
    }

    /** Index just after the next 00 00 01 from from, or -1. */
    private static int nextNal(byte[] b, int from) {
        for (int i = from; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                return i + 3;
            }
        }
        return -1;
    }

    private static int startCodeLength(byte[] b, int nalStart) {
        return nalStart >= 4 && b[nalStart - 4] == 0 ? 4 : 3;
    }

    private void sendNal(byte[] b, int offset, int length, boolean last) throws IOException {
        if (length <= 0) {
            return;
        }
        if (length <= MAX_PAYLOAD) {
            System.arraycopy(b, offset, packet, 12, length);
            sendRtp(12 + length, last);
            return;
        }
        byte header = b[offset];
        int pos = offset + 1;
        int end = offset + length;
        boolean first = true;
        while (pos < end) {
            int n = Math.min(MAX_PAYLOAD, end - pos);
            boolean lastFragment = pos + n == end;
            packet[12] = (byte) ((header & 0xE0) | 28); // FU indicator
            packet[13] = (byte) ((first ? 0x80 : 0) | (lastFragment ? 0x40 : 0) | (header & 0x1F));
            System.arraycopy(b, pos, packet, 14, n);
            sendRtp(14 + n, last && lastFragment);
            pos += n;
            first = false;
        }
    }

    private void sendRtp(int length, boolean marker) throws IOException {
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        sequence = (sequence + 1) & 0xFFFF;
        ByteBuffer.wrap(packet, 4, 8).putInt((int) rtpTime).putInt(ssrc);
        socket.send(new DatagramPacket(packet, length, address, MirrorConstants.rtspPort));
        packetCount++;
        octetCount += length - 12;
    }

    /** RTCP sender report: NTP time, the current RTP time and the counts sent so far. */
    private void sendReport() {
        ByteBuffer report = ByteBuffer.allocate(28);
        report.put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt(ssrc);
        NtpTimestamp.now().writeTo(report, 8);
        report.position(16);
        report.putInt((int) rtpTime).putInt(packetCount).putInt(octetCount);
        lastReport = System.currentTimeMillis();
        try {
            socket.send(new DatagramPacket(report.array(), 28, address, MirrorConstants.rtspPort));
        } catch (IOException e) {
            DebugLog.logError("rtcp send failed: " + e);
        }
    }
}
