/*
 * Runs forever, blocking on the socket for datagrams of up to 512 bytes and starting a new
 * ClientDecoder thread for each one, so decoding never holds up the next receive.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class ClientReceiver extends Thread
{
    boolean DEBUG = false;
    
//class variables
    ChatClient chatclient;
    byte [] mybuff;
    static DatagramSocket socket;
    double ErrorRate;
    
    public ClientReceiver(DatagramSocket s, ChatClient cl, double ErrorRate)
    {
	this.ErrorRate = ErrorRate;
	chatclient = cl;
	socket = s;
	mybuff = null;
    }
    
    public void run()
    {
	DatagramPacket dp;
	
	while(true)
	    {
		//get a message
		mybuff = new byte[512];
		dp = new DatagramPacket(mybuff, mybuff.length);
		try {
		    socket.receive(dp);
		} catch(IOException ioex) {};
		
		if (DEBUG) System.out.println("\nReceived a packet");
		
		ClientDecoder cd = new ClientDecoder(chatclient, dp, socket, ErrorRate);
		cd.start();
	    }
    }
}
