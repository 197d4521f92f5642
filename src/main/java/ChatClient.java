/*
 * Runs the window of a UDP chat client: it collects a server address and username, packs each
 * request into a fixed 512-byte datagram with makeByteArray and hands it to one shared Sender with
 * the socket and error rate given at construction. Joining (opcode 1) must succeed before messages
 * (opcode 3) or a leave (opcode 2) can be sent, because it stores the host and port that those
 * later sends reuse. After sending a join, the event thread polls the volatile connected flag for
 * up to three seconds, waiting for another thread to call setConnected. Menu actions save the
 * read-only chat area to a file, cut, copy and paste through the system clipboard, and open the
 * quit, about and command dialogs.
 */
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.net.DatagramSocket;

public class ChatClient extends Frame
{
    /**
     * Shared toolkit used for the incoming-message beep, for loading the canvas image and for
     * clipboard access.
     */
    private Toolkit toolkit = Toolkit.getDefaultToolkit();
    private MyCanvas canvas;
    /**
     * Host part of the last accepted Machine:Port entry; it stays empty until a join gets past
     * validation, and every later message and leave is sent to it.
     */
    private String ipString = "";
    /**
     * Datagram socket supplied by the caller; every send and the quit dialog use this same socket.
     */
    private DatagramSocket socket;
    /**
     * Port parsed from the text after the first colon of the Machine:Port field, reused by every
     * send after the join.
     */
    private int portInMachine;
    /**
     * Passed unchanged to every Sender.send call.
     */
    private double ErrorRate;

    /**
        Whether this client is logged into a server.  Set from
	outside through setConnected.
    */
    private volatile boolean connected = false;

    /**
	When set false, will not print debug info for various
	operations.
    */
    private boolean DEBUG = false;

    /**
	A flag for whether to play the beep when a message is
	received.
    */
    private boolean sound = false;

    /**
     * A single Sender instance serves the join, message and leave paths.
     */
    Sender sender = new Sender();

    /**
     * Only sets the title; it builds no controls and leaves socket, canvas and error rate at their
     * defaults, so the chat actions need the other constructor.
     */
    public ChatClient(String sTitle)
    {
        setTitle(sTitle);
    }

    /**
     * Each time the frame is shown it is moved back to screen position (50, 50).
     */
    public void setVisible(boolean b)
    {
        if(b)
            setLocation(50, 50);
        super.setVisible(b);
    }

    /**
     * Control bounds are laid out as if the frame had no border, so once the native peer exists
     * and the insets are known, the frame is enlarged by the insets and each child is shifted
     * right and down by them. With left inset 4 and top inset 23, the Join button at (372, 36)
     * moves to (376, 59).
     */
    public void addNotify()
    {
        // The size is read before super.addNotify, while it still means the intended client area.
        Dimension d = getSize();
        super.addNotify();

        // addNotify can run again, for example after the peer is removed and recreated; the flag
        // keeps the insets from being added twice.
        if(fComponentsAdjusted)
            return;
        setSize(getInsets().left + getInsets().right + d.width, getInsets().top + getInsets().bottom + d.height);

	Component componentArray[] = getComponents();
	for(int i = 0; i < componentArray.length; i++)
        {
	    Point p = componentArray[i].getLocation();
            p.translate(getInsets().left, getInsets().top);
            componentArray[i].setLocation(p);
        }

	fComponentsAdjusted = true;
    }

    // Used for addNotify check.
    boolean fComponentsAdjusted = false;

