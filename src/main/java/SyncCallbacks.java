import java.util.Hashtable;

// what the sync worker (RequestThread) reports to: the cached rows and the cell the user selected
public final class SyncCallbacks {

    /** Whether the row sent by the last op 1 or 2 was the selected cached one. */
    public boolean matched;
    /** Rows by their id (slot 0). */
    public Hashtable cache = new Hashtable();
    /** The row ids laid out as the grid the user moves through. */
    public Object[][] cmd;
    public int row;
    public int col;
    public int mode;
    public Object lastValue;
    public String errorMsg;
    public byte lastOp;
    /** 0 ok, 1 failed, 2 low memory. */
    public int lastStatus;

    public final void onResult(final Object[] row, final Object[] result, final String errorMsg, final Object[] offset) {
        for (int i = 0; i < result.length; ++i) {
            final Object[] entry = (Object[])result[i];
            cache.put(entry[0], entry);
        }
        this.cmd = new Object[][] { row };
        this.row = 0;
        if (this.col >= row.length) {
            this.col = 0;
        }
        this.errorMsg = errorMsg;
    }

    public final Object[] selectedRow() {
        if (cmd == null || cmd[row].length == 0) {
            return null;
        }
        return (Object[])cache.get(cmd[row][col]);
    }

    public final void moveSelection(final int step) {
        if (cmd != null && cmd[row].length > 0) {
            col = (col + step + cmd[row].length) % cmd[row].length;
        }
    }

    public final void trimMemory() {
        final Object[] selected = selectedRow();
        cache.clear();
        if (selected != null) {
            cache.put(selected[0], selected);
        }
        System.gc();
    }

    public final void onStop() {
        GameApp.instance.syncThread.cancelAll();
        GameApp.instance.destroyApp(true);
        GameApp.instance.notifyDestroyed();
    }
}
