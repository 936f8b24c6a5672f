/*
 * Builds and wires the whole program once, when the MIDlet first starts. It reads numbered
 * settings from a resource into a static table, then creates the request queue, the canvas that
 * stores scores and receives SMS results, the score submitter and the sync thread. The sync thread
 * is primed with op 0, and the sprite frames are scaled before the canvas goes on screen with a
 * repaint timer. Startup ends by logging in or resuming kept scores. Static helpers keep one UTF-8
 * string per named record store, always in record 1.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// the MIDlet: reads the settings and sets every part of the game going
public final class GameApp extends MIDlet {

    public static GameApp instance;
    public static String appId;
    private static Hashtable settings = new Hashtable();

    public ScoreStore scoreStore;
    public ScoreSubmitter scoreSubmitter;
    public SyncCallbacks syncCallbacks;
    public RequestThread syncThread;
    public ImageSet imageSet;
    private RequestQueue requestQueue;
    private Timer timer;

    protected final void startApp() {
        // The platform calls startApp again when a paused MIDlet resumes, so a non-null scoreStore
        // means setup already ran and this call returns early.
        if (scoreStore != null) {
            return;
        }
        // Set first, so that code reached from here through GameApp.instance sees this MIDlet.
        instance = this;
        readSettings();
        appId = getAppProperty("App-Id");
        requestQueue = new RequestQueue();
        final MainCanvas canvas = new MainCanvas();
        scoreStore = canvas;
        MessageCenter.instance = new MessageCenter();
        // Requester ids are positions in MessageCenter's list. The canvas keeps its id so the SMS
        // command can hand it to SmsSender, and the result comes back through onSmsResult.
        canvas.requesterId = MessageCenter.instance.addRequester(canvas);
        scoreSubmitter = new ScoreSubmitter();

        syncCallbacks = new SyncCallbacks();
        // URL, token and client id are all set before start so the thread has them for its first
        // request. The queued op 0 fills the synced rows that SyncTest waits for at start.
        syncThread = new RequestThread(syncCallbacks);
        syncThread.setUrl(getAppProperty("Sync-URL"));
        syncThread.setToken(getAppProperty("Sync-Token"));
        syncThread.setClientId(getAppProperty("Sync-Client-Id"));
        syncThread.start();
        syncThread.enqueue((byte)0, null);

        imageSet = new ImageSet();
        // Frames are built before release(). SpritesTest reads eight frames from image 0, matching
        // the 8 passed here.
        imageSet.load(1);
        // rect 1 of the set is its largest
        imageSet.buildScaledFrames(0, 1, 8, 32768);
        imageSet.release();

        Display.getDisplay(this).setCurrent(canvas);
        timer = new Timer();
        // Repaints from the first moment and then every 200 ms, so status changes made on
        // background threads show without a key press.
        timer.schedule(new TimerTask() {
            public void run() {
                canvas.repaint();
            }
        }, 0L, 200L);

        // loadAuth returning -1 leads to a fresh mode-0 auth request. Otherwise scores kept while
        // logged out are sent on.
        if (scoreSubmitter.configured) {
            if (scoreSubmitter.loadAuth() == -1) {
                scoreSubmitter.sendAuthRequest((byte)0);
            }
            else {
                scoreSubmitter.resumePending();
            }
        }
    }

    protected final void pauseApp() {
    }

    /**
     * Only the timer is stopped here. SyncCallbacks.onStop cancels the sync thread itself before
     * calling this and notifyDestroyed.
     */
    protected final void destroyApp(final boolean unconditional) {
        if (timer != null) {
            timer.cancel();
        }
    }

    public final RequestQueue getRequestQueue() {
        return requestQueue;
    }

    // lines id=value of the resource /settings
    private static void readSettings() {
        // Each line is split at its first '='. The part before it must parse as an Integer key, so
        // a non-numeric key throws and ends reading for the rest of the file. A missing resource
        // also lands in the catch. Lines with no '=', or with '=' first, are skipped.
        try {
            final InputStream in = GameApp.class.getResourceAsStream("/settings");
            final StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // End of stream also flushes the buffer, so a last line without a newline is kept.
                // For example, "3 = abc\r" is trimmed to key 3 and value "abc".
                if (c == '\n' || c == -1) {
                    final String setting = line.toString().trim();
                    final int equals = setting.indexOf('=');
                    if (equals > 0) {
                        settings.put(Integer.valueOf(setting.substring(0, equals).trim()), setting.substring(equals + 1).trim());
                    }
                    line.setLength(0);
                }
                else {
                    // Each byte becomes one char with no UTF-8 decoding.
                    line.append((char)c);
                }
            } while (c != -1);
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Object getSetting(final int id) {
        // Keys were stored as Integer objects, so lookup must wrap the id the same way.
        return settings.get(new Integer(id));
    }

    /**
     * Opening creates the store if it is absent. No records or an empty record 1 both give null.
     */
    public static String loadRecord(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            String value = null;
            if (store.getNumRecords() > 0) {
                final byte[] data = store.getRecord(1);
                if (data != null && data.length > 0) {
                    value = new String(data, "UTF-8");
                }
            }
            store.closeRecordStore();
            return value;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The first save adds record 1, and later saves overwrite it. Saving "" writes an empty
     * record, which loadRecord reads back as null.
     */
    public static void saveRecord(final String name, final String value) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final byte[] data = value.getBytes("UTF-8");
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
