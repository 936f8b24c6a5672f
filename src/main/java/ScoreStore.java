/**
 * Host hooks for score status, setting decoding, device name and received boards.
 */
public interface ScoreStore {

    void setStatus(int status);

    String decode(String code);

    String getDeviceName();

    void storeScores(PendingEntry[] scores, int boardMode);
}
