/*
 * Turns framed requests from a publisher connection into XPMessage objects and hands each one to
 * the protocol service's doAction. Every frame begins with a 6-byte header whose bytes 2 to 5 hold
 * a big-endian payload length; the first four payload bytes name the action, and a length of 1
 * stands for a keep-alive with no action. channelRead0 checks the header and picks a builder by
 * action. The builders split leading fields such as project ID, user ID and bundle ID at the
 * column separator, then pass the remaining bytes to XPMessageData's parse methods. A bad header,
 * an unknown action, a caught exception and a closed connection all eject the servant keyed by the
 * channel's remote address string, which makes that string the identity shared with the protocol
 * user.
 */
package com.talrifen.xpush.service.publish;

import com.talrifen.xpush.fw.service.publish.PublishProtocol;
import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.message.XPMessage;
import com.talrifen.xpush.message.XPMessageData;
import com.talrifen.xpush.message.XPMessageEOFException;
import com.talrifen.xpush.message.XPMessageFormatException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;

import jp.ossc.nimbus.service.publish.MessageSendException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-connection fields: all it holds is a logger and the protocol service, so every
 * piece of connection state lives in the Channel or behind the service.
 */
class RuntimeTransportWithProjectID extends SimpleChannelInboundHandler<Object> {

    /**
     * Ejects the servant with the cause text attached, so the protocol user learns why the
     * connection was dropped. Unchecked exceptions thrown by channelRead0 or its builders also
     * arrive here through the Netty pipeline.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.trace("RuntimeTransport RuntimeTransportWithProjectID():" + cause);
        miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.getProtocolUser()
                .ejectServant(ctx.channel().remoteAddress().toString(), "e=" + cause);
        // Passes the exception on to the next handler in the pipeline after the servant has been
        // ejected.
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Registering on the close future when the channel becomes active means the servant is
        // ejected however the connection ends: a peer close, a ctx.close() from channelRead0, or
        // an error.
        ctx.channel().closeFuture().addListener(new ChannelFutureListener() {
            public void operationComplete(ChannelFuture future) throws Exception {
                // These three checks let the listener report which part was missing instead of
                // throwing from inside the close callback.
                if(future != null && future.channel() != null
                        && future.channel().remoteAddress() != null) {
                    miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.getProtocolUser()
                    .ejectServant(future.channel().remoteAddress().toString());
                    // A cause on the close future is only logged; the ejection above has already
                    // happened whatever the cause.
                    if(future.cause() != null) {
                        logger.warn(future.cause().getMessage());

                    }
                    logger.debug("Connection " + future.channel().remoteAddress().toString()
                            + " is closed.");
                    return;
                }
                // Reached only when one of the three checks failed; the if chain below names the
                // first missing value in order of access.
                logger.warn("[RuntimeTransport] ChannelActive OperationComplete NullPointException.");
                if(future == null) {
                    logger.warn("[RuntimeTransport] ChannelFuture is null.");
                } else if(future.channel() == null) {
                    logger.warn("[RuntimeTransport] ChannelFuture.channel() is null.");
                } else if(future.channel().remoteAddress() == null) {
                    logger.warn("[RuntimeTransport] ChannelFuture.channel().remoteAddress() is null.");
                }
            }
        });
        // Forwards the activation so later handlers in the pipeline still see channelActive.
        super.channelActive(ctx);
    }

    /**
     * Named after the runtime class, so a subclass would log under its own name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Target of every doAction and sendFailRuntime call, and the route to the protocol user whose
     * ejectServant drops a connection's servant.
     */
    private MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = null;

    public RuntimeTransportWithProjectID (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService protocolService) {
        miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = protocolService;
    }

    /**
     * The cast throws ClassCastException at construction when the given PublishProtocol is not a
     * MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService.
     */
    public RuntimeTransportWithProjectID (PublishProtocol publishProtocol) {
        miPlatformPublisherReliabilityNettyWithProjectIDProtocolService = (MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService) publishProtocol;
    }

