// a task that does its work on a thread of its own
public abstract class BackgroundTask {

    public abstract void startSending(byte b);

    public final void dispatch(final byte b) {
        startSending(b);
    }
}
