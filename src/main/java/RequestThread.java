/*
 * Runs one background worker that takes queued sync operations one at a time. Except for the stop
 * operation, it sends each one as an HTTP POST with a binary body and decodes the typed binary
 * reply. Callers set it up with setUrl, setToken and setClientId, feed it with enqueue and end it
 * with cancelAll, and the worker blocks on a shared lock while the queue is empty. Results go back
 * through the SyncCallbacks handler: operation 0 calls onResult, 1 merges a row into its cache,
 * and others write into the pending array.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class RequestThread extends Thread {

  private SyncCallbacks handler;
  private String        url;
  private String        token;
  private String        clientId;

  public final void setUrl(String url) {
    this.url = url;

    if (this.url != null) {
      if (this.url.indexOf("http://") == -1) {
        this.url = "http://" + this.url;
      }

      String addr = this.url.substring(7, this.url.length());

      if (addr.indexOf("/") == -1) {
        this.url = this.url + "/";
      }
      else if (addr.indexOf("/") != addr.length() - 1) {
        if (addr.charAt(addr.length() - 1) == '/') {
          this.url = this.url.substring(0, this.url.length() - 1);
        }
      }
    }
  }

  public final void setToken(String token) {
    this.token = token;
  }

  public final void setClientId(String clientId) {
    this.clientId = clientId;
  }

  /**
   * Static, so every instance shares it; it is -1 while idle, set under the lock before a request
   * and reset in the finally block.
   */
  public static byte    currentOp = -1;

  /**
   * Checked between decoded values for operations 0 and 1; it is cleared after every request.
   */
  public boolean        aborted   = false;

  public Vector queue     = new Vector();
  /**
   * Parameter array of the current operation 1 or 2. Slot 0 is sent as a string, and slots 2 and 5
   * receive reply data.
   */
  private Object[]      pending   = null;

  public int            timeout;
  /**
   * Counts reply bytes consumed by readValue and restarts at 0 for each request.
   */
  public int            readPos;
  public int            requiredMemory;

  public boolean        running   = true;

  public RequestThread(SyncCallbacks handler) {
    this.handler = handler;
  }

  private final Object lock = new Object(); // for synchronization

  /**
   * Operation 0 jumps ahead of waiting work, so a queue of [1, 2] becomes [0, 1, 2]; notify wakes
   * a worker blocked in run.
   */
  public final void enqueue(byte operation, Object param) {
    synchronized (lock) {
      Object[] op = new Object[] { new Byte(operation), param };

      if (operation == 0) { // если ==0, идем в начало очереди,
                            // откладывая остальные синхронизации на потом
        queue.insertElementAt(op, 0);
      }
      else {
        queue.addElement(op);
      }

      lock.notify();
    }
  }

  public final void cancelAll() {
    synchronized (lock) {
      // A null queue is the shutdown signal: the worker leaves run on its next pass, and queued
      // operations are dropped.
      queue = null;
      lock.notify();
    }
  }

  public final void run() {
    while (running) {
      readPos = 0;

      HttpConnection httpCon = null;
      DataInputStream dis = null;
      DataOutputStream dos = null;

      try {
        byte operation;

        synchronized (lock) {
          // Waiting in a loop rechecks the condition after each wakeup and also ends when
          // cancelAll has nulled the queue.
          while (queue != null && queue.size() == 0) {
            lock.wait();
          }
        }

        synchronized (lock) {
          if (queue == null) {
            return;
          }

          Object[] op = (Object[]) queue.elementAt(0);
          queue.removeElementAt(0);

          operation = ((Byte) op[0]).byteValue();

          if (operation == 1 || operation == 2) {
            pending = (Object[]) op[1];

            // A missing parameter for operations 1 or 2 reaches the catch block and is recorded as
            // status 1.
            if (pending == null) {
              throw new Exception();
            }
          }

          if (operation == 1 || operation == 2) {
            handler.matched = pending.equals(handler.cache.get(handler.cmd[handler.row][handler.col]));
          }

          timeout = 40000;

          currentOp = operation;
        }

        // Operation 4 only calls onStop and opens no connection.
        switch (currentOp) {
        case 4:
          handler.onStop();
          break;
        default:

          httpCon = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

          if (timeout < 0) {
            throw new Exception();
          }

          httpCon.setRequestMethod(HttpConnection.POST);
          httpCon.setRequestProperty("Content-Type", "application/octet-stream");

          dos = httpCon.openDataOutputStream();

          // The body is the operation byte and the token, then per-operation UTF fields: op 0
          // sends appId and clientId, op 1 sends pending[0], appId and clientId, op 2 sends
          // pending[0] and clientId.
          dos.writeByte(currentOp);

          dos.writeUTF(this.token);

          switch (currentOp) {
          case 0:
            dos.writeUTF(GameApp.appId);
            dos.writeUTF(this.clientId);
            break;
          case 1:
            dos.writeUTF((String) pending[0]);
            dos.writeUTF(GameApp.appId);
            dos.writeUTF(this.clientId);
            break;
          case 2:
            dos.writeUTF((String) pending[0]);
            dos.writeUTF(this.clientId);
          }

          int respCode = httpCon.getResponseCode();

          if (respCode == HttpConnection.HTTP_OK) {
            dis = httpCon.openDataInputStream();

            // Every successful reply starts with a 4-byte count of the memory the client needs to
            // decode it.
            requiredMemory = readInt(dis);

            long memory = Runtime.getRuntime().freeMemory();

            // The handler gets one chance to free memory before free memory is checked again.
            if (memory <= requiredMemory) { // очистка
              handler.trimMemory();
              memory = Runtime.getRuntime().freeMemory();
            }

            if (memory <= requiredMemory) {
              if (currentOp == 2) {
                pending[5] = handler.lastValue;
              }

              // Status 2 is recorded only for these operation and mode pairs. The "aborted"
              // message keeps the catch block from overwriting it with status 1.
              if (currentOp == 0 && handler.mode == 7
                  || currentOp == 1 && handler.mode == 8
                  || currentOp == 2 && handler.mode == 3) {
                handler.lastOp = currentOp;
                handler.lastStatus = 2;
              }
              throw new Exception("aborted");
            }

            if (currentOp == 0) {

              Object[] result = (Object[]) readValue(dis);
              if (aborted) {
                throw new Exception("aborted");
              }

              Object[] row = (Object[]) readValue(dis);
              if (aborted) {
                throw new Exception("aborted");
              }

              String errorMsg = (String) readValue(dis);
              if (aborted) {
                throw new Exception("aborted");
              }

              Object[] offset = (Object[]) readValue(dis);
              if (aborted) {
                throw new Exception("aborted");
              }

              handler.onResult(row, result, errorMsg, offset);
            }
            else if (currentOp == 1) {
              Object result = readValue(dis);
              if (aborted) {
                throw new Exception("aborted");
              }

              // An empty string means the server returned no row, so slots 2 and 5 of the request
              // are cleared.
              if ("".equals(result)) {
                pending[2] = null;
                pending[5] = null;
              }
              else {
                Object[] updated = (Object[]) result;
                // When the row is already cached, blank slots 3 and 4 keep the cached values. An
                // empty slot 2, or an empty or "not" slot 5, becomes null before the row replaces
                // the cached one.
                if (handler.cache.containsKey(updated[0])) {
                  Object[] curRow = (Object[]) handler.cache.get(updated[0]);
                  if (updated[3] == null || updated[3].equals(""))
                    updated[3] = curRow[3];
                  if (updated[4] == null || updated[4].equals(""))
                    updated[4] = curRow[4];
                  if ("".equals(updated[2])) updated[2] = null;
                  if ("".equals(updated[5]) || "not".equals(updated[5])) updated[5] = null;
                }
                handler.cache.put(updated[0], updated);
              }
            }
            else { //update
              // Handles every networked operation other than 0 and 1; the marker "not" clears
              // pending[5].
              Object result = readValue(dis);
              if ("not".equals(result)) {
                pending[5] = null;
              }
              else {
                pending[5] = result;
              }
            }

            handler.lastOp = currentOp;
            handler.lastStatus = 0;
          }
          else {
            throw new Exception();
          }

        }
      } catch (Exception e) {
        e.printStackTrace();

        // Aborts have either recorded their own status or none at all; any other failure,
        // including a non-200 response, records status 1.
        if (!"aborted".equals(e.getMessage())) {
          handler.lastOp = currentOp;
          handler.lastStatus = 1;
        }
      } finally {
        // Runs for every request, including aborted and failed ones, so the worker is back to idle
        // with closed streams.
        currentOp = -1;
        aborted = false;
        try {
          if (dos != null) dos.close();
          if (dis != null) dis.close();
          if (httpCon != null) httpCon.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * Reads one type byte. Type 0 is read as a skipped short followed by a UTF string. Other types
   * carry a 4-byte length: 1 is image bytes, 2 is raw bytes, and 3 is an array whose items are
   * decoded recursively.
   */
  private Object readValue(DataInputStream dis) throws IOException {

    try {
      byte[] rcvBytes = new byte[1];
      dis.read(rcvBytes, 0, 1);

      byte type = rcvBytes[0];

      if (type == 0) {
        dis.readUnsignedShort();
        return dis.readUTF();
      }

      int length = readInt(dis);
      // Counts the type byte and the length int.
      readPos += 5;

      checkLength(length);

      switch (type) {

      case 0:
      case 1:
      case 2:

        byte[] value = new byte[length];

        for (int i = 0; i < value.length; i++) {
          dis.read(rcvBytes, 0, 1);
          value[i] = rcvBytes[0];
          readPos++;
        }

        if (type == 0) {
          return new String(value, 0, length, "UTF-8");
        }
        else
          if (type == 1) {
            Image img = null;
            // Images of two bytes or fewer, or ones that fail to decode, come back as null.
            if (value.length > 2) {
              try {
                img = Image.createImage(value, 0, length);
              } catch (Throwable t) {
              }
            }
            return img;
          }
          else
            if (type == 2) {
              return value;
            }

      case 3:

        // After the checked length, arrays carry a second int giving the element count; for
        // example, two items add 9 header bytes to readPos before the items.
        int len = readInt(dis);
        readPos += 4;

        checkLength(len);

        Object[] array = new Object[len];
        for (int i = 0; i < len; i++) {
          array[i] = readValue(dis);
        }

        return array;
      }

      return null;

    } catch (Error err) {
      return null;
    }
  }

  private static void checkLength(int length) throws IOException {
    // Rejects negative lengths and any length above the current free memory before an array is
    // allocated.
    if (length < 0 || length > Runtime.getRuntime().freeMemory()) {
      throw new IOException("invalid length: " + length);
    }
  }

  private static int readInt(DataInputStream dis) throws IOException {
    byte[] rcvBytes = new byte[1];
    byte[] bytes = new byte[4];

    for (int i = 0; i < 4; i++) {
      dis.read(rcvBytes, 0, 1);
      bytes[i] = rcvBytes[0];
    }
    // Big-endian: bytes 00 00 01 02 give 258.
    return ((bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + ((bytes[3] & 0xFF));
  }
}
