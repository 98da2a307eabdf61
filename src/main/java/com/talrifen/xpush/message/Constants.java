/*
 * Collects the fixed values the message layer shares: size limits, wait times, the character set,
 * separator and terminator bytes, action names, and response and result codes. Most values come
 * both as a String and as a byte array, so code can compare text or write raw bytes.
 * DEFAULT_CHARSET is UTF-8, which every Java platform must support, so Charset.forName cannot fail
 * here, and DEFAULT_CHARSET_NAME holds the canonical name "UTF-8". Static fields initialize in
 * textual order, which is why each derived value sits below the value it is built from.
 */
package com.talrifen.xpush.message;

import java.nio.charset.Charset;

public final class Constants {

    /**
     * Default socket properties
     */
    public static final SocketProperties DEFAULT_SOCKET_PROPERTIES = new SocketProperties();

    /**
     * Maximum Message Size
     */
    public static final int MESSAGE_MAX_SZ  = 999999;

    /**
     * Maximum Message Data Size
     */
    public static final int DATA_MAX_SZ = 255;

    /**
     * Buffer Size
     */
    public static final int BUF_SZ  = 8192;

    /**
     * Read wait time
     */
    public static final long READ_WAIT_TIME  = 1000L;

	/**
	 * Write wait time
	 */
	public static final long WRITE_WAIT_TIME  = 100L;
    
    /**
     * XPUSH Default Character Encoding
     */
    public static final Charset     DEFAULT_CHARSET         = Charset.forName("utf-8");

    /**
     * XPUSH Default Character Encoding name
     */
    public static final String      DEFAULT_CHARSET_NAME    = DEFAULT_CHARSET.name();
    
    /**
     * Separator for each parameter in message data
     */
    public static final byte COLUMN_SEPARATOR   = (byte) 0x11;
    /**
     * Marks boundaries in message data together with COLUMN_SEPARATOR. Both values are below 0x80,
     * and in UTF-8 such bytes never occur inside a multi-byte character, so splitting encoded text
     * on them cannot cut a character in half. Text that itself contains either control character
     * would still be split there.
     */
    public static final byte ROW_SEPARATOR      = (byte) 0x12;

    /**
     * Array of Separator for each parameter in message data
     */
    public static final byte[] COLUMN_SEPARATOR_ARRAY   = new byte[] {COLUMN_SEPARATOR};
    /**
     * Built from the byte constants above, so changing a separator value updates its array too;
     * the arrays suit calls that take a byte[] rather than a single byte.
     */
    public static final byte[] ROW_SEPARATOR_ARRAY      = new byte[] {ROW_SEPARATOR};

    /**
     * End code of message data
     */
    public static final byte TERMINATOR = (byte) 0xFF;

    /**
     * Array of End code of message data
     */
    public static final byte[] TERMINATOR_ARRAY = new byte[] {TERMINATOR};

    /**
     * Emergency Message
     */
    public static final String EMERGENCY_MESSAGE_TRUE   = "1";
    /**
     * The emergency flag is carried as the text "1" or "0", not as a boolean, so callers test for
     * it against these strings.
     */
    public static final String EMERGENCY_MESSAGE_FALSE  = "0";

    /**
     * Message Type
     */
    public static enum Action {
        
        /**
         * Each constant's four-letter name is itself the action text, through name() below.
         * Renaming a constant therefore changes what is sent and matched, and a new constant needs
         * its own string and byte-array field added by hand.
         */
        AUTH,
        BYEC,
        KEEP,
        HEAD,
        PUSH,
        ADDF,
        DELF,
        DATA,
        TYPE,
        RELI,
        REQD,
        RECT,
        SNDG,
        SNDR,
        MONT,
        RGST,
        UNRG,
        ADUI,
        UNUI,
        MSGC,
        RTID,
        ACKN,
        OMNT,
        URCV
    }

