/*
 * Stand-in for the phone's SMS network, loaded by the emulator with --impl SmsStandIn. It registers
 * the "sms" scheme; its connections make text messages, count one segment per 160 characters (none
 * for an empty message) and "send" a message by printing its number and text to standard output.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsStandIn extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return new SmsConnection(name);
    }

    static class SmsConnection implements MessageConnection {

        private final String address;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        /**
         * The type argument is ignored, so a binary type still gives a text message here, unlike
         * JSR 120, which returns a BinaryMessage for that type.
         */
        public Message newMessage(String type, String to) {
            return new Text(to);
        }

        public int numberOfSegments(Message message) {
            String text = ((TextMessage) message).getPayloadText();
            // A flat 160 characters per segment, unlike a real SMS stack, where the count depends
            // on the encoding and on headers once a message is split.
            return text == null ? 0 : (text.length() + 159) / 160;
        }

        public void send(Message message) {
            String to = message.getAddress();
            System.out.println("SMS to " + to.substring(to.indexOf("://") + 3) + ": " + ((TextMessage) message).getPayloadText());
        }

        public Message receive() throws IOException {
            throw new IOException("the stand-in receives no messages");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("the stand-in receives no messages");
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {

        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
