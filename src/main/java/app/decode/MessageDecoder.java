/*
 * Static helper that looks up ZXing's message parser by name and calls its static decode on the
 * given codewords and mode. Runtime exceptions from the parser reach the caller as they are; any
 * other cause, or a missing class or method, becomes IllegalStateException.
 */
package app.decode;

import com.google.zxing.common.DecoderResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns the corrected data codewords of a MaxiCode symbol into its message. The code sets and the
 * structured carrier message of modes 2 and 3 are read by ZXing core's own MaxiCode message parser
 * (com.google.zxing.maxicode.decoder.DecodedBitStreamParser, package-private there), to which the
 * decoding is handed.
 */
final class MessageDecoder {

    private static final String PARSER_CLASS = "com.google.zxing.maxicode.decoder.DecodedBitStreamParser";

    /**
     * Only the static decode is used, so no instance is ever made.
     */
    private MessageDecoder() {
    }

    /**
     * dataCodewords are the 10 primary data codewords followed by the secondary ones; mode is the
     * symbol's mode (2 to 5).
     */
    static DecoderResult decode(byte[] dataCodewords, int mode) {
        try {
            Method decode = Class.forName(PARSER_CLASS).getDeclaredMethod("decode", byte[].class, int.class);
            decode.setAccessible(true);
            // The receiver is null because decode is static.
            return (DecoderResult) decode.invoke(null, dataCodewords, mode);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ZXing core's MaxiCode message parser is not available", e);
        }
    }
}
