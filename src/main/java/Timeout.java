import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every two seconds checks each user's last active time. After 4 seconds of silence it sends a
 * hello (type 4), and the client's reply refreshes the time. After 10 seconds it sends type 2 and
 * removes the user.
 */
public class Timeout extends Thread
{
    Server serv;

    boolean DEBUG = false;
    
    public Timeout(Server serv1)
    {
	serv = serv1;
    }

   /**
    * Same packet layout as Processor.makeByteArray; the two must stay identical so clients decode
    * both alike.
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


    public void run()
    {
        
	Hashtable hash = serv.getHash();

	while(true) // keep running as long as the server is running
	{
        
	    long currtime = System.currentTimeMillis(); // get the current value of the clock in ms
            Enumeration enumIt = hash.keys(); // get all the keys

            while(enumIt.hasMoreElements()) // while there are more users in the hash table
            {
                String key = (String)enumIt.nextElement(); // get the name of the user
                Vector myVector = (Vector)hash.get(key); // get the vector

                long cli = ((Long)myVector.elementAt(2)).longValue(); // client last active time

		
		// A stored 0 is the placeholder from a fresh join and counts as active now. The table
		// entry is not changed.
		if(cli<1) // set the clock initially
		    cli = currtime;

                long dif = currtime - cli; // get the difference between the current time and the client's last active time

                // With passes two seconds apart, a silent user gets a hello on each pass between 4
                // and 10 seconds. It is dropped on the first pass past 10.
                if(dif>10000) // if more than 10 seconds has elapsed
                {
                    // we need to remove this user since they haven't responded

                    byte[] myArray = makeByteArray(2,"","killed");

                    try{
			if(DEBUG) System.out.println("Kicking user out: "+key);
                        // The address is read from the entry before the entry is removed below.
                        serv.sender.send(myArray, (String)myVector.elementAt(0), ((Integer)myVector.elementAt(1)).intValue(), serv.socket, 0.0);
                    }catch (Exception e){ System.out.println(e); }
            
                    // Hashtable enumerations from keys() are not fail-fast, so removing during
                    // this loop does not throw.
                    hash.remove(key); // finally remove the user!
                    
                    myArray = makeByteArray(3,"","Removed "+key+" from the chat.");  // broadcast type 3

                    try{
                        new Broadcaster(serv, serv.socket, serv.sender, myArray).start(); // create a thread to broadcast the message
                    }catch (Exception e){System.out.println(e);}

                    if(DEBUG) System.out.println("Removed "+key+" from the hashtable.");
                    
		    		Date logoffDate = new Date();
		    		System.out.println(key + " got logged off at "+logoffDate.toString());
                }                
                else if(dif > 4000 ) // if more than 4 seconds has elapsed
                {
                    // say hello to the user, just to make sure
                    
                    byte[] myArray = makeByteArray(4,"","");

		    try{
			if(DEBUG) System.out.println("Sending hello to "+key);
			serv.sender.send(myArray, (String)myVector.elementAt(0), ((Integer)myVector.elementAt(1)).intValue(),serv.socket,0.0);
		    }catch (Exception e){System.out.println(e);}
                }
            }
	    
	    try{
		Thread.sleep(2000); // sleep for two seconds before the next iteration
	    }catch (Exception e){System.out.println(e);}
	}
    }
}
