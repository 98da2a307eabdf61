import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Every second, forever, opens six TCP connections to one endpoint and closes them in reverse
 * order. A failed connect is printed and the loop carries on.
 */
public class L4_Health_check {
	public static void main(String[] argv){
		// Counts loop passes, including passes where a connect failed.
		int i = 0;
		while(true) {
			try {
				Socket socket0 = new Socket("203.0.113.10",50001);
				Socket socket1 = new Socket("203.0.113.10",50001);
				Socket socket2 = new Socket("203.0.113.10",50001);
				Socket socket3 = new Socket("203.0.113.10",50001);
				Socket socket4 = new Socket("203.0.113.10",50001);
				Socket socket5 = new Socket("203.0.113.10",50001);
				
				socket5.close();
				socket4.close();
				socket3.close();
				socket2.close();
				socket1.close();
				socket0.close();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000);
				System.out.println("i : "+i);
				i++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
