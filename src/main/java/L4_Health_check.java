/*
 * Probes a TCP endpoint forever: each round opens six connections to the same host and port,
 * closes them, sleeps one second and prints the round count.
 */
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class L4_Health_check {
	public static void main(String[] argv){
		// The endpoint's host and port from the arguments, this machine by default.
		String host = argv.length > 0 ? argv[0] : "localhost";
		int port = argv.length > 1 ? Integer.parseInt(argv[1]) : 50001;
		int i = 0;
		while(true) {
			// If any of the six fails to open, the ones already open are closed by the try, the
			// error is printed, and the loop keeps going.
			try (Socket socket0 = new Socket(host,port);
				Socket socket1 = new Socket(host,port);
				Socket socket2 = new Socket(host,port);
				Socket socket3 = new Socket(host,port);
				Socket socket4 = new Socket(host,port);
				Socket socket5 = new Socket(host,port)) {
				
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
