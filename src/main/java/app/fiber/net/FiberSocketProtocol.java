/*
 * Static helpers for a framed exchange over a Socket, where each message from the peer is a 4-byte
 * little-endian length followed by that many payload bytes. Outgoing frames are short fixed byte
 * sequences: two zero bytes as an acknowledgement, or a command byte followed by a zero. The class
 * keeps no state, and every method takes the streams from the socket on each call. readResponse
 * and sendCommandAndRead send a request and then read the framed reply; tryReadAck and
 * hasPendingData check the input without blocking on it.
 */
package app.fiber.net;

import com.selnovio.fiberanalyser.FiberResult;

import util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FiberSocketProtocol {
    static boolean sendAck(Socket socket) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(new byte[2], 0, 2);
        return true;
    }

    /**
     * A null conclusion and any value other than PASS or FAIL both give 56.
     */
    public static byte resultCode(FiberResult.Conclusion result) {
        if (result == null) return 56;
        switch (result) {
            case PASS:
                return 55;
            case FAIL:
                return 54;
            default:
                return 56;
        }
    }

    public static byte[] readResponse(Socket socket, boolean suppressAck, byte command, int expectedPayloadLength) throws IOException {
        OutputStream output = socket.getOutputStream();
        InputStream input = socket.getInputStream();
        long length;
        int payloadLength;
        byte[] sizeBuf = new byte[4];
        // The acknowledgement, when sent, always comes before the command frame.
        if (!suppressAck) output.write(new byte[2], 0, 2);
        output.write(new byte[]{command, 0}, 0, 2);
        // A single read can return fewer than four bytes, and in that case null is returned
        // without reading further.
        if (input.read(sizeBuf) != 4) return null;
        // payload length is sent little-endian
        length = 0L;
        for (int i = 0; i < 4; i++) {
            // Example: bytes 0x10 0x01 0x00 0x00 give 16 + 256 = 272.
            length += (long) (sizeBuf[i] & 255) << i * 8;
        }
        // The sum is computed in a long and then cast, so a length above Integer.MAX_VALUE becomes
        // negative here.
        payloadLength = (int) length;
        // A 2-byte payload is returned whatever length was expected.
        if (payloadLength == 2) return StreamUtils.readBytes(input, 2);
        // Both the expected length and one byte more are accepted, so with 100 expected, 100 and
        // 101 pass.
        if (payloadLength == expectedPayloadLength || payloadLength == expectedPayloadLength + 1) return StreamUtils.readBytes(input, payloadLength);
        // unexpected length: drop that payload and ask again
        StreamUtils.readBytes(input, payloadLength);
        // Each retry sends the acknowledgement (unless suppressed) and the command again, and each
        // mismatch adds one level of recursion.
        return readResponse(socket, suppressAck, command, expectedPayloadLength);
    }

    static byte[] sendCommandAndRead(Socket socket) throws IOException {
        int length;
        OutputStream output = socket.getOutputStream();
        byte[] sizeBuf = new byte[4];
        InputStream input = socket.getInputStream();
        // This frame always carries command byte 50.
        output.write(new byte[]{50, 0}, 0, 2);
        if (input.read(sizeBuf) != 4) throw new IOException("");
        length = 0;
        for (int i = 0; i < 4; i++) {
            // The sum is built in an int, so a top byte of 0x80 or more makes it negative, and
            // that is rejected below.
            length += (sizeBuf[i] & 255) << i * 8;
        }
        if (length < 0) throw new IOException("");
        return readPayload(input, length);
    }

    private static byte[] readPayload(InputStream input, int length) throws IOException {
        final int chunkSize = 8192;
        // The initial capacity is capped at one chunk, so a large declared length does not
        // allocate the whole buffer up front.
        ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(length, chunkSize));
        int remaining = length;
        while (remaining > 0) {
            int requested = Math.min(remaining, chunkSize);
            byte[] chunk = StreamUtils.readBytes(input, requested);
            payload.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
            // A chunk shorter than requested ends the loop, and only the bytes gathered so far are
            // returned.
            if (chunk.length < requested) break;
        }
        return payload.toByteArray();
    }

    static boolean tryReadAck(Socket socket) throws IOException {
        int length;
        InputStream input = socket.getInputStream();
        // Returns false at once when nothing has arrived yet, so the call does not block waiting
        // for a frame.
        if (input.available() == 0) return false;
        byte[] sizeBuf = new byte[4];
        if (input.read(sizeBuf) != 4) return false;
        length = 0;
        for (int i = 0; i < 4; i++) {
            length += (sizeBuf[i] & 255) << i * 8;
        }
        if (length == 2) {
            StreamUtils.readBytes(input, 2);
            return true;
        }
        // For any other length it discards what is buffered at that moment, which need not match
        // the declared length.
        StreamUtils.readBytes(input, input.available());
        return false;
    }

    static void sendCode(Socket socket, int code) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(new byte[2], 0, 2);
        // The code goes out as one low byte plus three zero bytes, a little-endian int only for
        // codes from 0 to 255.
        output.write(new byte[]{(byte) code, 0, 0, 0}, 0, 4);
    }

    static boolean hasPendingData(Socket socket) throws IOException {
        OutputStream output = socket.getOutputStream();
        InputStream input = socket.getInputStream();
        output.write(new byte[2], 0, 2);
        // Only bytes that have already arrived are counted, so a reply still in transit gives
        // false.
        return input.available() != 0;
    }

    static boolean sendPing(Socket socket) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(new byte[2], 0, 2);
        return true;
    }
}
