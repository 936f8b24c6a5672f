/*
 * Runs every score test against one server and one emulator started for the whole class. The
 * start-up log-in must finish first, and before each test the submitter must be idle and the
 * status cleared, so each wait sees only its own result.
 */
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScoresTest {

    static StandInServer server;
    static MainCanvas canvas;
    static ScoreSubmitter submitter;

    @BeforeClass
    public static void start() throws Exception {
        // The server starts before the emulator so the log-in at start-up succeeds.
        server = new StandInServer(Emulator.PORT);
        canvas = Emulator.start();
        submitter = GameApp.instance.scoreSubmitter;
        Emulator.waitFor("the log-in at start", () -> "logged in".equals(canvas.status));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void idle() throws Exception {
        Emulator.waitFor("the last reply", () -> !submitter.busy);
        canvas.status = "";
    }

    private static void submit(String name, String score) throws Exception {
        // Status is cleared before submitting so "done" can only come from this submission's
        // table.
        canvas.status = "";
        canvas.name.setString(name);
        canvas.score.setString(score);
        Emulator.command(canvas.submit);
        Emulator.waitFor("the table", () -> "done".equals(canvas.status));
    }

    @Test
    public void logInStoresSessionAndTokenInTheAuthRecord() throws Exception {
        int sessions = server.tokens.size();
        Emulator.command(canvas.login);
        Emulator.waitFor("logged in", () -> "logged in".equals(canvas.status));
        // The auth record holds "userId:session:token". The session is one more than the tokens
        // the server had issued before, and it is the key to the token.
        String[] auth = GameApp.loadRecord("auth").split(":");
        assertEquals(String.valueOf(sessions + 1), auth[1]);
        assertEquals(server.tokens.get(sessions + 1), auth[2]);
        // A log-in message is type 0 with the game key and the device name from
        // microedition.platform.
        assertTrue(server.received.contains("0 game-key MicroEmulator-2.0"));
    }

    @Test
    public void submitListsTheTableBestFirst() throws Exception {
        submit("alice", "50");
        submit("bob", "70");
        PendingEntry[] table = canvas.scores;
        int alice = -1;
        int bob = -1;
        for (int i = 0; i < table.length; i++) {
            // Each entry is at least the next one's value, so bob's 70 must sit above alice's 50.
            assertTrue(i == 0 || table[i - 1].value >= table[i].value);
            alice = "alice".equals(table[i].name) ? i : alice;
            bob = "bob".equals(table[i].name) ? i : bob;
        }
        assertTrue(bob >= 0 && bob < alice);
    }

    @Test
    public void keptScoresGoOneAtATimeAfterTheNextTable() throws Exception {
        ScoreSubmitter.queuePending(30, "kept1");
        ScoreSubmitter.queuePending(20, "kept2");
        submit("carol", "40");
        // Kept scores go out one per reply after carol's table, in the order they were queued, so
        // they are the two messages right after hers. The pending record then reads back null.
        Emulator.waitFor("the kept scores", () -> server.received.contains("1 kept2 20") && !submitter.busy);
        int carol = server.received.indexOf("1 carol 40");
        assertEquals(carol + 1, server.received.indexOf("1 kept1 30"));
        assertEquals(carol + 2, server.received.indexOf("1 kept2 20"));
        assertNull(GameApp.loadRecord("pending"));
        assertEquals("done", canvas.status);
    }

    @Test
    public void serverDownGivesNoConnectionKeepsKeptScoresAndAnotherCodeGivesError() throws Exception {
        String url = submitter.serverUrl;
        // Opening and closing a socket yields a port with nothing listening, which gives "no
        // connection".
        try (ServerSocket free = new ServerSocket(0)) {
            submitter.serverUrl = "http://localhost:" + free.getLocalPort() + "/scores";
        }
        try {
            ScoreSubmitter.queuePending(25, "kept3");
            submitter.resumePending();
            Emulator.waitFor("no connection", () -> "no connection".equals(canvas.status));
            // A failed send leaves the kept score in place.
            assertEquals("25:kept3:", GameApp.loadRecord("pending"));
            canvas.status = "";
            submitter.sendAuthRequest((byte) 0);
            Emulator.waitFor("no connection", () -> "no connection".equals(canvas.status));
            // A path the server does not serve returns another HTTP code, shown as "error".
            submitter.serverUrl = url.replace("/scores", "/missing");
            submitter.sendAuthRequest((byte) 0);
            Emulator.waitFor("error", () -> "error".equals(canvas.status));
        } finally {
            submitter.serverUrl = url;
            // Restores the URL and empties pending so later tests start clean.
            GameApp.saveRecord("pending", "");
        }
    }

    @Test
    public void unknownReplyInMode3AsksForTheUserIdAndStoresIt() throws Exception {
        // Forces mode 3 with an unknown reply type -1. The submitter then asks for a user id (type
        // 4 with the auth value) and stores it as field 0 of the auth record.
        submitter.busy = true;
        submitter.mode = 3;
        submitter.onResponse(200, new Packet((byte) -1, null));
        Emulator.waitFor("the user id", () -> "done".equals(canvas.status));
        assertTrue(server.received.contains("4 " + submitter.loadAuth()));
        assertEquals(submitter.userId, Integer.parseInt(GameApp.loadRecord("auth").split(":")[0]));
        assertTrue(submitter.userId >= 100);
    }

    @Test
    public void modes8And9SendTypes3And5AfterLoggingIn() throws Exception {
        submitter.sendAuthRequest((byte) 8);
        Emulator.waitFor("the type 3 table", () -> "done".equals(canvas.status));
        canvas.status = "";
        submitter.sendAuthRequest((byte) 9);
        Emulator.waitFor("the type 5 table", () -> "done".equals(canvas.status));
        // Modes 8 and 9 each log in first, so the last four messages are type 0, 3, 0 and 5.
        int last = server.received.size();
        assertTrue(server.received.get(last - 4).startsWith("0 "));
        assertTrue(server.received.get(last - 3).startsWith("3 "));
        assertTrue(server.received.get(last - 2).startsWith("0 "));
        assertTrue(server.received.get(last - 1).startsWith("5 "));
    }
}
