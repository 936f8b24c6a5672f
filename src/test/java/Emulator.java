/*
 * Starts GameApp in the headless emulator with the JAD properties and SmsStandIn as the SMS
 * implementation, then returns its canvas. command() calls the listener directly, as if the
 * command were chosen. waitFor polls every 20 ms and fails after 10 seconds.
 */
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// starts GameApp in the windowless emulator as README's start does, and waits on what it shows
final class Emulator {

    static final int PORT = 8765;

    static MainCanvas start() {
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "GameApp.jad",
                "--impl", "SmsStandIn", "GameApp" });
        return canvas();
    }

    static MainCanvas canvas() {
        return (MainCanvas) GameApp.instance.scoreStore;
    }

    static void command(javax.microedition.lcdui.Command command) {
        canvas().commandAction(command, canvas());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
