/*
 * Performs connect, read and write on a non-blocking SocketChannel with a timeout by registering
 * it with a Selector for one interest op, selecting, and acting only when a selected key belongs
 * to that channel. Overloads that take a Selector do the work. Overloads without one borrow a
 * selector from the shared selectorPool and return it in finally. The overloads with neither a
 * selector nor a timeout write directly until the channel accepts no more. Each selector-based
 * method calls SelectorPool.unregister for the channel in finally on every exit path.
 */
package com.talrifen.xpush.message;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.List;

public final class XPUtils {
	/**
	 * Shared by every overload that takes no Selector, and created once in the static initializer.
	 */
	public static SelectorPool selectorPool;

	static {
		selectorPool = new SelectorPool();
	}

	/**
	 * Returns true when connect completes at once or when finishConnect succeeds after OP_CONNECT
	 * is selected. Returns false when select times out or no selected key matches the channel; a
	 * timeout of 0 makes select wait with no limit. register requires the channel to already be in
	 * non-blocking mode.
	 */
	public static boolean connect(Selector selector, SocketChannel channel,
			SocketAddress remote, long timeout) throws IOException {
		boolean finished = false;
		try {
			// A connection that completes at once needs no wait. Otherwise whether it completed
			// is decided only by finishConnect after OP_CONNECT is selected.
			if (channel.connect(remote)) {
				return true;
			}

			channel.register(selector, SelectionKey.OP_CONNECT);

			if (selector.select(timeout) > 0) {
				SelectionKey selectedKey = null;
				for (SelectionKey key : selector.selectedKeys()) {
					if (key.isConnectable() && key.channel() == channel) {
						selectedKey = key;
						break;
					}
				}
				// The selector never removes selected keys itself, so a key left here would show
				// up again in the next select on this pooled selector.
				selector.selectedKeys().clear();

				if (selectedKey != null) {
					finished = channel.finishConnect();
				}
			} else {
				finished = false;
			}

		} finally {
			// Runs even on the immediate-connect return, when the channel was never registered.
			SelectorPool.unregister(selector, channel);
		}

		return finished;
	}

	/**
	 * The put in finally returns the borrowed selector to the pool even when connect throws.
	 */
	public static boolean connect(SocketChannel channel, SocketAddress remote,
			long timeout) throws IOException {
		boolean finished = false;
		Selector selector = selectorPool.get();
		try {
			finished = connect(selector, channel, remote, timeout);

		} finally {
			selectorPool.put(selector);
		}

		return finished;
	}

	/**
	 * Reads until buf is full, the peer closes, a read returns 0, or a select times out; a timeout
	 * of 0 selects with no limit. Returns the bytes read, or -1 at end of stream. A timeout
	 * returns 0 even if earlier passes already filled part of buf: for a 10-byte buf that gets 6
	 * bytes and then times out, 6 bytes sit in buf and the result is 0.
	 */
	public static int read(Selector selector, SocketChannel channel,
			ByteBuffer buf, long timeout) throws IOException {
		int rsz = 0;
		int rc = 0;

		int tsz = 0;
		channel.register(selector, SelectionKey.OP_READ);

		try {
			while (buf.remaining() > 0) {
				rc = (timeout == 0 ? selector.select() : selector
						.select(timeout));
				if (rc < 0) {
					break;
				} else if (rc == 0) {
					tsz = 0;
					break;
				}

				SelectionKey selectedKey = null;
				for (SelectionKey key : selector.selectedKeys()) {
					if (key.isReadable() && key.channel() == channel) {
						selectedKey = key;
						break;
					}
				}
				selector.selectedKeys().clear();

				// When the selected key belongs to another channel on a shared selector,
				// selectedKey stays null and the loop selects again without reading.
				if (selectedKey != null) {
					rsz = channel.read(buf);

					if (rsz < 0) {
						tsz = -1;
						break;
					} else if (rsz == 0) {
						break;
					}

					tsz += rsz;
				}
			}
		} finally {
			SelectorPool.unregister(selector, channel);
		}

		return tsz;
	}

