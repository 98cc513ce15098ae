/*
 * Small file helpers: making a folder with its parents and writing a byte array to a file.
 */
package ib.frame.file;

import ib.frame.exception.SysException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	/**
	 * Makes the folder and its parents; true where it exists afterwards.
	 */
	public static boolean makeDir(String path) {
		File dir = new File(path);
		// mkdirs returns false when the folder already exists, so isDirectory turns that case into
		// true.
		return dir.mkdirs() || dir.isDirectory();
	}

	public static void saveFile(String dir, String name, byte[] data) throws SysException {
		try {
			Files.write(Paths.get(dir, name), data);
		} catch (IOException e) {
			throw new SysException("can't write " + dir + "/" + name, e);
		}
	}
}
