package com.belnenex.mirror;

import android.content.Context;

import com.zalletia.escreen.util.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RtspManager {
    private Context context;

    private RtspThread worker;

    private StatusListener listener;

    private StreamReceiver streamer;

    public RtspManager(Context context) {
        this.context = context;
    }

    /**
     * Blocks until the worker thread has acknowledged the stop request.
     */
    public synchronized void stop() {
        if (this.worker != null) {
            this.worker.stopRunning();
            this.worker = null;
        }
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Stops any previous session first so only one worker thread runs at a time.
     */
    public synchronized void start(String host) {
        this.stop();

        this.worker = new RtspThread(host);
        this.worker.startRunning();
    }

    private class RtspThread extends Thread {
        private String host;
        private Socket socket;

        private volatile boolean running = false;

        private volatile boolean stopRequested = false;

        private int port = MirrorConstants.rtspPort;

        public RtspThread(String host) {
            this.host = host;
            this.socket = new Socket();
        }

        private void pause(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void closeSocket() {
            if (this.socket != null) {
                try {
                    this.socket.close();
                    this.socket = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        private boolean connectSocket() {
            try {
                InetAddress inetAddress = InetAddress.getByName(RtspThread.this.host);
                // Both connect and reads time out after 3 s, so a dead peer cannot block the
                // thread indefinitely.
                RtspThread.this.socket.connect(new InetSocketAddress(inetAddress, RtspThread.this.port), 3000);

                RtspThread.this.socket.setSoTimeout(3000);
                RtspThread.this.socket.setTcpNoDelay(true);
                // 136 is 0x88, which sets bits in the IP TOS byte.
                RtspThread.this.socket.setTrafficClass(136);
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                DebugLog.logError("rtsp socket connect failed");
                return false;
            }
        }

        /**
         * Busy-waits until run() sets running, so stopRunning called afterward sees a live thread.
         */
        public void startRunning() {
            DebugLog.logDebugText("androidRtsp startRunning start begin");
            RtspThread.this.start();
            while (!RtspThread.this.running) {
                this.pause(50);
            }
            DebugLog.logDebugText("androidRtsp startRunning start over");
        }

        /**
         * Handshake with run(): sets stopRequested, then waits for run() to clear it or running on exit.
         */
        public void stopRunning() {
            DebugLog.logDebugText("androidRtsp stopRunning begin");
            if (RtspThread.this.running) {
                RtspThread.this.stopRequested = true;
                // Waits with no timeout; returns only when run() reaches its final cleanup.
                while (RtspThread.this.stopRequested && RtspThread.this.running) {
                    this.pause(100);
                }
                RtspThread.this.running = false;
            }
            DebugLog.logDebugText("androidRtsp stopRunning over");
        }

        public void run() {
            long startTime = System.currentTimeMillis();
            long initTime;

            int errors = 0;

            RtspThread.this.running = true;
            DebugLog.logError("rtsp thread start");

            if (!connectSocket()) {
                if (RtspManager.this.listener != null) {
                    RtspManager.this.listener.onStatus(MirrorConstants.errorConnectFailed);
                }
            } else {
                RtspHandshaker handshaker = new RtspHandshaker(RtspManager.this.context, RtspThread.this.socket,
                        RtspThread.this.host);

                if (handshaker.handshake() == null) {
                    if (RtspManager.this.listener != null) {
                        RtspManager.this.listener.onStatus(MirrorConstants.errorHandshakeFailed);
                    }
                } else {
                    // Zero forces the first stream check to happen immediately.
                    initTime = 0;
                    RtspManager.this.streamer = new StreamReceiver(RtspManager.this.context, RtspThread.this.host);
                    RtspManager.this.streamer.setListener(RtspManager.this.listener);
                    RtspManager.this.streamer.start();

                    while (RtspThread.this.running) {
                        if (RtspThread.this.stopRequested) {
                            DebugLog.logDebugText("rtsp thread quit");
                            break;
                        }

                        int status = RtspManager.this.streamer.receive();

                        // Any status from receive other than statusOk is passed to the listener
                        // and ends the session.
                        if (status != MirrorConstants.statusOk) {
                            if (RtspManager.this.listener != null) {
                                RtspManager.this.listener.onStatus(status);
                            }

                            break;
                        } else if (RtspThread.this.socket.isClosed()) {
                            if (RtspManager.this.listener != null) {
                                RtspManager.this.listener.onStatus(MirrorConstants.errorStreamLost);
                            }

                            break;
                        } else {
                            // Polls every 100 ms but checks the stream only once per second.
                            if ((System.currentTimeMillis() - initTime) < 1000) {
                                this.pause(100);
                                continue;
                            }

                            initTime = System.currentTimeMillis();

                            // once a second; give up after the fourth failed check in a row
                            if (handshaker.awaitStream() == null) {
                                errors++;
                                if (errors > 3) {
                                    if (RtspManager.this.listener != null) {
                                        RtspManager.this.listener.onStatus(MirrorConstants.errorStreamLost);
                                    }
                                    break;
                                }
                            } else {
                                errors = 0;
                            }
                        }
                    }
                    handshaker.close();
                    RtspManager.this.streamer.stop();
                }
            }

            // Keeps the thread alive at least about 100 ms, so a failure right at startup is not
            // over before startRunning and stopRunning see it.
            if ((System.currentTimeMillis() - startTime) <= 100) {
                this.pause(100);
            }

            closeSocket();

            RtspThread.this.running = false;
            // Clearing this releases the wait loop in stopRunning; it must come after closeSocket
            // so the socket is closed by then.
            RtspThread.this.stopRequested = false;

            DebugLog.logError("rtsp thread exit");
        }
    }
}
