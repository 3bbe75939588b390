package com.belnenex.mirror;

import android.content.Context;

import com.zalletia.escreen.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The mirroring session's RTSP/1.0 exchange with the box, on the TCP socket that RtspManager opened
 * to rtspPort. The phone pushes its screen, so the session is set up in record mode:
 * OPTIONS, ANNOUNCE (an SDP for one H.264 video track), SETUP (RTP over UDP to the box's rtspPort,
 * RTCP on the same port) and RECORD. Every request carries a CSeq, and the answer must be
 * "RTSP/1.0 200" with the same CSeq. GET_PARAMETER keeps the session alive and TEARDOWN ends it.
 */
public class RtspHandshaker {
    private static final String CRLF = "\r\n";

    private final Context context;
    private final Socket socket;
    private final String host;
    private final String url;
    private int cseq = 0;
    private String session;

    public RtspHandshaker(Context context, Socket socket, String host) {
        this.context = context;
        this.socket = socket;
        this.host = host;
        this.url = "rtsp://" + host + ":" + MirrorConstants.rtspPort + "/mirror";
    }

    /**
     * Runs OPTIONS, ANNOUNCE, SETUP and RECORD; returns the session id ("" when the box names none),
     * or null when a request fails.
     */
    public Object handshake() {
        if (request("OPTIONS", url, null, null) == null) {
            return null;
        }
        String sdp = "v=0" + CRLF
                + "o=- " + (long) NtpTimestamp.currentSeconds() + " 0 IN IP4 " + socket.getLocalAddress().getHostAddress() + CRLF
                + "s=" + android.os.Build.MODEL + CRLF
                + "c=IN IP4 " + host + CRLF
                + "t=0 0" + CRLF
                + "m=video 0 RTP/AVP 96" + CRLF
                + "b=AS:" + (MirrorConstants.videoBitRate / 1000) + CRLF
                + "a=rtpmap:96 H264/" + MirrorConstants.clockRate + CRLF
                + "a=fmtp:96 packetization-mode=1" + CRLF
                + "a=framerate:" + MirrorConstants.frameRate + CRLF
                + "a=control:streamid=0" + CRLF;
        if (request("ANNOUNCE", url, "Content-Type: application/sdp" + CRLF, sdp) == null) {
            return null;
        }
        if (request("SETUP", url + "/streamid=0",
                "Transport: RTP/AVP/UDP;unicast;mode=record;server_port=" + MirrorConstants.rtspPort + CRLF, null) == null) {
            return null;
        }
        if (request("RECORD", url, "Range: npt=0.000-" + CRLF, null) == null) {
            return null;
        }
        return session == null ? "" : session;
    }

    /**
     * Keep-alive, polled once a second while streaming: returns the box's answer, or null when it
     * did not answer 200.
     */
    public Object awaitStream() {
        return request("GET_PARAMETER", url, null, null);
    }

    public void close() {
        request("TEARDOWN", url, null, null);
    }

    /** Sends one request and reads its answer; returns the status line, or null on failure. */
    private synchronized String request(String method, String uri, String headers, String body) {
        try {
            cseq++;
            StringBuilder sb = new StringBuilder();
            sb.append(method).append(' ').append(uri).append(" RTSP/1.0").append(CRLF);
            sb.append("CSeq: ").append(cseq).append(CRLF);
            sb.append("User-Agent: ").append(context.getPackageName()).append(CRLF);
            if (session != null) {
                sb.append("Session: ").append(session).append(CRLF);
            }
            if (headers != null) {
                sb.append(headers);
            }
            byte[] content = body == null ? new byte[0] : body.getBytes("UTF-8");
            if (content.length > 0) {
                sb.append("Content-Length: ").append(content.length).append(CRLF);
            }
            sb.append(CRLF);
            OutputStream out = socket.getOutputStream();
            out.write(sb.toString().getBytes("UTF-8"));
            out.write(content);
            out.flush();

            InputStream in = socket.getInputStream();
            String status = readLine(in);
            if (status == null || !status.startsWith("RTSP/1.0 200")) {
                DebugLog.logError("rtsp " + method + " failed: " + status);
                return null;
            }
            int answeredSeq = -1;
            int length = 0;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("CSeq")) {
                    answeredSeq = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Session")) {
                    // "id;timeout=60": the id alone is sent back
                    session = value.split(";")[0];
                }
            }
            for (int i = 0; i < length; i++) {
                if (in.read() < 0) {
                    break;
                }
            }
            if (answeredSeq != cseq) {
                DebugLog.logError("rtsp " + method + " answered CSeq " + answeredSeq + ", expected " + cseq);
                return null;
            }
            return status;
        } catch (IOException | RuntimeException e) {
            DebugLog.logError("rtsp " + method + " failed: " + e);
            return null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }
}
