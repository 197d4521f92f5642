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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The AboutDialog class.
 * A modal dialog showing the program name and version.
 */
public class AboutDialog extends Dialog
{
	class SymAction implements ActionListener
	{
		
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == okButton)
				okButton_ActionPerformed(event);
		}
	}
	
	/**
	 * Static, so it reaches the dialog only through the adaptee passed to its constructor.
	 */
	static class SymWindow extends WindowAdapter
	{
		
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			// Only closing events from this dialog are forwarded.
			if (object == owner)
				owner.AboutDialog_WindowClosing(event);
			
		}
		
		SymWindow(AboutDialog adaptee)
		{
			owner = adaptee;
		}
		
		private AboutDialog owner;
	}
	
	public AboutDialog(Frame parent, boolean modal)
	{
		super(parent,modal);
		
		fComponentsAdjusted = false;
		// Null layout, so every child is placed only by its setBounds call.
		setLayout(null);
		setBackground(Color.white);
		setForeground(Color.black);
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setSize(207,126);
		// Kept hidden until the caller shows it, which also centres it over the parent.
		setVisible(false);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(72,96,66,27);
		label1.setText("Chatter Box V1.2b");
		label1.setAlignment(Label.CENTER);
		add(label1);
		label1.setFont(new Font("Dialog", Font.BOLD, 16));
		label1.setBounds(12,12,180,12);
		label2.setText("    Copyright 2000");
		label2.setAlignment(Label.CENTER);
		add(label2);
		label2.setBounds(36,24,120,24);
		label3.setText("Alex Rivers, Jordan Lane,");
		add(label3);
		label3.setBounds(12,48,182,20);
		label4.setText("Casey Moreau, and Robin Vale");
		add(label4);
		label4.setBounds(12,72,192,17);
		setTitle("About Chatter Box");
		
		addWindowListener(new SymWindow(this));
		SymAction lSymAction = new SymAction();
		okButton.addActionListener(lSymAction);
	}
	
	
	public AboutDialog(Frame parent, String title, boolean modal)
	{
      // Delegate to the two-argument constructor, then apply the title
      this(parent, modal);
		setTitle(title);
	}
	
	
	/**
	 * Resizes the dialog and shifts every child by the window insets, so the layout coordinates
	 * given in the constructor mean positions inside the border rather than from the window's
	 * outer corner.
	 */
	public void addNotify()
	{
		// The size is read before super.addNotify(), because the insets only become known once the
		// native peer exists.
		Dimension size = getSize();
		super.addNotify();
		// addNotify can run again after the dialog is disposed and shown anew, so the flag keeps
		// the insets from being added a second time.
		if (fComponentsAdjusted)
			return;
		// Adjust components according to the insets
		Insets insets = getInsets();
		// With a 207x126 client area and insets of 4 on each side and 23 at the top, the window
		// becomes 215x153.
		setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(insets.left, insets.top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}
	
	
	// Used for addNotify check.
	boolean fComponentsAdjusted;
	
	/**
	 * Shows or hides the component depending on the value of parameter b.
	 * When shown, the dialog is centred over its parent.
	 * @param b  If true, show the component; otherwise, hide the component.
	 * @see #isVisible
	 */
	public void setVisible(boolean b)
	{
      if (b)
      {
         // Centres the dialog on its parent: a 400-wide parent at x=100 and the 207-wide dialog
         // give x = 100 + (400-207)/2 = 196.
         Rectangle parentBounds = getParent().getBounds();
         Rectangle myBounds = getBounds();
         setLocation(parentBounds.x + (parentBounds.width - myBounds.width)/2,
						parentBounds.y + (parentBounds.height - myBounds.height)/2 );
      }
		super.setVisible(b);
	}
	
	Button okButton = new Button();
	Label label1 = new Label();
	Label label2 = new Label();
	Label label3 = new Label();
	Label label4 = new Label();
	
	void okButton_ActionPerformed(ActionEvent event)
	{
		okButton_ActionPerformed_Interaction1(event);
	}
	
	void okButton_ActionPerformed_Interaction1(ActionEvent event)
	{
		try {
			// Called when the user presses the OK button.
			dispose();
			
		} catch (Exception e) {
		}
	}
	
	void AboutDialog_WindowClosing(WindowEvent event)
	{
		AboutDialog_WindowClosing_Interaction1(event);
	}
	
	void AboutDialog_WindowClosing_Interaction1(WindowEvent event)
	{
		try {
			// Destroy the dialog window, but allow the application
			// to continue, when the user closes the window.
			
			dispose();
			
		} catch (Exception e) {
		}
	}
}
