/*
 * Converts between four-byte groups whose fourth byte is filler and packed three-byte groups.
 */
package app.codec;

public class ByteGroups {

  /**
   * Bytes past the last full group are dropped: 10 bytes give 2 groups and 6 bytes.
   */
  public static byte[] dropPaddingBytes(byte[] bytes) {
    final byte[] result = new byte[bytes.length / 4 * 3];

    for (int i = 0; i < bytes.length / 4; i++) {
      result[i * 3]     = bytes[i * 4];
      result[i * 3 + 1] = bytes[i * 4 + 1];
      result[i * 3 + 2] = bytes[i * 4 + 2];
    }
    return result;
  }

  // Each group of three bytes is followed by 0xFF, undoing dropPaddingBytes.
  public static byte[] addPaddingBytes(byte[] bytes) {
    final byte[] result = new byte[bytes.length / 3 * 4];
    for (int i = 0; i < bytes.length / 3; i++) {
      result[i * 4]     = bytes[i * 3];
      result[i * 4 + 1] = bytes[i * 3 + 1];
      result[i * 4 + 2] = bytes[i * 3 + 2];
      result[i * 4 + 3] = (byte) 0xFF;
    }
    return result;
  }

}
