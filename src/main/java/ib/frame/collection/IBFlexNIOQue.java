/*
 * Keeps queue entries as files in one folder, so they outlive the process: putToTail writes an
 * entry, and getFromHead reads and deletes the oldest. Each entry is written under a .tmp name and
 * then moved to .que, and listEntries matches only .que, so an entry still being written is not
 * listed. Order comes from sorting the file names, which begin with the time and a per-instance
 * sequence. Every public method locks the instance.
 */
package ib.frame.collection;

import ib.frame.exception.SysException;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue kept in a folder, one file per entry. Entries are written as "*.tmp" and renamed to
 * "*.que"; names sort in the order they were put.
 */
public class IBFlexNIOQue {

	static final Logger logger = LoggerFactory.getLogger(IBFlexNIOQue.class);

	private static final String SUFFIX = ".que";
	private static final String TMP_SUFFIX = ".tmp";

	private final Path dir;
	/**
	 * Breaks ties between entries put in the same millisecond; it starts again at 0 in each new
	 * instance.
	 */
	private long seq = 0;

	public IBFlexNIOQue(String dir) throws SysException {
		this.dir = Paths.get(dir);
		try {
			Files.createDirectories(this.dir);
		} catch (IOException e) {
			throw new SysException("can't make queue folder " + dir, e);
		}
	}

	public synchronized void putToTail(byte[] data) throws SysException {
		// Fixed zero-padded widths make name order follow put order, e.g. time 42 and seq 7 give
		// "000000000000042_000000000007".
		String name = String.format("%015d_%012d", System.currentTimeMillis(), seq++);
		Path tmp = dir.resolve(name + TMP_SUFFIX);
		Path target = dir.resolve(name + SUFFIX);
		try {
			Files.write(tmp, data);
			try {
				Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				// Falls back to a plain move where the file system can't move atomically.
				Files.move(tmp, target);
			}
		} catch (IOException e) {
			throw new SysException("can't put to queue " + dir, e);
		}
	}

	/**
	 * Takes the oldest entry (read, then deleted); null when the queue is empty.
	 */
	public synchronized byte[] getFromHead() throws SysException {
		try {
			List<Path> entries = listEntries();
			if (entries.isEmpty()) {
				return null;
			}
			Path head = entries.get(0);
			byte[] data = Files.readAllBytes(head);
			Files.delete(head);
			return data;
		} catch (IOException e) {
			throw new SysException("can't get from queue " + dir, e);
		}
	}

	public synchronized int size() {
		try {
			return listEntries().size();
		} catch (IOException e) {
			// A listing failure counts as empty, so size() can report 0 while entries are on disk.
			logger.warn("can't list queue {}: {}", dir, e.getMessage());
			return 0;
		}
	}

	private List<Path> listEntries() throws IOException {
		List<Path> entries = new ArrayList<Path>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*" + SUFFIX)) {
			for (Path p : stream) {
				entries.add(p);
			}
		}
		// Sorting the paths within one folder orders them by file name, which puts the oldest
		// first.
		Collections.sort(entries);
		return entries;
	}
}
