import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Handles one received datagram on its own thread. It decodes the packet, then joins, leaves,
 * whispers, broadcasts or refreshes the sender's last active time in the server's table.
 */
public class Processor extends Thread
{
    Server server;
    InetAddress IPAddress;
    int port;
    String newusername;
    String message;
    DatagramPacket dp;
    Sender sender;
    
    /**
     * Static and shared by every Processor; each constructor assigns it again from the server's
     * setting.
     */
    static String kickoff;  // Whispering this message to a user kicks that user off.

    boolean DEBUG = false;
    
    public Processor(Server serv, DatagramPacket pack, String kick, Sender sen) 
    {
        kickoff = kick;
        server = serv;
        dp = pack;
        sender = sen;
    }
    
    /**
     * Builds a 512-byte packet: type at byte 0, two zero bytes, username length at byte 3, the
     * username, then the message length and the message. Unused bytes stay zero.
     */
    public byte[] makeByteArray(int type, String username1, String string1) // type, username, string
    {
        byte[] myArray;

        byte[] userna = username1.getBytes();                  // bytes of the username
        byte[] message = string1.getBytes();                  // bytes of the message
        // this part is essentially the same for sending and receiving
        myArray = new byte[512]; // 512 is the length I'm using for all packets

        // lengths count bytes, each within its one length byte and the whole within the 512 bytes
        int userLength = Math.min(userna.length, 255);
        // The cap of 507 minus the username length keeps the packet within 512 bytes. With a
        // 255-byte username the message keeps at most 252 bytes, so the last one lands at index
        // 511.
        int messageLength = Math.min(message.length, Math.min(255, 507 - userLength));

        myArray[0] = (byte)type;        // fill in the packet type
        myArray[2] = myArray[1] = 0;      // this is the sequence number - we can ignore it
        myArray[3] = (byte)userLength;    // fourth byte is the length of the username
        // username must be first in the packet
        for(int xx = 0; xx < userLength; xx++) // put the username in the packet
            myArray[4+xx] = userna[xx];
        
        // message must be second in the packet
        myArray[4+userLength] = (byte)messageLength;    // byte after the username is the length of the message
        for(int xx = 0; xx < messageLength; xx++) // put the message after the username
            myArray[5+userLength+xx] = message[xx];

        return myArray;
    }

