/*
 * Asks the user to confirm leaving the chat in an AWT dialog built with absolute positions. The
 * layout is shifted once by the window insets when the peer is created, and each showing centers
 * the dialog over its parent and beeps. "Leave now!" closes the parent frame, this dialog and the
 * given datagram socket, then ends the JVM. "Chat Some More!" and the window's close box only
 * dispose the dialog.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.DatagramSocket;

public class QuitDialog extends Dialog
{
    DatagramSocket socket;

    /**
     * Both buttons share one listener, which tells them apart by comparing the event source with
     * each button field.
     */
    class SymAction implements java.awt.event.ActionListener
    {
	public void actionPerformed(java.awt.event.ActionEvent event)
	{
	    Object object = event.getSource();

	    if(object == yesButton)
		yesButton_ActionPerformed(event);
	    else if(object == noButton)
		noButton_ActionPerformed(event);
	}
    }

    class SymWindow extends java.awt.event.WindowAdapter
    {
	public void windowClosing(java.awt.event.WindowEvent event)
	{
	    Object object = event.getSource();

	    if(object == QuitDialog.this)
		QuitDialog_WindowClosing(event);
	}
    }
    
    public QuitDialog(Frame parent, boolean modal, DatagramSocket sock)
    {
	super(parent, modal);
	frame = parent;
	// With no layout manager, the setBounds coordinates below are measured from the window corner
	// until addNotify shifts them by the insets.
	setLayout(null);
	setBackground(Color.white);
	setForeground(Color.black);
	setFont(new Font("Dialog", Font.PLAIN, 12));
	setSize(337,135);
	setVisible(false);
	yesButton.setLabel("Leave now!");
	add(yesButton);
	yesButton.setFont(new Font("Dialog", Font.BOLD, 12));
	yesButton.setBounds(48,84,108,24);
	noButton.setLabel("Chat Some More!");
	add(noButton);
	noButton.setFont(new Font("Dialog", Font.BOLD, 12));
	noButton.setBounds(168,84,108,24);
	label1.setText("Are you sure you want to leave ChatterBox?!?!");
	label1.setAlignment(Label.CENTER);
	add(label1);
	label1.setBounds(24,36,276,27);
	setTitle("Exit Chatter Box");

	SymWindow aSymWindow = new SymWindow();
	this.addWindowListener(aSymWindow);
	SymAction lSymAction = new SymAction();
	noButton.addActionListener(lSymAction);
	yesButton.addActionListener(lSymAction);

	socket = sock;
    }
    
    /**
     * The size is read before super.addNotify because insets are only known once the peer exists;
     * growing by them keeps a 337x135 client area, e.g. insets 4, 4, 23, 4 give 345x162.
     */
    public void addNotify()
    {
	// Record the size of the window prior to calling parents addNotify.
	Dimension size = getSize();
	
	super.addNotify();
	
	// The flag keeps a second addNotify from shifting components and growing the window again.
	if(fComponentsAdjusted)
	    return;
	
	// Adjust components according to the insets
	setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
	Component components[] = getComponents();
	for (int i = 0; i < components.length; i++)
	{
	    Point p = components[i].getLocation();
	    p.translate(getInsets().left, getInsets().top);
	    components[i].setLocation(p);
	}
	fComponentsAdjusted = true;
    }
    
    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    
    /**
     * Runs the other constructor first, then replaces its fixed title.
     */
    public QuitDialog(Frame parent, String title, boolean modal, DatagramSocket sock)
    {
	this(parent, modal, sock);
	setTitle(title);
    }
    
    public void setVisible(boolean b)
    {
	if(b)
	{
	    Rectangle bounds = getParent().getBounds();
	    Rectangle rect = getBounds();
	    
	    // Example: parent at (100,100) sized 600x400 with a 337x135 dialog gives x = 100 + 263/2 =
	    // 231 and y = 100 + 265/2 = 232, using integer division.
	    setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);

	    Toolkit.getDefaultToolkit().beep();
	}
	super.setVisible(b);
    }
    
    Frame frame;
    
    java.awt.Button yesButton = new java.awt.Button();
    java.awt.Button noButton = new java.awt.Button();
    java.awt.Label label1 = new java.awt.Label();
    
    void yesButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
	yesButton_ActionPerformed_Interaction1(event);
    }

    void yesButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
	try{
	    // Any exception here is ignored and skips the remaining steps, including the exit.
	    frame.setVisible(false);
	    frame.dispose();
	    dispose();

	    socket.close();

	    System.exit(0);
	}catch (Exception e){}
	
    }

    void noButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
	noButton_ActionPerformed_Interaction1(event);
    }

    void noButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
	try{
	    // Only the dialog goes away; the frame and socket stay open so chatting continues.
	    dispose();
	}catch (Exception e){}
    }

    void QuitDialog_WindowClosing(java.awt.event.WindowEvent event)
    {
	QuitDialog_WindowClosing_Interaction1(event);
    }

    void QuitDialog_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
    {
	try{
	    dispose();
	}catch (Exception e){}
    }
}
