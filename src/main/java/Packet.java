// one message of the score server: a type byte and its values
public final class Packet {

    public byte type;
    public Object[] args;

    public Packet() {
    }

    public Packet(final byte type, final Object[] args) {
        this.type = type;
        this.args = args;
    }
}
