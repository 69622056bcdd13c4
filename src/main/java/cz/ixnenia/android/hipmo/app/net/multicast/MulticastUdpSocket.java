/*
 * Wraps a multicast socket joined to one IPv4 group address and port. The constructor binds and
 * configures the socket, send and receive exchange datagrams with that group, and leave ends the
 * membership and closes the socket.
 */
package cz.ixnenia.android.hipmo.app.net.multicast;

import cz.ixnenia.android.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastUdpSocket {

  /**
   * Timeout in milliseconds for each receive call; a read that waits longer throws
   * java.net.SocketTimeoutException.
   */
  public static final int TIMEOUT = 2500;

  /**
   * Requested sizes only; the system may grant different values, which the constructor logs.
   */
  private static final int RECEIVE_BUFFER = 1048576;

  private static final int SEND_BUFFER = 1048576;

  private final int mPort;

  private final InetAddress mAddress;

  private final MulticastSocket mSocket;

  public MulticastUdpSocket(String multicastAddress, int port)
      throws IOException {
    final InetAddress groupAddress = Inet4Address.getByName(multicastAddress);
    mAddress = groupAddress;
    mSocket = new MulticastSocket(port);
    // If any setting fails, the already bound socket is closed before rethrowing so the port is
    // released.
    try {
      mSocket.setReuseAddress(true);
      mSocket.joinGroup(groupAddress);
      mSocket.setSoTimeout(TIMEOUT);
      // 255 is the largest time-to-live value.
      mSocket.setTimeToLive(255); 
      mSocket.setSendBufferSize(SEND_BUFFER);
      mSocket.setReceiveBufferSize(RECEIVE_BUFFER);
    } catch (IOException e) {
      mSocket.close();
      throw e;
    }
    int sendSize = mSocket.getSendBufferSize();
    int receiveSize = mSocket.getReceiveBufferSize();
    Log.d("Socket buffer send/receive:"+sendSize+" / "+receiveSize );
    mPort = port;
  }
  
  public boolean isSocketOpen() {
    return !mSocket.isClosed();
  }

  
  public DatagramPacket receive() throws IOException  {
    // Datagrams longer than 4096 bytes are cut off. The address and port given here are replaced
    // by the sender's once receive fills the packet.
    byte[] receiverBuffer = new byte[4096];
    final DatagramPacket packet =
        new DatagramPacket(receiverBuffer, receiverBuffer.length, mAddress,
            mPort);
    mSocket.receive(packet);
    Log.d("Received packet "+mAddress+" / "+mPort);
    return packet;
  }

  public void send(String payload) throws IOException {
    // The text is encoded with the platform default charset, matching
    // HeliosDatagramPacket.stringFromPacket on the receiving side.
    byte[] payloadBytes = payload.getBytes();
    final DatagramPacket packet =
        new DatagramPacket(payloadBytes, payloadBytes.length, mAddress,
            mPort);
    mSocket.send(packet);
    Log.d("Send packet "+mAddress+" / "+mPort+" / "+payload);
  }  

  // close this connection, free port
  public void leave() {
    try {
      mSocket.leaveGroup(mAddress);
      mSocket.disconnect();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closing sits in finally, so the port is freed even when leaving the group throws.
      mSocket.close();
    }
  }

}
