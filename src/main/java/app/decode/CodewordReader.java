/*
 * Wraps a module matrix and, on each readCodewords call, loads ZXing's parser class by name, opens
 * its constructor and method, and runs them on the matrix. Failures surface as unchecked
 * exceptions: the parser's own runtime exceptions unchanged, anything else wrapped in
 * IllegalStateException.
 */
package app.decode;

import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads the codewords of a MaxiCode symbol from its module matrix. The module-to-bit layout is the
 * one ZXing core's own MaxiCode parser holds (com.google.zxing.maxicode.decoder.BitMatrixParser,
 * package-private there), so the reading is handed to that class.
 */
final class CodewordReader {

    private static final String PARSER_CLASS = "com.google.zxing.maxicode.decoder.BitMatrixParser";

    private final BitMatrix bits;

    CodewordReader(BitMatrix bits) {
        this.bits = bits;
    }

    /**
     * The 144 codewords of the symbol, in symbol order, before error correction.
     */
    byte[] readCodewords() {
        try {
            Class<?> parserClass = Class.forName(PARSER_CLASS);
            Constructor<?> constructor = parserClass.getDeclaredConstructor(BitMatrix.class);
            // Both members are package-private in the parser, so access checks must be switched
            // off before the calls.
            constructor.setAccessible(true);
            Method readCodewords = parserClass.getDeclaredMethod("readCodewords");
            readCodewords.setAccessible(true);
            return (byte[]) readCodewords.invoke(constructor.newInstance(bits));
        } catch (InvocationTargetException e) {
            // invoke wraps whatever the parser throws; it is unwrapped so callers see the parser's
            // exception, not the reflection wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ZXing core's MaxiCode parser is not available", e);
        }
    }
}