    /**
     * request command
     */
    public static final String ACTION_AUTH_STRING = Action.AUTH.name();
    /**
     * Built with name(), so each string equals its constant's identifier exactly. They are not
     * compile-time constants, so they cannot serve as case labels in a switch on strings.
     */
    public static final String ACTION_BYEC_STRING = Action.BYEC.name();
    public static final String ACTION_KEEP_STRING = Action.KEEP.name();
    public static final String ACTION_HEAD_STRING = Action.HEAD.name();
    public static final String ACTION_PUSH_STRING = Action.PUSH.name();
    public static final String ACTION_ADDF_STRING = Action.ADDF.name();
    public static final String ACTION_DELF_STRING = Action.DELF.name();
    public static final String ACTION_DATA_STRING = Action.DATA.name();
    public static final String ACTION_TYPE_STRING = Action.TYPE.name();
    public static final String ACTION_RELI_STRING = Action.RELI.name();
    public static final String ACTION_REQD_STRING = Action.REQD.name();
    public static final String ACTION_RECT_STRING = Action.RECT.name();
    public static final String ACTION_ACKN_STRING = Action.ACKN.name();
    public static final String ACTION_SNDG_STRING = Action.SNDG.name();
    public static final String ACTION_SNDR_STRING = Action.SNDR.name();
    public static final String ACTION_MONT_STRING = Action.MONT.name();
    public static final String ACTION_RGST_STRING = Action.RGST.name();
    public static final String ACTION_UNRG_STRING = Action.UNRG.name();
    public static final String ACTION_ADUI_STRING = Action.ADUI.name();
    public static final String ACTION_UNUI_STRING = Action.UNUI.name();
    public static final String ACTION_MSGC_STRING = Action.MSGC.name();
    public static final String ACTION_RTID_STRING = Action.RTID.name();
    public static final String ACTION_OMNT_STRING = Action.OMNT.name();
    public static final String ACTION_URCV_STRING = Action.URCV.name();

    /**
     * getBytes() with no argument encodes with the platform default charset, not DEFAULT_CHARSET.
     * For four ASCII letters this gives the same four bytes under any ASCII-compatible default, so
     * AUTH becomes a 4-byte array. These fields must stay below the strings they read, because a
     * static initializer cannot refer forward to a later field by its simple name.
     */
    public static final byte[] ACTION_AUTH	= ACTION_AUTH_STRING.getBytes();
    public static final byte[] ACTION_BYEC	= ACTION_BYEC_STRING.getBytes();
    public static final byte[] ACTION_KEEP	= ACTION_KEEP_STRING.getBytes();
    public static final byte[] ACTION_HEAD	= ACTION_HEAD_STRING.getBytes();
    public static final byte[] ACTION_PUSH	= ACTION_PUSH_STRING.getBytes();
    public static final byte[] ACTION_ADDF	= ACTION_ADDF_STRING.getBytes();
    public static final byte[] ACTION_DELF	= ACTION_DELF_STRING.getBytes();
    public static final byte[] ACTION_DATA	= ACTION_DATA_STRING.getBytes();
    public static final byte[] ACTION_TYPE	= ACTION_TYPE_STRING.getBytes();
    public static final byte[] ACTION_RELI	= ACTION_RELI_STRING.getBytes();
    public static final byte[] ACTION_REQD	= ACTION_REQD_STRING.getBytes();
    public static final byte[] ACTION_RECT	= ACTION_RECT_STRING.getBytes();
    public static final byte[] ACTION_ACKN	= ACTION_ACKN_STRING.getBytes();
    public static final byte[] ACTION_SNDG	= ACTION_SNDG_STRING.getBytes();
    public static final byte[] ACTION_SNDR	= ACTION_SNDR_STRING.getBytes();
    public static final byte[] ACTION_MONT	= ACTION_MONT_STRING.getBytes();
    public static final byte[] ACTION_RGST	= ACTION_RGST_STRING.getBytes();
    public static final byte[] ACTION_UNRG	= ACTION_UNRG_STRING.getBytes();
    public static final byte[] ACTION_ADUI	= ACTION_ADUI_STRING.getBytes();
    public static final byte[] ACTION_UNUI	= ACTION_UNUI_STRING.getBytes();
    public static final byte[] ACTION_MSGC	= ACTION_MSGC_STRING.getBytes();
    public static final byte[] ACTION_RTID	= ACTION_RTID_STRING.getBytes();
    public static final byte[] ACTION_OMNT	= ACTION_OMNT_STRING.getBytes();
    public static final byte[] ACTION_URCV	= ACTION_URCV_STRING.getBytes();

    /**
     * response string
     */

