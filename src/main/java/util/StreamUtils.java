/*
 * Byte-stream helpers. copy moves data in 8192-byte chunks until the end of the stream, and the
 * first readBytes builds on it. The counted readBytes loops, because a single read may return
 * fewer bytes than asked. None of these methods close the streams they are given; closeQuietly is
 * there for that.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading, copying and closing streams.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * Closes the stream if there is one; a failure to close is ignored.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) >= 0)
			out.write(buffer, 0, read);
		out.flush();
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * Reads count bytes, or fewer when the stream ends first.
	 */
	public static byte[] readBytes(InputStream in, int count) throws IOException {
		byte[] bytes = new byte[count];
		int total = 0;
		while (total < count) {
			int read = in.read(bytes, total, count - total);
			// read returns -1 only at the end of the stream; the loop stops there and keeps what
			// it has.
			if (read < 0)
				break;
			total += read;
		}
		if (total == count)
			return bytes;
		// For example, a count of 10 with 6 bytes left in the stream returns a 6-byte array.
		byte[] shorter = new byte[total];
		System.arraycopy(bytes, 0, shorter, 0, total);
		return shorter;
	}
}
