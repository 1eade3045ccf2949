/*
 * Holds a creature record and its fight numbers: hp falls in Sprite.playRound, and init resets it
 * from the level.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A creature: a member of the hero's team or an enemy in a fight.
 */
final class Monster {

    short id;
    String name;
    short imageId;
    byte level;
    short hp;
    short[] states = new short[3];
    /**
     * Not copied by the copy constructor, which leaves fresh empty slots.
     */
    Goods[] members = new Goods[3];
    Goods[] drops;

    /**
     * Copies other with fresh member slots; null gives an empty creature.
     */
    Monster(Monster other) {
        if (other != null) {
            this.id = other.id;
            this.name = other.name;
            this.imageId = other.imageId;
            this.level = other.level;
            this.hp = other.hp;
            System.arraycopy(other.states, 0, this.states, 0, 3);
            // The drop list is shared with other, not copied.
            this.drops = other.drops;
        }
    }

    /**
     * Record: short id, UTF name, short image id and, when full, byte level and short hp.
     */
    final void read(DataInputStream in, boolean full) throws IOException {
        this.id = in.readShort();
        this.name = in.readUTF();
        this.imageId = in.readShort();
        if (full) {
            this.level = in.readByte();
            this.hp = in.readShort();
        }
    }

    final short getImageId(byte pose) {
        // The pose offsets the base image id: base 0x40 with pose 2 gives 0x42.
        return (short) (this.imageId + pose);
    }

    final void init() {
        // Level 6 gives 10 * 7 = 70 hp.
        this.hp = (short) (10 * (this.level + 1));
    }
}
