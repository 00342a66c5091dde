/*
 * Creates sockets through a wrapped factory and prepares each one before returning it: all four
 * createSocket variants enable TCP_NODELAY and then run the federation client's exchange with the
 * stored request type and initialization data. A socket whose setup fails is closed and not
 * returned.
 */
package minetra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public final class FederatedSocketFactory extends SocketFactory {
  private final SocketFactory delegate;

  private final RemoteFederationClient federation;

  private final byte requestType;

  private final String initData;

  public FederatedSocketFactory(SocketFactory factory,
      RemoteFederationClient federationSet, byte request,
      String initialization) {
    delegate = factory;
    federation = federationSet;
    requestType = request;
    initData = initialization;
  }

  private void configureSocket(Socket socket) throws IOException {
    try {
      socket.setTcpNoDelay(true);
      federation.exchange(socket, false, requestType, initData);
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException closeFailure) {
        e.addSuppressed(closeFailure);
      }
      throw e;
    }
  }

  public Socket createSocket(String host, int port) throws IOException {
    Socket socket = delegate.createSocket(host, port);
    configureSocket(socket);
    return socket;
  }

  public Socket createSocket(String host, int port, InetAddress localAddress,
      int localPort) throws IOException {
    Socket socket = delegate.createSocket(host, port, localAddress, localPort);
    configureSocket(socket);
    return socket;
  }

  public Socket createSocket(InetAddress address, int port) throws IOException {
    Socket socket = delegate.createSocket(address, port);
    configureSocket(socket);
    return socket;
  }

  public Socket createSocket(InetAddress address, int port,
      InetAddress localAddress, int localPort) throws IOException {
    Socket socket = delegate.createSocket(address, port, localAddress, localPort);
    configureSocket(socket);
    return socket;
  }
}