    /**
     * Reads the fixed layout straight from the 512-byte buffer, whatever the datagram's length.
     * Bytes past the datagram are zero because Server.receive gives each packet a fresh buffer.
     */
    public void run() 
    {
        IPAddress = dp.getAddress();   // get IP from packet
        if(DEBUG) System.out.println("IP:  "+IPAddress);
        port = dp.getPort();           // get port from packet
        if(DEBUG) System.out.println("Port:  "+port);

        byte[] myArray;
        
        myArray = dp.getData();  // unpack data from packet of type DatagramPacket

        byte type = myArray[0];  // get type from packet
        if(DEBUG) System.out.println("type ="+type);

        // For example, a length byte of 0xC8 is -56 as a Java byte and 200 after the mask.
        int ulength = myArray[3] & 0xff;  // get length of username (an unsigned byte)

        if(DEBUG) System.out.println("ulength ="+ulength);

        byte[] usernabytes = new byte[ulength];

        int lastbyte = 4+ulength - 1;

        for(int x=4;x<=lastbyte;x++)  // copy the username segment
            usernabytes[x-4] = myArray[x];

        newusername = new String(usernabytes);  // extract username

        // An empty name here means whoever is registered at this address. Type 3 keeps it empty,
        // because there an empty target means a public message. An unregistered address still ends
        // up with an empty name.
        if((newusername.length()<1)&&(type != 3))
        {
            //lookup username from IP address and port via hashtable
            newusername = findInHash(stripIP(IPAddress.toString()), port);
            if(DEBUG) System.out.println("No user name in packet, I found it to be: "+newusername);
        }
        if(DEBUG) System.out.println("newusername :{"+newusername+"}");
        
        // The message length byte follows the username directly, at index 4 + ulength.
        int mlength = myArray[1+lastbyte] & 0xff;    // length byte for message
        byte[] messa = new byte[mlength];

        // The message starts at 5 + ulength. With a 3-byte username the name fills bytes 4 to 6,
        // its length byte is 7 and the message starts at 8.
        if(DEBUG) System.out.println("mlength is : "+mlength);
        // now I use a convenience variable to prevent redundant additions
        lastbyte = lastbyte+2;
        // copy the message segment
        for(int y = lastbyte;y<lastbyte + mlength;y++)
            messa[y-lastbyte] = myArray[y];
        message = new String(messa); // extract message

        if(DEBUG) System.out.println("newmessage is : "+message);

        // Types outside 1 to 4 are ignored. Every case ends in a break, so none runs into the
        // next.
        switch(type) // this is where we decide what to do based on type
        { 
            case 1:  // join
            // a join with no name from an address not logged in has no one to register
            if(newusername.length()<1)
                break;

            // Because of the break above, the empty string is never stored as a user name.
            // findInHash relies on that when it returns "" for no match.
            if(DEBUG) System.out.println("Is username in hash?  "+server.getHash().containsKey(newusername));

            // if the user name is in the hash table, we need to make sure its not the same user who quit the program blindly
            if(server.getHash().containsKey(newusername)) // if the hash table contains this key
                {
				if(DEBUG) System.out.println("Username "+newusername+" is in hashtable!");
                Vector myVector = (Vector)server.getHash().get(newusername); // get the vector from the hash table	

                if(DEBUG) System.out.println("storedIP = " + myVector.elementAt(0) + "  port = " + myVector.elementAt(1));

                int portInHash = ((Integer)myVector.elementAt(1)).intValue(); // parse the Integer object 'port' to get the int
                if(DEBUG) System.out.println("portInHash = "+portInHash);
                String ipString = (String)myVector.elementAt(0);  // parse the IP address located in the hash table
                if(DEBUG) System.out.println("ipString = "+ipString);
				if(DEBUG) System.out.println("gHA = "+IPAddress.getHostAddress());
                if(DEBUG) System.out.println("ipString = "+ipString);
				if(DEBUG) System.out.println("port = "+port);
                if(DEBUG) System.out.println("portInHash = "+portInHash);

                // The stored IP came from stripIP of InetAddress.toString, which leaves the same
                // literal address that getHostAddress returns, so the same client compares equal.
                if(ipString.equals(IPAddress.getHostAddress())&&(port==portInHash)) // if the ip address and port are the same as ones already in the hash
                { // for the key 'username', then this user is already in this room
                    if(DEBUG) System.out.println("User logged in; OK - username is: "+newusername);
                    // send them a message saying that they're already logged in
                    myArray = makeByteArray(3,"","You are already logged in.");  // send the message to the client
                    try{
                        // Send failures are ignored and the join handling carries on. An errorRate
                        // of 0.0 means no simulated loss.
                        sender.send(myArray, ipString, portInHash, server.socket, 0.0);
                    }
                    catch (IOException e){}
					// we need to send a blank join to cause a screen clear to occur
					myArray = makeByteArray(1,"","");  // blank join clears spasm'ing client's screen
                    try{
						if(DEBUG) System.out.println("Sending blank join!");
                        sender.send(myArray,ipString,portInHash,server.socket,0.0);
                    }
                    catch (IOException e){}
                    
		    // reset time to clock
		    long n = System.currentTimeMillis();
		    // Restarting the last active time stops Timeout from dropping a client that sends a
		    // join while still registered.
		    Vector myVector2 = (Vector)server.getHash().get(findInHash(stripIP(IPAddress.toString()), port)); // get the vector from the hash table               
                    myVector2.setElementAt(new Long(n), 2);

					break;
                }
                else // there is another user using this username!
                { // say that the username is taken
					if(DEBUG) System.out.println("Username "+newusername+" is taken already.");
					String ustring = stripIP(IPAddress.toString());
                    // The reply goes to the requesting address; the registered user's entry is
                    // left alone.
                    myArray = makeByteArray(3,"","Username "+newusername+" is taken already.");  // send the message to the client
                    try{
                        sender.send(myArray, ustring, port, server.socket, 0.0);
                    }
                    catch (IOException e){}
					break;
                }
            }
            else // put the user name in the hash table, broadcast type 3, 'user had joined' message
            {
                // Positions are fixed: 0 is the IP string, 1 the Integer port, 2 the Long last
                // active time. findInHash, Timeout and every time update read them by index.
                Vector myVector = new Vector();
                // Zero is a placeholder. Timeout treats a time below 1 as the current time, and
                // the real time is stored at the end of this join.
                Long n = new Long(0);
                Integer portInt = new Integer(port);
                String ustring = stripIP(IPAddress.toString());
                myVector.addElement(ustring);   // store the four-part string format of the IP address in the hash table
                myVector.addElement(portInt);   // store the port in the hashtable as a java.lang.Integer
                myVector.addElement(n);
                server.getHash().put(newusername, myVector); // put the username and vector in the hash table
				Date logonDate = new Date();
				System.out.println( newusername + " logged on at "+logonDate.toString()+ " from IP: "+IPAddress.toString()+" : "+port);
                // this part sends a blank join to the user
				Vector myVector2 = (Vector)server.getHash().get(newusername); // get the vector from the hash table               
                int portInHash = ((Integer)myVector2.elementAt(1)).intValue(); // parse the Integer object 'port' to get the int
				String ipString = (String)myVector2.elementAt(0);  // parse the IP address located in the hash table
                if(DEBUG) System.out.println("ipString = "+ipString);
				
                myArray = makeByteArray(1,"","");  // send the message to the client
                try{
					if(DEBUG) System.out.println("Yo yo!  Sending blank join!");
                    sender.send(myArray,ipString,portInHash,server.socket,0.0);
                }
                catch (IOException e){}

                    broadcast(3,"","User "+newusername+" has just joined the chat.");  // broadcast type 3 message saying user has joined
                    if(DEBUG) System.out.println("OK - user "+newusername+" joined from IP# "+IPAddress+" and port "+port);
                    if(DEBUG) System.out.println(server.getHash().toString());
					
		    // set time to clock
		    long n2 = System.currentTimeMillis();
                    Vector myVector3 = (Vector)server.getHash().get(findInHash(stripIP(IPAddress.toString()), port)); // get the vector from the hash table
                    myVector3.setElementAt(new Long(n2), 2);

                    break;
            }
            
            case 2:  // leave
                // only the user registered at this IP address and port can leave under this name
                if(!newusername.equals(findInHash(stripIP(IPAddress.toString()), port)))
                    break;
                server.getHash().remove(newusername);
            	// Broadcast leave message
                broadcast(3,"","User "+newusername+" has just left the chat.");  // broadcast type 3 message saying user has left
            	if(DEBUG) System.out.println("User "+newusername+" has left the chat."); // acknowledge by printing user has left server
                if(DEBUG) System.out.println("HASHTABLE:  "+server.getHash().toString());
        	Date logoffDate = new Date();
		System.out.println(newusername + " logged off at "+logoffDate.toString());
				break;
            case 3:  // message
            	// this string will hold the user name of the person on this message's IP address and have port
            	String sen_username = findInHash(stripIP(IPAddress.toString()), port);
            	// if the user's IP address, port pair are not in the hash, an error has occurred
            	if(sen_username.equals(""))
            	{
            	    System.out.println("\n\n\n Got message from unlogged in user!! \n\n\n\n");
            	    break;  // quit
            	}
            	if(DEBUG) System.out.println("sender_username = "+sen_username);

            	// Here newusername is the whisper target; the sender is sen_username.
            	if(server.getHash().containsKey(newusername)) // if the hash table contains the user's username later in the packet
            	{
            	    boolean doit = true;
            	    // Only an exact match of the whole message kicks, and then the kick text
            	    // itself is passed to no one.
            	    if(message.equals(kickoff))
            		doit = false;
            	    
            	    if(DEBUG) System.out.println("Message being sent to user "+newusername+":  " + message);
            	    Vector myVector = (Vector)server.getHash().get(newusername); // get the vector from the hash table
                    int portInHash = ((Integer)myVector.elementAt(1)).intValue(); // parse the Integer object 'port' to get the int
                    if(DEBUG) System.out.println("portInHash = "+portInHash);
    		        String ipString = (String)myVector.elementAt(0);  // parse the IP address located in the hash table
                    if(DEBUG) System.out.println("ipString = "+ipString);
    			
    		        // send the message to the user specified in packet
    		        if(doit)
    			    myArray = makeByteArray(3,sen_username,"<whispered> "+message);
    		        else
    			    myArray = makeByteArray(2,"","");
    		        // send the appropriate message in the myArray byte array to the
    		        // user specified in the packet at their port and IP address (ipString)
                    try{
                        // For a kick this sends the target an empty type 2 packet, the same type
                        // Timeout sends when it drops a user.
                        sender.send(myArray, ipString, portInHash, server.socket, 0.0);
                    }
                    catch (IOException e){}
                    
		    // send the original message back to the sender!
		    String ustring = stripIP(IPAddress.toString());
		    
		    // The sender's copy puts the target's name in angle brackets so it reads as a sent
		    // whisper.
		    if(doit)
			myArray = makeByteArray(3,sen_username,"<"+newusername+"> "+message);
		    else
			myArray = makeByteArray(3,"","You kicked "+newusername+" off!  Good for you!");
                    // send the appropriate message in the myArray byte array to the
                    // sender at their port and IP address (ustring)
                    try{
			sender.send(myArray, ustring, port, server.socket, 0.0);
                    }
                    catch (IOException e){}

		    if(!doit)
		    {
			server.getHash().remove(newusername);
			broadcast(3,"","User "+newusername+" has just left the chat.");  // broadcast type 3 message saying user's left
			if(DEBUG) System.out.println("User "+newusername+" has left the chat."); // acknowledge by printing  user's left server
			if(DEBUG) System.out.println("HASHTABLE:  "+server.getHash().toString());
		    }
		    
                }
            	else // the named user isn't in the hash table
            	{
                    // with no user name in the packet the message is broadcast,
                    // otherwise the sender is told the user doesn't exist
                    if(DEBUG) System.out.println("User "+newusername+" is not registered."); // debug

                    if(newusername.length()<1)
                    {
                        // special returns "" for ordinary text and "-null" when it has already
                        // replied to the sender alone. Any other result is text to broadcast with
                        // no username.
                        String spec = special(sen_username,message);

                        if(spec.length()<1)
                            broadcast(3,sen_username,message);
                        else if(!spec.equals("-null"))
                            broadcast(3,"",spec);
                    }
                    else
                    {
            	    // send the error back to the sender
            	    String ustring = stripIP(IPAddress.toString());
            	    myArray = makeByteArray(3,"","That user ("+newusername+") does not exist, so you can't whisper to them.");
            	
                        try{
                            sender.send(myArray, ustring, port, server.socket, 0.0);
            	    }
                        catch (IOException e){}
            	}
                }
            	if(DEBUG) System.out.println("HASHTABLE:  "+server.getHash().toString());

		long n = System.currentTimeMillis(); // get the server's time
		// reset the time
		Vector myVector2 = (Vector)server.getHash().get(findInHash(stripIP(IPAddress.toString()), port)); // get the vector from the hash table
		if(myVector2 != null) // the sender is gone if it whispered the kick string to itself
                myVector2.setElementAt(new Long(n), 2);

            	break;
            case 4: // hello reply from a client: refresh its last active time
            if(DEBUG) System.out.println("I got a hello from the client, I must of have asked for one...");
            if(DEBUG) System.out.println("HASHTABLE:  "+server.getHash().toString());
            // An unregistered address gives "", and get("") returns null since no user is ever
            // stored under the empty name.
            Vector myVector1 = (Vector)server.getHash().get(findInHash(stripIP(IPAddress.toString()), port)); // get the vector from the hash table
		// set time to clock
            long n4 = System.currentTimeMillis();
            if(myVector1 != null) // a hello can come after its user was dropped
            myVector1.setElementAt(new Long(n4), 2);
            
            break;
        }
    }
    
