/*
 * Speaks a length-prefixed text protocol over one socket: each frame is a six-digit zero-padded
 * body length followed by a body made of a four-letter command or topic type, with fields
 * separated by 0x11 and ended by 0xFF, encoded as ISO-8859-1. connect opens the socket and the
 * shared buffered streams; doAUTH and doADDF each send a frame and then read one reply frame
 * straight from bis, so they belong before doMessageRead. doMessageRead starts a reader thread
 * that consumes every later frame and a keep-alive thread that periodically sends a frame whose
 * body is only 0xFF. The threads lock on the bis and bos objects.
 */
package v23x;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

class XpushV23xClient {
    /**
     * Set by connect and shared with the inner threads; every other method assumes connect
     * succeeded, since these are null otherwise.
     */
    Socket socket = null;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    /**
     * Returns false instead of throwing when the host cannot be resolved or the connection fails,
     * leaving the caller to decide whether to go on.
     */
    public boolean connect(String ip, int port) {
        try {
            socket = new Socket(ip, port);
            bis = new BufferedInputStream(socket.getInputStream());
            bos = new BufferedOutputStream(socket.getOutputStream());
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean close() {
        try {
            bis.close();
            bos.close();
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the body "AUTH"+id+0x11+password+0xFF; with id "id" and password "pw" that is 10
     * characters, so the header is "000010" and 16 bytes go out. After sending, it reads one reply
     * header and body and returns true without inspecting the reply contents.
     */
    public boolean doAUTH(String id, String password) {

        //make auth client data
        StringBuffer stringBufferData = new StringBuffer();
        stringBufferData.append("AUTH");
        stringBufferData.append(id);
        stringBufferData.append('\u0011');
        stringBufferData.append(password);
        stringBufferData.append('\u00ff');

        //make header
        NumberFormat format = new DecimalFormat("000000");
        String head = format.format(stringBufferData.length()); // length 만큼의
        // 6자리 헤더를 생성한다.

        byte[] byteHeadAndData = null;
        // insert header
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(head);
        stringBuffer.append(stringBufferData.toString());

        // convert string to byte
        try {
            // Characters outside Latin-1 become '?' but still take one byte each, so the character
            // count in the header still matches the byte count.
            byteHeadAndData = stringBuffer.toString().getBytes("8859_1");
            // send auth message
            bos.write(byteHeadAndData);
            bos.flush();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();// 에러시 처리
            return false;
        } catch (IOException e) {
            e.printStackTrace();// 에러시 처리
            return false;
        }

        // receive auth result
        byte[] byteReadHead = new byte[6];
        byte[] byteReadBody = null;
        int readDataSize = 0;
        try {
            // check login
            new DataInputStream(bis).readFully(byteReadHead, 0, 6);
            if (readDataSize < 0) {
                return false;
            }
            // read body
            int readHeadSize = 0;
            // The reply header must be six ASCII digits; anything else makes parseInt throw
            // NumberFormatException, which is not caught here and leaves the method.
            readHeadSize = Integer.parseInt(new String(byteReadHead));
            if (readHeadSize < 0) {
                return false;
            }
            byteReadBody = new byte[readHeadSize];
            // readFully blocks until the whole body arrives and throws EOFException if the server
            // closes first, which the handler below turns into false.
            new DataInputStream(bis).readFully(byteReadBody, 0, readHeadSize);
            if (readDataSize < 0) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Registers one topic with body "ADDF"+topicType+0x11+topicId+0xFF; for "CPDT","1001" that is
     * 14 characters under header "000014". Here the header is inserted at the front of the same
     * buffer, so the later write length covers header plus body.
     */
    public boolean doADDF(String topicType, String topicId) {

        //make client ADDF data
        StringBuffer stringBufferData = new StringBuffer();
        stringBufferData.append("ADDF");
        stringBufferData.append(topicType);
        stringBufferData.append('\u0011');
        stringBufferData.append(topicId);
        stringBufferData.append('\u00ff');

        //make header
        NumberFormat format = new DecimalFormat("000000");
        String head = format.format(stringBufferData.length()); // length 만큼의 6자리 헤더를 생성한다.
        stringBufferData.insert(0, head); // insert header

        // convert string to byte
        byte[] byteHeadAndData = null;
        String stringHeadAndData = stringBufferData.toString();
        try {
            byteHeadAndData = stringHeadAndData.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); // 에러시 처리
            return false;
        }

        // send ADDF message
        try {
            // Writing stringBufferData.length() bytes sends the whole array because ISO-8859-1
            // yields one byte per character.
            bos.write(byteHeadAndData, 0, stringBufferData.length());
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // receive ADDF result
        byte[] byteReadHead = new byte[6];
        byte[] byteReadBody = null;
        int readDataSize = 0;

        try {
            new DataInputStream(bis).readFully(byteReadHead, 0, 6);
            if (readDataSize < 0) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        int readHeadSize = 0;
        // A header of "000000" gives an empty body and a result of true; a non-digit header throws
        // an uncaught NumberFormatException.
        readHeadSize = Integer.parseInt(new String(byteReadHead));
        if (readHeadSize < 0) {
            return false;
        }
        byteReadBody = new byte[readHeadSize];

        // read body
        try {
            new DataInputStream(bis).readFully(byteReadBody, 0, readHeadSize);
            if (readDataSize < 0) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends body "BYEC"+0xFF, 5 characters under header "000005", and returns without reading a
     * reply; any answer is left for the reader thread.
     */
    public boolean doBYEC() {

        //make BYEC client data
        StringBuffer stringBufferData = new StringBuffer();
        stringBufferData.append("BYEC");
        stringBufferData.append('\u00ff');

        //make header
        NumberFormat format = new DecimalFormat("000000");
        String head = format.format(stringBufferData.length()); // length 만큼의 6자리 헤더를 생성한다.
        stringBufferData.insert(0, head); // insert header

        // convert string to byte
        byte[] byteHeadAndData = null;
        String stringHeadAndData = stringBufferData.toString();
        try {
            byteHeadAndData = stringHeadAndData.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); // 에러시 처리
            return false;
        }

        // send BYEC message
        try {
            bos.write(byteHeadAndData, 0, stringBufferData.length());
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Starts both threads and returns immediately; from here on the reader thread takes every
     * frame from bis, so replies to doAUTH or doADDF are only read correctly before this call.
     */
    public boolean doMessageRead() {
        ReadMessage readMessage = new ReadMessage(this);
        readMessage.start();

        KeepMessage keepMessage = new KeepMessage(this);
        keepMessage.start();

        return true;
    }

    /**
     * Holds one parsed frame body: the four-character type, the id, and each data field in order.
     */
    class TopicTypeIdMessage {
        public String TopicType = null;
        public String TopicId = null;
        public ArrayList<String> messageList = new ArrayList<String>();

        public TopicTypeIdMessage() {}
    }

    class ReadMessage extends Thread {
        XpushV23xClient client = null;

        public ReadMessage(XpushV23xClient xpushClient) {
            client = xpushClient;
        }

        /**
         * The first four bytes are the type, bytes up to the first 0x11 are the id, and each later
         * field ends at 0x11 or 0xFF. For "CPDT1001"+0x11+"10100"+0xFF it yields CPDT, 1001,
         * [10100]. With no 0x11 after the type, TopicId stays null and the field scan restarts at
         * byte 4. Bytes are decoded with the platform default charset.
         */
        public TopicTypeIdMessage getMessage(byte[] message) {
            TopicTypeIdMessage clientReadMessage = new TopicTypeIdMessage();

            int start = 0;
            int size = message.length;

            System.out.println("totalMessage : " + new String(message));

            // get topicType
            clientReadMessage.TopicType = new String(message, start, 4);
            start = start + 4;
            for (int i = start; i < size; i++) {
                // 0x11 - data separator
                if (message[i] == 0x11) {
                    clientReadMessage.TopicId = new String(message, start, i
                            - start);
                    start = i + 1;
                    break;
                }
            }

            for (int i = start; i < size; i++) {
                // 0x11 data separator, 0xFF end of message
                if (message[i] == 0x11 || message[i] == (byte)0xFF) {
                    clientReadMessage.messageList.add(new String(message,
                            start, i - start));
                    start = i + 1;
                }
            }

            return clientReadMessage;
        }

        /**
         * Reads one frame at a time, the header and then exactly that many body bytes, each under
         * a lock on bis. It stops on any IOException, on a BYEC frame after closing the client, or
         * when a non-numeric header makes parseInt throw and ends the thread.
         */
        @Override
        public void run() {
            System.out.println("ReadMessage start");

            while (true) {
                byte[] byteReadHead = new byte[6];
                byte[] byteReadBody = null;
                int readDataSize = 0;

                try {
                    // Read for XPush message header size
                    synchronized (client.bis) {
                        new DataInputStream(client.bis).readFully(byteReadHead, 0, 6);
                    }
                    if (readDataSize < 0) {
                        return;
                    }

                    int readHeadSize = 0;
                    readHeadSize = Integer.parseInt(new String(byteReadHead));
                    if (readHeadSize < 0) {
                        return;
                    }
                    byteReadBody = new byte[readHeadSize];

                    // read body
                    synchronized (client.bis) {
                        new DataInputStream(client.bis).readFully(byteReadBody, 0,
                                readHeadSize);
                        readDataSize = readHeadSize;
                    }
                    if (readDataSize < 0) {
                        return;
                    }

                    // skip bodies too short to hold a topic
                    if (readHeadSize < 4 || readDataSize < 4) {
                        // Bodies under four bytes, such as a lone 0xFF, are dropped here because
                        // getMessage reads a fixed four-byte type.
                        continue;
                    }

                    TopicTypeIdMessage message = getMessage(byteReadBody);
                    System.out.println("[Client Read Message] : " + message.TopicType + " " +
                                       message.TopicId + " " + message.messageList);
                    // for close
                    if (message.TopicType.endsWith("BYEC")) {
                        // Closing the socket here makes the keep-alive thread's next flush throw,
                        // so that thread ends too.
                        client.close();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Every ten seconds sends a seven-byte frame (header "000001", body 0xFF), holding the bos
     * lock so the write and flush go out together; it ends on interrupt or on the first send
     * failure.
     */
    class KeepMessage extends Thread {
        XpushV23xClient client = null;

        public KeepMessage(XpushV23xClient xpushClient) {
            client = xpushClient;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // sleep 10 second
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                // make keep message data
                StringBuffer stringBufferData = new StringBuffer();
                stringBufferData.append('\u00ff');
                NumberFormat format = new DecimalFormat("000000");
                String head = format.format(stringBufferData.length()); // length 만큼의
                // 6자리 헤더를 생성한다.

                byte[] byteHeadAndData = null;
                // insert header
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(head);
                stringBuffer.append(stringBufferData.toString());

                // convert string to byte
                try {
                    byteHeadAndData = stringBuffer.toString()
                            .getBytes("8859_1");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    return;
                }
                // send keep message
                try {
                    synchronized (client.bos) {
                        client.bos.write(byteHeadAndData);
                        client.bos.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

    }

}
