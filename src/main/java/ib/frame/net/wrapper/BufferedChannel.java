package ib.frame.net.wrapper;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;

/**
 * A readable channel that also gives the selectable channel beneath it.
 */
public interface BufferedChannel extends ReadableByteChannel {

	/**
	 * The selectable channel beneath, e.g. for selector registration.
	 */
	SelectableChannel getChannel();
}
