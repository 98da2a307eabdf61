/*
 * Formats a socket channel's endpoints as "host:port" strings and converts ints to and from
 * big-endian byte arrays. These conversions also build a 4-byte length prefix and a 6-byte header,
 * which is bytes 0 and 4 followed by that length.
 */
package com.talrifen.xpush.api.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public final class ProviderVersion4Util { 
	
	/**
	 * Returns a two-element list with the remote endpoint first, then the local one. If an address
	 * lookup throws an IOException, the stack trace is printed and that entry becomes "null:0". An
	 * address that is not an InetSocketAddress gives ":-1".
	 */
	public static ArrayList getSessionInfo(SocketChannel socketChannel){
		ArrayList<String> sessionInfo = new ArrayList<String>();
		
		String local_host = null;
		int local_port = 0;

		try {
			SocketAddress sa = socketChannel.getLocalAddress();

			if (sa instanceof InetSocketAddress) {
				InetSocketAddress address = (InetSocketAddress) sa;
				local_host = address.getHostString();
				local_port =  address.getPort();
			} else {
				local_host = "";
				local_port = -1;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		String remote_host = null;
		int remote_port = 0;
		try {
			SocketAddress remote_sa = socketChannel.getRemoteAddress();
			
			if(remote_sa instanceof InetSocketAddress){
				InetSocketAddress address = (InetSocketAddress) remote_sa;
				remote_host = address.getHostString();
				remote_port =  address.getPort();
			} else {
				remote_host = "";
				remote_port = -1;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		String localSession = local_host + ":" + local_port;
		String remoteSession = remote_host + ":" + remote_port;
		
		sessionInfo.add(remoteSession);
		sessionInfo.add(localSession);		
		
		return sessionInfo;
	}
	
	/**
	 * Writes the most significant byte first, so 258 becomes {0, 0, 1, 2}.
	 */
	public static byte[] intToByte(int i) 
    { 
 
        byte[] buff = new byte[4]; 
 
        buff[0] = (byte) ((i >>> 24) & 0xFF); 
        buff[1] = (byte) ((i >>> 16) & 0xFF);
        buff[2] = (byte) ((i >>> 8) & 0xFF); 
        buff[3] = (byte) ((i >>> 0) & 0xFF);
 
        return buff; 
    } 
	
	/* byte[] -> int */ 
    public static int byteToInt(byte[] bytes) 
    { 
        int newValue = 0; 

         // Reads 1 to 4 bytes as an unsigned big-endian value, and any other length returns 0. The
         // masks stop negative bytes from sign-extending, so {1, (byte)0xFF} gives 511, not -1.
         switch(bytes.length) { 
	         case 1 : 
	        	 newValue |= ((bytes[0]) & 0xFF); 
	        	 break; 
	         case 2 : 
	        	 newValue |= ((bytes[0] << 8) & 0xFF00); 
	        	 newValue |= ((bytes[1]) & 0xFF); 
	        	 break; 
	         case 3 :  
	        	 newValue |= ((bytes[0] << 16) & 0xFF0000); 
	        	 newValue |= ((bytes[1] << 8) & 0xFF00); 
	        	 newValue |= ((bytes[2]) & 0xFF); 
	        	 break;
	         case 4 :  
	        	 newValue |= ((bytes[0] << 24) & 0xFF000000); 
	        	 newValue |= ((bytes[1] << 16) & 0xFF0000); 
	        	 newValue |= ((bytes[2] << 8) & 0xFF00); 
	        	 newValue |= ((bytes[3]) & 0xFF);
	        	 break;
         } 

         return newValue; 
    } 

	/**
	 * Copies the intToByte output, so the result equals intToByte(size).
	 */
	public static byte[] makeLengthFormat(int size){
		byte[] buff = ProviderVersion4Util.intToByte(size);
		byte[] binaryInt = new byte[4];
		
		binaryInt[0] = buff[0];
		binaryInt[1] = buff[1];
		binaryInt[2] = buff[2];
		binaryInt[3] = buff[3];

		return binaryInt;
	}
	
	/**
	 * For bodySize 10 the header is {0, 4, 0, 0, 0, 10}.
	 */
	public static byte[] makeVersionLengthFormat(int bodySize){
		byte[] buff = ProviderVersion4Util.intToByte(bodySize);
		byte[] byteVersionHead = new byte[6];

		byteVersionHead[0] = (byte)(0);
		byteVersionHead[1] = (byte)(4);
		byteVersionHead[2] = buff[0];
		byteVersionHead[3] = buff[1];
		byteVersionHead[4] = buff[2];
		byteVersionHead[5] = buff[3];

		return byteVersionHead;
	}
}
