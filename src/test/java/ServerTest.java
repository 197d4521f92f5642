/*
 * Checks the UDP chat server's protocol by playing each user with a plain socket from `Users`,
 * against one server on a free port shared by all tests. Packets are built with `makeByteArray`
 * and read back as type, username and text. `Users.await` skips other packets and answers hellos,
 * so each check only waits for the line it names within 15 seconds. Every test joins under fresh
 * names because users from earlier tests may still be logged in.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest
{
    @BeforeAll
    static void startServer() throws Exception
    {
        Users.startServer("pullthelever");
    }

    @Test
    void joinIsToldToEveryoneAndASecondLoginIsRefused() throws Exception
    {
        DatagramSocket ann = Users.join("ann");
        DatagramSocket bob = Users.join("bob");
        Users.await(ann, 3, "User bob has just joined the chat.");

        // A second join from an address already logged in brings a notice, then a blank type-1
        // packet.
        Users.send(bob, 1, "bob", "");
        Users.await(bob, 3, "You are already logged in.");
        Users.await(bob, 1, "");

        DatagramSocket other = Users.socket();
        Users.send(other, 1, "ann", "");
        Users.await(other, 3, "Username ann is taken already.");
    }

    @Test
    void messagesGoToAllAndWhispersToOne() throws Exception
    {
        DatagramSocket cat = Users.join("cat");
        DatagramSocket dan = Users.join("dan");

        Users.send(cat, 3, "", "hello all");
        assertEquals("cat", Users.await(dan, 3, "hello all")[0]);
        // The sender also gets its own broadcast back.
        assertEquals("cat", Users.await(cat, 3, "hello all")[0]);

        Users.send(dan, 3, "cat", "psst");
        assertEquals("dan", Users.await(cat, 3, "<whispered> psst")[0]);
        // Both sides of a whisper: the target sees "<whispered>" and the sender sees the target's
        // name in angle brackets.
        assertEquals("dan", Users.await(dan, 3, "<cat> psst")[0]);

        Users.send(dan, 3, "nobody", "psst");
        Users.await(dan, 3, "That user (nobody) does not exist, so you can't whisper to them.");
    }

    @Test
    void longNamesAndMessagesArriveWholeOrCutToTheLengthByte() throws Exception
    {
        String name = "n".repeat(130);
        String text = "m".repeat(200);
        DatagramSocket mae = Users.join("mae");
        DatagramSocket longName = Users.join(name);

        Users.send(mae, 3, name, text);
        assertEquals("mae", Users.await(longName, 3, "<whispered> " + text)[0]);
        // The sender's copy "<" + 130 n's + "> " + 200 m's is 333 characters, cut to 255, the most
        // that one length byte can state; the target's "<whispered> " plus 200 m's is 212
        // characters and arrives whole.
        assertEquals(("<" + name + "> " + text).substring(0, 255), Users.await(mae, 3, "<" + name + "> ")[1]);
    }

    @Test
    void theKickStringThrowsTheTargetOut() throws Exception
    {
        DatagramSocket eve = Users.join("eve");
        DatagramSocket fay = Users.join("fay");

        // Whispering the kick string throws the target out with a type-2 packet, then tells the
        // kicker and announces the leave.
        Users.send(eve, 3, "fay", "pullthelever");
        Users.await(fay, 2, "");
        Users.await(eve, 3, "You kicked fay off!  Good for you!");
        Users.await(eve, 3, "User fay has just left the chat.");
    }

    @Test
    void commandsAnswerTheSenderOrTellEveryone() throws Exception
    {
        DatagramSocket gus = Users.join("gus");
        DatagramSocket hal = Users.join("hal");

        Users.send(gus, 3, "", "-users");
        String users = Users.await(gus, 3, "Users logged in: ")[1];
        assertTrue(users.contains("gus") && users.contains("hal") && users.endsWith("."), users);
        Users.send(gus, 3, "", "-clear");
        Users.await(gus, 3, "CLearALLNow");

        Users.send(gus, 3, "", "laugh");
        // Index 2 holds the texts hal read before the laugh line, so the `assertFalse` below shows
        // the `-users` and `-clear` replies reached only `gus`.
        String before = Users.await(hal, 3, "gus laughs out loud.  Hysterically.")[2];
        Users.send(gus, 3, "", "action: waves");
        Users.await(hal, 3, "gus waves");
        assertFalse(before.contains("Users logged in") || before.contains("CLearALLNow"), before);
    }

    @Test
    void leaveIsToldToOthersAndFreesTheName() throws Exception
    {
        DatagramSocket ivy = Users.join("ivy");
        DatagramSocket jay = Users.join("jay");

        Users.send(jay, 2, "", "");
        Users.await(ivy, 3, "User jay has just left the chat.");
        // Succeeds only if the name was freed; `Users.join` waits for the joined line, so a
        // refusal would time out.
        Users.join("jay");
    }

    @Test
    void aMessageFromAnAddressNotLoggedInIsIgnored() throws Exception
    {
        DatagramSocket kim = Users.join("kim");

        Users.send(Users.socket(), 1, "", "");
        Users.send(Users.socket(), 3, "", "ghost");
        Users.send(kim, 3, "", "after the ghost");
        // Neither stranger packet led to a broadcast: nothing read before kim's own message
        // contains "ghost".
        assertFalse(Users.await(kim, 3, "after the ghost")[2].contains("ghost"));
    }

    @Test
    void aUserThatAnswersNoHelloIsDropped() throws Exception
    {
        DatagramSocket quiet = Users.join("quiet");
        DatagramSocket lou = Users.join("lou");

        // `quiet` answers no hellos while `lou` answers through `await`, so only `quiet` is
        // removed.
        Users.await(lou, 3, "Removed quiet from the chat.");
        String types = "";
        String[] p;
        // Reads `quiet`'s backlog up to its type-2 packet, expecting the text "killed" and at
        // least one type-4 hello among the types read before it.
        do
        {
            p = Users.next(quiet);
            types += p[0];
        } while(!p[0].equals("2"));
        assertEquals("killed", p[2]);
        assertTrue(types.contains("4"), types);
    }
}
