/*
 * Stand-in for RtspClient of the RTSP scope client (an extended fork of potterhsu's RtspLibrary,
 * FFmpeg based), which no package registry serves.
 */
package com.potterhsu.rtsplibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

/**
 * The client of a Wi-Fi scope that serves its picture over RTSP (RFC 2326).
 * <ul>
 * <li>The scope is the Wi-Fi network's gateway: the stream is rtsp://gateway:554/ (the system
 * property {@code rtsplibrary.url} gives another URL).</li>
 * <li>playStream(): DESCRIBE, SETUP with RTP interleaved on the RTSP connection
 * (RTP/AVP/TCP;interleaved=0-1, RFC 2326 §10.12) and PLAY; the stream must be uncompressed
 * video (RFC 4175: rtpmap "raw/90000", fmtp sampling=RGB, depth=8, width, height). Each frame,
 * complete at the RTP marker bit, goes to NativeCallback.onFrame as RGB, 3 channels.</li>
 * <li>The scope's button and battery are read with GET_PARAMETER (text/parameters), one
 * connection per request: parameter "button" (1 = pressed), "charging" (1 = charging) and
 * "battery" (percent).</li>
 * </ul>
 */
public class RtspClient {

    private static final String URL_PROPERTY = "rtsplibrary.url";
    private static final int RTSP_PORT = 554;
    private static final int SOCKET_TIMEOUT_MS = 10000;
    private static final long JOIN_TIMEOUT_MS = 10000;
    private static final long JOIN_POLL_MS = 500;

    private final Context context;
    private final NativeCallback callback;
    private final AtomicInteger sequence = new AtomicInteger();
    private volatile Socket streamSocket;
    private volatile boolean stopped;
    private volatile boolean disposed;

