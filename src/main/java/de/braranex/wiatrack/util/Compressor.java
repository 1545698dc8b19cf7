package de.braranex.wiatrack.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive, each under its own file name.
 */
public class Compressor {

	private static final int BUFFER_SIZE = 8192;

	public static void zip(String[] fileNames, String zipFileName) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			for (String fileName : fileNames) {
				FileInputStream in = new FileInputStream(fileName);
				try {
					out.putNextEntry(new ZipEntry(new File(fileName).getName()));
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.closeEntry();
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
	}
}
