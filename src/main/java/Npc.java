/*
 * Fills one map figure from its server record.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Another figure on the map. attrs: 0 facing, 1 look (index into Scene.npcImages), 6 x, 7 y;
 * texts: 0 the name.
 */
final class Npc {

    byte[] attrs = new byte[8];
    String[] texts = new String[1];

    /**
     * Record: 8 attribute bytes, UTF name.
     */
    final void read(DataInputStream in) throws IOException {
        // Reads exactly eight bytes or throws.
        in.readFully(this.attrs);
        this.texts[0] = in.readUTF();
    }
}