    public static final String RESPONSE_ILLEGAL_DATA_STRING             = new String("ILLEGAL_DATA");
    /**
     * Each new String(...) is an object distinct from the interned literal, so response strings
     * must be compared with equals(). Testing with == against a literal "NO_SESSION" written
     * elsewhere returns false.
     */
    public static final String RESPONSE_NO_SESSION_STRING               = new String("NO_SESSION");
    public static final String RESPONSE_NO_AUTH_STRING                  = new String("NO_AUTH");
    public static final String RESPONSE_NO_ENTRY_STRING                 = new String("NO_ENTRY");
    /**
     * Refers to the same String object as RESPONSE_NO_ENTRY_STRING, so a receiver cannot tell a
     * connection limit from a missing entry by this value.
     */
    public static final String RESPONSE_CONNECTION_LIMITED_STRING       = RESPONSE_NO_ENTRY_STRING;

    public static final String RESPONSE_ILLEGAL_HEADER_STRING           = new String("ILLEGAL_HEADER");
    public static final String RESPONSE_AUTH_FAIL_STRING                = new String("AUTH_FAIL");
    public static final String RESPONSE_PUSH_FAIL_STRING                = new String("PUSH_FAIL");
    public static final String RESPONSE_SESSION_FAIL_STRING             = new String("SESSION_FAIL");
    public static final String RESPONSE_RELI_FAIL_STRING                = new String("RELI_FAIL");
    public static final String RESPONSE_OMNT_FAIL_STRING                = new String("OMNT_FAIL");

    public static final String RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE     = new String("TOO_LARGE_MESSAGE");
    public static final String RESPONSE_AUTH_SYSTEM_ERROR_STRING        = new String("AUTH_SYSTEM_ERROR");
    public static final String RESPONSE_PROTOCOL_VERSION_ERROR_STRING   = new String("PROTOCOL_VERSION_ERROR");
    public static final String RESPONSE_PROVIDER_VERSION_ERROR_STRING   = new String("PROVIDER_VERSION_ERROR");

    public static final String RESPONSE_RECT_FAIL_STRING                = new String("RECT_FAIL");
    public static final String RESPONSE_ACKN_FAIL_STRING                = new String("ACKN_FAIL");
    public static final String RESPONSE_REQD_FAIL_STRING                = new String("REQD_FAIL");
    public static final String RESPONSE_RTID_FAIL_STRING                = new String("RTID_FAIL");

    public static final String RESPONSE_RGST_FAIL_STRING                = new String("RGST_FAIL");
    public static final String RESPONSE_RGST_ALREADY_FAIL_STRING        = new String("RGST_ALREADY_FAIL");
    public static final String RESPONSE_UNRG_FAIL_STRING                = new String("UNRG_FAIL");

    public static final String RESPONSE_QUEUE_OFFER_FAIL_STRING         = new String("QUEUE_OFFER_FAIL");

    /**
     * The byte-array responses are separate literals, not encodings of the strings above, so
     * editing one form leaves the other unchanged. Only some of the response strings have a
     * byte-array form here.
     */
    public static final byte[] RESPONSE_ILLEGAL_DATA            = {0x49, 0x4c, 0x4c, 0x45, 0x47, 0x41, 0x4c, 0x5f, 0x44, 0x41, 0x54, 0x41};
    public static final byte[] RESPONSE_NO_SESSION              = {0x4e, 0x4f, 0x5f, 0x53, 0x45, 0x53, 0x53, 0x49, 0x4f, 0x4e};
    public static final byte[] RESPONSE_NO_AUTH                 = {0x4e, 0x4f, 0x5f, 0x41, 0x55, 0x54, 0x48};
    public static final byte[] RESPONSE_NO_ENTRY                = {0x4e, 0x4f, 0x5f, 0x45, 0x4e, 0x54, 0x52, 0x59};
    /**
     * The same array object as RESPONSE_NO_ENTRY, so both names write identical bytes, and any
     * change to the contents of one shows in the other.
     */
    public static final byte[] RESPONSE_CONNECTION_LIMITED      = RESPONSE_NO_ENTRY;

