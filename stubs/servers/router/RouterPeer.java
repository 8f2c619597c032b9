/*
 * Runs one daemon thread, started by start, that accepts one app connection at a time and answers
 * its commands until that connection fails. Each frame request appends its code to a list that
 * codes() copies under the same lock. stop closes both the listening socket and the current
 * connection, which ends that thread's loop.
 */
package router;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wi-Fi router scope that app.fiber.net.RouterScope reads over TCP, on
 * 127.0.0.1. It reads two-byte commands as FiberSocketProtocol writes them: 50 asks for the
 * device info, 54/55/56 ask for a frame (the code carries the last conclusion); two zero bytes
 * (an ack or ping) and any other pair need no reply. Every reply is a 4-byte little-endian
 * length and the payload: the info as comma-separated fields (the second "id=" the profile key,
 * the sixth a 10-character prefix and the protocol version), a frame as the bytes given to it.
 */
public class RouterPeer {

    private final ServerSocket server;
    private final String id;
    private final int version;
    private volatile byte[] frame = new byte[0];
    private final List<Integer> codes = new ArrayList<>();
    private volatile Socket client;

    public RouterPeer(String id, int version) throws IOException {
        this.id = id;
        this.version = version;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** The frame sent on every request, in the device's pixel format. */
    public RouterPeer frame(byte[] frame) {
        this.frame = frame;
        return this;
    }

    public RouterPeer start() {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    client = socket;
                    serve(socket);
                } catch (IOException e) {
                    // connection closed by the app or the peer stopped
                }
            }
        }, "router-peer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Stops listening and drops the app's connection. */
    public void stop() throws IOException {
        server.close();
        Socket socket = client;
        if (socket != null) socket.close();
    }

    /** host:port, as the "router_address" setting holds it. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The conclusion codes that came with the frame requests so far. */
    public synchronized List<Integer> codes() {
        return new ArrayList<>(codes);
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] command = new byte[2];
        while (true) {
            in.readFully(command);
            int code = command[0] & 0xFF;
            if (command[1] != 0) continue;
            if (code == 50) {
                reply(out, ("FiberScope,id=" + id + ",serial=1,model=1,mac=0,FW version" + version).getBytes(StandardCharsets.US_ASCII));
            } else if (code >= 54 && code <= 56) {
                synchronized (this) {
                    codes.add(code);
                }
                reply(out, frame);
            }
        }
    }

    private static void reply(OutputStream out, byte[] payload) throws IOException {
        int n = payload.length;
        out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        out.write(payload);
        out.flush();
    }
}
