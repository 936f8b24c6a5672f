import java.util.Vector;

// hands out the requesters that background tasks report to, by id
public final class MessageCenter {

    public static MessageCenter instance;

    private final Vector requesters = new Vector();

    public final synchronized int addRequester(final Requester requester) {
        requesters.addElement(requester);
        return requesters.size() - 1;
    }

    public final synchronized Requester getRequester(final int id) {
        return (Requester)requesters.elementAt(id);
    }
}