    //{{DECLARE_CONTROLS
    java.awt.Button JoinChatButton = new java.awt.Button();
    java.awt.Button LeaveChatButton = new java.awt.Button();
    java.awt.Checkbox noiseBox = new java.awt.Checkbox();
    /**
     * Read-only text area with no scroll bars; nothing in this class writes to it.
     */
    java.awt.TextArea randomText = new java.awt.TextArea("",0,0,java.awt.TextArea.SCROLLBARS_NONE);
    java.awt.Label MachinePortLabel = new java.awt.Label();
    java.awt.TextField MachinePort = new java.awt.TextField();
    java.awt.Label UsernameLabel = new java.awt.Label();
    java.awt.TextField Username = new java.awt.TextField();
    java.awt.Label PrivateLabel = new java.awt.Label();
    java.awt.TextField Private = new java.awt.TextField();
    java.awt.TextField Message = new java.awt.TextField();
    java.awt.Button SendMessageButton = new java.awt.Button();
    java.awt.Button resendButton = new java.awt.Button();
    /**
     * Read-only chat area; Save Log writes its whole text, and it is enabled only while a join is
     * pending or the client is connected.
     */
    java.awt.TextArea SendText = new java.awt.TextArea("",0,0,java.awt.TextArea.SCROLLBARS_VERTICAL_ONLY);
    java.awt.Label MessageLabel = new java.awt.Label();
    //}}

    //{{DECLARE_MENUS
    java.awt.MenuBar mainMenuBar = new java.awt.MenuBar();
    java.awt.Menu fileMenu = new java.awt.Menu();
    java.awt.MenuItem saveMenuItem = new java.awt.MenuItem();
    java.awt.MenuItem saveAsMenuItem = new java.awt.MenuItem();
    java.awt.MenuItem separatorMenuItem = new java.awt.MenuItem();
    java.awt.MenuItem exitMenuItem = new java.awt.MenuItem();
    java.awt.Menu editMenu = new java.awt.Menu();
    java.awt.MenuItem cutMenuItem = new java.awt.MenuItem();
    java.awt.MenuItem copyMenuItem = new java.awt.MenuItem();
    java.awt.MenuItem pasteMenuItem = new java.awt.MenuItem();
    java.awt.Menu helpMenu = new java.awt.Menu();
    java.awt.MenuItem aboutMenuItem = new java.awt.MenuItem();
    java.awt.MenuItem commandHelp = new java.awt.MenuItem();
    //}}

    static class SymWindow extends java.awt.event.WindowAdapter
    {
        /**
         * The frame whose close events are forwarded.
         */
        private ChatClient chatClient;

        SymWindow(ChatClient clientArg)
        {
            chatClient = clientArg;
        }

        public void windowClosing(java.awt.event.WindowEvent event)
        {
            Object object = event.getSource();
            // Events from any other window are ignored.
            if(object == chatClient)
                chatClient.ChatClient_WindowClosing(event);
        }
    }