	/**
	 * Uses the same loop as read, but for OP_WRITE. Returns the bytes written, -1 on a negative
	 * write, and 0 when a select times out, which discards any earlier count.
	 */
	public static int write(Selector selector, SocketChannel channel,
			ByteBuffer buf, long timeout) throws IOException {
		int wsz = 0;
		int rc = 0;
		int tsz = 0;

		channel.register(selector, SelectionKey.OP_WRITE);

		try {
			while (buf.remaining() > 0) {
				rc = (timeout == 0 ? selector.select() : selector
						.select(timeout));
				if (rc < 0) {
					break;
				} else if (rc == 0) {
					tsz = 0;
					break;
				}

				SelectionKey selectedKey = null;
				for (SelectionKey key : selector.selectedKeys()) {
					if (key.isWritable() && key.channel() == channel) {
						selectedKey = key;
						break;
					}
				}
				selector.selectedKeys().clear();

				if (selectedKey != null) {
					wsz = channel.write(buf);

					if (wsz < 0) {
						tsz = -1;
						break;
					} else if (wsz == 0) {
						break;
					}

					tsz += wsz;
				}
			}
		} finally {
			SelectorPool.unregister(selector, channel);
		}

		return tsz;
	}

	public static int write(SocketChannel channel, ByteBuffer buf, long timeout)
			throws IOException {
		int tsz = 0;
		Selector selector = selectorPool.get();
		try {
			tsz = write(selector, channel, buf, timeout);
		} finally {
			selectorPool.put(selector);
		}

		return tsz;
	}

	/**
	 * Uses no selector, so on a non-blocking channel it stops at the first write that accepts
	 * nothing and returns the bytes sent so far; buf's position shows what is left.
	 */
	public static int write(SocketChannel channel, ByteBuffer buf)
			throws IOException {
		int wsz = 0;
		int tsz = 0;

		while (buf.remaining() > 0) {
			wsz = channel.write(buf);

			if (wsz < 0) {
				tsz = -1;
				break;
			} else if (wsz == 0) {
				break;
			}

			tsz += wsz;
		}

		return tsz;
	}