    public static final byte[] RESPONSE_ILLEGAL_HEADER                  = {0x49, 0x4c, 0x4c, 0x45, 0x47, 0x41, 0x4c, 0x5f, 0x48, 0x45, 0x41, 0x44, 0x45, 0x52};
    public static final byte[] RESPONSE_AUTH_FAIL                       = {0x41, 0x55, 0x54, 0x48, 0x5f, 0x46, 0x41, 0x49, 0x4c};
    public static final byte[] RESPONSE_AUTH_SYSTEM_ERROR               = {0x41, 0x55, 0x54, 0x48, 0x5f, 0x53, 0x59, 0x53, 0x54, 0x45, 0x4d, 0x5f, 0x45, 0x52, 0x52, 0x4f, 0x52};
    public static final byte[] RESPONSE_PROTOCOL_VERSION_ERROR          = {0x50, 0x52, 0x4f, 0x54, 0x4f, 0x43, 0x4f, 0x4c, 0x5f, 0x56, 0x45, 0x52, 0x53, 0x49, 0x4f, 0x4e, 0x5f, 0x45, 0x52, 0x52, 0x4f, 0x52};

    public static final byte[] RESPONSE_RECT_FAIL                       = {0x52, 0x45, 0x43, 0x54, 0x5f, 0x46, 0x41, 0x49, 0x4c};
    public static final byte[] RESPONSE_ACKN_FAIL                       = {0x41, 0x43, 0x4b, 0x4e, 0x5f, 0x46, 0x41, 0x49, 0x4c};
    public static final byte[] RESPONSE_REQD_FAIL                       = {0x52, 0x45, 0x51, 0x44, 0x5f, 0x46, 0x41, 0x49, 0x4c};

    /**
     * response code
     */
    public static final String RESULT_OK_STRING = new String("OK");
    /**
     * Each result code is two characters long and, like the response strings, is a distinct object
     * that must be compared with equals().
     */
    public static final String RESULT_NG_STRING = new String("NG");

    public static final String RESULT_00_STRING = new String("00");
    public static final String RESULT_01_STRING = new String("01");
    public static final String RESULT_B1_STRING = new String("B1");

    public static final String RESULT_C3_STRING = new String("C3");

    public static final String RESULT_F0_STRING = new String("F0");
    public static final String RESULT_F1_STRING = new String("F1");

    public static final String RESULT_G4_STRING = new String("G4");

    public static final String RESULT_H0_STRING = new String("H0");
    public static final String RESULT_H1_STRING = new String("H1");

    public static final String RESULT_I3_STRING = new String("I3");

    public static final String RESULT_L2_STRING = new String("L2");

    /**
     * Each result array holds exactly two bytes, written out by hand rather than derived from the
     * matching string.
     */
    public static final byte[] RESULT_OK = {0x4f, 0x4b};
    public static final byte[] RESULT_NG = {0x4e, 0x47};

    public static final byte[] RESULT_00 = {0x30, 0x30};
    public static final byte[] RESULT_01 = {0x30, 0x31};
    public static final byte[] RESULT_B1 = {0x42, 0x31};

    public static final byte[] RESULT_C3 = {0x43, 0x33};

    public static final byte[] RESULT_F0 = {0x46, 0x30};
    public static final byte[] RESULT_F1 = {0x46, 0x31};

    public static final byte[] RESULT_G4 = {0x47, 0x34};

    public static final byte[] RESULT_H0 = {0x48, 0x30};
    public static final byte[] RESULT_H1 = {0x48, 0x31};

    public static final byte[] RESULT_I3 = {0x49, 0x33};

    public static final byte[] RESULT_L2 = {0x4c, 0x32};

    /**
     * Pre-encoded KEEP and BYEC messages
     */
    public static final byte[] MESSAGE_KEEP = {0x30, 0x30, 0x30, 0x30, 0x30, 0x31, (byte) 0xFF};
    /**
     * This and MESSAGE_KEEP are fixed, ready-to-send messages, 11 and 7 bytes long, so no message
     * needs to be built for them. Each ends with 0xFF, the same value as TERMINATOR. That byte
     * never occurs in valid UTF-8, so it cannot be mistaken for text. As a Java byte it is -1,
     * while InputStream.read returns 255 for it, so comparing the two needs a mask such as b &
     * 0xFF.
     */
    public static final byte[] MESSAGE_BYEC = {0x30, 0x30, 0x30, 0x30, 0x30, 0x35, 0x42, 0x59, 0x45, 0x43, (byte) 0xFF};

    /**
     * Two bytes each; read big-endian as a short, they give 2 and 3.
     */
    public static final byte[] VERSION2 = {0x00, 0x02};
    public static final byte[] VERSION3 = {0x00, 0x03};
}
