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
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each frame is the action name followed by UTF-8 fields, with byte 0x11 between fields, 0x12
 * between records and 0xFF after the last record. The whole body is prefixed with the length from
 * makeLengthFormat.
 */
public class MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService extends ServiceBase implements PublishProtocol, PublishDifferentProtocol {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Sends an ADUI frame built from the first data entry only, so later entries are ignored. The
     * data list must not be empty, because get(0) would throw and only IO exceptions are caught
     * here.
     */
    public void runtimeSendADUI(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // No separator follows the action name, so the first field's bytes come right after
            // it. For example, "ADUI" then "x" gives "ADUIx".
            byteArrayOutputStream.write(Constants.Action.ADUI.name().getBytes("utf-8"));
            List<String> fields = ((XPMessageData) message.getDatas().get(0)).getFields();
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                // With fields [a, b] the body is ADUI a 11 b FF. With no fields it is just the
                // action name and FF.
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(17);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(-1);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            // The capacity equals the frame length, so writeBytes fills the buffer without it
            // growing.
            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            // Netty takes ownership of the buffer on write and releases it after sending, so it
            // must not be released or reused here.
            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect. The bytes were already copied out
                // by toByteArray.
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Same layout as ADUI but with the UNUI action name, and the same rule that the data list must
     * not be empty.
     */
    public void runtimeSendUNUI(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.UNUI.name().getBytes("utf-8"));
            List<String> fields = ((XPMessageData) message.getDatas().get(0)).getFields();
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(17);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(-1);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Writes one record per data entry. The first record carries header fields 0–4 and the entry
     * fields 5–7. Each later record carries only its own fields 5–7.
     */
    public void runtimeSendMSGC(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.MSGC.name().getBytes("utf-8"));
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            List<String> fields;

            for (int j = 0, sizeJ = message.getDatas().size(); j < sizeJ; j++) {
                fields = ((XPMessageData) message.getDatas().get(j)).getFields();

                if (j == 0) {
                    // 첫 번째 데이터가 OK가 아니면 앞의 여섯 필드만 쓰고 끝낸다.
                    if (!fields.get(0).equals("OK")) {
                        // When the first entry's result is not "OK", only its fields 0–5 are sent
                        // and the loop stops, so later entries are dropped. That entry needs at
                        // least six fields.
                        byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(1).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(2).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(3).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(4).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(5).getBytes("utf-8"));
                        // 255 writes the same byte as -1 elsewhere, because write(int) keeps only
                        // the low 8 bits, so this end marker is also 0xFF.
                        byteArrayOutputStream.write(255);

                        break;
                    } else {
                        // For "OK" the first entry also sends header fields 0–4, then falls
                        // through to the shared fields 5–7 below.
                        byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(1).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(2).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(3).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);

                        byteArrayOutputStream.write(fields.get(4).getBytes("utf-8"));
                        byteArrayOutputStream.write(17);
                    }
                }

                // Every entry in the OK path must have at least eight fields. With two entries a
                // and b the body is a0 11 a1 11 a2 11 a3 11 a4 11 a5 11 a6 11 a7 12 b5 11 b6 11 b7
                // FF.
                byteArrayOutputStream.write(fields.get(5).getBytes("utf-8"));
                byteArrayOutputStream.write(17);

                byteArrayOutputStream.write(fields.get(6).getBytes("utf-8"));
                byteArrayOutputStream.write(17);

                byteArrayOutputStream.write(fields.get(7).getBytes("utf-8"));

