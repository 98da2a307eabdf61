/**
 * Converts between an int and its big-endian byte form, as used for the 4-byte length in the
 * client's packet headers.
 */
class ConversionRect {
    public static byte[] IntToByte(int i)
    {
        byte[] b = new byte[4];

        // Unsigned shifts take the octets from most to least significant, e.g. 300 gives
        // {0,0,1,44}.
        b[0] = (byte)((i >>> 24) & 0xFF);
        b[1] = (byte)((i >>> 16) & 0xFF);
        b[2] = (byte)((i >>> 8) & 0xFF);
        b[3] = (byte)((i >>> 0) & 0xFF);

        return b;
    }
    public static int ByteToInt(byte[] bytes){
    	int newValue = 0;

    	// Each byte is widened and masked, so (byte)0xFF counts as 255; any length other than 1 to
    	// 4 falls through and returns 0.
    	switch(bytes.length){
	    	case 1:
	    		newValue |=  (((int) bytes[0]) << 0) & 0xFF;
	    		break;
	    	case 2:
	    		newValue |=  (((int) bytes[0]) << 8) & 0xFF00;
	    		newValue |=  (((int) bytes[1]) << 0) & 0xFF;
	    		break;
	    	case 3:
	    		newValue |=  (((int) bytes[0]) << 16) & 0xFF0000;
	    		newValue |=  (((int) bytes[1]) << 8) & 0xFF00;
	    		newValue |=  (((int) bytes[2]) << 0) & 0xFF;
	    		break;
	    	case 4:
	    		newValue |=  (((int) bytes[0]) << 24) & 0xFF000000;
	    		newValue |=  (((int) bytes[1]) << 16) & 0xFF0000;
	    		newValue |=  (((int) bytes[2]) << 8) & 0xFF00;
	    		newValue |=  (((int) bytes[3]) << 0) & 0xFF;
	    		break;
    	}
    	
    	return newValue;
    }
}
