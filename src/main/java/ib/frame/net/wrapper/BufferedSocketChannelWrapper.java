/*
 * Adapts a SocketChannel to BufferedChannel, so readers such as NIOTcpUtil.readPacket can use it
 * while the selectable channel stays reachable. It keeps no buffer of its own; every read goes
 * straight to the channel.
 */
package ib.frame.net.wrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Wraps a SocketChannel; read, isOpen and close go to the channel.
 */
public class BufferedSocketChannelWrapper implements BufferedChannel {

	private final SocketChannel sc;

	private BufferedSocketChannelWrapper(SocketChannel sc) {
		this.sc = sc;
	}

	/**
	 * Makes a new wrapper on each call; two calls for one channel give two objects over the same
	 * channel.
	 */
	public static BufferedSocketChannelWrapper getWrapper(SocketChannel sc) {
		return new BufferedSocketChannelWrapper(sc);
	}

	@Override
	public SocketChannel getChannel() {
		return sc;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return sc.read(dst);
	}

	@Override
	public boolean isOpen() {
		return sc.isOpen();
	}

	@Override
	public void close() throws IOException {
		sc.close();
	}
}
