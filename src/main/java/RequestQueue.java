/*
 * Posts score-server requests over HTTP strictly in arrival order on one worker thread, started by
 * the constructor. send appends an entry (URL, listener, packet) and wakes the worker. The worker
 * takes entries from the front, posts each outside the lock, and reports an HTTP status and
 * decoded reply to that entry's listener.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// sends the score server's requests one at a time, in order, on one background thread
public final class RequestQueue implements Runnable {

    private static final String ENCODING = "UTF-8";

    private final Vector requests = new Vector();

    public RequestQueue() {
        new Thread(this).start();
    }

    /**
     * notify wakes the worker if it is waiting on an empty queue.
     */
    public final void send(final String url, final ResponseListener listener, final Packet request) {
        synchronized (requests) {
            requests.addElement(new Object[] { url, listener, request });
            requests.notify();
        }
    }

    public final void run() {
        while (true) {
            Object[] next;
            synchronized (requests) {
                // Waiting rechecks the size in a loop. An interrupt ends the thread and leaves any
                // queued requests unsent.
                while (requests.size() == 0) {
                    try {
                        requests.wait();
                    }
                    catch (InterruptedException ex) {
                        return;
                    }
                }
                next = (Object[])requests.elementAt(0);
                requests.removeElementAt(0);
            }
            // Posting runs outside the lock so send() never blocks behind a slow connection.
            post((String)next[0], (ResponseListener)next[1], (Packet)next[2]);
        }
    }

    private static void post(final String url, final ResponseListener listener, final Packet request) {
        // A null packet skips the network and reports status 1 straight away.
        if (request == null) {
            listener.onResponse(1, null);
            return;
        }
        int status = 1;
        Packet reply = null;
        HttpConnection connection = null;
        try {
            // Values are encoded first because their byte count goes in the header ahead of them.
            final ByteArrayOutputStream values = new ByteArrayOutputStream();
            for (int i = 0; request.args != null && i < request.args.length; ++i) {
                PendingEntry.writeValue(values, ENCODING, request.args[i]);
            }
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            final OutputStream out = connection.openOutputStream();
            // Frame layout: a zero byte, the type byte, the values' length as an int, then the
            // values.
            out.write(0);
            out.write(request.type);
            PendingEntry.writeInt(out, values.size());
            values.writeTo(out);
            out.close();
            // Any code other than 200 is passed on with a null reply.
            status = connection.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                final InputStream in = connection.openInputStream();
                // Only the first message of the body is read.
                reply = PendingEntry.readMessages(in, 1, ENCODING)[0];
                in.close();
            }
        }
        catch (Exception ex) {
            // Any failure, including a failed connect, reports status 1.
            ex.printStackTrace();
            status = 1;
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex) {}
        }
        // Every dequeued request gets exactly one callback, made on the worker thread.
        listener.onResponse(status, reply);
    }
}
