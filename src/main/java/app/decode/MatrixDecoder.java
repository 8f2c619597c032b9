/*
 * Reads codewords from a bit matrix through CodewordReader and corrects them with Reed-Solomon
 * over a 64-element Galois field. The first 20 codewords (10 data, 10 check) are corrected as one
 * block, and the low four bits of the first corrected codeword then pick the mode. The mode sets
 * how the codewords from index 20 onward are split between data and check, and that region is
 * corrected as two interleaved halves. The data codewords of both regions are joined and handed to
 * MessageDecoder with the mode.
 */
package app.decode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;

public final class MatrixDecoder {
    /**
     * One decoder is reused for every block of every call.
     */
    private final ReedSolomonDecoder decoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

    // mode 0 corrects all codewords; modes 1 and 2 correct the even or odd interleaved half
    private void decodeBlock(byte[] codewordBytes, int startOffset, int dataBytes, int ecBytes, int mode) throws ChecksumException {
        int blockSize = dataBytes + ecBytes;
        int step = mode == 0 ? 1 : 2;
        // For the interleaved modes each half holds every second codeword, so 84 + 40 = 124
        // codewords give 62 entries per half.
        int[] blockInts = new int[blockSize / step];
        for (int i = 0; i < blockSize; i++) {
            // Mode 1 takes the even offsets and mode 2 the odd ones; for example offset 3 in mode
            // 2 goes to blockInts[1].
            if (mode == 0 || i % 2 == mode - 1) {
                blockInts[i / step] = codewordBytes[i + startOffset] & 0xFF;
            }
        }
        try {
            // Check symbols are split between the halves in the same way, so 40 check codewords
            // give 20 per half.
            decoder.decode(blockInts, ecBytes / step);
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
        // Only data positions are written back, so the check codewords in the array stay as they
        // were read.
        for (int i = 0; i < dataBytes; i++) {
            if (mode == 0 || i % 2 == mode - 1) codewordBytes[i + startOffset] = (byte) blockInts[i / step];
        }
    }

    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException {
        CodewordReader parser = new CodewordReader(bits);
        byte[] codewords = parser.readCodewords();
        decodeBlock(codewords, 0, 10, 10, 0);
        // The mode is taken only after the primary block is corrected, so a damaged first codeword
        // can still yield the right mode.
        int mode = codewords[0] & 0x0F;
        int dataCodewordCount;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                decodeBlock(codewords, 20, 84, 40, 1);
                decodeBlock(codewords, 20, 84, 40, 2);
                // 10 primary data codewords plus 84 secondary data codewords.
                dataCodewordCount = 94;
                break;
            case 5:
                decodeBlock(codewords, 20, 68, 56, 1);
                decodeBlock(codewords, 20, 68, 56, 2);
                dataCodewordCount = 78;
                break;
            default:
                throw FormatException.getFormatInstance();
        }
        byte[] correctedData = new byte[dataCodewordCount];
        System.arraycopy(codewords, 0, correctedData, 0, 10);
        // Skips the primary check codewords at 10 to 19; in modes 2 to 4 this copies 84 bytes
        // starting at index 20.
        System.arraycopy(codewords, 20, correctedData, 10, correctedData.length - 10);
        return MessageDecoder.decode(correctedData, mode);
    }
}
