import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Sender
{
    byte[] mybuff = null;
    DatagramPacket packet;
    DatagramPacket dp;
    
    /**
     * Synchronized because the packet lives in shared fields; a concurrent call could otherwise
     * replace it before it is sent.
     */
    public synchronized void send(byte[] message, String host, int port, DatagramSocket socket, double errorRate) throws IOException
    {
        InetAddress remoteserver = InetAddress.getByName(host);
        
        mybuff = message;
        packet = new DatagramPacket(mybuff, mybuff.length, remoteserver, port);

	// simulate packet loss: errorRate is the chance that the packet is dropped
	double drop = Math.random(); // randomly generate a double between 0.0 and 1.0

	// Math.random returns values in [0.0, 1.0). So 0.0 sends unless the draw is exactly 0.0, and
	// 1.0 or more never sends.
	if(drop>errorRate) // send only if the random value exceeds errorRate
	    socket.send(packet);
    }
}
