import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Hashtable;

public class Server
{
    /**
     * Static, so all Servers share one table and each new Server replaces it. getHash always
     * returns the current table.
     */
    static Hashtable hash;
    
    int localport;

    DatagramSocket socket;
    
    static String kickoff;
    
    Sender sender = new Sender();

    static boolean log = false;
    
    public Hashtable getHash(){ return hash; } // accessor methods to protect hash table
    
    public Server(int localPort) throws IOException 
    {
    Server.hash = new Hashtable();  // create a the hash table where user data will be stored
	socket = new DatagramSocket(localPort);  // 'open' the socket
    }

    public void receive() throws IOException 
    {
        // receive a packet from the server, and put it in a new processor thread
	byte buf[] = new byte[512];
	// A fresh buffer per packet gives each Processor thread its own data. One shared buffer would
	// be overwritten by the next receive while a thread still reads it.
	DatagramPacket dp = new DatagramPacket(buf, buf.length);
	socket.receive(dp);
        new Processor(this, dp, kickoff, sender).start();
    }
    
    public static void main(String[] args) throws IOException 
    {
	if (args.length < 1) // if there are no command line arguments, show error
	{
	    System.out.println("\nPlease enter the port number.\n\n");
	    System.exit(1);
	}

	// Arguments are "port [kick]" or "port -log [kick]", so a kick string of "-log" can only be
	// given as the third argument.
	if (args.length < 2) // no kick user string given, use the default
	{
	    kickoff = "jumpingjackflash";
	}
	else if(args[1].equals("-log"))
    	{
    	    log = true;

    	    if(args.length<3) // they didn't set a special kick user string
    		kickoff = "jumpingjackflash";
    	    else
		kickoff = args[2];
    	}
	else
	{
	    kickoff = args[1];
	}

	int portVal = Integer.parseInt(args[0]); // store the command line integer argument

	System.out.println("\n\nWelcome to the Chatterbox server!");
	System.out.println("Listening on port "+portVal+".\n");
	Server server = new Server(portVal); // create a new server that listens on the specified port number
	
	Thread timeOut = new Timeout(server); // Start a thread to time out hosts that don't send packets
	timeOut.start();

	while (true)
	{
	    server.receive();
	}
    }
}
