/*
 * Runs sync ops against one server, after the list at start-up has filled the grid and cache.
 * run() selects an id's column, sets lastOp to -1 as a marker, issues the command and waits until
 * a reply records its op. It then checks the status is ok and returns the cached row. The last two
 * tests build unstarted or separate workers to check queue order and shutdown.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class SyncTest {

    static StandInServer server;
    static MainCanvas canvas;
    static SyncCallbacks sync;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer(Emulator.PORT);
        canvas = Emulator.start();
        sync = GameApp.instance.syncCallbacks;
        Emulator.waitFor("the list at start", () -> sync.cmd != null);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Object[] run(javax.microedition.lcdui.Command command, String id) throws Exception {
        sync.col = Arrays.asList(sync.cmd[0]).indexOf(id);
        sync.lastOp = -1;
        Emulator.command(command);
        Emulator.waitFor("the reply", () -> sync.lastOp != -1);
        assertEquals(0, sync.lastStatus);
        return (Object[]) sync.cache.get(id);
    }

    @Test
    public void syncListsTheRowsAndKeysMoveTheSelection() throws Exception {
        assertArrayEquals(new Object[] { "r1", "r2", "r3" }, sync.cmd[0]);
        // A cached row has six slots, with the id in slot 0.
        assertArrayEquals(new Object[] { "r1", "Reef", "12", "north", "calm", "" }, (Object[]) sync.cache.get("r1"));
        assertEquals("", sync.errorMsg);
        sync.col = 0;
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(1, sync.col);
        // With three ids, RIGHT moves 0 to 1, and LEFT twice goes 1 to 0, then wraps to 2.
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(2, sync.col);
    }

    @Test
    public void refreshMergesTheServerRowAndBlankSlotsKeepTheCachedValues() throws Exception {
        ((Object[]) sync.cache.get("r2"))[4] = "cached";
        // The server renames r2, and the merged row keeps the cached slot 4.
        server.rows.get("r2")[1] = "Bay 2";
        Object[] row = run(canvas.refresh, "r2");
        assertEquals(1, sync.lastOp);
        assertArrayEquals(new Object[] { "r2", "Bay 2", null, "south", "cached", null }, row);
    }

    @Test
    public void updateWritesTheReplyIntoSlot5AndNotClearsIt() throws Exception {
        assertEquals("hooked", run(canvas.update, "r1")[5]);
        assertEquals(2, sync.lastOp);
        ((Object[]) sync.cache.get("r3"))[5] = "old";
        // A blank slot 5 from the server turns the cached "old" into null.
        server.rows.get("r3")[5] = "";
        assertNull(run(canvas.update, "r3")[5]);
    }

    @Test
    public void missingRowForRefreshOrUpdateRecordsFailure() throws Exception {
        for (byte op = 1; op <= 2; op++) {
            sync.lastStatus = 0;
            // A null row for op 1 or 2 ends with lastStatus 1.
            GameApp.instance.syncThread.enqueue(op, null);
            Emulator.waitFor("the failure", () -> sync.lastStatus == 1);
        }
    }

    @Test
    public void listGoesAheadOfWaitingWork() {
        // Never started, so the queue can be read as it was built: op 0, queued last, is placed
        // ahead of ops 1 and 2.
        RequestThread worker = new RequestThread(new SyncCallbacks());
        worker.enqueue((byte) 1, new Object[6]);
        worker.enqueue((byte) 2, new Object[6]);
        worker.enqueue((byte) 0, null);
        byte[] order = new byte[3];
        for (int i = 0; i < 3; i++) {
            order[i] = (Byte) ((Object[]) worker.queue.elementAt(i))[0];
        }
        assertArrayEquals(new byte[] { 0, 1, 2 }, order);
    }

    @Test
    public void cancelAllEndsTheWorker() throws Exception {
        RequestThread worker = new RequestThread(new SyncCallbacks());
        worker.start();
        worker.cancelAll();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
