package com.evnobex.netmsg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to the device. Its calls block, so they belong on a worker thread.
 */
public class TCPClient {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private Socket socket;

    /** Connects unless already connected; throws when the device cannot be reached. */
    public synchronized void connect(String host, int port) throws IOException {
        if (socket != null) {
            return;
        }
        Socket opened = new Socket();
        try {
            opened.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            opened.close();
            throw e;
        }
        socket = opened;
    }

    /** Sends the bytes; on failure the connection is closed, so that the next connect opens anew. */
    public synchronized void send(byte[] data) throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed by the other side
            }
            socket = null;
        }
    }
}
