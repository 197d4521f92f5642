/*
 * Drives the chat client's AWT window against a live server, both started once through their main
 * methods and shared by every test. Tests change the window's fields directly, then push action
 * and key events through `post`, which runs them on the event thread and waits, so the listeners
 * have finished before the asserts run. Server replies arrive on their own, so `until` polls for
 * up to 15 seconds for them to show. Tests that join end by leaving, which returns the shared
 * window to its logged-out state for the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs under Xvfb: the client's window against the real server, started as their main methods do. */
class ClientTest
{
    static ChatClient gui;

    @BeforeAll
    static void startBoth() throws Exception
    {
        // Binds the server to a free loopback port kept in `Users.port`, with "pullthelever" as
        // the kick string that `ServerTest` relies on.
        Users.startServer("pullthelever");
        Client.main(new String[]{"0.0"});
        // Picks the first open frame that is a `ChatClient`; `get()` throws if `Client.main`
        // opened none.
        gui = (ChatClient)Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ChatClient).findFirst().get();
        // the window's first focus arrives a moment after it is shown
        until(gui::isFocused);
    }

    static void until(BooleanSupplier condition) throws InterruptedException
    {
        // One deadline for the whole wait, checked every 20 ms; when it passes, the assert fails
        // the test instead of looping forever.
        long end = System.currentTimeMillis() + 15000;
        while(!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Hands the event to the event thread, through the listeners the window registered. */
    static void post(Object source, AWTEvent event) throws Exception
    {
        // `invokeAndWait` blocks until the listeners have run. `MenuComponent` is not a
        // `Component`, so menu items need their own cast; any other source type throws
        // `ClassCastException`.
        EventQueue.invokeAndWait(() -> {
            if(source instanceof Component)
                ((Component)source).dispatchEvent(event);
            else
                ((MenuComponent)source).dispatchEvent(event);
        });
    }

    static void click(Object source) throws Exception
    {
        post(source, new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    static void join(String machinePort, String name) throws Exception
    {
        gui.MachinePort.setText(machinePort);
        gui.Username.setText(name);
        click(gui.JoinChatButton);
    }

    static boolean chatting()
    {
        return gui.SendMessageButton.isEnabled() && gui.LeaveChatButton.isEnabled()
            && gui.Message.isEnabled() && gui.Private.isEnabled() && !gui.JoinChatButton.isEnabled();
    }

    static boolean chatControlsOff()
    {
        return !(gui.SendMessageButton.isEnabled() || gui.LeaveChatButton.isEnabled()
            || gui.Message.isEnabled() || gui.Private.isEnabled() || gui.resendButton.isEnabled());
    }

    static boolean joinFieldsEnabled()
    {
        return gui.MachinePort.isEnabled() && gui.Username.isEnabled() && gui.JoinChatButton.isEnabled();
    }

    /** Sends a packet to the client's socket, as the server would. */
    static void toClient(int type, String name, String text) throws Exception
    {
        // Lays out the packet with the same `makeByteArray` the server uses and sends it straight
        // to the client's socket, so the client need not have joined.
        byte[] b = new Timeout(null).makeByteArray(type, name, text);
        Users.socket().send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Client.socket.getLocalPort()));
    }

    static Dialog showing(Class<? extends Dialog> type) throws Exception
    {
        // Waits until a dialog of that type shows, then returns the first such window.
        until(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return (Dialog)Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get();
    }

    @Test
    void badJoinInputIsRefused() throws Exception
    {
        // Three bad inputs: a blank name, a port with no colon, and a port that is not a number;
        // each must leave the window logged out.
        for(String[] input : new String[][]{{"localhost:" + Users.port, " "}, {"localhost" + Users.port, "ned"}, {"localhost:port", "ned"}})
        {
            join(input[0], input[1]);
            assertTrue(joinFieldsEnabled(), input[0] + " " + input[1]);
            assertTrue(chatControlsOff());
        }
    }

    @Test
    void joinChatAndLeaveChat() throws Exception
    {
        DatagramSocket olga = Users.join("olga");
        join("localhost:" + Users.port, "pat");
        assertTrue(chatting());
        Users.await(olga, 3, "User pat has just joined the chat.");

        click(gui.LeaveChatButton);
        Users.await(olga, 3, "User pat has just left the chat.");
        assertTrue(joinFieldsEnabled());
        assertTrue(chatControlsOff());
    }

    @Test
    void aTakenNameGivesTheJoinFieldsBackAtOnce() throws Exception
    {
        Users.join("una");
        long start = System.currentTimeMillis();
        join("localhost:" + Users.port, "una");
        // The refusal must come back within 2 seconds, not after a long wait.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertTrue(joinFieldsEnabled());
        assertTrue(chatControlsOff());
        assertTrue(gui.SendText.getText().contains("\nUsername una is taken already."));
    }

    @Test
    void sendEnterPrivateAndResend() throws Exception
    {
        DatagramSocket rita = Users.join("rita");
        join("localhost:" + Users.port, "sam");

        gui.Message.setText("by button");
        click(gui.SendMessageButton);
        until(() -> gui.SendText.getText().contains("\nsam:  by button"));

        gui.Message.setText("by enter");
        post(gui.Message, new KeyEvent(gui.Message, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        until(() -> gui.SendText.getText().contains("\nsam:  by enter"));

        // 250 characters go through, while the 256-character text is held back: the click returns
        // with the field still holding all 256 characters.
        gui.Message.setText("a".repeat(250));
        click(gui.SendMessageButton);
        until(() -> gui.SendText.getText().contains("\nsam:  " + "a".repeat(250)));
        gui.Message.setText("b".repeat(256));
        click(gui.SendMessageButton);
        assertEquals(256, gui.Message.getText().length());

        gui.Private.setText("rita");
        gui.Message.setText("psst");
        click(gui.SendMessageButton);
        assertEquals("sam", Users.await(rita, 3, "<whispered> psst")[0]);

        // The resent text must start with "psst" itself, so a copy that arrived with the
        // "<whispered> " prefix would not end this wait.
        click(gui.resendButton);
        assertEquals("sam", Users.await(rita, 3, "psst")[0]);
        click(gui.LeaveChatButton);
    }

    @Test
    void theDecoderShowsWhatArrives() throws Exception
    {
        // Text after the "r*T" prefix goes to `randomText`, with '~' shown as a line break;
        // "CLearALLNow" empties the chat area.
        toClient(3, "", "r*Tfirst~second");
        until(() -> gui.randomText.getText().equals("first\nsecond"));
        toClient(3, "", "CLearALLNow");
        until(() -> gui.SendText.getText().isEmpty());

        toClient(2, "", "");
        // An exact match works because the area was emptied just before; an empty type-2 packet
        // means a kick, and "killed" (checked below) also replaces the area and logs the client
        // out.
        until(() -> gui.SendText.getText().equals("\n\nYou've been kicked off!  Too bad for you!"));
        toClient(2, "", "killed");
        until(() -> gui.SendText.getText().equals("Due to packet loss, you were logged out, just log back in."));
        assertTrue(joinFieldsEnabled());
    }

    @Test
    void helloIsAnsweredSoTheClientStaysLoggedIn() throws Exception
    {
        join("localhost:" + Users.port, "tia");
        // `mute`'s socket is never read again, so it answers no hellos; the server drops it, while
        // `tia` can still send afterwards, which shows the client answered its own hellos.
        Users.join("mute");
        until(() -> gui.SendText.getText().contains("Removed mute from the chat."));

        gui.Message.setText("still here");
        click(gui.SendMessageButton);
        until(() -> gui.SendText.getText().contains("\ntia:  still here"));
        assertTrue(chatting());
        click(gui.LeaveChatButton);
    }

    @Test
    void saveLogWritesTheChatAreaToTheRememberedFile() throws Exception
    {
        // Each save must make the file equal the whole chat area, so after the second save the
        // file holds the area once, not the old text plus the new.
        gui.logFile = File.createTempFile("chat", ".log");
        gui.logFile.deleteOnExit();
        toClient(3, "", "first line");
        until(() -> gui.SendText.getText().endsWith("first line"));
        click(gui.saveMenuItem);
        assertEquals(gui.SendText.getText(), Files.readString(gui.logFile.toPath()));

        toClient(3, "", "another line");
        until(() -> gui.SendText.getText().endsWith("another line"));
        click(gui.saveMenuItem);
        assertEquals(gui.SendText.getText(), Files.readString(gui.logFile.toPath()));
    }

    static void select(TextField field, int start, int end) throws Exception
    {
        // The wait makes sure focus has moved to the field before the selection is set, since the
        // edit items below are expected to act on that field.
        field.requestFocus();
        until(() -> gui.getMostRecentFocusOwner() == field);
        field.select(start, end);
    }

    @Test
    void cutCopyAndPasteMoveTextBetweenTheFields() throws Exception
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        join("localhost:" + Users.port, "vic");
        gui.Message.setText("hello world");

        // Characters 6 to 11 of "hello world" are "world"; cut removes them, leaving "hello ".
        select(gui.Message, 6, 11);
        click(gui.cutMenuItem);
        assertEquals("hello ", gui.Message.getText());
        assertEquals("world", clipboard.getData(DataFlavor.stringFlavor));

        // An empty selection at 0 in the empty `Private` field, so paste inserts "world" as the
        // whole text.
        select(gui.Private, 0, 0);
        click(gui.pasteMenuItem);
        assertEquals("world", gui.Private.getText());

        select(gui.Message, 0, 5);
        click(gui.copyMenuItem);
        assertEquals("hello ", gui.Message.getText());
        assertEquals("hello", clipboard.getData(DataFlavor.stringFlavor));

        // Emptied so that later sends do not whisper to "world" or carry leftover text.
        gui.Message.setText("");
        gui.Private.setText("");
        click(gui.LeaveChatButton);
    }

    @Test
    void dialogsOpenAndCloseWithoutEndingTheProgram() throws Exception
    {
        // Posted with `invokeLater` so the test thread is not held while the listener runs; with
        // `invokeAndWait`, a listener that blocks while its dialog is open would not return until
        // the dialog closed.
        EventQueue.invokeLater(() -> gui.aboutMenuItem.dispatchEvent(new ActionEvent(gui.aboutMenuItem, ActionEvent.ACTION_PERFORMED, "")));
        Dialog about = showing(AboutDialog.class);
        click(((AboutDialog)about).okButton);
        until(() -> !about.isDisplayable());

        EventQueue.invokeLater(() -> gui.commandHelp.dispatchEvent(new ActionEvent(gui.commandHelp, ActionEvent.ACTION_PERFORMED, "")));
        Dialog commands = showing(Commands.class);
        click(((Commands)commands).BackButton);
        until(() -> !commands.isDisplayable());

        // A window-closing event brings up the quit dialog; answering no must close only that
        // dialog and keep the main window showing.
        EventQueue.invokeLater(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));
        Dialog quit = showing(QuitDialog.class);
        click(((QuitDialog)quit).noButton);
        until(() -> !quit.isDisplayable());
        assertTrue(gui.isShowing());
    }
}
