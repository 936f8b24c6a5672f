/*
 * Runs as one ordered story: the methods run by name, a to d, and share the emulator, canvas and
 * server between them. The program first starts with no server, keeps a score, gets a server and
 * logs in, exits after queued work, then restarts and sends the kept score.
 */
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

// one run of the program: started with its servers down, closed, then started again
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NextStartTest {

    static StandInServer server;
    static MainCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Emulator.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a_serversDownAtStartShowNoConnectionAndFailed() throws Exception {
        // With nothing listening yet, both the start-up log-in and the op-0 list fail.
        Emulator.waitFor("no connection", () -> "no connection".equals(canvas.status));
        SyncCallbacks sync = GameApp.instance.syncCallbacks;
        Emulator.waitFor("failed", () -> sync.lastStatus == 1);
        assertEquals(0, sync.lastOp);
    }

    @Test
    public void b_scoreEnteredWhileLoggedOutIsKept() {
        canvas.name.setString("kept");
        canvas.score.setString("42");
        Emulator.command(canvas.submit);
        // A kept score is stored as "value:name:".
        assertEquals("42:kept:", GameApp.loadRecord("pending"));
    }

    @Test
    public void c_exitRunsAfterTheWorkQueuedBeforeItAndClosesTheProgram() throws Exception {
        server = new StandInServer(Emulator.PORT);
        Emulator.command(canvas.login);
        Emulator.waitFor("logged in", () -> "logged in".equals(canvas.status));
        SyncCallbacks sync = GameApp.instance.syncCallbacks;
        Emulator.command(canvas.sync);
        Emulator.waitFor("the list", () -> sync.cmd != null);
        sync.col = 0;
        Emulator.command(canvas.update);
        // Exit is queued behind the update, so the worker finishes op 2 before stopping. That is
        // why lastOp stays 2 with status 0.
        Emulator.command(canvas.exit);
        GameApp.instance.syncThread.join(10000);
        assertFalse(GameApp.instance.syncThread.isAlive());
        assertEquals(2, sync.lastOp);
        assertEquals(0, sync.lastStatus);
        assertEquals("hooked", ((Object[]) sync.cache.get("r1"))[5]);
        assertNotSame(GameApp.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void d_keptScoreGoesOutAtTheNextStart() throws Exception {
        GameApp first = GameApp.instance;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        assertNotSame(first, GameApp.instance);
        Emulator.waitFor("the kept score", () -> server.received.contains("1 kept 42"));
        Emulator.waitFor("done", () -> "done".equals(Emulator.canvas().status));
        assertNull(GameApp.loadRecord("pending"));
    }
}
