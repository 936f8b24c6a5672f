public interface ResponseListener {

    /**
     * @param state Status code of request.
     * @param message The response.
     */
    void onResponse(int state, Packet message);
}
