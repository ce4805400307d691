// Stand-in for the maker's file helper: only the member r-ioga calls.
package fr.belmerix.gind.commons.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

	private FileUtil() {
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String getContents(InputStream is) throws IOException {
		try (InputStream in = is) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
