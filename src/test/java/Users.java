import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Test helper: starts the server as Server.main does and plays further users over plain
 * DatagramSockets, with packets laid out by the server's own makeByteArray.
 */
class Users
{
    static int port;

    static void startServer(String kickString) throws Exception
    {
        // Binding port 0 picks a free loopback port; the socket is closed so the server can bind
        // that port.
        DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        port = free.getLocalPort();
        free.close();
        Thread server = new Thread(() -> {
            try { Server.main(new String[]{"" + port, kickString}); } catch(IOException e) {}
        });
        // Daemon, so the server thread does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        // Server.main starts its Timeout thread once the socket is bound.
        while(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof Timeout))
            Thread.sleep(10);
    }

    static DatagramSocket socket() throws IOException
    {
        DatagramSocket s = new DatagramSocket();
        // A receive waits at most 15 s, then throws.
        s.setSoTimeout(15000);
        return s;
    }

    /** A new user logged in under name: it has had its blank join and its own 'joined' line. */
    static DatagramSocket join(String name) throws IOException
    {
        DatagramSocket s = socket();
        send(s, 1, name, "");
        await(s, 1, "");
        await(s, 3, "User " + name + " has just joined the chat.");
        return s;
    }

    static void send(DatagramSocket s, int type, String name, String text) throws IOException
    {
        byte[] b = new Timeout(null).makeByteArray(type, name, text);
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    /** The next packet: its type, username and text. */
    static String[] next(DatagramSocket s) throws IOException
    {
        DatagramPacket dp = new DatagramPacket(new byte[512], 512);
        s.receive(dp);
        byte[] b = dp.getData();
        // Layout: type in byte 0, name length in byte 3, name from byte 4, then one text length
        // byte and the text. For the name "ann", the text length is at byte 7 and the text starts
        // at byte 8.
        int u = b[3] & 0xff;
        return new String[]{"" + b[0], new String(b, 4, u), new String(b, 5 + u, b[4 + u] & 0xff)};
    }

    /**
     * Reads until a packet of this type whose text starts with prefix, answering hellos on the way
     * as the client does. Returns its username, its text, and the texts read before it.
     */
    static String[] await(DatagramSocket s, int type, String prefix) throws IOException
    {
        String before = "";
        long end = System.currentTimeMillis() + 15000;
        while(true)
        {
            // hellos keep coming, so the whole wait is bounded, not each receive
            s.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
            String[] p = next(s);
            // An empty prefix matches any text of that type.
            if(p[0].equals("" + type) && p[2].startsWith(prefix))
                return new String[]{p[1], p[2], before};
            // Answered as the client does, or the server drops this user.
            if(p[0].equals("4"))
                send(s, 4, "", "");
            // Skipped texts are kept so the caller can check what came first.
            before += p[2] + "\n";
        }
    }
}
