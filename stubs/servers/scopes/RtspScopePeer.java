/*
 * Stand-in for a Wi-Fi inspection scope: its RTSP server (RFC 2326) on 127.0.0.1, serving the
 * picture as uncompressed RGB video (RFC 4175) and its trigger button and battery as parameters.
 */
package scopes;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers DESCRIBE (one video medium "raw/90000", sampling=RGB, depth=8, width, height), SETUP
 * (interleaved RTP on the RTSP connection only), PLAY (then one frame of the picture shown every
 * 100 ms, one RTP packet per line, marker bit on the last) and GET_PARAMETER of "button",
 * "charging" and "battery". Any other request gets 405.
 */
public final class RtspScopePeer {

    private final int width;
    private final int height;
    private final ServerSocket server;
    private volatile int[] picture;
    private volatile boolean button;
    private volatile boolean charging;
    private volatile int battery = 100;
    private final AtomicInteger playing = new AtomicInteger();

    public RtspScopePeer(int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "RtspScopePeer");
        accept.setDaemon(true);
        accept.start();
    }

    /** The stream's URL, for the RTSP client's {@code rtsplibrary.url} property. */
    public String url() {
        return "rtsp://127.0.0.1:" + server.getLocalPort() + "/scope";
    }

    /** The picture sent from now on: width × height ARGB pixels. */
    public void show(int[] argb) {
        picture = argb;
    }

    public void setButton(boolean pressed) {
        button = pressed;
    }

    public void setBattery(boolean charging, int percent) {
        this.charging = charging;
        battery = percent;
    }

    /** The number of sessions playing now. */
    public int playing() {
        return playing.get();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> serve(socket), "RtspScopePeer-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (!server.isClosed()) {
                Map<String, String> request = readRequest(in);
                if (request == null) return;
                String method = request.get("method");
                String cseq = "CSeq: " + request.get("cseq") + "\r\n";
                if (method.equals("DESCRIBE")) {
                    String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Scope\r\nt=0 0\r\n"
                            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 raw/90000\r\n"
                            + "a=fmtp:96 sampling=RGB; width=" + width + "; height=" + height + "; depth=8\r\n"
                            + "a=control:track1\r\n";
                    reply(out, cseq + "Content-Base: " + url() + "/\r\nContent-Type: application/sdp\r\n", sdp);
                } else if (method.equals("SETUP") && request.getOrDefault("transport", "").contains("interleaved")) {
                    reply(out, cseq + "Session: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", "");
                } else if (method.equals("PLAY")) {
                    reply(out, cseq + "Session: 1\r\n", "");
                    // After PLAY this session only streams, so no request sent later on the
                    // connection, such as GET_PARAMETER or TEARDOWN, is read or answered.
                    play(out);
                    return;
                } else if (method.equals("GET_PARAMETER")) {
                    StringBuilder body = new StringBuilder();
                    for (String name : request.get("body").split("\r?\n")) {
                        String value = name.equals("button") ? (button ? "1" : "0")
                                : name.equals("charging") ? (charging ? "1" : "0")
                                : name.equals("battery") ? String.valueOf(battery) : null;
                        if (value != null) body.append(name).append(": ").append(value).append("\r\n");
                    }
                    reply(out, cseq + "Content-Type: text/parameters\r\n", body.toString());
                } else {
                    // OPTIONS, TEARDOWN and a SETUP without an interleaved transport all end here
                    // with 405 and no Allow header. RFC 2326 instead requires servers to support
                    // OPTIONS and TEARDOWN, defines 461 Unsupported Transport for such a SETUP,
                    // and has 405 carry an Allow header.
                    out.write(("RTSP/1.0 405 Method Not Allowed\r\n" + cseq + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Sends frames until the client closes the connection. */
    private void play(OutputStream out) throws IOException, InterruptedException {
        playing.incrementAndGet();
        try {
            int sequence = 0;
            for (long time = 0; !server.isClosed(); time += 9000) {
                int[] argb = picture;
                for (int line = 0; argb != null && line < height; line++, sequence++) {
                    int length = width * 3;
                    byte[] packet = new byte[4 + 12 + 2 + 6 + length];
                    int rtpLength = packet.length - 4;
                    packet[0] = '$';
                    packet[2] = (byte) (rtpLength >> 8);
                    packet[3] = (byte) rtpLength;
                    packet[4] = (byte) 0x80;
                    packet[5] = (byte) ((line == height - 1 ? 0x80 : 0) | 96);
                    packet[6] = (byte) (sequence >> 8);
                    packet[7] = (byte) sequence;
                    for (int i = 0; i < 4; i++) packet[8 + i] = (byte) (time >> (24 - 8 * i));
                    packet[18] = (byte) (length >> 8);
                    packet[19] = (byte) length;
                    packet[20] = (byte) (line >> 8);
                    packet[21] = (byte) line;
                    for (int x = 0; x < width; x++) {
                        int c = argb[line * width + x];
                        packet[24 + x * 3] = (byte) (c >> 16);
                        packet[25 + x * 3] = (byte) (c >> 8);
                        packet[26 + x * 3] = (byte) c;
                    }
                    out.write(packet);
                }
                out.flush();
                Thread.sleep(100);
            }
        } finally {
            playing.decrementAndGet();
        }
    }

    private static void reply(OutputStream out, String headers, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        out.write(("RTSP/1.0 200 OK\r\n" + headers + "Content-Length: " + content.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    /** The method, the lower-case headers and the body of one request; null at the end. */
    private static Map<String, String> readRequest(InputStream in) throws IOException {
        String start = readLine(in);
        if (start == null) return null;
        Map<String, String> request = new HashMap<>();
        request.put("method", start.split(" ")[0]);
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) request.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(request.getOrDefault("content-length", "0"))];
        new DataInputStream(in).readFully(body);
        request.put("body", new String(body, StandardCharsets.UTF_8));
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return null;
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }
}