    /**
     * Packs the packet once here and hands the sending to a new Broadcaster thread, so this call
     * does not wait for it.
     */
    public void broadcast(int type, String username, String message)
    {
	if(DEBUG) System.out.println("I got to broadcast!");	
        byte[] myArray;

	if(DEBUG) System.out.println("type = "+type+"  username = "+username+"  message = '"+message+"'");

	myArray = makeByteArray(type,username,message);
		
	// create a thread to broadcast the message
	new Broadcaster(server, server.socket, sender, myArray).start();
    }

    /**
     * Scans every user in turn and returns the first name registered at exactly this IP string and
     * port, or "" when there is none.
     */
    public String findInHash(String ipString, int portNum)
    {
	// looks at all elements in the hash table and tries to find
	// the one that has ipString as it's IP address and portNum as its port number
        Enumeration enumIt = server.getHash().keys();
        String strEnum;

        while(enumIt.hasMoreElements())
        {
            strEnum = (String)enumIt.nextElement();
	    Vector myVector = (Vector)server.getHash().get(strEnum); // get the vector from the hash table

	    if(((String)myVector.elementAt(0)).equals(ipString)) // IP addresses match
	    {
		if(((Integer)myVector.elementAt(1)).intValue()==portNum) // port numbers match
		    return strEnum;
	    }
	    
        }
	return "";
    }

