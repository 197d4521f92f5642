/*
 * Builds a fixed-size dialog with a title label, a read-only text area listing chat commands and a
 * Back To Chat button, all placed at absolute positions with no layout manager. addNotify shifts
 * everything by the window insets once the native peer exists, setVisible centres the dialog on
 * its parent, closing the window hides it and the button disposes it.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Commands extends Dialog
{
	public Commands(Frame parent)
	{
		super(parent);
		//{{INIT_CONTROLS
		setLayout(null);
		setBackground(Color.white);
		setForeground(Color.black);
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setSize(430,270);
		// This goes through the overridden setVisible; with false no centring is done.
		setVisible(false);
		CommandLabel.setText("Commands");
		CommandLabel.setAlignment(Label.CENTER);
		add(CommandLabel);
		CommandLabel.setBackground(Color.white);
		CommandLabel.setForeground(Color.black);
		CommandLabel.setFont(new Font("Dialog", Font.BOLD, 40));
		CommandLabel.setBounds(84,24,264,65);
		
		CommandText.setEditable(false);
		add(CommandText);
		CommandText.setBackground(Color.white);
		CommandText.setForeground(Color.black);
		CommandText.setFont(new Font("Dialog", Font.PLAIN, 12));
		CommandText.setBounds(36,96,367,121);
		BackButton.setLabel("Back To Chat");
		add(BackButton);
		BackButton.setBackground(Color.lightGray);
		BackButton.setForeground(Color.black);
		BackButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		BackButton.setBounds(168,228,104,28);
		//}}
		// Add a listener for window closing.
		setTitle("Commands");
		addWindowListener(new SymWindow(this));
		
		//{{REGISTER_LISTENERS
		SymAction lSymAction = new SymAction();
		BackButton.addActionListener(lSymAction);
		//}}
		CommandText.setText("Some helpful commands:   \n  -users : Lists users logged in\n  -clear : Clears the text window\n  laugh : Types a laugh message\n  'action: text' : Formats username and text as follows:\n     username text");
	}
	public Commands (Frame parent, boolean modal)
	{
		this(parent);
		setModal(modal);
	}
	/**
	 * Size is read before super.addNotify because insets are only known once the peer exists; the
	 * window then grows by the insets and each component moves by the left and top inset, so a
	 * label at (84,24) with insets left 4 and top 23 ends at (88,47).
	 */
	public void addNotify()
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();
		
		super.addNotify();
		
		// The flag stops a second addNotify from shifting the components again.
		if (fComponentsAdjusted)
			return;
			
			// Adjust components according to the insets
			Insets insets = getInsets();
			setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(insets.left, insets.top);
			components[i]. setLocation(p);
		}
		fComponentsAdjusted = true;
	}
	// Used for addNotify check.
	boolean fComponentsAdjusted = false;
	//{{DECLARE_CONTROLS
	Label CommandLabel = new Label();
	TextArea CommandText = new TextArea("", 0, 0, TextArea.SCROLLBARS_NONE);
	Button BackButton = new Button();
	//}}
	
	static class SymWindow extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			// Only closing events from the dialog this adapter was built for are passed on.
			if (object == owner)
			owner.Commands_WindowClosing(event);
		}
		
		SymWindow(Commands adaptee)
		{
			owner = adaptee;
		}
		private Commands owner;
	}
	
	public Commands(Frame parent, String title, boolean modal)
	{
		this(parent, modal);
		setTitle(title);
	}
	public void setVisible(boolean b)
	{
		if (b)
		{
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();
			// Centres on the parent: a 430-wide dialog over an 800-wide parent at x 0 lands at x
			// 185.
			setLocation(bounds.x + (bounds.width - abounds.width) / 2, bounds.y + (bounds.height - abounds.height) / 2);
		}
		super.setVisible(b);
	}
	void Commands_WindowClosing(WindowEvent event)
	{
		setVisible(false);
	}
	
	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == BackButton)
			BackButton_ActionPerformed(event);
		}
	}
	
	void BackButton_ActionPerformed(ActionEvent event)
	{
		BackButton_ActionPerformed_Interaction1(event);
	}
	
	void BackButton_ActionPerformed_Interaction1(ActionEvent event)
	{
		try
		{
			// dispose releases the dialog's native resources, whereas closing the window only
			// hides it; any exception is ignored.
			this.dispose();
		} catch (Exception e)
		{}
	}
}
