/*
 * Reads and writes key files as raw bytes with no format check, wrapping I/O errors in
 * SysException.
 */
package ib.frame.crypto;

import ib.frame.exception.SysException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class KeyUtil {

	/**
	 * Raw bytes of a DER key file.
	 */
	public static byte[] loadKeyFromDer(String path) throws SysException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new SysException("can't read key " + path, e);
		}
	}

	/**
	 * Writes data to path, making the parent folder.
	 */
	public static void saveBuf(String path, byte[] data) throws SysException {
		try {
			Path file = Paths.get(path);
			// Taken from the absolute path so that a bare name such as "pub.der" still resolves
			// its folder; Files.write then creates or overwrites the file.
			Path parent = file.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.write(file, data);
		} catch (IOException e) {
			throw new SysException("can't write " + path, e);
		}
	}
}
