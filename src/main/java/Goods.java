/*
 * Holds one item record read from the server, plus a stack amount the game keeps itself.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An item: something the hero carries, buys, sells or wins, or a member of a creature's party.
 */
final class Goods {

    short id;
    String name;
    short imageId;
    int price;
    /**
     * Not part of the record; addItem sets it to 1 and counts it up.
     */
    int amount;
    String text;

    /**
     * Copies other; null gives an empty item.
     */
    Goods(Goods other) {
        // The copy shares the strings, which Java never changes in place.
        if (other != null) {
            this.id = other.id;
            this.name = other.name;
            this.imageId = other.imageId;
            this.price = other.price;
            this.amount = other.amount;
            this.text = other.text;
        }
    }

    final String describe() {
        return this.text;
    }

    /**
     * Record: short id, UTF name, short image id, int price, UTF text.
     */
    final void read(DataInputStream in) throws IOException {
        this.id = in.readShort();
        this.name = in.readUTF();
        this.imageId = in.readShort();
        this.price = in.readInt();
        this.text = in.readUTF();
    }
}
