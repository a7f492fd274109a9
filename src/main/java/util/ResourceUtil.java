package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources into strings.
 */
public class ResourceUtil {

	/**
	 * The whole stream decoded with the given charset; the stream is closed. null when reading
	 * fails.
	 */
	public static String getStreamAsString(InputStream in, String charset) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// An unknown charset name throws UnsupportedEncodingException, an IOException, so it
			// also gives null.
			return out.toString(charset);
		} catch (IOException e) {
			return null;
		} finally {
			// The stream is closed on every path, including a failed read; a failure to close is
			// ignored.
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
