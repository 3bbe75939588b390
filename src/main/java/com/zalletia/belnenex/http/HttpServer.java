/*
 * Runs a small socket server. start binds the first free port counting up from 8888, then submits
 * an accept loop to a cached thread pool. The loop hands each accepted socket, together with the
 * context and root directory, to a RequestHandler on that same pool. stop clears running and
 * closes the socket, which ends the loop. The pool is static, so a start on any instance shuts
 * down the pool left by an earlier start.
 */
package com.zalletia.belnenex.http;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer {

    private Context context;

    /**
     * start sets this to 8888 before binding, so 5454 is only what getPort returns before the
     * first start.
     */
    private int port = 5454;

    private File rootDir;

    private static ExecutorService executor;

    private ServerSocket serverSocket;

    /**
     * volatile so the accept-loop thread sees the false written by stop on another thread.
     */
    private volatile boolean running;

    public HttpServer(Context context) {
        this.context = context;
    }

    public void stop() {
        this.running = false;
        try {
            // Closing the socket is what unblocks a pending accept; running alone would not end
            // the wait.
            this.serverSocket.close();
        } catch (IOException e) {
        }
    }

    public synchronized void start(File rootDir) {
        this.rootDir = rootDir;
        if (executor != null) {
            // shutdownNow interrupts the tasks still on the old pool, including a previous accept
            // loop, before a fresh pool replaces it.
            executor.shutdownNow();
        }
        executor = Executors.newCachedThreadPool();
        boolean canListen = false;
        this.port = 8888;
        // Ports are tried upward with no limit: if 8888 is taken the server binds 8889, and
        // getPort then reports 8889.
        do {
            try {
                this.serverSocket = new ServerSocket(this.port);
                canListen = true;
            } catch (IOException e) {
                this.port++;
            }

        } while (!canListen);
        this.running = true;
        // Captured so that this loop keeps using the socket it was started with, even after a
        // later start swaps this.serverSocket.
        final ServerSocket listening = this.serverSocket;
        Runnable acceptLoop = new Runnable() {

            @Override
            public void run() {
                try {
                    // accept blocks; after stop closes the socket, accept throws, which ends this
                    // loop and clears running, unless a new start has already replaced the socket.
                    while (HttpServer.this.running) {
                        HttpServer.executor.execute(new RequestHandler(HttpServer.this.context,
                                listening.accept(),
                                HttpServer.this.rootDir));
                    }
                } catch (Exception e) {
                    synchronized (HttpServer.this) { HttpServer.this.running &= HttpServer.this.serverSocket != listening; }
                    try {
                        listening.close();
                    } catch (Exception closeError) {
                        closeError.printStackTrace();
                    }
                } finally {
                    // The finally block repeats the clear and close, so they also run when the
                    // loop exits normally because running was already false.
                    synchronized (HttpServer.this) { HttpServer.this.running &= HttpServer.this.serverSocket != listening; }
                    try {
                        listening.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        executor.execute(acceptLoop);
    }

    public boolean isRunning() {
        return this.running;
    }

    public int getPort() {
        return this.port;
    }

}
