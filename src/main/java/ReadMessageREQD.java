/*
 * Runs as a thread that reads length-prefixed frames from a socket's shared input stream and
 * prints them. It stops when the stream ends, when an IOException occurs or when a body begins
 * with BYEC. Each frame is a 6-byte header whose last four bytes give the body length big-endian,
 * followed by that many body bytes. Reads lock the shared stream, so another reader that locks the
 * same stream cannot take bytes in the middle of a header or body.
 */
import java.io.IOException;
import v28x.AboutRectSocket;

class ReadMessageREQD extends Thread{
	AboutRectSocket aboutSocket = null;

	public ReadMessageREQD(AboutRectSocket aboutRectSocket){
		aboutSocket = aboutRectSocket;
	}

	@Override
	public void run(){
		System.out.println("ReadMessageREQD start");
		while(true){
			byte[] byteReadHead = new byte[6];
			byte[] byteReadBody = null;
			int readDataSize = 0;
			try{
				if(!readFully(byteReadHead, 6)){
					System.out.println("ReadMessageREQD end of stream");
					return;
				}
				//데이터 크기를 읽기.
				int readHeadSize = 0;
				byte[] sizeByte = new byte[4];
				sizeByte[0] = byteReadHead[2];
				sizeByte[1] = byteReadHead[3];
				sizeByte[2] = byteReadHead[4];
				sizeByte[3] = byteReadHead[5];

				// 첫 번째 요소가 최상위 바이트인 바이트 배열을 int 로 변환한다.
				int  newValue = 0;
				// The array always has 4 bytes, so only the first case runs. Masking undoes sign
				// extension; for example, header bytes 00 00 01 2C give 256 + 44 = 300.
				switch (sizeByte.length) {
				                case Integer.SIZE / Byte.SIZE :
				                		newValue |= (((int)sizeByte[0] << Byte.SIZE * 3) & 0xFF000000);
				                		newValue |= (((int)sizeByte[1] << Byte.SIZE * 2) & 0x00FF0000);
				                		newValue |= (((int)sizeByte[2] << Byte.SIZE * 1) & 0x0000FF00);
				                		newValue |= ((int)sizeByte[3]                      & 0x000000FF);
				                    break;
				                case 3:
				                	newValue |= (((int)sizeByte[0] << Byte.SIZE * 2) & 0x00FF0000);
				                	newValue |= (((int)sizeByte[1] << Byte.SIZE * 1) & 0x0000FF00);
				                	newValue |= ((int)sizeByte[2]                      & 0x000000FF);
				                   break;
				                case 2:
				                	newValue |= (((int)sizeByte[0] << Byte.SIZE * 1) & 0x0000FF00);
				                	newValue |= ((int)sizeByte[1]                      & 0x000000FF);
				                    break;
				                case 1:
				                	newValue |= ((int)sizeByte[0]                      & 0x000000FF);
				                    break;
				            }
				readHeadSize = newValue;

				byteReadBody = null;
				byteReadBody = new byte[readHeadSize];

				if(!readFully(byteReadBody, readHeadSize)){
					System.out.println("ReadMessageREQD end of stream");
					return;
				}
				String action = new String(byteReadBody,0,4);
				// A BYEC action ends the thread without printing the frame.
				if(action.equals("BYEC")){
					System.out.println("read data action: ["+action+"]");
					return;
				}
			}catch(IOException e){
				e.printStackTrace();
				return;
			}
			System.out.println("[REQD] read Head:["+new String(byteReadHead)+"]"+" Body:["+new String(byteReadBody)+"]");
		}
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops until len bytes arrive. It
	 * returns false at end of stream even when part of buf is already filled.
	 */
	private boolean readFully(byte[] buf, int len) throws IOException{
		int got = 0;
		synchronized (aboutSocket.bis) {
			while(got < len){
				int n = aboutSocket.bis.read(buf, got, len - got);
				if(n < 0){
					return false;
				}
				got += n;
			}
		}
		return true;
	}
}
