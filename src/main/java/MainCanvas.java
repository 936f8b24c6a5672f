/*
 * Shows the program's state on one screen and turns user commands into work for the other parts.
 * Callbacks from the score submitter (status codes, score tables) and from SMS sending store text
 * or rows and request a repaint. Commands either queue sync ops on the sync thread, start a
 * log-in, or open the entry form, whose own commands submit a score or send an SMS and then return
 * here. paint reads the sync callbacks' selection and cache directly, and draws the sprite through
 * Resources.graphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// the main screen: status, high scores, synced rows and the sprite; its commands and the entry form
public final class MainCanvas extends Canvas implements ScoreStore, Requester, CommandListener {

    /**
     * Indexed by the code passed to setStatus: 0 done, 1 no connection, 2 logged in, 3 error. Any
     * other code throws.
     */
    private static final String[] STATUS = { "done", "no connection", "logged in", "error" };
    /**
     * Indexed by SyncCallbacks.lastStatus when painting.
     */
    private static final String[] SYNC_STATUS = { "ok", "failed", "low memory" };
    /** The heights the sprite is drawn at. */
    private static final int[] SPRITE_HEIGHTS = { 32, 12, 5 };

    public int requesterId;
    public String status = "";
    public String smsStatus = "";
    /**
     * Starts empty so paint draws no score lines until the first table arrives.
     */
    public PendingEntry[] scores = new PendingEntry[0];

    final Command login = new Command("Log in", Command.SCREEN, 1);
    final Command enter = new Command("Enter", Command.SCREEN, 2);
    final Command sync = new Command("Sync", Command.SCREEN, 3);
    final Command refresh = new Command("Refresh", Command.SCREEN, 4);
    final Command update = new Command("Update", Command.SCREEN, 5);
    final Command exit = new Command("Exit", Command.EXIT, 6);
    final Command submit = new Command("Submit", Command.OK, 1);
    final Command sendSms = new Command("Send SMS", Command.SCREEN, 2);
    final Command back = new Command("Back", Command.BACK, 3);

    final Form form = new Form("Entry");
    final TextField name = new TextField("Name", "", 16, TextField.ANY);
    final TextField score = new TextField("Score", "", 9, TextField.NUMERIC);
    final TextField phone = new TextField("Phone", "", 20, TextField.PHONENUMBER);
    final TextField message = new TextField("Message", "", 160, TextField.ANY);

    /**
     * Canvas and form share this listener, so commandAction tells them apart only by which Command
     * object arrived.
     */
    public MainCanvas() {
        addCommand(login);
        addCommand(enter);
        addCommand(sync);
        addCommand(refresh);
        addCommand(update);
        addCommand(exit);
        setCommandListener(this);
        form.append(name);
        form.append(score);
        form.append(phone);
        form.append(message);
        form.addCommand(submit);
        form.addCommand(sendSms);
        form.addCommand(back);
        form.setCommandListener(this);
    }

    public final void setStatus(final int status) {
        this.status = STATUS[status];
        repaint();
    }

    public final String decode(final String code) {
        return GameApp.instance.getAppProperty(code);
    }

    public final String getDeviceName() {
        return System.getProperty("microedition.platform");
    }

    /**
     * boardMode is not used; the latest table simply replaces the one shown.
     */
    public final void storeScores(final PendingEntry[] scores, final int boardMode) {
        this.scores = scores;
        repaint();
    }

    public final void onSmsResult(final int status) {
        smsStatus = status == 1 ? "sent" : "not sent";
        repaint();
    }

    /**
     * Sync ops are bytes queued on the sync thread: 0 lists rows, 1 refreshes and 2 updates the
     * selected row, 4 stops. Because exit is queued too, it runs only after work already waiting
     * (NextStartTest checks this).
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        final GameApp app = GameApp.instance;
        final Display display = Display.getDisplay(app);
        if (command == login) {
            app.scoreSubmitter.sendAuthRequest((byte)0);
        }
        else if (command == enter) {
            display.setCurrent(form);
        }
        else if (command == sync) {
            app.syncThread.enqueue((byte)0, null);
        }
        else if (command == refresh) {
            app.syncThread.enqueue((byte)1, app.syncCallbacks.selectedRow());
        }
        else if (command == update) {
            app.syncThread.enqueue((byte)2, app.syncCallbacks.selectedRow());
        }
        else if (command == exit) {
            app.syncThread.enqueue((byte)4, null);
        }
        else {
            // Only the form's commands reach this branch, and every one of them, Back included,
            // returns to the canvas at the end.
            if (command == submit) {
                final ScoreSubmitter submitter = app.scoreSubmitter;
                // The Score field is numeric but may be empty; parseInt then throws before
                // anything is queued or sent.
                final int value = Integer.parseInt(score.getString());
                // With no saved auth, or a request still in flight, the score is kept in the
                // "pending" record instead. For example, 42 by "kept" is stored as "42:kept:".
                if (submitter.loadAuth() == -1 || submitter.busy) {
                    ScoreSubmitter.queuePending(value, name.getString());
                }
                else {
                    submitter.submitScore(value, name.getString());
                }
            }
            else if (command == sendSms) {
                // The requester id tells SmsSender where to report, which arrives back here as
                // onSmsResult.
                new SmsSender().configure(new Object[] { new Integer(requesterId), phone.getString(), message.getString() });
            }
            display.setCurrent(this);
        }
    }

    /**
     * LEFT and RIGHT move the selected cell with wrap-around. Any key repaints.
     */
    protected final void keyPressed(final int keyCode) {
        final int action = getGameAction(keyCode);
        if (action == LEFT) {
            GameApp.instance.syncCallbacks.moveSelection(-1);
        }
        else if (action == RIGHT) {
            GameApp.instance.syncCallbacks.moveSelection(1);
        }
        repaint();
    }

    protected final void paint(final Graphics g) {
        final int width = getWidth();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0x000000);
        final int line = Font.getDefaultFont().getHeight();
        int y = 0;
        g.drawString("Status: " + status, 0, y, Graphics.TOP | Graphics.LEFT);
        y += line;
        g.drawString("SMS: " + smsStatus, 0, y, Graphics.TOP | Graphics.LEFT);
        y += line;
        for (int i = 0; i < scores.length; ++i) {
            g.drawString((i + 1) + ". " + scores[i].name + " " + scores[i].value, 0, y, Graphics.TOP | Graphics.LEFT);
            y += line;
        }
        final SyncCallbacks sync = GameApp.instance.syncCallbacks;
        if (sync.cmd != null) {
            // Only the grid row at sync.row is drawn, one line per id. A cached row adds slot 1
            // and, when slot 5 is not null, slot 5. For example, the selected r1 with slot 1
            // "Reef" and slot 5 "" prints "> r1 Reef " with a trailing space.
            final Object[] ids = sync.cmd[sync.row];
            for (int i = 0; i < ids.length; ++i) {
                final Object[] row = (Object[])sync.cache.get(ids[i]);
                final String text = row == null ? "" : row[1] + (row[5] == null ? "" : " " + row[5]);
                g.drawString((i == sync.col ? "> " : "  ") + ids[i] + " " + text, 0, y, Graphics.TOP | Graphics.LEFT);
                y += line;
            }
        }
        if (sync.errorMsg != null && sync.errorMsg.length() > 0) {
            g.drawString(sync.errorMsg, 0, y, Graphics.TOP | Graphics.LEFT);
            y += line;
        }
        g.drawString("Sync op " + sync.lastOp + ": " + SYNC_STATUS[sync.lastStatus], 0, y, Graphics.TOP | Graphics.LEFT);
        // drawFrame draws onto Resources.graphics, so it must point at this Graphics before the
        // sprites are drawn.
        Resources.graphics = g;
        // Three sprites are anchored at the bottom right, each 36 px left of the one before.
        // drawFrame picks the smallest frame at least this tall, so heights 32, 12 and 5 draw
        // frames 32, 16 and 5 tall.
        int x = width;
        for (int i = 0; i < SPRITE_HEIGHTS.length; ++i) {
            GameApp.instance.imageSet.drawFrame(0, SPRITE_HEIGHTS[i], x, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            x -= 36;
        }
    }
}