    class SymAction implements java.awt.event.ActionListener
    {
        /**
         * Routes each action to its handler by comparing the source object's identity; sources not
         * listed here are ignored, and the checkbox goes through SymItem instead.
         */
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
            Object object = event.getSource();
            if(object == aboutMenuItem)
                aboutMenuItem_ActionPerformed(event);
            else if(object == exitMenuItem)
                exitMenuItem_ActionPerformed(event);
            else if(object == JoinChatButton)
                JoinChatButton_ActionPerformed(event);
            else if(object == LeaveChatButton)
                LeaveChatButton_ActionPerformed(event);
            else if(object == SendMessageButton)
                SendMessageButton_ActionPerformed(event);
            else if(object == saveMenuItem)
                saveMenuItem_ActionPerformed(event);
            else if(object == saveAsMenuItem)
                saveAsMenuItem_ActionPerformed(event);
            else if(object == cutMenuItem)
                cutMenuItem_ActionPerformed(event);
            else if(object == copyMenuItem)
                copyMenuItem_ActionPerformed(event);
            else if(object == pasteMenuItem)
                pasteMenuItem_ActionPerformed(event);
            else if(object == commandHelp)
                commandHelp_ActionPerformed(event);
            else if(object == resendButton)
                resendButton_ActionPerformed(event);
        }
    }

    /**
     * Canvas that draws one image at its top-left corner.
     */
    static class MyCanvas extends Canvas
    {
        private ChatClient chatClient;
        Image image;

        public void setImage(Image myImage)
        {
            // The image is stored before repaint is requested, so the next paint draws the new
            // one.
            image = myImage;
            repaint();
        }

        public void paint(Graphics graphics)
        {
            // The canvas is passed as the image observer, so an image that is still loading is
            // repainted as its data arrives.
            graphics.drawImage(image, 0, 0, this);
        }

        MyCanvas(ChatClient clientArg)
        {
            chatClient = clientArg;
        }
    }  // End MyCanvas innner class

    static class SymKey extends java.awt.event.KeyAdapter
    {
        private ChatClient chatClient;

        SymKey(ChatClient clientArg)
        {
            chatClient = clientArg;
        }

        public void keyPressed(java.awt.event.KeyEvent event)
        {
            Object object = event.getSource();
            // Only key presses in the Message field are forwarded.
            if(object == chatClient.Message)
                chatClient.Message_KeyPressed(event);
        }
    }
 
    /**
     * Builds the full interface with a null layout, so every control is placed by absolute bounds
     * in a fixed 700 by 500 frame that cannot be resized. Controls for chatting start disabled and
     * are enabled only after a join is confirmed.
     */
    public ChatClient(DatagramSocket s, double r)
    {
        //{{INIT_CONTROLS
        setLayout(null);
        setBackground(java.awt.Color.white);
        setSize(700,500);
        // This goes through the overridden setVisible; with false it only hides the frame and does
        // not move it.
        setVisible(false);
        JoinChatButton.setLabel("Join Chat");
        add(JoinChatButton);
        JoinChatButton.setBackground(java.awt.Color.lightGray);
        JoinChatButton.setBounds(372,36,70,30);
        LeaveChatButton.setLabel("Leave Chat");
        // Leave, Private, Message, Send, ReSend and the chat area all start disabled until a join
        // succeeds.
        LeaveChatButton.setEnabled(false);
        add(LeaveChatButton);
        LeaveChatButton.setBackground(java.awt.Color.lightGray);
        LeaveChatButton.setBounds(372,84,70,30);
        noiseBox.setLabel("Beep on Incoming");
        add(noiseBox);
        noiseBox.setBounds(540,456,146,29);
        randomText.setEditable(false);
        add(randomText);
        randomText.setForeground(java.awt.Color.black);
        randomText.setFont(new Font("Dialog", Font.PLAIN, 10));
        randomText.setBounds(528,372,156,75);
        MachinePortLabel.setText("Machine:Port");
        add(MachinePortLabel);
        MachinePortLabel.setForeground(java.awt.Color.black);
        MachinePortLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        MachinePortLabel.setBounds(12,12,164,24);
        add(MachinePort);
        MachinePort.setForeground(java.awt.Color.black);
        MachinePort.setFont(new Font("Dialog", Font.PLAIN, 12));
        MachinePort.setBounds(12,36,350,28);
        UsernameLabel.setText("Username");
        add(UsernameLabel);
        UsernameLabel.setForeground(java.awt.Color.black);
        UsernameLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        UsernameLabel.setBounds(12,60,197,24);
        add(Username);
        Username.setForeground(java.awt.Color.black);
        Username.setFont(new Font("Dialog", Font.PLAIN, 12));
        Username.setBounds(12,84,350,28);
        PrivateLabel.setText("Private Message To: (blank for global)");
        add(PrivateLabel);
        PrivateLabel.setForeground(java.awt.Color.black);
        PrivateLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        PrivateLabel.setBounds(12,120,384,35);
        Private.setEnabled(false);
        add(Private);
        Private.setForeground(java.awt.Color.black);
        Private.setFont(new Font("Dialog", Font.PLAIN, 12));
        Private.setBounds(12,156,350,28);
        Message.setEnabled(false);
        add(Message);
        Message.setForeground(java.awt.Color.black);
        Message.setFont(new Font("Dialog", Font.PLAIN, 12));
        Message.setBounds(12,228,350,28);
        SendMessageButton.setLabel("Send");
        SendMessageButton.setEnabled(false);
        add(SendMessageButton);
        SendMessageButton.setBackground(java.awt.Color.lightGray);
        SendMessageButton.setBounds(372,228,70,30);
        resendButton.setLabel("ReSend");
        resendButton.setEnabled(false);
        add(resendButton);
        resendButton.setBackground(java.awt.Color.lightGray);
        resendButton.setForeground(java.awt.Color.black);
        resendButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        resendButton.setBounds(372,204,72,17);
        SendText.setEditable(false);
        SendText.setEnabled(false);
        add(SendText);
        SendText.setForeground(java.awt.Color.black);
        SendText.setFont(new Font("Dialog", Font.PLAIN, 12));
        SendText.setBounds(12,264,504,222);
        MessageLabel.setText("Type message here:");
        add(MessageLabel);
        MessageLabel.setForeground(java.awt.Color.black);
        MessageLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        MessageLabel.setBounds(12,192,318,27);
        setTitle("Chatter Box");
        setResizable(false);
        //}}

        //{{INIT_MENUS
        fileMenu.setLabel("File");
        fileMenu.add(saveMenuItem);
        saveMenuItem.setLabel("Save Log");
        saveMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_S, false));
        fileMenu.add(saveAsMenuItem);
        saveAsMenuItem.setLabel("Save Log As...");
        fileMenu.add(separatorMenuItem);
        // AWT draws a menu item labelled "-" as a separator line.
        separatorMenuItem.setLabel("-");
        fileMenu.add(exitMenuItem);
        exitMenuItem.setLabel("Exit");
        mainMenuBar.add(fileMenu);
        editMenu.setLabel("Edit");
        editMenu.add(cutMenuItem);
        cutMenuItem.setLabel("Cut");
        cutMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_X, false));
        editMenu.add(copyMenuItem);
        copyMenuItem.setLabel("Copy");
        copyMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_C, false));
        editMenu.add(pasteMenuItem);
        pasteMenuItem.setLabel("Paste");
        pasteMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_V, false));
        mainMenuBar.add(editMenu);
        helpMenu.setLabel("Help");
        helpMenu.add(aboutMenuItem);
        aboutMenuItem.setLabel("About...");
        helpMenu.add(commandHelp);
        commandHelp.setLabel("Commands");
        commandHelp.setShortcut(new MenuShortcut(KeyEvent.VK_P, false));
        mainMenuBar.add(helpMenu);
        setMenuBar(mainMenuBar);
        //}}

        //{{REGISTER_LISTENERS
        addWindowListener(new SymWindow(this));
        SymAction lAction = new SymAction();
        exitMenuItem.addActionListener(lAction);
        aboutMenuItem.addActionListener(lAction);
        JoinChatButton.addActionListener(lAction);
        LeaveChatButton.addActionListener(lAction);
        SymKey lKey = new SymKey(this);
        Message.addKeyListener(lKey);
        SendMessageButton.addActionListener(lAction);
        saveMenuItem.addActionListener(lAction);
        saveAsMenuItem.addActionListener(lAction);
        cutMenuItem.addActionListener(lAction);
        copyMenuItem.addActionListener(lAction);
        pasteMenuItem.addActionListener(lAction);
        commandHelp.addActionListener(lAction);
        // The checkbox sends item events, not actions, so it needs its own listener.
        SymItem lItem = new SymItem();
        noiseBox.addItemListener(lItem);
        resendButton.addActionListener(lAction);
        //}}

        canvas = new MyCanvas(this);
        // Toolkit.getImage returns at once and loads the file in the background, resolving the
        // name against the working directory.
        showImage =  toolkit.getImage("chatter.gif");   

	socket = s;

        //{{REGISTER_COMPONENTS
        add(canvas);
        // The canvas occupies the right-hand strip above the text area and checkbox.
        canvas.setBounds(465,0,235,370);
        //}}
        canvas.setVisible(true);
        ErrorRate = r;
        canvas.setImage(showImage);
    }

    void ChatClient_WindowClosing(java.awt.event.WindowEvent event)
    {
        ChatClient_WindowClosing_Interaction1(event);
    }

    void ChatClient_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
    {
        // The modal dialog receives the socket, and any exception it throws is swallowed, leaving
        // the frame open.
        try {
            // Ask through a modal dialog whether to quit.
            (new QuitDialog(this, true, socket)).setVisible(true);
        } catch (Exception e) {

        }
    }


    void aboutMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        aboutMenuItem_ActionPerformed_Interaction1(event);
    }

    void aboutMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        // Any exception from the dialog is swallowed.
        try {
            // Show the modal about dialog.
            (new AboutDialog(this, true)).setVisible(true);
        } catch (Exception e) {
        }
    }
 
    void exitMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        exitMenuItem_ActionPerformed_Interaction1(event);
    }

    void exitMenuItem_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        // The Exit menu item opens the same quit dialog as closing the window.
        try {
            // Ask through a modal dialog whether to quit.
            (new QuitDialog(this, true, socket)).setVisible(true);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a fixed 512-byte datagram laid out as an opcode byte, two message ID bytes, a length
     * byte, the first string, another length byte, then the second string. Lengths count the
     * bytes that getBytes() gives.
     */
    public byte[] makeByteArray(int op, String op1, String op2)
    {
	// Worked example: op 3 with "ab" and "hi" gives 3, 0, 0, 2, 'a', 'b', 2, 'h', 'i', then zeros
	// to the end.
	byte[] b = new byte[512];

	// getBytes uses the platform default charset, so a string can yield more bytes than it has
	// characters.
	byte[] b1 = op1.getBytes();
	byte[] b2 = op2.getBytes();
	
	// Callers keep op1 under 41 characters (at most 120 bytes) and op2 at most 255 bytes, so each
	// length fits in its one byte, read back unsigned, and the largest packet ends at index
	// 5 + 120 + 255 - 1 = 379, inside 512.
	int length1 = b1.length;
	int length2 = b2.length;

	// The first entry in that buffer notify's the purpose
	// of the datagram: (1=registering; 2=leaving; 3=message)
	b[0] = (byte)op;

	// Bytes 1 and 2 are for the message ID, left 0 here.
	b[2] = 0;
	b[1] = 0;

	// The next byte is the length if the next bit:
	b[3] = (byte)length1;

	// The next length bytes are the first bits...
	for(int i=0; i<length1; i++)
	    b[i+4] = b1[i];
       
        // Another byte is the length of the next part:
        b[4+length1] = (byte)length2;

	// Then the bytes of the second part.
	for(int i = 0; i<length2; i++)
	    b[5+length1+i] = b2[i];

	// The remaining bytes are left 0.

	return b;
    }

    /**
     * Validates the username and the Machine:Port entry, sends an opcode 1 packet with the
     * username and an empty second string, then waits for confirmation. Each validation failure
     * prints to the console, focuses the field to fix and returns with the fields untouched.
     */
    void JoinChatButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        byte[] b = new byte[512];

        String username = Username.getText().trim();
        if(DEBUG)System.out.println("username = " + username);

	// The text is trimmed, so a name made only of spaces counts as empty.
	if(username.length() < 1)
	{
	    System.out.println("Must enter username (at least one character)!");
            Username.requestFocus();

	    return;
	}

	// A name of exactly 40 characters is accepted; 41 or more is refused.
	if(username.length() > 40)
	{
	    System.out.println("Must enter username under 40 characters.");
            Username.requestFocus();

	    return;
	}

	// Send a packet with the username to the server specified
	// by ipString.
	b = makeByteArray(1, username, "");

        String machine = MachinePort.getText().trim();
        if(DEBUG)System.out.println("machine = " + machine);

	// Rejects an entry that is empty, has no colon, ends in a colon or is longer than 100
	// characters; "host:" fails on the third test.
	if((machine.length() < 1) || (machine.indexOf(":") < 0) ||
            (machine.indexOf(":") == (machine.length() - 1)) || (machine.length() > 100))
           
	{
	    System.out.println("Must enter valid machine:port combination");
            MachinePort.requestFocus();

	    return;
	}

	// Only the first colon splits the entry, so "a:b:5" leaves "b:5" as the port text, and
	// parseInt rejects it.
	int indexOfFirst = machine.indexOf(":");

	try
	{
	    // "localhost:5000" gives port 5000 here and host "localhost" below.
	    portInMachine =   
                Integer.parseInt(machine.substring(indexOfFirst+1));
	}
	catch(Exception e1)
	{
	    System.out.println("Must enter valid machine:port combination");
            MachinePort.requestFocus();

	    return;
	}

	if(DEBUG)System.out.println("portInMachine = " + portInMachine);
    
	ipString = machine.substring(0, indexOfFirst);


	if(DEBUG)System.out.println("ipString = " + ipString);
    
	// The join button is locked before the send, so a quick reply that gives it back (a taken
	// name) cannot be undone here.
	JoinChatButton.setEnabled(false);

	try
	{
            sender.send(b, ipString, portInMachine, socket, ErrorRate);
	}  
	catch(Exception e2)
	{
	    System.err.println("Could not find server you requested...");
            // A failed send gives the join button back so the user can correct the address and
            // retry.
            JoinChatButton.setEnabled(true);
            MachinePort.requestFocus();

	    return;
	}
	
	// The address and name fields are locked while the join is pending so the stored host, port
	// and name cannot change underneath it.
	MachinePort.setEnabled(false);
	Username.setEnabled(false);
        SendText.setEnabled(true);

        // This loop spins on the event thread for up to 3000 ms, so the window does not repaint
        // during the wait. It ends early when the receiver thread sets the volatile connected, or
        // gives the join fields back for a taken name.
        long temp = System.currentTimeMillis();
        long now = 0;

        System.out.println("Trying to find server...");

        do
        {
           if(connected)
           {
              System.out.println("Connected to server.");
              // Connection confirmed: all chatting controls are enabled, while the join fields
              // stay locked until Leave.
              SendMessageButton.setEnabled(true);
              resendButton.setEnabled(true);
              Message.setEnabled(true);
              Private.setEnabled(true);
	      LeaveChatButton.setEnabled(true);

              return;
            }

           // Another thread enabled the join button, so the wait ends without touching the fields
           // and leaves them as that thread set them.
           if(JoinChatButton.isEnabled())
              return;

           now = System.currentTimeMillis();
       
        }  while((now - temp) <= 3000); // Wait up to 3 sec for setConnected(true)
                                // to report that the server accepted us.
 
        System.out.println("Sorry, could not find server to log into.");
        // Timeout: the join fields are restored and the chat area disabled, as if the join had
        // never been sent.
        MachinePort.setEnabled(true);
        MachinePort.requestFocus();
        Username.setEnabled(true);
        JoinChatButton.setEnabled(true);                
        SendText.setEnabled(false);

        return;
    }

    /**
     * The flag is volatile, so a value written here from another thread is seen by the polling
     * loop on the event thread.
     */
    void setConnected(boolean b)
    {
	connected = b;
    }

    void makeBeep()
    {
	// The beep sounds only after the checkbox has toggled sound on.
	if(sound)
	    toolkit.beep();
    }

    /**
     * Validates the recipient and message, sends an opcode 3 packet with the recipient name (empty
     * means everyone) and the text, then remembers the text for ReSend and clears both fields. It
     * relies on ipString and portInMachine stored by a successful join.
     */
    void SendMessage(String oldMessage)
    {
        byte[] b = new byte[512];

        String privatename = Private.getText().trim();
        String mess;

        // A null argument means the message is taken from the
        // text field; resending passes the previous message in.
        if(oldMessage == null)
          mess = Message.getText();
        else
          mess = oldMessage;

	// The limits of 40 characters and 255 bytes keep each length inside its one byte.
	if(privatename.length() > 40)
	{
	    System.out.println("Must enter private username under 40 characters.");
            Private.requestFocus();

	    return;
	}

	// Measured in bytes, not characters, because the length byte counts bytes.
	if(mess.getBytes().length > 255)
	{
	    System.out.println("Must enter message under 256 bytes.");
            Message.requestFocus();

	    return;
	}

	// Make byte array which will be a datagram.
	b = makeByteArray(3, privatename, mess);

	// send to server:
	try
	{
	    sender.send(b, ipString, portInMachine, socket, ErrorRate);
	}
	catch(Exception e)
	{
            System.err.println("Sending message failure.");
            // A send failure ends the whole process with status -1 rather than returning to the
            // window.
            System.exit(-1);
	}

        // The parameter shares the field's name, so this. is needed to update the field.
        this.oldMessage = mess;
        Message.setText("");
        // The recipient is cleared too, so each private message needs its name typed again.
        Private.setText("");
        Message.requestFocus();
    }

    void LeaveChatButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
	if(!connected)
	{
	    System.out.println("Hey, you have to be connected to leave!");
	    return;
	}

	// The flag is cleared before the send; a failed send exits the process in any case.
	connected = false;

	byte[] b = new byte[512];

	// Build the leave packet for the server specified by ipString.
	b = makeByteArray(2, "", "");

	// send to server:
	try
	{
	    sender.send(b, ipString, portInMachine, socket, ErrorRate);
	}
	catch(Exception e)
	{
	    System.err.println("Sending leave failure.");
	    System.exit(-1);
	}
	
	// Controls return to their state before joining: join fields on, chatting controls off.
	MachinePort.setEnabled(true);
	Username.setEnabled(true);
	JoinChatButton.setEnabled(true);                
	LeaveChatButton.setEnabled(false);  
        Message.setEnabled(false);
        Private.setEnabled(false);
        SendText.setEnabled(false);  
       SendMessageButton.setEnabled(false);
       resendButton.setEnabled(false);

        return;
    }

    void Message_KeyPressed(java.awt.event.KeyEvent event)
    {
        // Every key press reaches this method, but only Enter sends.
        if(DEBUG)System.out.println("keycode = " + event.getKeyCode());

        // If hit enter, than act like did send button:
    	if(event.getKeyCode() == KeyEvent.VK_ENTER)
            SendMessage(null);
    }

    void SendMessageButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        SendMessage(null);
    }

    void saveMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        // The first Save asks for a file through Save As; later saves reuse the remembered file.
        if(logFile == null)
            saveAsMenuItem_ActionPerformed(event);
        else
            saveLog();
    }
  

    void saveAsMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        java.awt.FileDialog dialog = new java.awt.FileDialog(this, "Save Log As...", java.awt.FileDialog.SAVE);
        dialog.setVisible(true);

        // No file is given when the user cancels.
        if(dialog.getFile() == null)
            return;

        // The chosen file is remembered, so later plain saves write to it without asking.
        logFile = new java.io.File(dialog.getDirectory(), dialog.getFile());
        saveLog();
    }      

    /**
     * Writes the whole chat area to the remembered log file, replacing what it held.
     */
    void saveLog()
    {
        try
        {
            // FileWriter starts the file empty, so each save replaces the earlier contents.
            java.io.FileWriter writer = new java.io.FileWriter(logFile);
            writer.write(SendText.getText());
            writer.close();
        }
        catch(java.io.IOException e)
        {
            System.err.println("Could not save the log to " + logFile);
        }
    }

    /**
     * Copies the selection first, then removes it only from an editable component; in the
     * read-only chat area Cut acts as Copy.
     */
    void cutMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        java.awt.TextComponent text = focusedText();

        copyMenuItem_ActionPerformed(event);
        if((text != null) && text.isEditable() && (text.getSelectedText().length() > 0))
            replaceSelection(text, "");
    }

    void copyMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        java.awt.TextComponent text = focusedText();

        // Nothing is copied when no text component had focus or nothing is selected.
        if((text == null) || (text.getSelectedText().length() < 1))
            return;

        java.awt.datatransfer.StringSelection selection =
            new java.awt.datatransfer.StringSelection(text.getSelectedText());
        // The selection serves as both the clipboard contents and its owner.
        toolkit.getSystemClipboard().setContents(selection, selection);
    }

    void pasteMenuItem_ActionPerformed(java.awt.event.ActionEvent event)
    {
        java.awt.TextComponent text = focusedText();

        // Paste goes only into an editable field, never into the chat area.
        if((text == null) || !text.isEditable())
            return;

        try {
            // getData throws when the clipboard holds no text, and the catch below then leaves the
            // field unchanged.
            replaceSelection(text, (String)toolkit.getSystemClipboard().getData(
                java.awt.datatransfer.DataFlavor.stringFlavor));
        } catch (Exception e) {
            // No text on the clipboard, so nothing is pasted.
        }
    }

    /**
     * The text field or area that has, or last had, the keyboard focus, or null.
     */
    java.awt.TextComponent focusedText()
    {
        // The most recent focus owner is used, so the field is still found when the menu itself
        // has taken focus.
        Component owner = getMostRecentFocusOwner();

        if(owner instanceof java.awt.TextComponent)
            return (java.awt.TextComponent)owner;
        return null;
    }

    /**
     * Puts the given text in place of the selection (at the caret when nothing is selected).
     */
    void replaceSelection(java.awt.TextComponent text, String with)
    {
        String old = text.getText();
        int start = text.getSelectionStart();

        // With "hello world" and "world" selected (6 to 11), replacing it with "there" gives
        // "hello there" and puts the caret at 11.
        text.setText(old.substring(0, start) + with + old.substring(text.getSelectionEnd()));
        text.setCaretPosition(start + with.length());
    }

    void commandHelp_ActionPerformed(java.awt.event.ActionEvent event)
    {
        commandHelp_ActionPerformed_Interaction1(event);
    }

    void commandHelp_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        try {
            // Show the modal command help dialog.
            (new Commands(this, true)).setVisible(true);
        } catch (Exception e) {

        }
    }

    class SymItem implements java.awt.event.ItemListener
    {
        /**
         * Only the Beep checkbox is registered, and it is routed by source identity.
         */
        public void itemStateChanged(java.awt.event.ItemEvent event)
        {
            Object object = event.getSource();
            if(object == noiseBox)
                noiseBox_ItemStateChanged(event);
        }
    }

    void noiseBox_ItemStateChanged(java.awt.event.ItemEvent event)
    {
	// The flag flips on every item event instead of reading the checkbox, so it matches the box
	// only while each change raises exactly one event.
	sound = !sound;
    }

    /**
     * Image loaded at construction and handed to the canvas.
     */
    private Image showImage;
    /**
     * Starts empty, so ReSend pressed before any message is sent sends an empty message.
     */
    private String oldMessage = "";

    // The file that Save Log writes to, once Save Log As... has named it.
    java.io.File logFile;

    /**
     * Resends the last sent text to whatever recipient the Private field holds now, since
     * SendMessage always reads that field afresh.
     */
    void resendButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        SendMessage(oldMessage);
    }
}
