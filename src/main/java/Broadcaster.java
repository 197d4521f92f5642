import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class spawns a thread which broadcasts a message to all the clients currently
 * on the server's hash.  Note that the broadcaster thread does NOT check if messages
 *  are going back to the server.
 */


public class Broadcaster extends Thread{
   
  boolean DEBUG = false;
  Server server;
  byte bytearray[];
  /**
   * Static, so every Broadcaster shares one socket and each new instance replaces the one used by
   * all the others.
   */
  static DatagramSocket socket;
  Sender sender;
  byte mybuff[];
  
  /**
   * The Broadcaster constructor.
   * The bytearray is a UDP packet.
   * @param serverIn  The server using this Broadcaster object.
   * @param socketIn  The DatagramSocket used for the broadcast
   * @param senderIn  The sender object used to send the actual
   *                        packet to each client.
   * @param bytearrayIn  The byte array containing the UDP packet.
   */
  public Broadcaster(Server serverIn, DatagramSocket socketIn, 
						   Sender senderIn, byte[] bytearrayIn)
  {
    bytearray = bytearrayIn;
    server = serverIn;
    socket = socketIn;     mybuff = null;
    sender = senderIn;
  }
  
  /**
   * The Broadcaster thread method (overrides Thread.run()).
   * This method loops through all the Vectors (client information)
   * and calls the Sender class to create and send a UDP packet
   * with the given byte[] array.
   */
  public void run()
  {
    if(DEBUG)System.out.println("I'm in a new broadcast thread!");
    // Each hash value is a Vector holding the client host as a String at index 0 and its port as
    // an Integer at index 1.
    Enumeration e = server.getHash().elements();
    while(e.hasMoreElements())
	 {
      Vector v = (Vector)e.nextElement();
      // A failed send to one client is dropped so the loop still reaches the remaining clients.
      try {
		  		sender.send(bytearray, (String)v.elementAt(0), (Integer)v.elementAt(1),
						socket, 0.0);
      } catch (IOException ie) {}
    }
  }
}
