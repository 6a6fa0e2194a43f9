// Stand-in for a WOSTON measuring device's TCP side (the device is not rebuilt here): a server on
// 127.0.0.1 that reads configuration frames (77 73 74 70 34 33 7F, SSID, 7F, password, 7F, 0D)
// and records the SSID and password of each.
package com.evnobex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WostonTcpDevice implements AutoCloseable {
    private static final byte[] HEADER = {0x77, 0x73, 0x74, 0x70, 0x34, 0x33, 0x7F};

    /** SSID and password of each frame received, in order. */
    public final List<String[]> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public WostonTcpDevice() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "WostonTcpDevice");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    bytes.write(b);
                    String[] frame = parseFrame(bytes.toByteArray());
                    if (frame != null) {
                        received.add(frame);
                        bytes.reset();
                    }
                }
            } catch (IOException closed) {
                // the app or close() ended the connection
            }
        }
    }

    /** The SSID and password of a whole frame, or null while the bytes are not one yet. */
    public static String[] parseFrame(byte[] bytes) {
        int end = bytes.length;
        if (end < HEADER.length + 3 || bytes[end - 1] != 0x0D || bytes[end - 2] != 0x7F
                || !Arrays.equals(Arrays.copyOf(bytes, HEADER.length), HEADER)) {
            return null;
        }
        String body = new String(bytes, HEADER.length, end - 2 - HEADER.length, StandardCharsets.UTF_8);
        int separator = body.indexOf('\u007F');
        return separator < 0 ? null : new String[]{body.substring(0, separator), body.substring(separator + 1)};
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
