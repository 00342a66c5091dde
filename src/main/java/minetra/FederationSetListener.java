package minetra;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on the server socket and hands each one to the federation set. The thread
 * ends once accept fails.
 */
public final class FederationSetListener extends Thread {
  private FederationSet federationSet;
  private ServerSocket serverSocket;

  //---------------------------------------------------------------------------
  public FederationSetListener(FederationSet federationSet, ServerSocket serverSocket) {
    super("Federation set listener on " + serverSocket);

    this.federationSet = federationSet;
    this.serverSocket = serverSocket;
  }

  //--------------------------------------------------------------------------------------
  // Main listening loop. Simply forward the incoming connections to the FederationSet
  // and await a next connection...
  //
  public void run() {
    try {
      for (;;) {
        Socket socket = serverSocket.accept();
        // This runs on the listener thread, so the next accept waits until it returns.
        federationSet.acceptConnection(socket);
      }
    }
    catch (IOException ioe) {
      // accepting failed, e.g. because the server socket was closed: stop listening
    }
  }

}
