/*
 * Client for a high-score server: it builds request Packets, hands them to the app's request queue
 * with itself as listener, and moves through the states kept in mode as replies arrive through
 * onResponse. Login data (user id, session id, token, player name) and scores that could not be
 * sent are kept as colon-separated text in the app records "auth" and "pending". busy marks one
 * request in flight, and a reply that arrives while busy is false is dropped, so every request
 * sets busy before it is sent. Results reach the host through scoreStore.setStatus, with 0 after
 * success and 3 after an error.
 */
import javax.microedition.io.HttpConnection;

// high score server logic
public final class ScoreSubmitter extends NetworkTask implements ResponseListener, Runnable {

    /**
     * Normalised by the constructor, which adds a scheme if it is missing and adjusts the trailing
     * slash; null when unset or blank.
     */
    public String serverUrl;
    public String gameKey;
    public boolean busy;
    /**
     * True only when both the server URL and the game key are present.
     */
    public boolean configured;

    public int userId;
    /**
     * -1 means no session yet; loadAuth fills it from the stored record.
     */
    private int sessionId;
    private String authToken;
    public String playerName;
    private PendingEntry pendingEntry;
    private String pendingName;
    private int pendingScore;
    private int pendingLevel;
    private String pendingExtra;
    private String scoreParam;

    public ScoreSubmitter() {
        userId = -1;
        sessionId = -1;
        gameKey = null;
        busy = false;
        pendingName = null;
        String urlSetting;
        if ((urlSetting = (String)GameApp.getSetting(5)) != null) {
            serverUrl = GameApp.instance.scoreStore.decode(urlSetting);
        }
        if (serverUrl != null && serverUrl.trim().length() == 0) {
            serverUrl = null;
        }
        if (serverUrl != null) {
            if (serverUrl.indexOf("://") == -1) {
                serverUrl = "http://" + serverUrl;
            }
            String path;
            // Without a slash after the host, a trailing one is added; otherwise a trailing slash
            // is removed unless it is the only slash in the path, so a bare host keeps it.
            if ((path = serverUrl.substring(7, serverUrl.length())).indexOf("/") == -1) {
                serverUrl = serverUrl + "/";
            } else if (path.indexOf("/") != path.length() - 1 && path.charAt(path.length() - 1) == '/') {
                serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }
        }
        String keySetting;
        if ((keySetting = (String)GameApp.getSetting(8)) != null) {
            gameKey = GameApp.instance.scoreStore.decode(keySetting);
        }
        if ("".equals(gameKey)) {
            gameKey = null;
        }
        configured = (gameKey != null && serverUrl != null);
        mode = 0;
    }

    public final void run() {
    }

