package com.talrifen.xpush.service.provider;

final class ProviderUtil {
	
	/** integer를 byte로 변환 */
    public static byte[] intToByte(int value){
    	// Big-endian order, most significant byte first: 0x01020304 gives {1, 2, 3, 4}, and -1
    	// gives four 0xFF bytes.
    	byte[] binaryInt = new byte[4];
        
    	binaryInt[0] = (byte)((value >>> 24) & 0xFF); 
    	binaryInt[1] = (byte)((value >>> 16) & 0xFF);
    	binaryInt[2] = (byte)((value >>>  8) & 0xFF); 
    	binaryInt[3] = (byte)((value >>>  0) & 0xFF);
    	
    	return binaryInt;
    }
    
    /**
     * byte배열형태의 변수가 있을때 integer로 바꿀때 shift연산을 사용한다.
     * 실제 byte값은 부호(-)가 있기때문에 해당 값을 무시한다.
     * -1->255 로
     * -3->253 으로
     * 하위 비트를 &0xFF 로 AND연산하면 모두 양수로 바뀐다.
     * 연산의 우선순위== 시프트 > & 이므로 괄호 안에 넣어준다.
     */
    public static int byteToInt(byte[] binaryInt){
    	int newValue = 0; 
        
    	// Lengths 1 to 3 are read as unsigned big-endian, so {0x01, 0x00} gives 256. Length 4 may
    	// come out negative, and any other length returns 0.
    	switch(binaryInt.length)
    	{
    		case 4:
    			// The cast sign-extends, so the mask keeps a negative byte from filling the higher
    			// bits.
    			newValue |= (((int) binaryInt[0]) << 24) & 0xFF000000;
    			newValue |= (((int) binaryInt[1]) << 16) & 0xFF0000;
    			newValue |= (((int) binaryInt[2]) <<  8) & 0xFF00; 
    			newValue |= (((int) binaryInt[3]) <<  0) & 0xFF;
    			break;
    		case 3:
    			newValue |= (((int) binaryInt[0]) << 16) & 0xFF0000;
    			newValue |= (((int) binaryInt[1]) << 8) & 0xFF00;
    			newValue |= (((int) binaryInt[2]) << 0) & 0xFF; 
    			break;
    		case 2:
    			newValue |= (((int) binaryInt[0]) << 8) & 0xFF00;
    			newValue |= (((int) binaryInt[1]) << 0) & 0xFF;
    			break;
    		case 1:
    			newValue |= (((int) binaryInt[0]) << 0) & 0xFF;
    			break;
    	}
    	return newValue;
    }
    
    /**
     * 4byte 길이 frame 만들기 (big-endian payload size)
     */
    public static byte[] makeLengthFormat(int iPayloadSize) {
    	//int overall payload size
    	byte[] binaryInt = ProviderUtil.intToByte(iPayloadSize);
    
    	byte[] byteLengthHead = new byte[4];
    	byteLengthHead[0] = binaryInt[0];
    	byteLengthHead[1] = binaryInt[1];
    	byteLengthHead[2] = binaryInt[2];
    	byteLengthHead[3] = binaryInt[3];
    	
    	return byteLengthHead;
    }
    
    /**
     * 1byte : version (0)
     * 1byte : 4
     * 4byte : int overall payload size (big-endian)
     */
    public static byte[] makeVersionLengthFormat(int iPayloadSize) {
    	byte[] binaryInt = ProviderUtil.intToByte(iPayloadSize);
    
    	// A size of 300 (0x012C) produces {0, 4, 0, 0, 1, 44}.
    	byte[] byteVersionHead = new byte[6];
    	byteVersionHead[0] = 0x00000000; //first byte grab the version
    	byteVersionHead[1] = 0x04;
    	byteVersionHead[2] = binaryInt[0];
    	byteVersionHead[3] = binaryInt[1];
    	byteVersionHead[4] = binaryInt[2];
    	byteVersionHead[5] = binaryInt[3];
    	
    	return byteVersionHead;
    }

}
