/*
 * Builds and reads the fixed ten-byte header that goes before each message: the first six bytes
 * hold the body size and the last four hold the action code. Setting the action or size writes
 * straight into the byte array. Received bytes are copied in through parse, which reads the size
 * before the action and turns bad input into XPMessageFormatException. A size of 1 makes the
 * writeTo methods send only the six size bytes and makes parsing skip the action.
 */
package com.talrifen.xpush.message;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import com.talrifen.xpush.message.Constants.Action;

/**
 * The Header of the message. <br>
 * contains the header size by a characters.<br>
 * <br>
 * [ size 6 byte (0 fill) ] 000378[action 4byte

 */
public class XPMessageHeader {
	
	/**
	 * Set only by the copy constructor; print shows it in place of the action for TYPE headers.
	 */
	private String type;
	private Action action;
	private int size;
	/**
	 * Bytes 0 to 5 are the size field and bytes 6 to 9 are the action code, so every setter writes
	 * only its own range.
	 */
	private byte[] header = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00 };
	/**
	 * Pads to six digits, so a size of 378 is written as the text 000378.
	 */
	NumberFormat sizeFormat = new DecimalFormat("000000");

	/**
	 * Leaves the action null and the header all zeros until parse fills them.
	 */
	protected XPMessageHeader() {
		this.size = 0;
	}

	/**
	 * constructing a new Message Header
	 * 
	 * @param actionString
	 *            send action
	 * 
	 */
	public XPMessageHeader(String actionString) {
		// A size of 0 writes the text 000000 into the size field.
		this(actionString, 0);
	}

	/**
	 * constructing a new Message Header
	 * 
	 * @param actionString
	 *            send action
	 * @param size
	 *            message data size.
	 */
	public XPMessageHeader(String actionString, int size) {
		// The action and the size write separate byte ranges, so the order of these two calls does
		// not change the result.
		setAction(actionString);
		setSize(size);
	}

	/**
	 * constructing a new Message Header
	 * 
	 * @param header
	 *            message header
	 */
	public XPMessageHeader(XPMessageHeader header) {
		// A null action is not copied, so the action bytes stay zero; a non-null one is rebuilt
		// from the constants rather than copied from the source array.
		if(header.getAction() != null) {
			setAction(header.getActionString());
		} 
		this.size = header.size();
		// Copies only the six size bytes, which keeps the source's encoding, whether decimal text
		// or version marker plus binary.
		System.arraycopy(header.array(), 0, this.header, 0, 6);
		this.type = header.getType();
	}

	/**
	 * Returns the header serialized.
	 * 
	 * @return In bytes header.
	 */
	public byte[] array() {
		return this.header;
	}

	public int size() {
		return this.size;
	}

	public Action getAction() {
		return this.action;
	}

	public void setAction(Action action) {
		this.action = action;
		setHeader(action);
	}
	
	public String getActionString() {
		// Throws NullPointerException while no action is set, such as on a header from the
		// protected constructor that has not been parsed.
		return this.action.name();
	}
	
	public String getType() {
		return this.type;
	}

	public void setSize(int size) {
		// Sizes above the maximum are clamped rather than rejected, unlike parseSize, which
		// throws.
		if (size > Constants.MESSAGE_MAX_SZ) {
			this.size = Constants.MESSAGE_MAX_SZ;
		} else {
			this.size = size;
		}

		byte[] value = null;
		try {
			value = this.sizeFormat.format(this.size).getBytes(
					Constants.DEFAULT_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {

			// On failure value stays null, so the size field changes but the header bytes keep
			// their old content.
			e.printStackTrace();
		}

		if (value != null) {
			System.arraycopy(value, 0, this.header, 0, value.length);
		}
	}

	public void setSizeVersion2(int size, byte[] action) {
		if (size > Constants.MESSAGE_MAX_SZ) {
			this.size = Constants.MESSAGE_MAX_SZ;
		} else {
			this.size = size;
		}

		// Big-endian encoding: 378 is 0x0000017A and becomes 00 00 01 7A.
		byte[] value = new byte[4];
		value[0] = (byte) ((this.size >>> 24) & 0xff);
		value[1] = (byte) ((this.size >>> 16) & 0xff);
		value[2] = (byte) ((this.size >>> 8) & 0xff);
		value[3] = (byte) ((this.size >>> 0) & 0xff);

		if (value != null) {
			// Two version marker bytes replace the decimal field, and the four binary size bytes
			// follow at offsets 2 to 5.
			this.header[0] = Constants.VERSION2[0];
			this.header[1] = Constants.VERSION2[1];
			System.arraycopy(value, 0, this.header, 2, value.length);
			if (action != null) {
				// Raw bytes go into the action slot without changing the action field; a non-null
				// array needs at least four bytes.
				System.arraycopy(action, 0, this.header, 6, 4);
			}
		}
	}

	public void setSizeVersion3(int size, String strAction) {
		if (size > Constants.MESSAGE_MAX_SZ) {
			this.size = Constants.MESSAGE_MAX_SZ;
		} else {
			this.size = size;
		}

		byte[] value = new byte[4];
		value[0] = (byte) ((this.size >>> 24) & 0xff);
		value[1] = (byte) ((this.size >>> 16) & 0xff);
		value[2] = (byte) ((this.size >>> 8) & 0xff);
		value[3] = (byte) ((this.size >>> 0) & 0xff);

		if (value != null) {
			this.header[0] = Constants.VERSION3[0];
			this.header[1] = Constants.VERSION3[1];
			System.arraycopy(value, 0, this.header, 2, value.length);
			if (strAction != null) {
				// Unlike version 2, this goes through the action name, so both the action field
				// and its bytes are updated.
				setAction(strAction);
			}
		}
	}
	
	void setAction(String strAction) {
		// valueOf throws IllegalArgumentException for an unknown name, which parse turns into
		// XPMessageFormatException.
		Action act = Action.valueOf(strAction);
		setHeader(act);
	}

	private void setHeader(Action act) {
		// Maps each listed action to its four-byte code; an action with no case here leaves both
		// the field and the bytes unchanged.
		switch(act) {
		case AUTH:
			setAction(Action.AUTH, Constants.ACTION_AUTH);
			break;
		case BYEC:
			setAction(Action.BYEC, Constants.ACTION_BYEC);
			break;
		case KEEP:
			setAction(Action.KEEP, Constants.ACTION_KEEP);
			break;
		case HEAD:
			setAction(Action.HEAD, Constants.ACTION_HEAD);
			break;
		case PUSH:
			setAction(Action.PUSH, Constants.ACTION_PUSH);
			break;
		case ADDF:
			setAction(Action.ADDF, Constants.ACTION_ADDF);
			break;
		case DELF:
			setAction(Action.DELF, Constants.ACTION_DELF);
			break;
		case DATA:
			setAction(Action.DATA, Constants.ACTION_DATA);
			break;
		case RELI:
			setAction(Action.RELI, Constants.ACTION_RELI);
			break;
		case URCV:
			setAction(Action.URCV, Constants.ACTION_URCV);
			break;
		case REQD:
			setAction(Action.REQD, Constants.ACTION_REQD);
			break;
		case RECT:
			setAction(Action.RECT, Constants.ACTION_RECT);
			break;
		case ACKN:
			setAction(Action.ACKN, Constants.ACTION_ACKN);
			break;
		case SNDG:
			setAction(Action.SNDG, Constants.ACTION_SNDG);
			break;
		case SNDR:
			setAction(Action.SNDR, Constants.ACTION_SNDR);
			break;
		case MONT:
			setAction(Action.MONT, Constants.ACTION_MONT);
			break;
		case RGST:
			setAction(Action.RGST, Constants.ACTION_RGST);
			break;
		case UNRG:
			setAction(Action.UNRG, Constants.ACTION_UNRG);
			break;
		case ADUI:
			setAction(Action.ADUI, Constants.ACTION_ADUI);
			break;
		case UNUI:
			setAction(Action.UNUI, Constants.ACTION_UNUI);
			break;
		case MSGC:
			setAction(Action.MSGC, Constants.ACTION_MSGC);
			break;
		case TYPE:
			setAction(Action.TYPE, Constants.ACTION_TYPE);
			break;
		case OMNT :
			setAction(Action.OMNT, Constants.ACTION_OMNT);
		}	
	}	
	
	void setAction(Action action, byte[] value) {
		this.action = action;
		if (value != null) {
			// header.length - 4 is offset 6, the start of the action slot.
			System.arraycopy(value, 0, this.header, this.header.length - 4, 4);
		}
	}	
	
	/**
	 * Checks a size that has already been decoded; unlike setSize, it throws on an oversized value
	 * instead of clamping it.
	 */
	void parseSize(int tempSize) throws XPMessageFormatException {
		if (tempSize > Constants.MESSAGE_MAX_SZ) {
			throw new XPMessageFormatException(
					"maximum message size exceeded");
		} else {
			this.size = tempSize;
		}
	}

	void parseSize() throws XPMessageFormatException {
		int psize = 0;
		try {
			// Reads the six size bytes as decimal text, so 000378 parses to 378; non-numeric text
			// gives a ParseException, which is wrapped below.
			psize = this.sizeFormat.parse(
					new String(this.header, 0, 6,
							Constants.DEFAULT_CHARSET_NAME)).intValue();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		} catch (ParseException e) {
			throw new XPMessageFormatException(e);
		}

		// If the charset is unsupported, psize stays 0 and the size becomes 0.
		if (psize > Constants.MESSAGE_MAX_SZ) {
			throw new XPMessageFormatException(
					"maximum message size exceeded");
		} else {
			this.size = psize;
		}
	}

	void parseSize(byte[] array, int offset) throws XPMessageFormatException {
		// Copies the size bytes before parsing, so the array must have six bytes from offset
		// onward.
		System.arraycopy(array, offset, this.header, 0, 6);
		parseSize();
	}

	void parseAction() {
		// A size of 1 carries no action bytes, so the action is neither read nor changed.
		if (this.size != 1) {
			try {
				setAction(new String(this.header, 6, 4, Constants.DEFAULT_CHARSET_NAME));
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
		}
	}

	void parseAction(byte[] array, int offset) {
		if (this.size != 1) {
			System.arraycopy(array, offset, this.header, 6, 4);
			parseAction();
		}
	}

	void parse(byte[] array, int offset) throws XPMessageFormatException {
		// The size must be parsed first, because parseAction checks it to decide whether action
		// bytes exist.
		parseSize(array, offset);
		try {
			parseAction(array, offset + 6);
		} catch (IllegalArgumentException e) {
			// An unknown action code makes valueOf throw, and that is reported here as a format
			// error.
			throw new XPMessageFormatException("unknown action");
		}
	}

	int writeTo(Selector selector, SocketChannel channel, long timeout)
			throws IOException {
		int tsz = 0;
		// The short form sends six bytes and the normal form sends all ten, matching what
		// parseAction expects.
		if (this.size == 1) {
			tsz = XPUtils.write(selector, channel,
					ByteBuffer.wrap(this.header, 0, 6), timeout);
		} else {
			tsz = XPUtils.write(selector, channel, ByteBuffer.wrap(this.header),
					timeout);
		}
		return tsz;
	}

	int writeTo(SocketChannel channel, long timeout) throws IOException {
		// The pooled selector is returned in finally, even if the write throws.
		Selector selector = XPUtils.selectorPool.get();
		try {
			return writeTo(selector, channel, timeout);
		} finally {
			XPUtils.selectorPool.put(selector);
		}
	}

	int writeTo(SocketChannel channel) throws IOException {
		int tsz = 0;

		if (this.size == 1) {
			tsz = XPUtils.write(channel, ByteBuffer.wrap(this.header, 0, 6));
		} else {
			tsz = XPUtils.write(channel, ByteBuffer.wrap(this.header));
		}
		return tsz;
	}
	
	public int writeToByte(byte[] temp) {
		// Copies all ten bytes whatever the size, so temp must hold at least ten bytes.
		for(int i=0; i < this.header.length; i++){
			temp[i]= this.header[i];
		}	
		return this.header.length;
	}
	
	public int writeTo(ByteBuffer buf) {
		int tsz = 0;
		
				// Uses the same six-or-ten rule as the channel writes; buf needs that much room
				// left or put throws BufferOverflowException.
				if (this.size == 1) {
					buf.put(header, 0, 6);
					tsz=6;
				} else {
					buf.put(header);
					tsz=this.header.length;
				}
		return tsz;
	}	
	
	public List<ByteBuffer> link(List<ByteBuffer> target) {
		// Here the short form depends on the KEEP action, not on size 1. The wrapped buffers share
		// the header array, so later changes to the header show in them.
		if(this.action == Action.KEEP) {
			target.add(ByteBuffer.wrap(this.header, 0, 6));
		} else {
			target.add(ByteBuffer.wrap(this.header));
		}
	return target;
	}
	
   
    void print(PrintStream out) {
    	// TYPE headers print the type field instead of the action name.
    	if(action == Action.TYPE) {
    		out.println("action = \""+ type + "\", size = " + this.size);
    	} else {
    		out.println("action = \""+ this.action + "\", size = " + this.size);
    	}
    }

	@Override
	public String toString() {
		return "XPMessageHeader [type=" + type + ", action=" + action
				+ ", size=" + size + ", header=" + Arrays.toString(header)
				+ ", sizeFormat=" + sizeFormat + "]";
	}
}
