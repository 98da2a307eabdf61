/*
 * Runs on its own thread, reading framed messages from the server until the stream ends or the
 * socket fails, and logs each header and body. A frame is a 10-byte header followed by the body.
 * In the header, bytes 2 to 5 hold the length and bytes 6 to 9 the action code. For each RELI
 * frame it writes back a RECT acknowledgement carrying the first body field, using the output
 * stream it shares with XPushClient.
 */
package com.talrifen.xpush.client;

import com.talrifen.xpush.message.Constants;
import com.talrifen.xpush.util.BinaryConverter;
import com.talrifen.xpush.util.ByteArrayUtil;
import com.talrifen.xpush.util.PushMessageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.UUID;

public class XPushClientListener implements Runnable {
    private BufferedOutputStream bos;
    private BufferedInputStream bis;

    public XPushClientListener(BufferedOutputStream bos, BufferedInputStream bis) {
        this.bos = bos;
        this.bis = bis;
    }

    @Override
    public void run() {
        // Ends when the connection is closed or reset. Any other IOException is printed and the
        // next pass reads a fresh header.
        while (true) {
            try {
                // readBody returns fewer than 10 bytes only when the stream ends first, and that
                // is taken as the connection closing.
                byte[] header = readBody(bis, 10);
                if (header.length < 10) {
                    return;
                }

                byte[] action = ByteArrayUtil.copyOfRange(header, 6, 10);
                System.out.println("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
                System.out.println("action: " + new String(action));
                System.out.println("header: \n" + PushMessageUtil.hexAndRaw(header));
                System.out.println();

                byte[] bodyLength = ByteArrayUtil.copyOfRange(header, 2, 6);
                // The length value includes the 4 action bytes already read with the header, so
                // the body still to read is n - 4. A length field of 20 leaves 16 body bytes.
                int n = BinaryConverter.binToInt(bodyLength);

                System.out.println("length: " + n);
                System.out.println(PushMessageUtil.hexAndRaw(bodyLength));
                System.out.println();

                // Below 4 the remaining size would be negative. The exception is caught below and
                // the loop carries on.
                if (n < 4) {
                    throw new IOException("Invalid body length: " + n);
                }

                // If the stream ends partway through the body, this returns a shorter array, and
                // the next header read then ends the loop.
                byte[] body = readBody(bis, n - 4);

                System.out.println("body: " + PushMessageUtil.makeReadable(body));
                System.out.println("body: \n" + PushMessageUtil.hexAndRaw(body));
                System.out.println();

                if (new String(action).equals(Constants.ACTION_RELI_STRING)) {

                    byte[] rect = Constants.Action.RECT.toString().getBytes(); // 4
                    byte[] columnSeparator = Constants.COLUMN_SEPARATOR_ARRAY;
                    byte[] terminator = Constants.TERMINATOR_ARRAY;

                    String id = "id";

                    // The first separator-delimited field of the body is echoed back to identify
                    // the message being acknowledged.
                    byte[][] spilt = ByteArrayUtil.split(body, Constants.COLUMN_SEPARATOR);
                    
                    // A name-based UUID derived from that field; it is only printed.
                    UUID msgId = UUID.nameUUIDFromBytes(spilt[0]);
                    System.out.println(msgId);
                    
                    // Same length rule as the client's requests: the action, the literal id, the
                    // separator, the echoed field and the terminator.
                    byte[] length = BinaryConverter.intToBin( 
                          				Constants.ACTION_AUTH.length // 4
                            			+ id.getBytes().length
                            			+ columnSeparator.length
                            			+ spilt[0].length
                            			+ terminator.length
                    );

                    ByteArrayOutputStream baos = new ByteArrayOutputStream(21);
                    baos.write(Constants.VERSION2); // 2
                    baos.write(length); // 4
                    baos.write(rect); // 4
                    baos.write(id.getBytes());
                    baos.write(columnSeparator);
                    baos.write(spilt[0]);
                    baos.write(terminator);

                    byte[] rectMessage = baos.toByteArray();

                    System.out.println("rectMessage: " + PushMessageUtil.makeReadable(rectMessage));

                    System.out.println("baos");

                    bos.write(rectMessage);

                    System.out.println("write");

                    bos.flush();

                    System.out.println("flush");

                }
            } catch (SocketException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads exactly size bytes unless the stream ends first. Each read asks for no more than the
     * bytes still needed, so it never takes bytes belonging to the next frame. A size of 20000 is
     * read in chunks of at most 8192, 8192 and 3616 bytes. A size of 0 returns an empty array
     * without reading.
     */
    private static byte[] readBody(BufferedInputStream in, int size) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buffer.length));
        int remaining = size;
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }
}
