/*
 * Converts between an int and its big-endian bytes, first byte most significant. IntToByte always
 * yields four bytes (258 becomes {0,0,1,2}), and ByteToInt reads them back to the same int.
 */
package com.talrifen.xpush.service.publish;

class ConversionVersion2 {
    
    /**
     * byte[] to int 변환 (big-endian)
     */
    public static int ByteToInt(byte[] b) {
        int value = 0;
        // Lengths other than 1 to 4 match no case and return 0. Masking after each shift removes
        // sign extension: byte -1 becomes 0xFFFFFFFF as an int, but shifted by 8 and masked it is
        // 0x0000FF00.
        switch (b.length) {
        case 4:
            value |= (((int) b[0]) << 24 & 0xFF000000);
            value |= (((int) b[1]) << 16 & 0x00FF0000);
            value |= (((int) b[2]) << 8 & 0x0000FF00);
            value |= (((int) b[3]) & 0x000000FF);
            break;
        case 3:
            value |= (((int) b[0]) << 16 & 0x00FF0000);
            value |= (((int) b[1]) << 8 & 0x0000FF00);
            value |= (((int) b[2]) & 0x000000FF);
            break;
        case 2:
            value |= (((int) b[0]) << 8 & 0x0000FF00);
            value |= (((int) b[1]) & 0x000000FF);
            break;
        case 1:
            value |= (((int) b[0]) & 0x000000FF);
            break;
        }
        return value;
    }
    
    /**
     * int to byte[] 변환 (big-endian)
     */
    public static byte[] IntToByte(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) ((i >>> 24)&0xFF);
        b[1] = (byte) ((i >>> 16)&0xFF);
        b[2] = (byte) ((i >>> 8  )&0xFF);
        b[3] = (byte) ((i >>> 0  )&0xFF);
        return b;
    }

}
