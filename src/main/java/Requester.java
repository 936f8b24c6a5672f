public interface Requester {

    /**
     * @param status 1 when the message was sent, 2 when it was not.
     */
    void onSmsResult(int status);
}
