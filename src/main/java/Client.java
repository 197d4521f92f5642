import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Entry point. It opens one UDP socket that both the GUI and the receiver thread use.
 */
public class Client
{
   // Socket which to send to and listen on.
   static DatagramSocket socket;
   double ErrorRate;

   public Client(double er) throws IOException
   {
      // The socket is bound to an ephemeral port, and since the field is static, constructing the
      // object is what makes it available to main.
      socket = new DatagramSocket();

      ErrorRate = er;
   }

   public static void main(String argv[]) throws IOException
   {
      double ER = 0.0;

      // Find error rate.
      if(argv.length < 1)
      {
        System.out.println("\nError rate defined as .1");
        ER = .1;
      }
      else
      {
        // The first argument is the error rate passed to every send. A non-numeric value throws
        // NumberFormatException and the program exits.
        ER = (Double.valueOf(argv[0])).doubleValue();
        System.out.println("\nError rate defined as "+ER);
      }

      System.out.println("\nWelcome to the Chatterbox client!");
      System.out.println("Starting Graphical User Interface.\n");
      // Opens the socket shared by the GUI and the receiver.
      new Client(ER);

      // Make new gui:
      ChatClient gui = new ChatClient(socket, ER);

      gui.setVisible(true);

      // Create new ClientReceiver.
      ClientReceiver rec = new ClientReceiver(socket, gui, ER);
      rec.start();
   }
}
