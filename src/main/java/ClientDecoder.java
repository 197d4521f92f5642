/*
 * Decodes one received chat datagram on its own thread and applies it to the ChatClient window.
 * run parses a type byte at index 0, an unsigned username length at index 3, the username bytes, a
 * message length byte and the message bytes. It returns early whenever a length would run past the
 * received length. The type then selects an action: mark connected, handle being logged out, show
 * chat or status text, or reply with a type-4 packet to the host and port typed into MachinePort.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/*
  ClientDecoder.java
  	Reads message info from a packet, decodes it, and displays it in
  	   the TextArea on the screen.
*/

public class ClientDecoder extends Thread
{
    boolean DEBUG = false;

    ChatClient chatclient;
    DatagramPacket dp;
    InetAddress IPAddress;
    int port;
    String newusername;
    String message;
    Sender sender;
    DatagramSocket socket;
    double ErrorRate;
    
    public ClientDecoder(ChatClient cl, DatagramPacket dp,DatagramSocket s, double ErrorRate)
    {
	this.ErrorRate = ErrorRate;
	socket = s;
	chatclient = cl;
	this.dp = dp;
	sender = new Sender();
    }
    
    public void run()
    {
	int i, type;
	
	//Get where the packet came from
	IPAddress = dp.getAddress();
	if (DEBUG) System.out.println("IP:  " + IPAddress);
	port = dp.getPort();
	if (DEBUG) System.out.println("Port:  " + port);
	
	//Get the data from the packet
	byte [] b = dp.getData();
	int plength = dp.getLength();
	// At least four bytes are needed so that the type byte and the username length at index 3
	// exist.
	if (plength < 4)
	    return;
	
	//Decode the byte array
	int ulength, mlength;
	byte [] newusernameBytes;
	byte [] messageBytes;
	
	type = b[0];
	if (DEBUG) System.out.println("type =" + type);
	
	// Masking with 0xff reads the length as unsigned, 0 to 255.
	ulength = b[3] & 0xff;
	if (DEBUG) System.out.println("ulength =" + ulength);
	// The message-length byte sits at index ulength + 4, so it must lie below plength; with
	// ulength 3 and plength 8, index 7 is the last byte and is accepted.
	if (ulength + 4 >= plength)
	    return;
	
	newusernameBytes = new byte[ulength];
	for (i=4; i <= (ulength + 3); i++)
	    newusernameBytes[i-4] = b[i];
	newusername = new String(newusernameBytes);
	if (DEBUG) System.out.println("newusername : " + newusername);
	// newi is the index of the username's last byte; for ulength 3 it is 6, so the message length
	// is read from index 7 and the message starts at 8.
	int newi = ulength + 3;
	
	mlength = b[newi+1] & 0xff;
	// The whole message must lie within the received bytes: its start, newi + 2, plus mlength may
	// not exceed plength.
	if ((newi + 2) + mlength > plength)
	    return;
	messageBytes = new byte[mlength];
	if (DEBUG) System.out.println("mlength is : " + mlength);
	for (i=(newi+2); i < ((newi+2) + mlength); i++)
	    messageBytes[i-(newi+2)] = b[i];
	message = new String(messageBytes);
	if (DEBUG) System.out.println("newmessage is : " + message);
	
	//based on type, decode further
	switch(type) 
	    {
		case 1:
		    if (DEBUG) System.out.println("Connected set to true");
		    chatclient.setConnected(true);
		    break;

		case 2:
		    //Leave Chat
		    chatclient.setConnected(false);
		    // "killed" lets the user rejoin, so the connection controls are re-enabled; for any
		    // other message they stay as they are.
		    if (message.equals("killed"))
		    {
			chatclient.MachinePort.setEnabled(true);
			chatclient.Username.setEnabled(true);		
			chatclient.JoinChatButton.setEnabled(true);
		    }
		    
		    chatclient.LeaveChatButton.setEnabled(false);
		    chatclient.Message.setEnabled(false);
		    chatclient.Private.setEnabled(false);
		    chatclient.resendButton.setEnabled(false);
		    chatclient.SendMessageButton.setEnabled(false);
		    if (DEBUG) System.out.println("newmessage = " + message);
		    if (message.equals("killed"))     
		    {
			if (DEBUG) System.out.println("I'm working!");
			chatclient.SendText.setText("Due to packet loss, you were logged out, just log back in.");
		    } else 
		    chatclient.SendText.setText("\n\nYou've been kicked off!  Too bad for you!");
		    break;

		case 3:
		    if (message.equals("CLearALLNow"))
		    {
			//Clear the screen of its cluttered messages, smut, etc...
			if (DEBUG) System.out.println("Cleared screen.");
			chatclient.SendText.setText("");
			break;
		    }
		    //Process any random text
		    if ((message.length() > 3) && (message.substring(0,3).equals("r*T")))
		    {
			int recnum = message.indexOf("~");
			if (recnum < 0)
			    chatclient.randomText.setText(message.substring(3,message.length()));
			else 
			{
			    chatclient.randomText.setText(message.substring(3,recnum));
			    chatclient.randomText.append("\n" + message.substring(recnum+1, message.length()));
			}
			break;
		    }
		    //Compose final string
		    String printedout = "\n";
		    if (ulength > 0)
			printedout += newusername + ":  ";
		    printedout += message;
		    chatclient.SendText.append(printedout);
		    chatclient.makeBeep();
		    //Process if it's a taken username
		    if (message.equals("Username " + chatclient.Username.getText() + " is taken already."))
		    {
			chatclient.setConnected(false);
			chatclient.MachinePort.setEnabled(true);
			chatclient.Username.setEnabled(true);		
			chatclient.JoinChatButton.setEnabled(true);
			chatclient.LeaveChatButton.setEnabled(false);
			chatclient.Message.setEnabled(false);
			chatclient.Private.setEnabled(false);
			chatclient.resendButton.setEnabled(false);
			chatclient.SendMessageButton.setEnabled(false);
		    }

		    break;

		case 4:
		    // Type 4 with zero username and message lengths; the rest of the 512 bytes stay zero
		    // and the whole array is handed to the sender.
		    byte newupacket [] = new byte [512];
		    newupacket[0] = 4;
		    newupacket[1] = 0;
		    newupacket[2] = 0;
		    
		    //Send username length
		    newupacket[3] = 0;
		    
		    //Send Message length
		    newupacket[4] = 0;
		    
		    String dataline = chatclient.MachinePort.getText();
		    dataline = dataline.trim();
		    // MachinePort holds "host:port"; text after the first colon is the port, text before
		    // it the host.
		    int colloc = dataline.indexOf(":");
		    
	       	    int aport = Integer.parseInt(dataline.substring(colloc+1));
		    String IPaddress = dataline.substring(0,colloc);
		    try {
			sender.send(newupacket,IPaddress,aport,socket,ErrorRate); 
		    } catch (Exception ioexception) {
			System.err.println("Sending hello failure.");
			// A failure to send ends the whole program.
			System.exit(-1);
		    }

		    
		    break;
		    
		    
		default:
		    break;
	    };
    }
}