	public static long write(Selector selector, SocketChannel channel,
			List<ByteBuffer> bufs, long timeout) throws IOException {
		return write(selector, channel,
				bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	public static long write(Selector selector, SocketChannel channel,
			ByteBuffer[] bufs, long timeout) throws IOException {
		return write(selector, channel, bufs, 0, bufs.length, timeout);
	}

	/**
	 * Walks bufs[offset] through bufs[offset+length-1], skipping empty buffers without selecting.
	 * After each writable selection it keeps writing successive buffers until one is left partly
	 * written or a write returns 0, then selects again. Example: buffers of 100, 0 and 50 bytes:
	 * one selection writes 100 and the do-while stops at the empty buffer. The outer loop then
	 * skips it, and a second selection writes 50, for a total of 150.
	 */
	public static long write(Selector selector, SocketChannel channel,
			ByteBuffer[] bufs, int offset, int length, long timeout)
			throws IOException {
		long wsz = 0;
		long rc = 0;
		long tsz = 0;

		channel.register(selector, SelectionKey.OP_WRITE);

		try {
			int pos = offset;
			while (pos < (length + offset)) {
				if (bufs[pos].remaining() <= 0) {
					pos++;
					continue;
				}
				rc = (timeout == 0 ? selector.select() : selector
						.select(timeout));
				if (rc < 0) {
					break;
				} else if (rc == 0) {
					tsz = 0;
					break;
				}

				SelectionKey selectedKey = null;
				for (SelectionKey key : selector.selectedKeys()) {
					if (key.isWritable() && key.channel() == channel) {
						selectedKey = key;
						break;
					}
				}
				selector.selectedKeys().clear();

				if (selectedKey != null) {
					do {
						wsz = channel.write(bufs[pos]);

						if (wsz < 0) {
							return -1;
						} else if (wsz == 0) {
							break;
						}

						tsz += wsz;

						// On a partial write, wait for the next writable selection instead of
						// retrying at once.
						if (bufs[pos].remaining() > 0) {
							break;
						}

						pos++;

					} while (pos < (length + offset) && bufs[pos] != null
							&& bufs[pos].remaining() > 0);
				}
			}
		} finally {
			SelectorPool.unregister(selector, channel);
		}

		return tsz;
	}

	public static long write(SocketChannel channel, List<ByteBuffer> bufs,
			long timeout) throws IOException {
		return write(channel, bufs.toArray(new ByteBuffer[bufs.size()]),
				timeout);
	}

	public static long write(SocketChannel channel, ByteBuffer[] bufs,
			long timeout) throws IOException {
		return write(channel, bufs, 0, bufs.length, timeout);
	}

	public static long write(SocketChannel channel, ByteBuffer[] bufs,
			int offset, int length, long timeout) throws IOException {
		long tsz = 0;
		Selector selector = selectorPool.get();
		try {
			tsz = write(selector, channel, bufs, offset, length, timeout);

		} finally {
			selectorPool.put(selector);
		}

		return tsz;
	}

	public static long write(SocketChannel channel, List<ByteBuffer> bufs) throws IOException {
		return write(channel, bufs.toArray(new ByteBuffer[bufs.size()]));
	}

	public static long write(SocketChannel channel, ByteBuffer[] bufs) throws IOException {
		return write(channel, bufs, 0, bufs.length);
	}

	/**
	 * After each write, fully drained buffers are skipped; that skip is bounded by bufs.length,
	 * not offset+length, and the outer condition ends the loop. An empty buffer at the current
	 * position writes 0 bytes, which ends the loop and returns the total so far.
	 */
	public static long write(SocketChannel channel, ByteBuffer[] bufs, int offset, int length)
			throws IOException {
		long wsz = 0;
		long tsz = 0;

		int pos = offset;
		while (pos < (length + offset)) {
			wsz = channel.write(bufs[pos]);

			if (wsz < 0) {
				tsz = -1;
				break;
			} else if (wsz == 0) {
				break;
			}

			tsz += wsz;

			// skip buffers that have been fully written
			while ((pos < bufs.length)
					&& (bufs[pos] != null) && (bufs[pos].remaining() <= 0)) {
				pos++;
			}
		}

		return tsz;
	}
	
	public static long write2(Selector selector, SocketChannel channel,
			List<ByteBuffer> bufs, long timeout) throws IOException {
		return write2(selector, channel,
				bufs.toArray(new ByteBuffer[bufs.size()]), timeout);
	}

	public static long write2(Selector selector, SocketChannel channel,
			ByteBuffer[] bufs, long timeout) throws IOException {
		return write2(selector, channel, bufs, 0, bufs.length, timeout);
	}

	/**
	 * Copies the source buffers into a fixed 8 KiB array and sends them one chunk at a time
	 * through the selector loop. Example: buffers of 5000 and 6000 bytes give a first chunk of
	 * 5000 + 3192 = 8192 bytes and a second chunk of the remaining 2808. Returns the bytes
	 * written, 0 on a select timeout and -1 on a negative write.
	 */
	public static long write2(Selector selector, SocketChannel channel,
			ByteBuffer[] bufs, int offset, int length, long timeout)
			throws IOException {
		long wsz = 0;
		long rc = 0;
		long tsz = 0;

		byte[] temp = new byte[8 * 1024];

		channel.register(selector, SelectionKey.OP_WRITE);

		try {
			int pos = offset;
			int csz = 0;
			while (pos < (length + offset)) {
				
				// Send by Buffer 8k
				
				while(csz < temp.length && pos < (length + offset)){
					int rsz = bufs[pos].remaining() > temp.length - csz ? (temp.length - csz) : bufs[pos].remaining();
					bufs[pos].get(temp, csz, rsz);
					csz += rsz;
					
					if(bufs[pos].remaining()<=0){
						pos++;
					}
				}
				
				ByteBuffer buf = ByteBuffer.wrap(temp, 0, csz);
				
				while(buf.remaining() > 0){
				
					rc = (timeout == 0 ? selector.select() : selector
							.select(timeout));
					if (rc < 0) {
						break;
					} else if (rc == 0) {
						return 0;
					}
	
					SelectionKey selectedKey = null;
					for (SelectionKey key : selector.selectedKeys()) {
						if (key.isWritable() && key.channel() == channel) {
							selectedKey = key;
							break;
						}
					}
					selector.selectedKeys().clear();
	
					if (selectedKey != null) {
						
							// A zero write does not end this loop; the chunk is retried on the
							// next writable selection until it drains.
							wsz = channel.write(buf);
	
							if (wsz < 0) {
								return -1;
							} 
							
							tsz += wsz;
	
					}
				}
				
				// The wrapped ByteBuffer shares temp, so refilling is only safe once the inner
				// loop has drained the chunk.
				csz = 0;
			}
		} finally {
			SelectorPool.unregister(selector, channel);
		}

		return tsz;
	}

	public static long write2(SocketChannel channel, List<ByteBuffer> bufs,
			long timeout) throws IOException {
		return write2(channel, bufs.toArray(new ByteBuffer[bufs.size()]),
				timeout);
	}

	public static long write2(SocketChannel channel, ByteBuffer[] bufs,
			long timeout) throws IOException {
		return write2(channel, bufs, 0, bufs.length, timeout);
	}

	public static long write2(SocketChannel channel, ByteBuffer[] bufs,
			int offset, int length, long timeout) throws IOException {
		long tsz = 0;
		Selector selector = selectorPool.get();
		try {
			tsz = write2(selector, channel, bufs, offset, length, timeout);
		} finally {
			selectorPool.put(selector);
		}

		return tsz;
	}
}
