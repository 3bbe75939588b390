/*
 * Runs one RTSP session at a time on a background thread: start stops any earlier worker, then
 * launches an RtspThread that connects to the host's RTSP port, handshakes, starts a
 * StreamReceiver and loops until stopped or a failure is reported. start and stop are synchronized
 * on the manager, and both block on a flag handshake with the worker's run(). The listener is read
 * by the worker at each report, and the streamer field is written by the worker thread.
 */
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

    /**
     * Set by the worker thread only after a successful handshake and replaced on each new session.
     */
    private StreamReceiver streamer;

    public RtspManager(Context context) {
        this.context = context;
    }

    public synchronized void stop() {
        if (this.worker != null) {
            this.worker.stopRunning();
            this.worker = null;
        }
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public synchronized void start(String host) {
        // Stopping first keeps at most one worker alive, and because stop waits for the old run()
        // to finish its cleanup, the old socket and streamer are closed before a new connection
        // opens.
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
            // The socket is created unconnected so connectSocket can connect it with a timeout.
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
                InetAddress inetAddress = InetAddress.getByName(host);
                // Connect and read timeouts are both 3000 ms; TCP_NODELAY sends small RTSP
                // messages without Nagle buffering.
                socket.connect(new InetSocketAddress(inetAddress, port), 3000);

                socket.setSoTimeout(3000);
                socket.setTcpNoDelay(true);
                socket.setTrafficClass(136);
                return true;
            } catch (IOException ex) {
                ex.printStackTrace();
                DebugLog.logError("rtsp socket connect failed");
                return false;
            }
        }

        /**
         * Blocks the caller until run() sets running, so a stopRunning issued right after sees the
         * thread as live; there is no timeout on this wait.
         */
        public void startRunning() {
            DebugLog.logDebugText("androidRtsp startRunning start begin");
            start();
            while (!running) {
                this.pause(50);
            }
            DebugLog.logDebugText("androidRtsp startRunning start over");
        }

        /**
         * Handshake with run(): sets stopRequested, then waits for run() to clear it or running on exit.
         */
        public void stopRunning() {
            DebugLog.logDebugText("androidRtsp stopRunning begin");
            // If run() has already exited, running is false and nothing is waited for.
            if (running) {
                stopRequested = true;
                while (stopRequested && running) {
                    this.pause(100);
                }
                running = false;
            }
            DebugLog.logDebugText("androidRtsp stopRunning over");
        }

        public void run() {
            long startTime = System.currentTimeMillis();
            long initTime;

            int errors = 0;

            running = true;
            DebugLog.logError("rtsp thread start");

            // Each failure path reports one error code and then falls through to the shared
            // cleanup at the end of run().
            if (!connectSocket()) {
                if (listener != null) {
                    listener.onStatus(MirrorConstants.errorConnectFailed);
                }
            } else {
                RtspHandshaker handshaker = new RtspHandshaker(context, socket,
                        host);

                if (handshaker.handshake() == null) {
                    if (listener != null) {
                        listener.onStatus(MirrorConstants.errorHandshakeFailed);
                    }
                } else {
                    // Zero makes the first loop pass run the stream check at once instead of
                    // waiting a second.
                    initTime = 0;
                    streamer = new StreamReceiver(context, host);
                    streamer.setListener(listener);
                    streamer.start();

                    while (running) {
                        if (stopRequested) {
                            DebugLog.logDebugText("rtsp thread quit");
                            break;
                        }

                        // Any non-OK status from the receiver is forwarded unchanged and ends the
                        // session.
                        int status = streamer.receive();

                        if (status != MirrorConstants.statusOk) {
                            if (listener != null) {
                                listener.onStatus(status);
                            }

                            break;
                        } else if (socket.isClosed()) {
                            if (listener != null) {
                                listener.onStatus(MirrorConstants.errorStreamLost);
                            }

                            break;
                        } else {
                            // Between stream checks the loop polls receive and the stop flag about
                            // every 100 ms.
                            if ((System.currentTimeMillis() - initTime) < 1000) {
                                this.pause(100);
                                continue;
                            }

                            initTime = System.currentTimeMillis();

                            // once a second; give up after the fourth failed check in a row
                            if (handshaker.awaitStream() == null) {
                                errors++;
                                if (errors > 3) {
                                    if (listener != null) {
                                        listener.onStatus(MirrorConstants.errorStreamLost);
                                    }
                                    break;
                                }
                            } else {
                                errors = 0;
                            }
                        }
                    }
                    // Reached only on the handshake-success path, so the handshaker and streamer
                    // are closed only when they were created.
                    handshaker.close();
                    streamer.stop();
                }
            }

            // For example, a connect that fails after 20 ms keeps the thread, and running, alive
            // for another 100 ms before the socket is closed.
            if ((System.currentTimeMillis() - startTime) <= 100) {
                this.pause(100);
            }

            closeSocket();

            // Set only after the socket is closed; stopRunning's wait ends when either flag
            // clears, so a waiting stop always sees cleanup finished.
            running = false;
            stopRequested = false;

            DebugLog.logError("rtsp thread exit");
        }
    }
}
