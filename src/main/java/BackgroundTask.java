// a task that does its work on a thread of its own
public abstract class BackgroundTask {

    public abstract void startSending(byte action);

    public final void dispatch(final byte action) {
        startSending(action);
    }
}