    /**
     * Reads the header, copies the payload into a byte array, builds an XPMessage with the builder
     * that matches the action, and calls doAction. The handler's implicit super() leaves
     * SimpleChannelInboundHandler's auto-release on, so msg is released after this returns; only
     * the copies made here must be released by hand.
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) {

        Channel channel = ctx.channel();

        String StringAction = null;

        // Reads by absolute index from 0, so msg has to be a ByteBuf holding a whole frame at its
        // start. Any other message type makes this cast throw, and the exception reaches
        // exceptionCaught.
        ByteBuf channelBuffer = (ByteBuf) msg;
        // copy takes absolute indexes 2 to 5 without moving msg's reader index. The copy is its
        // own buffer, which is why it is released straight after the int is read. Bytes 0 and 1
        // are never read by this handler.
        ByteBuf channelBuffer_DataSize = channelBuffer.copy(2, 4);
        // ByteBuf reads big-endian, so header bytes 00 00 00 0A give a size of 10.
        int int_size = channelBuffer_DataSize.readInt();
        channelBuffer_DataSize.release();

        XPMessage xpMessage = null;
        // Every builder starts after the four action bytes at the front of byteData.
        int offset = 4;
        // Any size other than 1 must be a full request carrying at least an action code.
        if(int_size != 1) {
            // The size has to cover the 4-byte action code and still fit in what was written after
            // the 6-byte header. With writerIndex 20, sizes 4 to 14 pass; 15 would make copy(6,
            // 15) run past the end, and 3 could not hold an action.
            if(int_size < 4 || int_size > channelBuffer.writerIndex() - 6) {
                logger.error("publisher(" + channel.remoteAddress().toString() + ") : bad size="
                        + int_size);

                // A bad header gets a failure response first, then an ejection and a close. The
                // early return stops anything from reaching doAction, and the channelActive close
                // listener runs again when the close completes.
                try {
                    miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendFailRuntime(channel,
                            Constants.RESPONSE_ILLEGAL_HEADER_STRING);
                } catch(MessageSendException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : channelRead0 MessageSendException : ", e);
                }

                miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.getProtocolUser()
                        .ejectServant(ctx.channel().remoteAddress().toString());
                ctx.close();
                return;
            }
            byte[] byteData = new byte[int_size];
            // Copies exactly size bytes from just after the header and releases the copy once they
            // are in byteData.
            ByteBuf byteBufData = channelBuffer.copy(6, int_size);
            byteBufData.readBytes(byteData);
            byteBufData.release();
            byte[] byteAction = new byte[4];
            for(int i = 0; i < 4; i++) {
                byteAction[i] = byteData[i];
            }

            // Decodes with the platform default charset; the comparisons below are exact and
            // case-sensitive.
            StringAction = new String(byteAction);
            logger.debug("publisher(" + channel.remoteAddress().toString()
                    + ") : action=" + StringAction);
            if(StringAction.equals("AUTH")) {
                // Adds a close listener that logs at info, next to the one channelActive
                // registered. Each AUTH on the same connection adds one more listener.
                ctx.channel().closeFuture().addListener(new ChannelFutureListener() {
                    public void operationComplete(ChannelFuture future) throws Exception {
                        logger.info("Connection " + future.channel().remoteAddress().toString() + " is closed.");
                    }
                });
                // Every action with a WithProjectID builder uses it here. ADDF and DELF use the
                // builders that read no project ID, and BYEC reads no payload.
                xpMessage = this.makeXPMessageWithProjectIDAUTH(channel, byteData, offset);

            } else if(StringAction.equals("ADDF")) {
                xpMessage = this.makeXPMessageADDF(channel, byteData, offset);

            } else if(StringAction.equals("DELF")) {
                xpMessage = this.makeXPMessageDELF(channel, byteData, offset);

            } else if(StringAction.equals("REQD")) {
                xpMessage = this.makeXPMessageWithProjectIDREQD(channel, byteData, offset);

            } else if(StringAction.equals("RECT")) {
                xpMessage = this.makeXPMessageWithProjectIDRECT(channel, byteData, offset);

            } else if(StringAction.equals("ACKN")) {
                xpMessage = this.makeXPMessageWithProjectIDACKN(channel, byteData, offset);

            } else if(StringAction.equals("ADUI")) {
                xpMessage = makeXPMessageWithProjectIDADUI(channel, byteData, offset);

            } else if(StringAction.equals("UNUI")) {
                xpMessage = makeXPMessageWithProjectIDUNUI(channel, byteData, offset);

            } else if(StringAction.equals("MSGC")) {
                xpMessage = makeXPMessageWithProjectIDMSGC(channel, byteData, offset);

            } else if(StringAction.equals("RTID")) {
                xpMessage = makeXPMessageWithProjectIDRTID(channel, byteData, offset);

            } else if(StringAction.equals("RGST")) {
                xpMessage = makeXPMessageWithProjectIDRGST(channel, byteData, offset);

            } else if(StringAction.equals("UNRG")) {
                xpMessage = makeXPMessageWithProjectIDUNRG(channel, byteData, offset);

            } else if(StringAction.equals("BYEC")) {
                // BYEC ignores any payload bytes after the action code.
                xpMessage = makeXPMessageBYEC(channel);
            } else {
                // An action code that matches none of the above is handled like a bad size:
                // failure response, ejection, close, and return before dispatch.
                logger.error("publisher(" + channel.remoteAddress().toString() + ") : bad action="
                        + StringAction);

                try {
                    miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.sendFailRuntime(channel,
                            Constants.RESPONSE_ILLEGAL_HEADER_STRING);
                } catch(MessageSendException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : channelRead0 MessageSendException : ", e);
                }

                miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.getProtocolUser()
                        .ejectServant(ctx.channel().remoteAddress().toString());
                ctx.close();
                return;
            }
        } else if(int_size == 1) {
            logger.debug("publisher(" + channel.remoteAddress().toString() + ") : action=KEEP");
            xpMessage = makeXPMessageKEEP(channel);
        }

        // xpMessage is never null here, because every branch above either assigns it or returns.
        // Only IOException is caught, so unchecked exceptions from doAction go on to
        // exceptionCaught.
        try {
            // The service picks its action by the string form of the message's action enum.
            miPlatformPublisherReliabilityNettyWithProjectIDProtocolService.doAction(
                    xpMessage.getAction().toString(), xpMessage, channel);
        } catch(IOException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : channelRead0 IOException : ", e);

        }
    }

    /**
     * Builds one data record parsed from offset, with no project ID field read first. Beyond
     * isRuntime, any fields on the record come only from parse.
     */
    public XPMessage makeXPMessageAUTH(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.AUTH);
        // Both setAction overloads are called so the enum and the string form of the action agree.
        xpMessage.setAction(Constants.ACTION_AUTH_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        try {
            // A format error is only logged; the record is still added, so callers get whatever
            // parse filled in before it failed.
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageAUTH XPMessageFormatException : ", e);
        }
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Reads the project ID, the bytes up to the first column separator, then parses the rest into
     * one record. With a payload of AUTH, p1, a column separator and more fields, the project ID
     * is p1 and parsing starts at index 7.
     */
    public XPMessage makeXPMessageWithProjectIDAUTH(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.AUTH);
        xpMessage.setAction(Constants.ACTION_AUTH_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);
        // Sets action and session ID on the record itself; the session ID is the remote address
        // string that ejectServant also uses as its key.
        data.setAction(Constants.Action.AUTH);
        data.setAction(Constants.ACTION_AUTH_STRING);
        data.setSessionId(channel.remoteAddress().toString());

        // Starts at index 4, which equals the offset channelRead0 passes, so the slice below
        // begins right after the action code.
        for(int i = 4; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setProjectID(new String(byteData, offset, i - offset));
                // Moves past the separator so parse starts at the first field after the project
                // ID.
                offset = i + 1;
                break;
            } else if (byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch (XPMessageEOFException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // The meaning of the two false flags is defined by XPMessageData.parse.
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn(
                    "publisher("
                            + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDAUTH XPMessageFormatException : ", e);
        }

        // Added even when parse failed.
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Parses one record straight from the given offset, with no leading project or user fields.
     * Only isRuntime is set beforehand.
     */
    public XPMessage makeXPMessageADDF(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.ADDF);
        xpMessage.setAction(Constants.ACTION_ADDF_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        try {
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageADDF XPMessageFormatException : ", e);
        }
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Same shape as the ADDF builder apart from the action; a format error is logged and the
     * record is still added.
     */
    public XPMessage makeXPMessageDELF(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.DELF);
        xpMessage.setAction(Constants.ACTION_DELF_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        try {
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageDELF XPMessageFormatException : ", e);
        }
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Reads a user ID up to the first column separator, then one record per row through parseREQD,
     * each stamped with that user ID and the session ID.
     */
    public XPMessage makeXPMessageREQD(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.REQD);
        xpMessage.setAction(Constants.ACTION_REQD_STRING);

        String userId = null;

        // The first column separator ends the user ID; a row separator or terminator met first is
        // logged and scanning goes on.
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                userId = new String(byteData, offset, i - offset);
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageREQD XPMessageEOFException : ", e);
                }
            }
        }

        // Each pass handles one row: parseREQD returns the offset just past the row it read, which
        // becomes the start of the next pass.
        while(byteData[offset] != Constants.TERMINATOR && offset < byteData.length - 1) {
            XPMessageData data = new XPMessageData();
            data.setIsRuntime(true);
            data.initTopicTypeIdMap();
            data.setAction(Constants.Action.REQD);
            data.setAction(Constants.ACTION_REQD_STRING);
            data.setSessionId(channel.remoteAddress().toString());
            data.setUserId(userId);

            // Skips the row separator between records so parseREQD starts on the first field.
            if(byteData[offset] == Constants.ROW_SEPARATOR) {
                offset = offset + 1;
            }

            try {
                offset = data.parseREQD(byteData, offset, channel.remoteAddress().toString());
            } catch(XPMessageFormatException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageREQD XPMessageFormatException : ", e);
            } catch(XPMessageEOFException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageREQD XPMessageEOFException : ", e);
            }

            // Added whether parseREQD succeeded or threw.
            xpMessage.addData(data);
        }

        return xpMessage;
    }

    /**
     * Reads project ID and then user ID, each ended by a column separator, then one record per row
     * through parseREQD. For REQD p1 sep u9 sep row rowsep row term, both records get project p1
     * and user u9.
     */
    public XPMessage makeXPMessageWithProjectIDREQD(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.REQD);
        xpMessage.setAction(Constants.ACTION_REQD_STRING);

        String projectID = null;
        // Unlike every other builder here, a row separator or terminator before the project ID's
        // column separator makes this one return at once with no data records.
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                projectID = new String(byteData, offset, i - offset);
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDREQD XPMessageEOFException : ", e);
                    return xpMessage;
                }
            }
        }

        String userId = null;

        // A bad user ID field is only logged. The loop goes on, so a later column separator can
        // still end the field; if none is found, userId stays null and offset stays where the
        // project ID left it.
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                userId = new String(byteData, offset, i - offset);
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDREQD XPMessageEOFException : ", e);
                }
            }
        }

        // The bound is tested first, so byteData[offset] is read only inside the array. Stopping
        // at length minus 1 means a row never starts on the last byte: with 20 bytes the loop runs
        // while offset is at most 18.
        while(offset < byteData.length - 1 && byteData[offset] != Constants.TERMINATOR) {
            XPMessageData data = new XPMessageData();
            data.setIsRuntime(true);
            data.initTopicTypeIdMap();
            data.setAction(Constants.Action.REQD);
            data.setAction(Constants.ACTION_REQD_STRING);
            data.setProjectID(projectID);
            data.setSessionId(channel.remoteAddress().toString());
            data.setUserId(userId);

            // A row separator left by the previous parseREQD call is stepped over before the next
            // record.
            if(byteData[offset] == Constants.ROW_SEPARATOR) {
                offset = offset + 1;
            }

            try {
                offset = data.parseREQD(byteData, offset, channel.remoteAddress().toString());
            } catch(XPMessageFormatException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageWithProjectIDREQD XPMessageFormatException : ", e);
                // A format or EOF error drops the half-parsed record and ends the loop; records
                // added before it are kept.
                break;
            } catch(XPMessageEOFException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageWithProjectIDREQD XPMessageEOFException : ", e);
                break;
            }

            xpMessage.addData(data);
        }

        return xpMessage;
    }

    /**
     * Ignores the offset argument and scans from index 4. Every column separator sets the user ID
     * to the field before it, and a terminator sets the message ID to the field since the last
     * separator.
     */
    public XPMessage makeXPMessageRECT(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.RECT);
        xpMessage.setAction(Constants.ACTION_RECT_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);
        data.setAction(Constants.Action.RECT);
        data.setAction(Constants.ACTION_RECT_STRING);
        data.setSessionId(channel.remoteAddress().toString());

        int userid = 0;
        int ofset = 4;

        // There is no break, so the last column separator before the terminator wins. With u9 sep
        // x sep m5 term, the user ID is x and the message ID is m5.
        for(int i = 4; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setUserId(new String(byteData, ofset, i - ofset));
                ofset = i + 1;
            }
            if(byteData[i] == Constants.TERMINATOR) {
                data.setMessageId(new String(byteData, ofset, i - ofset));
            }
        }
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Reads the project ID, then scans the rest for user ID and message ID the same way as the
     * RECT builder without a project ID. For p1 sep u9 sep m5 term, the project is p1, the user u9
     * and the message m5.
     */
    public XPMessage makeXPMessageWithProjectIDRECT(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.RECT);
        xpMessage.setAction(Constants.ACTION_RECT_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);
        data.setAction(Constants.Action.RECT);
        data.setAction(Constants.ACTION_RECT_STRING);
        data.setSessionId(channel.remoteAddress().toString());

        // A bad byte before the project ID's column separator is logged and scanning goes on; if
        // no separator is found, the project ID is never set and the user ID scan starts at offset
        // 4.
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setProjectID(new String(byteData, offset, i - offset));
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDRECT XPMessageEOFException : ", e);
                }
            }
        }

        // Each column separator moves offset past itself, so the terminator's message ID slice
        // covers only the final field.
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setUserId(new String(byteData, offset, i - offset));
                offset = i + 1;
            }
            if(byteData[i] == Constants.TERMINATOR) {
                data.setMessageId(new String(byteData, offset, i - offset));
            }
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Same parsing as the RECT builder without a project ID, with ACKN as the action: user ID from
     * column separators, message ID at the terminator.
     */
    public XPMessage makeXPMessageACKN(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.ACKN);
        xpMessage.setAction(Constants.ACTION_ACKN_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);
        data.setAction(Constants.Action.ACKN);
        data.setAction(Constants.ACTION_ACKN_STRING);
        data.setSessionId(channel.remoteAddress().toString());

        int userid = 0;
        int ofset = 4;

        for(int i = 4; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setUserId(new String(byteData, ofset, i - ofset));
                ofset = i + 1;
            }
            if(byteData[i] == Constants.TERMINATOR) {
                data.setMessageId(new String(byteData, ofset, i - ofset));
            }
        }
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Project ID first, then user ID and message ID exactly as in makeXPMessageWithProjectIDRECT,
     * with ACKN as the action.
     */
    public XPMessage makeXPMessageWithProjectIDACKN(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.ACKN);
        xpMessage.setAction(Constants.ACTION_ACKN_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);
        data.setAction(Constants.Action.ACKN);
        data.setAction(Constants.ACTION_ACKN_STRING);
        data.setSessionId(channel.remoteAddress().toString());

        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setProjectID(new String(byteData, offset, i - offset));
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDACKN XPMessageEOFException : ", e);
                }
            }
        }

        // No break: a terminator sets the message ID from the last column separator onward, and a
        // column separator found after a terminator would overwrite the user ID.
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setUserId(new String(byteData, offset, i - offset));
                offset = i + 1;
            }
            if(byteData[i] == Constants.TERMINATOR) {
                data.setMessageId(new String(byteData, offset, i - offset));
            }
        }
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * One record parsed straight from offset; only isRuntime is set before parse.
     */
    public XPMessage makeXPMessageADUI(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.ADUI);
        xpMessage.setAction(Constants.ACTION_ADUI_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        try {
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageADUI XPMessageFormatException : ", e);
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Reads a project ID up to the first column separator, then parses the rest into one record.
     * Unlike the AUTH builder, it sets no action or session ID on the record.
     */
    public XPMessage makeXPMessageWithProjectIDADUI(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.ADUI);
        xpMessage.setAction(Constants.ACTION_ADUI_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setProjectID(new String(byteData, offset, i - offset));
                offset = i + 1;
                break;
            } else if (byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch (XPMessageEOFException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Runs from just after the project ID's separator, or from the original offset when no
            // separator was found.
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageWithProjectIDADUI XPMessageFormatException : ", e);
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * One record parsed straight from offset; a format error is logged and the record is still
     * added.
     */
    public XPMessage makeXPMessageUNUI(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.UNUI);
        xpMessage.setAction(Constants.ACTION_UNUI_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        try {
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageUNUI XPMessageFormatException : ", e);
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Project ID up to the first column separator, then one parsed record. A bad byte before the
     * separator is logged and scanning goes on.
     */
    public XPMessage makeXPMessageWithProjectIDUNUI(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.UNUI);
        xpMessage.setAction(Constants.ACTION_UNUI_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setProjectID(new String(byteData, offset, i - offset));
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDUNUI XPMessageEOFException : ", e);
                }
            }
        }

        try {
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageWithProjectIDUNUI XPMessageFormatException : ", e);
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * One record parsed straight from offset, with only isRuntime preset.
     */
    public XPMessage makeXPMessageMSGC(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.MSGC);
        xpMessage.setAction(Constants.ACTION_MSGC_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        try {
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageMSGC XPMessageFormatException : ", e);
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Project ID, then one parsed record.
     */
    public XPMessage makeXPMessageWithProjectIDMSGC(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.MSGC);
        xpMessage.setAction(Constants.ACTION_MSGC_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        // Starts at index 4 while slicing from offset; the two match because channelRead0 always
        // passes 4.
        for(int i = 4; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setProjectID(new String(byteData, offset, i - offset));
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDMSGC XPMessageEOFException : ", e);
                }
            }
        }

        try {
            data.parse(byteData, offset, false, false);
        } catch(XPMessageFormatException e) {
            logger.warn("publisher(" + channel.remoteAddress().toString()
                    + ") : makeXPMessageWithProjectIDMSGC XPMessageFormatException : ", e);
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Reads the project ID up to a column separator and the user ID up to the first terminator,
     * with no parse call. The record gets no action or session ID.
     */
    public XPMessage makeXPMessageWithProjectIDRTID(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.RTID);
        xpMessage.setAction(Constants.ACTION_RTID_STRING);

        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);

        for(int i = 4; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                data.setProjectID(new String(byteData, offset, i - offset));
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDRTID XPMessageEOFException : ", e);
                }
            }
        }

        // Without a terminator after the project ID, the user ID is never set.
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.TERMINATOR) {
                data.setUserId(new String(byteData, offset, i - offset));
                offset = i + 1;
                break;
            }
        }

        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Builds one record per row through parseRGST, reading no project or bundle ID first. Each
     * record carries action and session ID, and a format error is logged with the record still
     * added.
     */
    public XPMessage makeXPMessageRGST(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.RGST);
        xpMessage.setAction(Constants.ACTION_RGST_STRING);

        // Reads byteData[offset] before checking the bound, so the row loop relies on the payload
        // ending in a terminator.
        while(byteData[offset] != Constants.TERMINATOR && offset < byteData.length - 1) {
            XPMessageData data = new XPMessageData();
            data.setIsRuntime(true);
            data.setAction(Constants.Action.RGST);
            data.setAction(Constants.ACTION_RGST_STRING);
            data.setSessionId(channel.remoteAddress().toString());

            if(byteData[offset] == Constants.ROW_SEPARATOR) {
                offset = offset + 1;
            }

            try {
                offset = data.parseRGST(byteData, offset, channel.remoteAddress().toString());
            } catch(XPMessageFormatException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageRGST XPMessageFormatException : ", e);
            }

            xpMessage.addData(data);
        }

        return xpMessage;
    }

    /**
     * Reads project ID, then bundle ID, each ended by a column separator, then one record per row
     * through parseRGST. Each record carries both IDs and the session ID.
     */
    public XPMessage makeXPMessageWithProjectIDRGST(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.RGST);
        xpMessage.setAction(Constants.ACTION_RGST_STRING);

        String projectID = null;
        for(int i = 4; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                projectID = new String(byteData, offset, i - offset);
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDRGST XPMessageEOFException : ", e);
                }
            }
        }

        // Starts where the project ID scan stopped; a bad byte is logged and scanning goes on.
        String bundleID = null;
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                bundleID = new String(byteData, offset, i - offset);
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDRGST XPMessageEOFException : ", e);
                }
            }
        }

        // Bound first, then terminator; rows stop one byte before the end of the array.
        while(offset < byteData.length - 1 && byteData[offset] != Constants.TERMINATOR) {
            XPMessageData data = new XPMessageData();
            data.setIsRuntime(true);
            data.setAction(Constants.Action.RGST);
            data.setAction(Constants.ACTION_RGST_STRING);
            data.setSessionId(channel.remoteAddress().toString());
            data.setProjectID(projectID);
            data.setBundleID(bundleID);

            if(byteData[offset] == Constants.ROW_SEPARATOR) {
                offset = offset + 1;
            }

            try {
                offset = data.parseRGST(byteData, offset, channel.remoteAddress().toString());
            } catch(XPMessageFormatException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageWithProjectIDRGST XPMessageFormatException : ", e);
                // A format error drops the current record and ends the loop; earlier records stay
                // in the message.
                break;
            }

            xpMessage.addData(data);
        }

        return xpMessage;
    }

    /**
     * Rows parsed through parseUNRG from offset, each with action and session ID; a format error
     * is logged and the record is still added.
     */
    public XPMessage makeXPMessageUNRG(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.UNRG);
        xpMessage.setAction(Constants.ACTION_UNRG_STRING);

        while(byteData[offset] != Constants.TERMINATOR && offset < byteData.length - 1) {
            XPMessageData data = new XPMessageData();
            data.setIsRuntime(true);
            data.setAction(Constants.Action.UNRG);
            data.setAction(Constants.ACTION_UNRG_STRING);
            data.setSessionId(channel.remoteAddress().toString());

            if(byteData[offset] == Constants.ROW_SEPARATOR) {
                offset = offset + 1;
            }

            try {
                offset = data.parseUNRG(byteData, offset, channel.remoteAddress().toString());
            } catch(XPMessageFormatException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageUNRG XPMessageFormatException : ", e);
            }

            xpMessage.addData(data);
        }

        return xpMessage;
    }

    /**
     * Same layout as the RGST builder with a project ID: project ID, bundle ID, then rows through
     * parseUNRG, stopping at the first format error.
     */
    public XPMessage makeXPMessageWithProjectIDUNRG(Channel channel, byte[] byteData, int offset) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.UNRG);
        xpMessage.setAction(Constants.ACTION_UNRG_STRING);

        String projectID = null;
        for(int i = 4; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                projectID = new String(byteData, offset, i - offset);
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDUNRG XPMessageEOFException : ", e);
                }
            }
        }

        // With no column separator after the project ID, bundleID stays null and offset stays
        // where the project ID scan left it.
        String bundleID = null;
        for(int i = offset; i < byteData.length; i++) {
            if(byteData[i] == Constants.COLUMN_SEPARATOR) {
                bundleID = new String(byteData, offset, i - offset);
                offset = i + 1;
                break;
            } else if(byteData[i] == Constants.ROW_SEPARATOR || byteData[i] == Constants.TERMINATOR) {
                try {
                    throw new XPMessageEOFException("Bad Format [" + new String(byteData) + "]");
                } catch(XPMessageEOFException e) {
                    logger.warn("publisher(" + channel.remoteAddress().toString()
                            + ") : makeXPMessageWithProjectIDUNRG XPMessageEOFException : ", e);
                }
            }
        }

        while(offset < byteData.length - 1 && byteData[offset] != Constants.TERMINATOR) {
            XPMessageData data = new XPMessageData();
            data.setIsRuntime(true);
            data.setAction(Constants.Action.UNRG);
            data.setAction(Constants.ACTION_UNRG_STRING);
            data.setSessionId(channel.remoteAddress().toString());
            data.setProjectID(projectID);
            data.setBundleID(bundleID);

            if(byteData[offset] == Constants.ROW_SEPARATOR) {
                offset = offset + 1;
            }

            try {
                offset = data.parseUNRG(byteData, offset, channel.remoteAddress().toString());
            } catch(XPMessageFormatException e) {
                logger.warn("publisher(" + channel.remoteAddress().toString()
                        + ") : makeXPMessageWithProjectIDUNRG XPMessageFormatException : ", e);
                break;
            }

            xpMessage.addData(data);
        }

        return xpMessage;
    }

    /**
     * Builds the keep-alive message for a size-1 frame: a single record with action and session ID
     * and nothing read from the payload.
     */
    public XPMessage makeXPMessageKEEP(Channel channel) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        XPMessageData data = new XPMessageData();
        data.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.KEEP);
        xpMessage.setAction(Constants.ACTION_KEEP_STRING);
        data.setAction(Constants.Action.KEEP);
        data.setAction(Constants.ACTION_KEEP_STRING);
        data.setSessionId(channel.remoteAddress().toString());
        xpMessage.addData(data);

        return xpMessage;
    }

    /**
     * Adds no data record: only the runtime flag and the action are set, and that is all doAction
     * receives for BYEC.
     */
    public XPMessage makeXPMessageBYEC(Channel channel) {
        XPMessage xpMessage = new XPMessage();
        xpMessage.setIsRuntime(true);
        xpMessage.setAction(Constants.Action.BYEC);
        xpMessage.setAction(Constants.ACTION_BYEC_STRING);

        return xpMessage;
    }
}
