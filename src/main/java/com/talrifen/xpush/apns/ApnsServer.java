/*
 * Sends one push notification per call over a new TLS socket and returns the gateway's six-byte
 * reply as an ErrorResponse. open builds the SSL connection from a keystore, and sendNotification
 * depends on that stored connection, so open or setSslConnection must come first.
 */
package com.talrifen.xpush.apns;

import com.talrifen.xpush.apns.type.ErrorResponse;
import com.talrifen.xpush.apns.type.Notification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

/**
 * APNS 전송시 사용하는 서버 객체
 * 
 *
 */
public class ApnsServer {

  /**
   * These fixed addresses are what sendNotification connects to; ApnsSSLConnection.setGateway does
   * not change them.
   */
  public static final String APNS_ADDR        = "gateway.push.apple.com";
  public static final String APNS_SANDBOX_ADDR = "gateway.sandbox.push.apple.com";
  public static final int    APNS_PORT        = 2195;

  private ApnsSSLConnection sslConnection;

  public static ApnsServer open(String keystore, String password) {
    ApnsSSLConnection sslConnection;

    // init returns null when the keystore cannot be loaded, and that value is stored as it is.
    sslConnection = ApnsSSLConnection.init(keystore, password);

    ApnsServer apnsServer = new ApnsServer();
    apnsServer.setSslConnection(sslConnection);
    
    return apnsServer;
  }

  /**
   * Opens a new socket for each notification, writes its bytes, then blocks until six response
   * bytes arrive or the stream ends, and closes the socket. An IOException while connecting,
   * writing or reading returns null.
   */
  public ErrorResponse sendNotification(Notification notification, boolean production) {
    SSLSocket socket = null;

    try {
      if( production ) {
        socket = getSslConnection().getSSLSocket(APNS_ADDR, APNS_PORT);
      } else {
        socket = getSslConnection().getSSLSocket(APNS_SANDBOX_ADDR, APNS_PORT);
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    BufferedOutputStream bos = null;
    try {
      bos = new BufferedOutputStream(socket.getOutputStream());
      bos.write(notification.toByteArray());
      bos.flush();
      
    } catch (IOException e) {
      e.printStackTrace();
      try {
        // The finally block of the read phase is not reached from here, so the socket is closed
        // before returning.
        socket.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      return null;
    }
    
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(socket.getInputStream());
      
      byte[] errorResp = new byte[6];
      
      int readBytes = 0;
      int readTotal = 0;
      // read can return fewer bytes than asked, so each pass fills from offset readTotal: replies
      // of 2 and then 4 bytes fill positions 0–1 and then 2–5.
      while( readTotal < 6 ) {
        readBytes = bis.read(errorResp, readTotal, 6 - readTotal);
        readTotal += readBytes;
        
        // At end of stream read returns -1 and the loop stops, and any unfilled positions keep the
        // zero that Java puts in every new array.
        if( readBytes < 0) {
          break;
        }
      }

      ErrorResponse errResp = new ErrorResponse(errorResp);
      
      return errResp;
    } catch (IOException e) {
      e.printStackTrace();
      
      return null;
    } finally {
      // Runs after a parsed reply and after a read failure alike, and closing the socket also
      // closes the bis and bos streams.
      try {
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
  }

  public ApnsSSLConnection getSslConnection() {
    return sslConnection;
  }

  public void setSslConnection(ApnsSSLConnection sslConnection) {
    this.sslConnection = sslConnection;
  }

}
