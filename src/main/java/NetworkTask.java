// a client that talks to a server; mode says what the request out is for
public abstract class NetworkTask {

    int mode;
}