    /**
     * InetAddress.toString gives "hostname/address", and this keeps only the text after the first
     * slash. With no slash, indexOf returns -1 and the whole string is kept.
     */
    public String stripIP(String in)
    {
        return in.substring(in.indexOf("/") + 1, in.length());
    }
    
    /**
     * Commands are checked in order, and a later match overwrites an earlier one. "-users" and
     * "-clear" reply only to the sender and return "-null". "laugh" and "action:" return text for
     * the caller to broadcast. Anything else returns "".
     */
    public String special(String usenam, String message)
    {
        String retval = "";

        boolean local = false;

        if(message.equals("-users"))
    	{
    	    /*
    	    OK, print the users of the current server now
    	    */
    	    
    	    Enumeration enumIt2 = server.getHash().keys();
    	    retval += "Users logged in: ";
    	    
    	    while(enumIt2.hasMoreElements())
    		retval += enumIt2.nextElement() + ", ";
            
    	    // Replaces the final ", " with a period: users a and b give "Users logged in: a, b."
    	    retval = (retval.substring(0,retval.length()-2)) + ".";
    	    local = true;
    	}

        if(message.equals("-clear"))
        {
            retval += "CLearALLNow";
            local = true;
        }
    	
    	if(message.equals("laugh"))
    	{
    	    retval = usenam+" laughs out loud.  Hysterically.";
    	    local = false;
    	}

		// The length check guards substring(0,7). For example, "action: waves" from bob becomes
		// "bob waves", keeping the space after the colon.
		if((message.length()>6)&&(message.substring(0,7).equals("action:")))
    	{
    		System.out.println("Got to action part!");
    	    retval = usenam+message.substring(7,message.length());
    	    local = false;
    	}

        if(local)
	{
	    // the reply goes only to the sender
	    byte[] myArray = makeByteArray(3,"",retval);	    

	    String ustring = stripIP(IPAddress.toString());
	
            try{
                sender.send(myArray, ustring, port, server.socket, 0.0);
	    }
            catch (IOException e){}
	}

	// "-null" tells the caller the reply has already gone out, so it must not broadcast.
	if(local)
	    return "-null";
	else
	    return retval;
    }
}
