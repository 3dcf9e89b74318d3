/*
 * Opens a socket with a connect timeout, then starts a reader thread that discards incoming bytes
 * until end of stream or an error. send writes raw bytes under the object's lock. A write failure
 * and a reader exit both go through lost, which closes the client once and then reports onEnd or
 * onDrop. So each client reports at most one event, and one closed by its owner reports none.
 */
package com.rj.wireless_screen.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP session with a screen receiver. The stream is sent as it comes, with no framing. A reader
 * thread watches the socket: end of stream means the receiver ended the session.
 */
public class CastClient {

    public interface Listener {
        /** A send or read failed. The client is closed already. */
        void onDrop(CastClient client);

        /** The receiver closed the session. The client is closed already. */
        void onEnd(CastClient client);
    }

    private Socket socket;
    private OutputStream out;
    private Listener listener;
    /**
     * volatile so that a close made on one thread is seen by senders and the reader thread.
     */
    private volatile boolean closed = false;

    public CastClient(String host, int port, int timeout, Listener listener) throws IOException {
        this.listener = listener;
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            out = socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
        new Thread() {
            @Override
            public void run() {
                boolean ended;
                try {
                    InputStream in = socket.getInputStream();
                    // Incoming bytes are read and ignored. read returns -1 only at an orderly end
                    // of stream.
                    while (in.read() != -1) {
                    }
                    ended = true;
                } catch (IOException e) {
                    // This also covers the exception raised when close shuts the socket under a
                    // blocked read. lost then finds closed set and reports nothing.
                    ended = false;
                }
                lost(ended);
            }
        }.start();
    }

    /**
     * Dropped silently once the client is closed.
     */
    public synchronized void send(byte[] data) {
        if (closed) return;
        try {
            out.write(data);
        } catch (IOException e) {
            // The lock is still held here. It is reentrant, so the synchronized block in lost
            // enters at once.
            lost(false);
        }
    }

    private void lost(boolean ended) {
        // The check and the close happen under one lock, so a failing send and the reader thread
        // cannot both report.
        synchronized (this) {
            // A client closed by its owner reports nothing.
            if (closed) return;
            close();
        }
        if (ended) {
            // Listener calls run outside the lock, on the reader thread or on the thread whose
            // send failed.
            listener.onEnd(this);
        } else {
            listener.onDrop(this);
        }
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
