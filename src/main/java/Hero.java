/*
 * Keeps the player's state from the login record and manages fixed-size item lists, where null
 * marks a free slot and equal ids share one stack. addItem and removeItem find a stack through
 * indexOf, so each id takes at most one slot of a list. makeMenu turns the bag into a selling
 * counter whose prices MenuItem.handle pays out when an entry is chosen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The player's character: its state, its bag of items, its team and where it stands.
 */
final class Hero {

    String name;
    byte gender;
    byte level;
    int money;
    int points;
    int flags;
    byte[] vars = new byte[8];
    long[] switches = new long[4];
    Goods[] items = new Goods[32];
    Monster[] team = new Monster[3];
    /**
     * Index into team of the member that fights.
     */
    byte current;
    String mapName;
    Point pos = new Point();
    /**
     * The cell a step began from; set before pos moves.
     */
    Point lastPos = new Point();
    byte dir;
    /**
     * Ticks left in the current step: 2 when a step starts, 0 when standing.
     */
    byte moveState;
    byte frame;
    /**
     * [dir][column]: column 0 standing, 1 and 2 walking.
     */
    Image[][] sprites = new Image[4][3];
    Scene scene;

    /**
     * The first slot holding that id, else -1.
     */
    static byte indexOf(Goods[] list, short id) {
        for (byte i = 0; i < list.length; ++i) {
            if (list[i] != null && list[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The slots in use.
     */
    static byte count(Goods[] list) {
        byte n = 0;
        for (byte i = 0; i < list.length; ++i) {
            if (list[i] != null) {
                ++n;
            }
        }
        return n;
    }

    /**
     * One more of goods: its stack grows, or a copy with amount 1 takes the first free slot. A full
     * list takes nothing new.
     */
    final void addItem(Goods goods, Goods[] list) {
        // An existing stack grows even when every slot is taken.
        byte index = indexOf(list, goods.id);
        if (index >= 0) {
            ++list[index].amount;
            return;
        }
        for (byte i = 0; i < list.length; ++i) {
            if (list[i] == null) {
                // A copy, so the bag's amount never changes the goods it came from, such as a
                // shop's entry.
                list[i] = new Goods(goods);
                list[i].amount = 1;
                return;
            }
        }
    }

    /**
     * One fewer of that id; the slot empties at 0.
     */
    final void removeItem(short id, Goods[] list) {
        byte index = indexOf(list, id);
        // Decrements only when the id is found; an unknown id leaves the list alone.
        if (index >= 0 && --list[index].amount <= 0) {
            list[index] = null;
        }
    }

    /**
     * The selling counter: item 0 leaves, then one item per bag slot at price * (100 + rate) / 100.
     */
    static MenuScreen makeMenu(short rate) {
        Goods[] items = Game.hero.items;
        MenuScreen menu = new MenuScreen((byte) 5, Game.mainView, (byte) (count(items) + 1), (short) 16388,
                Screen.messages[6]);
        // Keeps the rate so a sale can rebuild the counter at the same prices.
        menu.flags = rate;
        menu.addItem("\u79bb\u5f00", null);
        for (byte i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                MenuItem item = menu.addItem(items[i].name, null);
                // With price 80, rate -50 gives 80 * 50 / 100 = 40 and rate 25 gives 80 * 125 /
                // 100 = 100.
                item.value = (short) (items[i].price * (100 + rate) / 100);
                item.detail = "\u5355\u4ef7:" + item.value + "\u56db\u65b9\u5e01\n" + items[i].describe();
                item.goods = items[i];
            }
        }
        return menu;
    }

    /**
     * Login record: UTF name, byte gender, byte level, int money, int flags, UTF map name, byte x,
     * byte y, byte dir, byte team count, then each member as a full Monster record.
     */
    final void read(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.gender = in.readByte();
        this.level = in.readByte();
        this.money = in.readInt();
        this.flags = in.readInt();
        this.mapName = in.readUTF();
        this.pos.x = in.readByte();
        this.pos.y = in.readByte();
        this.dir = in.readByte();
        byte size = in.readByte();
        // team has three slots, so a count above 3 throws, which handleReply turns into the
        // failure message.
        for (byte i = 0; i < size; ++i) {
            this.team[i] = new Monster(null);
            this.team[i].read(in, true);
        }
    }
}