    public RtspClient(Context context, NativeCallback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    /**
     * Waits up to 10 s for the phone to be on the Wi-Fi network ssid: the current connection has
     * that SSID or, from Android 10 on, the app is bound to a Wi-Fi network (the one requested for
     * the scope).
     *
     * @return (true, null), or (false, the reason)
     */
    public Pair<Boolean, String> connection(String ssid) {
        long deadline = System.nanoTime() + JOIN_TIMEOUT_MS * 1_000_000L;
        while (!isOnNetwork(ssid)) {
            if (System.nanoTime() > deadline) {
                return new Pair<>(false, "Not connected to the Wi-Fi network " + ssid);
            }
            try {
                Thread.sleep(JOIN_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Pair<>(false, "Interrupted");
            }
        }
        return new Pair<>(true, null);
    }

    /**
     * @throws IOException when the scope does not answer
     */
    public boolean isPressedButton() throws IOException {
        return "1".equals(getParameters("button").get("button"));
    }

    /**
     * @return (charging, battery level in percent)
     * @throws IOException when the scope does not answer
     */
    public Pair<Boolean, Integer> getBatteryStatus() throws IOException {
        Map<String, String> values = getParameters("charging", "battery");
        return new Pair<>("1".equals(values.get("charging")), Integer.parseInt(values.get("battery")));
    }

    /**
     * Plays the stream until stop() or the end of the stream, handing the frames to the callback.
     *
     * @return (true, null) when stopped, else (false, the reason)
     */
    public Pair<Boolean, String> playStream() {
        if (disposed) return new Pair<>(false, "RtspClient is disposed");
        stopped = false;
        Socket socket = null;
        try {
            String url = streamUrl();
            socket = openSocket(url);
            streamSocket = socket;
            if (stopped) return new Pair<>(true, null);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Response describe = request(socket, in, "DESCRIBE", url, null, "Accept: application/sdp\r\n", null);
            Map<String, String> format = new HashMap<>();
            String control = parseSdp(describe.body, format);
            int width = parseInt(format.get("width"));
            int height = parseInt(format.get("height"));
            // Only raw 8-bit RGB video passes this check, and any other stream ends playStream()
            // with false. The FFmpeg-based library instead decodes compressed video such as H.264
            // into RGB frames.
            if (!"raw".equalsIgnoreCase(format.get("encoding")) || !"RGB".equals(format.get("sampling"))
                    || !"8".equals(format.get("depth")) || width <= 0 || height <= 0) {
                return new Pair<>(false, "Unsupported stream " + format);
            }
            String base = describe.headers.containsKey("content-base") ? describe.headers.get("content-base") : url;
            Response setup = request(socket, in, "SETUP", resolve(base, control), null,
                    "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", null);
            String session = setup.headers.get("session");
            if (session == null) throw new IOException("SETUP: no session");
            session = session.split(";")[0].trim();
            request(socket, in, "PLAY", base, session, "Range: npt=0.000-\r\n", null);
            receive(in, width, height);
            return stopped ? new Pair<>(true, null) : new Pair<>(false, "The stream ended");
        } catch (IOException | RuntimeException e) {
            return stopped ? new Pair<>(true, null)
                    : new Pair<>(false, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            closeQuietly(socket);
            streamSocket = null;
        }
    }

    /**
     * Ends playStream(): closes its connection, which ends the RTSP session.
     */
    public void stop() {
        stopped = true;
        closeQuietly(streamSocket);
    }

    /**
     * Stops for good: playStream() plays no more.
     */
    public void dispose() {
        disposed = true;
        stop();
    }

    private boolean isOnNetwork(String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                && ("\"" + ssid + "\"").equals(info.getSSID())) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network bound = connectivity.getBoundNetworkForProcess();
            NetworkCapabilities capabilities = bound == null ? null : connectivity.getNetworkCapabilities(bound);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return false;
    }

    private String streamUrl() throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        return url != null ? url : "rtsp://" + gatewayAddress() + ":" + RTSP_PORT + "/";
    }

    /** The gateway of the network the app is bound to, else of the Wi-Fi connection. */
    private String gatewayAddress() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network bound = connectivity.getBoundNetworkForProcess();
            LinkProperties properties = bound == null ? null : connectivity.getLinkProperties(bound);
            if (properties != null) {
                for (RouteInfo route : properties.getRoutes()) {
                    if (route.isDefaultRoute() && route.getGateway() != null) {
                        return route.getGateway().getHostAddress();
                    }
                }
            }
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) throw new IOException("No Wi-Fi gateway");
        int gateway = dhcp.gateway; // the address bytes in little-endian order
        return String.format(Locale.US, "%d.%d.%d.%d",
                gateway & 0xFF, gateway >> 8 & 0xFF, gateway >> 16 & 0xFF, gateway >>> 24);
    }

    private Map<String, String> getParameters(String... names) throws IOException {
        String url = streamUrl();
        Socket socket = openSocket(url);
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Response response = request(socket, in, "GET_PARAMETER", url, null, null,
                    TextUtils.join("\r\n", names) + "\r\n");
            Map<String, String> values = new HashMap<>();
            for (String line : response.body.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            for (String name : names) {
                if (!values.containsKey(name)) throw new IOException("GET_PARAMETER: no " + name);
            }
            return values;
        } finally {
            closeQuietly(socket);
        }
    }

    private static Socket openSocket(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("Bad RTSP URL " + url, e);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? RTSP_PORT : uri.getPort()),
                    SOCKET_TIMEOUT_MS);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    private static final class Response {
        int status;
        final Map<String, String> headers = new HashMap<>();
        String body = "";
    }

    /**
     * Sends a request and reads its response.
     *
     * @param headers further header lines, each ending in CRLF, or null
     * @param body    a text/parameters body, or null
     * @throws IOException also for a status other than 200
     */
    private Response request(Socket socket, InputStream in, String method, String url, String session,
                             String headers, String body) throws IOException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder message = new StringBuilder()
                .append(method).append(' ').append(url).append(" RTSP/1.0\r\n")
                .append("CSeq: ").append(sequence.incrementAndGet()).append("\r\n");
        if (session != null) message.append("Session: ").append(session).append("\r\n");
        if (headers != null) message.append(headers);
        if (content.length > 0) {
            message.append("Content-Type: text/parameters\r\n")
                    .append("Content-Length: ").append(content.length).append("\r\n");
        }
        message.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(message.toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
        Response response = readResponse(in);
        if (response.status != 200) throw new IOException(method + " failed: " + response.status);
        return response;
    }

    /**
     * Reads one RTSP message: start line, headers and body.
     */
    private static Response readResponse(InputStream in) throws IOException {
        String[] startLine = readLine(in).split(" ");
        Response response = new Response();
        // A request's start line (METHOD url RTSP/1.0) leaves status 0.
        if (startLine.length >= 2 && startLine[0].startsWith("RTSP/")) response.status = parseInt(startLine[1]);
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                response.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                        line.substring(colon + 1).trim());
            }
        }
        int length = parseInt(response.headers.get("content-length"));
        if (length > 0) {
            byte[] content = new byte[length];
            new DataInputStream(in).readFully(content);
            response.body = new String(content, StandardCharsets.UTF_8);
        }
        return response;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("Connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }

    /**
     * Reads the video media of an SDP description: its rtpmap encoding and fmtp parameters into
     * format; returns its control attribute (else the session's, else "*").
     */
    private static String parseSdp(String sdp, Map<String, String> format) {
        String sessionControl = "*";
        String mediaControl = null;
        String payloadType = null;
        boolean inMedia = false;
        boolean inVideo = false;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");
                inVideo = payloadType == null && fields[0].equals("video") && fields.length >= 4;
                if (inVideo) payloadType = fields[3];
                inMedia = true;
            } else if (line.startsWith("a=control:")) {
                if (inVideo) mediaControl = line.substring(10).trim();
                else if (!inMedia) sessionControl = line.substring(10).trim();
            } else if (inVideo && line.startsWith("a=rtpmap:" + payloadType + " ")) {
                format.put("encoding", line.substring(line.indexOf(' ') + 1).split("/")[0].trim());
            } else if (inVideo && line.startsWith("a=fmtp:" + payloadType + " ")) {
                for (String parameter : line.substring(line.indexOf(' ') + 1).split(";")) {
                    int equals = parameter.indexOf('=');
                    if (equals > 0) {
                        format.put(parameter.substring(0, equals).trim(), parameter.substring(equals + 1).trim());
                    }
                }
            }
        }
        return mediaControl != null ? mediaControl : sessionControl;
    }

    private static String resolve(String base, String control) {
        if (control.equals("*")) return base;
        if (control.regionMatches(true, 0, "rtsp://", 0, 7)) return control;
        return base.endsWith("/") ? base + control : base + "/" + control;
    }

    /**
     * Reads interleaved packets until the stream ends; RTP on channel 0 fills the frame.
     */
    private void receive(InputStream in, int width, int height) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] frame = new byte[width * height * 3];
        while (!stopped) {
            in.mark(1);
            int first = in.read();
            if (first < 0) return;
            if (first != '$') {
                // An RTSP message between the packets (a reply or a server request): skipped.
                in.reset();
                readResponse(in);
                continue;
            }
            int channel = data.readUnsignedByte();
            byte[] packet = new byte[data.readUnsignedShort()];
            data.readFully(packet);
            if (channel == 0 && addRtpPacket(packet, frame, width, height)) {
                callback.onFrame(frame.clone(), width, height, 3);
            }
        }
    }

    /**
     * Copies the scan line segments of one RTP packet (RFC 3550 header, RFC 4175 payload) into
     * frame.
     *
     * @return true when the packet ends a frame (marker bit)
     */
    private static boolean addRtpPacket(byte[] packet, byte[] frame, int width, int height) {
        if (packet.length < 12 || (packet[0] & 0xC0) != 0x80) return false;
        int end = packet.length;
        if ((packet[0] & 0x20) != 0) end -= packet[end - 1] & 0xFF; // padding
        int pos = 12 + 4 * (packet[0] & 0x0F); // CSRC list
        if ((packet[0] & 0x10) != 0) { // header extension
            if (pos + 4 > end) return false;
            pos += 4 + 4 * ((packet[pos + 2] & 0xFF) << 8 | packet[pos + 3] & 0xFF);
        }
        pos += 2; // extended sequence number
        int headers = pos;
        while (pos + 6 <= end) { // line headers: length, field + line number, continuation + offset
            boolean more = (packet[pos + 4] & 0x80) != 0;
            pos += 6;
            if (!more) break;
        }
        int payload = pos;
        for (int header = headers; header < pos && header + 6 <= end; header += 6) {
            int length = (packet[header] & 0xFF) << 8 | packet[header + 1] & 0xFF;
            int line = ((packet[header + 2] & 0x7F) << 8) | packet[header + 3] & 0xFF;
            int offset = ((packet[header + 4] & 0x7F) << 8) | packet[header + 5] & 0xFF;
            int target = (line * width + offset) * 3;
            int count = Math.min(length, Math.min(end - payload, frame.length - target));
            if (line < height && offset < width && count > 0) {
                System.arraycopy(packet, payload, frame, target, count);
            }
            payload += length;
        }
        return (packet[1] & 0x80) != 0;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
