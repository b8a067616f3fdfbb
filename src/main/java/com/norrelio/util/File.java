/*
 * Static helpers that move bytes between the classpath, the file system and Strings. Each stream
 * is closed in a finally block, and errors from close are ignored. Reads are capped at a fixed
 * buffer size and decoded as UTF-8, and writes overwrite the target file, with failures swallowed
 * rather than reported.
 */
package com.norrelio.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class File {

	private File() {
		// Use only static methods from there
	}

	public static void copyFileFromResource(final ClassLoader loader, final String from, final java.io.File to)
			throws IOException {
		final InputStream input = loader.getResourceAsStream(from);
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(to);
			// Copies in 2048-byte chunks until read returns -1, so a resource of any size is
			// copied in full.
			final byte[] buffer = new byte[2048];
			int r;
			while ((r = input.read(buffer)) != -1) {
				output.write(buffer, 0, r);
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (final Exception e) {
				}
			}
		}
	}
	
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	
	/**
	 * Reads at most 65536 bytes: once pos reaches the buffer length, the requested length is 0,
	 * read returns 0 and the loop ends. The result is trimmed to the bytes actually read, and an
	 * empty file or any IOException gives the shared empty array.
	 */
	public static byte[] readSysClassAsByteArray(final String aPath) {
		InputStream in = null;
		try {
			final byte[] buf = new byte[65536];
			int pos = 0;
			in = new FileInputStream(aPath);
			int len;
			while ((len = in.read(buf, pos, buf.length - pos)) > 0) {
				pos += len;
			}
			return (pos > 0) ? Arrays.copyOf(buf, pos) : EMPTY_BYTE_ARRAY;
		} catch (final IOException em) {
			return EMPTY_BYTE_ARRAY;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ec) {
				}
			}
		}
	}
	
	public static String readSysClassAsString(final String aPath) {
		final byte[] buf = readSysClassAsByteArray(aPath);
		String s;
		try {
			// Falls back to the platform default charset only if the UTF-8 decoding call throws.
			s = new String(buf, "UTF-8");
		} catch (final Exception em) {
			s = new String(buf);
		}
		return s;
	}

	/**
	 * FileOutputStream replaces the file's existing contents. An open or write failure is
	 * swallowed, so callers get no signal that the write failed.
	 */
	public static void writeSysClass(final String path, final String value) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(value.getBytes("UTF-8"));
		} catch (final IOException e) {
			// write silently failed
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final IOException ec) {
				}
			}
		}
	}

}
