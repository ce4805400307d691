// Stand-in for the maker's zip helper: only the members r-ioga calls.
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private ZipUtil() {
	}

	/** Writes zipFile with one entry "rootName/name" per input (the inputs' streams are closed). */
	public static void zip(File zipFile, String rootName, InputZip... entries) throws IOException {
		String root = rootName == null || rootName.isEmpty() ? "" : rootName + "/";
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			if (!root.isEmpty()) {
				zos.putNextEntry(new ZipEntry(root));
				zos.closeEntry();
			}
			for (InputZip entry : entries) {
				zos.putNextEntry(new ZipEntry(root + entry.getName()));
				try (InputStream in = entry.getInputStream()) {
					in.transferTo(zos);
				}
				zos.closeEntry();
			}
		}
	}

	/** Extracts every entry of the archive under targetDir, creating the folders. */
	public static void unZip(InputStream is, File targetDir) throws IOException {
		Path target = targetDir.toPath().toAbsolutePath().normalize();
		Files.createDirectories(target);
		try (ZipInputStream zis = new ZipInputStream(is)) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				Path dest = target.resolve(entry.getName()).normalize();
				if (!dest.startsWith(target)) {
					throw new IOException("Zip entry outside of the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(dest);
				} else {
					Files.createDirectories(dest.getParent());
					try (OutputStream out = Files.newOutputStream(dest)) {
						zis.transferTo(out);
					}
				}
				zis.closeEntry();
			}
		}
	}
}
