/*
 * Sends one APNS alert to one device token given on the command line, then prints the result and
 * the time taken. It needs at least six arguments. It loads the key store into an
 * ApnsSSLConnection, wraps the message in a Payload, and lets a Provider send it over the gateway
 * chosen by the production flag. Two further arguments replace the gateway host and port.
 */
import com.talrifen.xpush.apns.ApnsSSLConnection;
import com.talrifen.xpush.apns.Provider;
import com.talrifen.xpush.apns.type.Payload;
import com.talrifen.xpush.apns.type.Result;

import java.io.IOException;
import java.net.UnknownHostException;

public class MobileSampleApnsProvider {
	public static void main (String[] argv) throws UnknownHostException, IOException {
		
		// The first six arguments are required, so their guards always assign; the gateway pair is
		// optional.
		if(argv.length < 6) 
		{
			System.out.println("[USAGE]: keystore password keyType production deviceToken message [gatewayHost gatewayPort]");
			return;
		}
		
		String keyStore = "";
		String password = "";
		String keyStoreType = "";
		String devices = "";
		String message = "";
		boolean production = false;
		
		if(argv.length > 0)	{keyStore = argv[0];}
		if(argv.length > 1)	{password = argv[1];}
		if(argv.length > 2)	{keyStoreType = argv[2];}
		// Only the text true, in any letter case, gives true; any other value gives false.
		if(argv.length > 3)	{production = Boolean.parseBoolean(argv[3]);}
		if(argv.length > 4)	{devices = argv[4];}
		if(argv.length > 5)	{message = argv[5];}
		// Another gateway, e.g. the stand-in on this machine: 127.0.0.1 2195.
		if(argv.length > 7)	{ApnsSSLConnection.setGateway(argv[6], argv[6], Integer.parseInt(argv[7]));}
		
		// APNS Send Formater 
		Payload payload = new Payload();
		payload.setAlert(message);

		// APNS SSL Connection
		ApnsSSLConnection sslConnection = ApnsSSLConnection.init(keyStore, password, keyStoreType);
		
		// APNS Provider
		Provider provider = new Provider();
		provider.setSslConn(sslConnection);
		// 알림 전송
		System.err.println("Connect:" + sslConnection.getSSLSocket(production).getInetAddress() 
								+ ", timeOut = 2000ms");
		// The measured time covers only provider.provide, not the socket lookup printed above.
		long startTime = System.currentTimeMillis();
	 	Result result = provider.provide(payload,devices,production );
	 	long endTime = System.currentTimeMillis();
		System.out.println("[result] :" + result.toString());
		System.out.println("[time] : " + ( endTime - startTime ) + "\n\n");
	}
}
