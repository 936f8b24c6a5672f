/*
 * Sends one text message over the wireless messaging API on its own thread and reports the outcome
 * to a requester that MessageCenter looks up by id.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// sms sender logic
public final class SmsSender extends BackgroundTask implements Runnable {

    private String phoneNumber = "";
    private String messageText = "";
    private int listenerId;
    private int status;

    /**
     * Takes the listener id, number and text only from an array of exactly three; otherwise the
     * previous values remain, and dispatch runs and true is returned either way.
     */
    public final boolean configure(final Object[] params) {
        if (params != null && params.length == 3) {
            listenerId = (int)params[0];
            phoneNumber = (String)params[1];
            messageText = (String)params[2];
        }
        dispatch((byte)0);
        return true;
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = openConnection("sms://" + this.phoneNumber);
            final TextMessage textMessage = (TextMessage)connection.newMessage("text");
            textMessage.setPayloadText(this.messageText);
            // A message that fits in no segment waits two seconds and is then reported as a
            // failure.
            if (connection.numberOfSegments(textMessage) == 0) {
                try {
                    Thread.sleep(2000L);
                }
                catch (InterruptedException ex) {}
                throw new Exception("numberOfSegments = 0");
            }
            connection.send(textMessage);
            // Status 1 reports success; any exception, including one from send, reports 2.
            this.status = 1;
            MessageCenter.instance.getRequester(this.listenerId).onSmsResult(this.status);
        }
        catch (Exception ex) {
            this.status = 2;
            MessageCenter.instance.getRequester(this.listenerId).onSmsResult(this.status);
        }
        finally {
            // The connection is closed in every case, and close errors are ignored.
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex) {}
        }
    }

    public final void startSending(final byte action) {
        if (action == 0) {
            new Thread(this).start();
        }
    }

    public final void cleanup() {
    }

    private static MessageConnection openConnection(final String url) throws IOException {
        return (MessageConnection)Connector.open(url);
    }

}
