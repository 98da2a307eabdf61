package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.publish.PublishDifferentProtocol;
import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.util.ByteArrayUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
* MiPlatformPublisher for Reliability Service 
* 
* Data형식:Netty
*/
@SuppressWarnings("rawtypes")
public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol{

	/**
	 * Uses getClass(), so a subclass logs under its own class name, not this one.
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());	

	/**
	 * Frame layout: action name as UTF-8, then the fields of the first XPMessageData joined by
	 * 0x11, then one 0xFF byte, with the whole body prefixed by makeLengthFormat(body length).
	 * Only the first data entry is read; an empty getDatas() list throws
	 * IndexOutOfBoundsException, which is not caught here and reaches the caller.
	 */
	@Override
	public void runtimeSendRELI(Channel channel, XPMessage message) {
		// A new stream per call, so no state is shared between sends; the logger is the only
		// field.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// UnsupportedEncodingException is a subclass of IOException, so its catch must stay first
		// or the later catch makes it unreachable and the class does not compile.
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.RELI.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
			// The separator goes only between fields: an empty list gives action + 0xFF, and one
			// field gives no 0x11 at all. A field holding U+0011 encodes to a byte 0x11 and would
			// be read as a split. The 0xFF end byte cannot clash, because UTF-8 never produces
			// 0xFF.
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(17);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(-1);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			// The length is taken from the finished body, so it counts the action, the fields, the
			// separators and the 0xFF, but not the prefix itself. Example: RELI with fields
			// ["a","bc"] gives 4 + 1 + 1 + 2 + 1 = 9 bytes.
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			// The initial capacity is the exact frame size, so writeBytes fills the buffer without
			// growing it.
			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			// The write is asynchronous and its result is not checked here. Netty releases the
			// buffer once it has been written, so sendData must not be reused or released after
			// this call.
			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	}

	/**
	 * Builds the same frame as runtimeSendRELI, with URCV as the action.
	 */
	@Override
	public void runtimeSendURCV(Channel channel, XPMessage message) {
	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.URCV.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(17);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(-1);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}

	/**
	 * Builds the same frame as runtimeSendRELI, with REQD as the action.
	 */
	@Override
	public void runtimeSendREQD(Channel channel, XPMessage message) {
	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.REQD.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(17);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(-1);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}

	/**
	 * Builds the same frame as runtimeSendRELI, with RECT as the action.
	 */
	@Override
	public void runtimeSendRECT(Channel channel, XPMessage message) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.RECT.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(17);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(-1);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	}

	/**
	 * Builds the same frame as runtimeSendRELI, with AUTH as the action.
	 */
	@Override
	public void runtimeSendAUTH(Channel channel, XPMessage message) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.AUTH.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(17);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(-1);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}

	/**
	 * Builds the same frame as runtimeSendRELI, with ADDF as the action. Only the log texts differ
	 * from the other methods.
	 */
	@Override
	public void runtimeSendADDF(Channel channel, XPMessage message) {
	
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.ADDF.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(17);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(-1);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : "
				+ "UnsupportedEncodingException Exception."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."
					+e);
			}
		}
	
	}

	/**
	 * Builds the same frame as runtimeSendRELI, with DELF as the action. Any change to the frame
	 * layout must be made in all seven methods alike.
	 */
	@Override
	public void runtimeSendDELF(Channel channel, XPMessage message) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {

			// action write
			byteArrayOutputStream.write(Constants.Action.DELF.name().getBytes("utf-8"));
			// fileds write (0번째 fiedls만 사용)
			List<String> UserIdtopicTypeId = ((XPMessageData) message.getDatas().get(0)).getFields();
			for (int i = 0; i < UserIdtopicTypeId.size(); i++) {
				byteArrayOutputStream.write(UserIdtopicTypeId.get(i).getBytes("utf-8"));
				// 필드 구분자 0x11
				if (UserIdtopicTypeId.size() - 1 != i)
					byteArrayOutputStream.write(17);
			}
			// 메시지 끝 표시 0xFF
			byteArrayOutputStream.write(-1);
			// write data
			byte[] messageBody = byteArrayOutputStream.toByteArray();
			byte[] length = makeLengthFormat(messageBody.length);
			byte[] pushmessage = ByteArrayUtil.attach(length, messageBody);

			ByteBuf sendData = Unpooled.buffer(pushmessage.length);
			sendData.writeBytes(pushmessage);

			channel.writeAndFlush(sendData);
		} catch (UnsupportedEncodingException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException."+ e);
		} catch (IOException e) {
			logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException."+e);
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException."+e);
			}
		}
	
	}

}
