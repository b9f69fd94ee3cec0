/*
 * Stand-in for the DRM library that supplies a book's files to the provider. It reads the entries
 * of a plain, unencrypted .epub (zip) file given to its constructor and decrypts nothing. It is
 * compiled for the tests and left out of the library's jar.
 */
package com.namoletter.drm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EpubDRM {

	private final ZipFile zipFile;

	public EpubDRM(String filePath) throws IOException {
		zipFile = new ZipFile(filePath);
	}

	/**
	 * The file at this path inside the book, or null when the book has none.
	 */
	public Entry getEntry(String pathInBook) throws IOException {
		ZipEntry zipEntry = zipFile.getEntry(pathInBook);
		if (zipEntry == null || zipEntry.isDirectory()) {
			return null;
		}
		return new Entry(zipFile.getInputStream(zipEntry), zipEntry.getSize());
	}

	public static class Entry extends FilterInputStream {
		private final long size;

		Entry(InputStream in, long size) {
			super(in);
			this.size = size;
		}

		public long getSize() {
			return size;
		}
	}
}