    /**
     * Polls busy with waits of up to 200 ms, at most 100 rounds (about 20 seconds); an interrupt
     * is printed and does not count as a round.
     */
    public final synchronized void waitForReply() {
        int i = 100;
        while (busy && i > 0) {
            try {
                wait(200L);
                --i;
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void submitScore(final int score, final String name) {
        this.pendingName = name;
        final int session = this.loadAuth();
        final Packet request;
        // Without a stored session the queue is still called, with a null request.
        if (session == -1) {
            request = null;
        }
        else {
            if (this.scoreParam == null) {
                this.scoreParam = GameApp.instance.scoreStore.decode("High-Scores-Param");
            }
            if (this.scoreParam == null) {
                this.scoreParam = "";
            }
            // Fields: game key, name, session, player name, score, a check string that joins
            // session, score and player name (session 42, score 1500 and player p give 421500p),
            // the score parameter and 10.
            request = new Packet((byte)1, new Object[] { this.gameKey, name, new Integer(session), this.playerName, new Integer(score), session + "" + score + this.playerName, this.scoreParam, new Integer(10) });
        }
        this.busy = true;
        this.mode = 1;
        GameApp.instance.getRequestQueue().send(this.serverUrl, this, request);
    }

    public final void sendAuthRequest(final byte requestMode) {
        final Packet request = new Packet((byte)0, new Object[] { this.gameKey, GameApp.instance.scoreStore.getDeviceName() });
        this.busy = true;
        this.mode = requestMode;
        GameApp.instance.getRequestQueue().send(this.serverUrl, this, request);
    }

    public final void resumePending() {
        if (!hasPendingEntry()) {
            notifyDone();
            return;
        }
        this.submitScore(this.pendingEntry.value, this.pendingEntry.name);
    }

    public static void notifyDone() {
        GameApp.instance.scoreStore.setStatus(0);
    }

    public static void notifyError() {
        GameApp.instance.scoreStore.setStatus(3);
    }

    public final boolean hasPendingEntry() {
        if (this.pendingEntry != null) {
            return true;
        }
        String value;
        if ((value = GameApp.loadRecord("pending")) == null) {
            return false;
        }
        // Pops the first score:name: entry into pendingEntry and writes the rest back; e.g.
        // 100:a:200:b: yields (a, 100) and leaves 200:b: stored.
        final int score = Integer.parseInt(value.substring(0, value.indexOf(":")));
        value = value.substring(value.indexOf(":") + 1);
        final String name = value.substring(0, value.indexOf(":"));
        value = value.substring(value.indexOf(":") + 1);
        GameApp.saveRecord("pending", value);
        this.pendingEntry = new PendingEntry(name, score);
        return true;
    }

    public static void queuePending(final int score, final String name) {
        String queued = GameApp.loadRecord("pending");
        // Entries are appended as score:name:, so a name must not contain a colon if
        // hasPendingEntry is to read it back.
        final String entry = score + ":" + name + ":";
        if (queued == null) {
            queued = "";
        }
        GameApp.saveRecord("pending", queued + entry);
    }

    public final int loadAuth() {
        // A cached session is returned without reading the record again.
        if (sessionId != -1) {
            return sessionId;
        }
        try {
            String value;
            if ((value = GameApp.loadRecord("auth")) == null) {
                return sessionId;
            }
            if (value.indexOf(":") < 0) {
                return sessionId;
            }
            try {
                // The record is userId:sessionId:token:playerName, as saveAuth writes it; an empty
                // field keeps the current value, and the last field runs to the end, so it may
                // hold colons.
                String part = value.substring(0, value.indexOf(":"));
                if (!part.equals("")) {
                    this.userId = Integer.parseInt(part);
                }
                value = value.substring(value.indexOf(":") + 1);
                part = value.substring(0, value.indexOf(":"));
                if (!part.equals("")) {
                    this.sessionId = Integer.parseInt(part);
                }
                value = value.substring(value.indexOf(":") + 1);
                part = value.substring(0, value.indexOf(":"));
                if (!part.equals("")) {
                    this.authToken = part;
                }
                value = value.substring(value.indexOf(":") + 1);
                if (!value.equals("")) {
                    this.playerName = value;
                }
                return sessionId;
            }
            catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        catch (Throwable t) {
            System.out.println("Caught!");
            t.printStackTrace();
        }
        return sessionId;
    }

    private void saveAuth() {
        GameApp.saveRecord("auth", userId + ":" + sessionId + ":" + authToken + ":" + (playerName == null ? "" : playerName));
    }

    public final void onResponse(final int status, final Packet response) {
        // Ignores replies when no request is marked in flight.
        if (!this.busy) {
            return;
        }
        this.busy = false;
        // A failed exchange puts the entry being sent back into the pending record, so a later
        // resumePending can retry it.
        if (status != HttpConnection.HTTP_OK && this.pendingEntry != null) {
            queuePending(this.pendingEntry.value, this.pendingEntry.name);
            this.pendingEntry = null;
        }
        // Status 1 is passed to the host as status 1 and resets mode without parsing a reply.
        if (status == 1) {
            GameApp.instance.scoreStore.setStatus(1);
            this.mode = 0;
            return;
        }
        if (status != HttpConnection.HTTP_OK) {
            GameApp.instance.scoreStore.setStatus(3);
            this.mode = 0;
            return;
        }
        handleResponse(response);
    }

    private void handleResponse(final Packet response) {
        switch (response.type) {
            // Type -1 is a rejection; only in mode 3 does it lead to a follow-up type 4 request
            // carrying the game key and session, and busy is set again before that request is
            // sent.
            case -1: {
                if (this.mode == 3) {
                    this.busy = true;
                    final Packet request = new Packet();
                    request.type = 4;
                    request.args = new Object[] { this.gameKey, new Integer(this.loadAuth()) };
                    GameApp.instance.getRequestQueue().send(this.serverUrl, this, request);
                    return;
                }
                this.mode = 0;
                notifyError();
                return;
            }
            case 0: {
                // An auth reply stores the new session and token, then continues whatever request
                // mode was waiting on it.
                this.sessionId = (int)response.args[0];
                this.authToken = (String)response.args[1];
                this.saveAuth();
                if (this.mode == 4) {
                    // playerName is saved around loadAuth because reading the record can overwrite
                    // it; loadAuth returns the session just stored unless that is -1, in which
                    // case another auth request is sent in mode 4.
                    final String name = this.playerName;
                    final int session = this.loadAuth();
                    this.playerName = name;
                    this.userId = 1;
                    if (session < 0) {
                        this.sendAuthRequest((byte)4);
                        return;
                    }
                    GameApp.instance.scoreStore.setStatus(0);
                    return;
                }
                else if (this.mode == 8) {
                    final String name = this.pendingName;
                    final int score = this.pendingScore;
                    final int level = this.pendingLevel;
                    if (this.loadAuth() < 0) {
                        this.pendingName = name;
                        this.pendingScore = score;
                        this.pendingLevel = level;
                        this.sendAuthRequest((byte)8);
                        return;
                    }
                    this.busy = true;
                    final Packet request = new Packet((byte)3, new Object[] { this.gameKey, name, new Integer(score), this.scoreParam, new Integer(this.sessionId), new Integer(level) });
                    // Mode 6 marks the follow-up score request as in flight.
                    this.mode = 6;
                    GameApp.instance.getRequestQueue().send(this.serverUrl, this, request);
                    return;
                }
                else if (this.mode == 9) {
                    final String name = this.pendingName;
                    final int score = this.pendingScore;
                    final String extra = this.pendingExtra;
                    if (this.loadAuth() < 0) {
                        this.pendingName = name;
                        this.pendingScore = score;
                        this.pendingExtra = extra;
                        this.sendAuthRequest((byte)9);
                        return;
                    }
                    this.busy = true;
                    final Packet request = new Packet((byte)5, new Object[] { this.gameKey, name, new Integer(score), extra, new Integer(this.sessionId) });
                    this.mode = 6;
                    GameApp.instance.getRequestQueue().send(this.serverUrl, this, request);
                    return;
                }
                else {
                    // Auth replies in any other mode end with host status 2.
                    this.mode = 0;
                    GameApp.instance.scoreStore.setStatus(2);
                    return;
                }
            }
            case 1: {
                final Object[] data = (Object[])response.args[0];
                final int boardMode = (int)data[0];
                // Data holds the board mode, a row count, then rows of three; the count is clamped
                // to the complete rows present, e.g. 9 elements with a count of 5 give min(5, 7/3
                // = 2) = 2 rows.
                final int count = Math.max(0, Math.min((int)data[1], (data.length - 2) / 3));
                final PendingEntry[] entries = new PendingEntry[count];
                final int end = count * 3 + 2;
                int i = 2;
                int index = 0;
                while (i < end) {
                    // the first column of each row is read but not used
                    ((Integer)data[i]).intValue();
                    entries[index] = new PendingEntry((String)data[i + 1], (int)data[i + 2]);
                    i += 3;
                    ++index;
                }
                GameApp.instance.scoreStore.storeScores(entries, boardMode);
                this.pendingName = null;
                this.pendingEntry = null;
                this.mode = 0;
                // After a board is stored, the next queued entry, if any, is submitted, so queued
                // scores go out one per reply.
                this.resumePending();
                return;
            }
            case 2: {
                if (this.mode == 3) {
                    // In mode 3 a type 2 reply carries the user id, which is saved with the rest
                    // of the auth record.
                    this.userId = (int)response.args[0];
                    this.saveAuth();
                    this.mode = 0;
                    notifyDone();
                    return;
                }
                this.mode = 0;
                notifyError();
                break;
            }
            // Unknown reply types leave mode unchanged, with busy already cleared.
            default: {
                break;
            }
        }
    }

}
