/*
 * Drives the SMS form on one emulator. send() clears the shown status, fills the phone and text,
 * chooses Send SMS and waits for the expected result. The sent case captures standard output to
 * find the printed message.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SmsTest {

    static MainCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Emulator.start();
    }

    private static void send(String phone, String text, String shown) throws Exception {
        // Cleared so the wait cannot match a status left by the previous send.
        canvas.smsStatus = "";
        canvas.phone.setString(phone);
        canvas.message.setString(text);
        Emulator.command(canvas.sendSms);
        Emulator.waitFor(shown, () -> shown.equals(canvas.smsStatus));
    }

    @Test
    public void messageIsSentAndTheCanvasSaysSent() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            send("5550100", "hello there", "sent");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("SMS to 5550100: hello there"));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        send("5550100", "", "not sent");
    }
}
