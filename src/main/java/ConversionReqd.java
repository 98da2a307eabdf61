/**
 * Converts between an int and its big-endian byte form; the client uses both methods for the AUTH
 * and ADDF header lengths.
 */
class ConversionReqd {
    public static byte[] IntToByte(int i)
    {
        byte[] b = new byte[4];

        // Unsigned shifts split the int into four octets, e.g. 14 gives {0,0,0,14}.
        b[0] = (byte)((i >>> 24) & 0xFF);
        b[1] = (byte)((i >>> 16) & 0xFF);
        b[2] = (byte)((i >>> 8) & 0xFF);
        b[3] = (byte)((i >>> 0) & 0xFF);

        return b;
    }
    
    public static int ByteToInt(byte[] bytes){
    	int newValue = 0;

    	// Masks undo sign extension, so {0,0,0,(byte)0xC8} reads as 200; arrays that are empty or
    	// longer than 4 give 0.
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
