/*
 * Holds a name and integer pair used for score entries, and carries static code that writes and
 * reads Packet values in a tagged binary form. Each value is a tag byte followed by data: 0 is a
 * length-prefixed string in the given encoding, 2 length-prefixed raw bytes, 3 a length-prefixed
 * block holding a count and nested values, and 4 a bare integer. All integers are four bytes,
 * little-endian. readMessages reads messages one after another from one stream, so each read must
 * consume exactly one message's bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class PendingEntry {

    public String name;
    public int value;

    public PendingEntry() {
    }

    public PendingEntry(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A message that fails to parse leaves null in its slot, and the loop goes on with the next
     * one.
     */
    public static Packet[] readMessages(InputStream inputStream, int number, String encoding) {
        Packet[] messages = new Packet[number];
        int i = 0;
        while (i < number) {
            messages[i] = readMessage(inputStream, encoding);
            ++i;
        }
        return messages;
    }

    private static Packet readMessage(InputStream inputStream, String encoding) {
        Packet message = new Packet();
        byte[] buffer = {0};
        try {
            // The first byte is skipped; the second is the message type.
            inputStream.read(buffer, 0, 1);
            inputStream.read(buffer, 0, 1);
            message.type = buffer[0];
            // The four-byte field after the type is read only to move past it.
            readInt(inputStream);
            // Type 4 takes tag-and-value pairs until read returns no byte, so it must be the last
            // data on the stream.
            if (message.type == 4) {
                Vector vector = new Vector();
                while (inputStream.read(buffer, 0, 1) > 0) {
                    vector.addElement(readValue(inputStream, encoding, buffer[0]));
                }
                message.args = new Object[vector.size()];
                vector.copyInto(message.args);
                return message;
            }
            int len = 0;
            // Fixed argument counts: type 0 carries two values and types 1 to 3 one each; any
            // other type gets no args here.
            switch (message.type) {
                case 0: {
                    len = 2;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    len = 1;
                    break;
                }
            }
            if (len > 0) {
                message.args = new Object[len];
                for (int i = 0; i < len; ++i) {
                    // A value that fails to decode becomes null rather than failing the whole
                    // message.
                    message.args[i] = readValueSafe(inputStream, encoding);
                }
            }
            return message;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    static void writeValue(OutputStream outputStream, String encoding, Object o) throws IOException {
        if (o instanceof String) {
            byte[] bytes = ((String)o).getBytes(encoding);
            outputStream.write(0);
            writeInt(outputStream, bytes.length);
            outputStream.write(bytes);
            return;
        }
        if (o instanceof byte[]) {
            final byte[] bytes = (byte[])o;
            outputStream.write(2);
            writeInt(outputStream, bytes.length);
            outputStream.write(bytes);
            return;
        }
        // The nested values are first written to a buffer so that the block's byte length can
        // precede them; reading tag 3 relies on that length followed by the element count.
        if (o instanceof Object[]) {
            final Object[] values = (Object[])o;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            writeInt(byteArrayOutputStream, values.length);
            for (int i = 0; i < values.length; ++i) {
                writeValue(byteArrayOutputStream, encoding, values[i]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            outputStream.write(3);
            writeInt(outputStream, byteArray.length);
            outputStream.write(byteArray);
            return;
        }
        // Values of any other type, including null, produce no bytes at all.
        if (o instanceof Integer) {
            outputStream.write(4);
            writeInt(outputStream, (int)o);
        }
    }

    /**
     * Least significant byte first: 0x01020304 is written as 04 03 02 01.
     */
    static void writeInt(OutputStream outputStream, int n) throws IOException {
        outputStream.write(n & 0xFF);
        outputStream.write(n >> 8 & 0xFF);
        outputStream.write(n >> 16 & 0xFF);
        outputStream.write(n >>> 24);
    }

    private static int readInt(InputStream inputStream) throws IOException {
        final byte[] buffer = {0};
        final byte[] bytes = new byte[4];
        for (int i = 0; i < 4; ++i) {
            inputStream.read(buffer, 0, 1);
            bytes[i] = buffer[0];
        }
        return (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
    }

    private static Object readValue(InputStream inputStream, String encoding, byte type) throws IOException {
        byte[] buffer = {0};
        int length = 0;
        // Every tag except 4 is followed by a length; for tag 3 that is the block size, which is
        // read past before the element count.
        if (type != 4) {
            length = readInt(inputStream);
        }
        if (type == 0 || type == 2) {
            if (length < 0) {
                throw new IOException("negative length");
            }
            final ByteArrayOutputStream received = new ByteArrayOutputStream();
            for (int i = 0; i < length; ++i) {
                if (inputStream.read(buffer, 0, 1) < 1) {
                    throw new EOFException();
                }
                received.write(buffer[0]);
            }
            final byte[] bytes = received.toByteArray();
            if (type == 0) {
                return new String(bytes, 0, bytes.length, encoding);
            }
            return bytes;
        } else {
            if (type == 3) {
                length = readInt(inputStream);
                if (length < 0) {
                    throw new IOException("negative length");
                }
                final Vector received = new Vector();
                for (int j = 0; j < length; ++j) {
                    if (inputStream.read(buffer, 0, 1) < 1) {
                        throw new EOFException();
                    }
                    Object value;
                    try {
                        value = readValue(inputStream, encoding, buffer[0]);
                    } catch (Throwable t) {
                        // A bad element is stored as null, and the loop moves on to the next tag
                        // byte.
                        value = null;
                    }
                    received.addElement(value);
                }
                final Object[] values = new Object[received.size()];
                received.copyInto(values);
                return values;
            }
            if (type == 4) {
                return new Integer(readInt(inputStream));
            }
            // Unknown tags return null after their length has been consumed.
            return null;
        }
    }

    private static Object readValueSafe(InputStream inputStream, String encoding) {
        byte[] buffer = {0};
        try {
            inputStream.read(buffer, 0, 1);
            return readValue(inputStream, encoding, buffer[0]);
        } catch (Throwable t) {
            return null;
        }
    }
}