                // Only the last record gets 0xFF, and the others are followed by 0x12. An empty
                // data list never enters the loop, so the body is just the action name with no end
                // marker.
                if (j == sizeJ - 1) {
                    byteArrayOutputStream.write(-1);
                } else {
                    byteArrayOutputStream.write(18);
                }
            }

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Sends an RTID reply from the first data entry. The project ID and user ID are inserted after
     * the result field, so they do not have to appear in the field list.
     */
    public void runtimeSendRTID(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.RTID.name().getBytes("utf-8"));
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            List<String> fields;
            // pushMessage and the field list come from the same first entry.
            XPMessageData pushMessage = (XPMessageData) message.getDatas().get(0);
            fields = ((XPMessageData) message.getDatas().get(0)).getFields();
            // The comparison with "OK" is case-sensitive, and a null first field throws here.
            if (fields.get(0).equals("OK")) {
                byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                byteArrayOutputStream.write(17);

                byteArrayOutputStream.write(pushMessage.getProjectID().getBytes("utf-8"));
                byteArrayOutputStream.write(17);

                byteArrayOutputStream.write(pushMessage.getUserId().getBytes("utf-8"));

                // 결과 필드만 있으면 바로 레코드를 끝낸다
                if (fields.size() == 1) {
                    byteArrayOutputStream.write(-1);
                } else {
                    byteArrayOutputStream.write(17);
                    // Fields after the result are read in pairs. An odd index is followed by 0x11,
                    // and an even index by 0x12, or by 0xFF when it is last. The count must be odd
                    // (1 + 2n) for the body to end with 0xFF. For example, [OK, a, b, c, d] gives
                    // OK 11 P 11 U 11 a 11 b 12 c 11 d FF.
                    for (int i = 1; i < fields.size(); i++) {
                        byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                        if (i % 2 == 0) {
                            if (i == fields.size() - 1) {
                                byteArrayOutputStream.write(-1);
                            } else {
                                byteArrayOutputStream.write(18);
                            }
                        } else {
                            // 홀수 번째인 경우 필드 구분자
                            byteArrayOutputStream.write(17);
                        }
                    }
                }
            } else {
                // A non-OK reply needs at least two fields. It sends fields 0 and 1, then the
                // project ID and user ID, as a single record.
                byteArrayOutputStream.write(fields.get(0).getBytes("utf-8"));
                byteArrayOutputStream.write(17);

                byteArrayOutputStream.write(fields.get(1).getBytes("utf-8"));
                byteArrayOutputStream.write(17);

                byteArrayOutputStream.write(pushMessage.getProjectID().getBytes("utf-8"));
                byteArrayOutputStream.write(17);

                byteArrayOutputStream.write(pushMessage.getUserId().getBytes("utf-8"));

                byteArrayOutputStream.write(-1);
            }

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Same layout as ADUI but with the RGST action name. Only the first data entry is used, and
     * the list must not be empty.
     */
    public void runtimeSendRGST(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.RGST.name().getBytes("utf-8"));
            List<String> fields;
            fields = ((XPMessageData) message.getDatas().get(0)).getFields();
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(17);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(-1);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Same layout as ADUI but with the UNRG action name. Only the first data entry is used, and
     * the list must not be empty.
     */
    public void runtimeSendUNRG(Channel channel, XPMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(Constants.Action.UNRG.name().getBytes("utf-8"));

            List<String> fields = ((XPMessageData) message.getDatas().get(0)).getFields();
            // ProtocolData 리스트의 각 필드를 필드 구분자(17)로 분리하여 Body String 만들기
            for (int i = 0; i < fields.size(); i++) {
                byteArrayOutputStream.write(fields.get(i).getBytes("utf-8"));
                if (fields.size() - 1 != i) {
                    byteArrayOutputStream.write(17);
                } else {
                    break;
                }
            }
            // 마지막 ProtocolData 뒤에는 레코드 종료 구분자를 붙여라
            byteArrayOutputStream.write(-1);

            // PushMessage Body 만들기
            byte[] messageBody = byteArrayOutputStream.toByteArray();

            // Body의 Length값 구하기
            byte[] messageBodyLength = this.makeLengthFormat(messageBody.length);

            // PushMessage Body의 앞에 Length붙여라
            byte[] pushmessage = ByteArrayUtil.attach(messageBodyLength, messageBody);

            ByteBuf sendData = Unpooled.buffer(pushmessage.length);
            sendData.writeBytes(pushmessage);

            channel.writeAndFlush(sendData);
        } catch (UnsupportedEncodingException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured UnsupportedEncodingException." + e);
        } catch (IOException e) {
            logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured IOException." + e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                logger.error("[MiPlatformPublisherReliabilityNettyWithProjectIDProtocolService] : Occured Close IOException." + e);
            }
        }
    }

    /**
     * Dispatches on the message action. An action with no branch here sends nothing, but the
     * message is still released.
     */
    @Override
    public void runtimeSend(Channel channel, XPMessage msg) {
        // msg is declared as XPMessage, so this check is false only for null, and a null message
        // skips every branch.
        if (msg instanceof XPMessage) {
            XPMessage message = (XPMessage) msg;

            if (message.getAction() == Constants.Action.BYEC) {
                runtimeSendBYEC(channel);
            }

            if (message.getAction() == Constants.Action.KEEP) {
                runtimeSendKEEP(channel);
            }

            if (message.getAction() == Constants.Action.PUSH) {
                runtimeSendPUSH(channel, message);
            }

            if (message.getAction() == Constants.Action.RELI) {
                runtimeSendRELI(channel, message);
            }

            if (message.getAction() == Constants.Action.URCV) {
                runtimeSendURCV(channel, message);
            }

            if (message.getAction() == Constants.Action.REQD) {
                runtimeSendREQD(channel, message);
            }

            if (message.getAction() == Constants.Action.RECT) {
                runtimeSendRECT(channel, message);
            }

            if (message.getAction() == Constants.Action.AUTH) {
                runtimeSendAUTH(channel, message);
            }

            if (message.getAction() == Constants.Action.ADDF) {
                runtimeSendADDF(channel, message);
            }

            if (message.getAction() == Constants.Action.DELF) {
                runtimeSendDELF(channel, message);
            }

            if (msg.getAction() == Constants.Action.ADUI) {
                runtimeSendADUI(channel, message);
            }

            if (msg.getAction() == Constants.Action.UNUI) {
                runtimeSendUNUI(channel, message);
            }

            if (msg.getAction() == Constants.Action.MSGC) {
                runtimeSendMSGC(channel, message);
            }

            if (msg.getAction() == Constants.Action.RTID) {
                runtimeSendRTID(channel, message);
            }

            if (msg.getAction() == Constants.Action.RGST) {
                runtimeSendRGST(channel, message);
            }

            if (msg.getAction() == Constants.Action.UNRG) {
                runtimeSendUNRG(channel, message);
            }
        }

        // This runs only when dispatch returns normally. A runtime exception from a send method,
        // such as a short field list, skips the release. The send methods have already copied the
        // bytes they need into new buffers before this point. Release does nothing for null or for
        // an object that is not reference-counted.
        ReferenceCountUtil.release(msg);
    }

}
