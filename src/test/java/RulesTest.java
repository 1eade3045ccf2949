/*
 * Checks game rules by calling the game's classes directly: how Hero's bag stacks and frees slots,
 * how ScrollText hands keys on through KeyState, which screens Screen hides on activation, text
 * wrapping and expansion, colour conversion and the CellDecor record format. Phone.setUp runs once
 * first so the device, fonts and images exist. Screen's slots are static, so the screen tests
 * empty them with releaseFrom before use.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game's own classes carry: the bag, the key pass-on, text and colours, and the
 * cell records.
 */
public class RulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.setUp();
    }

    private static Goods goods(int id) {
        Goods goods = new Goods(null);
        goods.id = (short) id;
        return goods;
    }

    @Test
    public void bagStacksFillsAndEmpties() {
        // Two 0x20 stack in slot 0 as amount 2 and 0x21 takes slot 1; count gives occupied slots,
        // 2, not the 3 items.
        Hero hero = new Hero();
        hero.addItem(goods(0x20), hero.items);
        hero.addItem(goods(0x20), hero.items);
        hero.addItem(goods(0x21), hero.items);
        assertEquals(2, hero.items[0].amount);
        assertEquals(1, Hero.indexOf(hero.items, (short) 0x21));
        assertEquals(-1, Hero.indexOf(hero.items, (short) 0x22));
        assertEquals(2, Hero.count(hero.items));

        // Removing first lowers the amount, and only at zero clears the slot to null.
        hero.removeItem((short) 0x20, hero.items);
        assertEquals(1, hero.items[0].amount);
        hero.removeItem((short) 0x20, hero.items);
        assertNull(hero.items[0]);
        // The freed slot is the first free one.
        hero.addItem(goods(0x22), hero.items);
        assertEquals(0, Hero.indexOf(hero.items, (short) 0x22));

        // New ids from 0x100 fill the bag to 32 slots; after that a new id is dropped without
        // error, while an id already held still stacks, 0x21 going from 1 to 2.
        for (int id = 0x100; Hero.count(hero.items) < 32; id++) {
            hero.addItem(goods(id), hero.items);
        }
        hero.addItem(goods(0x23), hero.items);
        assertEquals(-1, Hero.indexOf(hero.items, (short) 0x23));
        hero.addItem(goods(0x21), hero.items);
        assertEquals(2, hero.items[1].amount);
    }

    @Test
    public void unconfirmedDialogPassesKeysOnUntilFire() {
        Screen.releaseFrom((byte) 0);
        ScrollText dialog = new ScrollText((byte) 12);
        dialog.setTextWithParent("text", false, null);
        Screen.activate(dialog);
        KeyState keys = Game.keyState;

        // With ready set, a non-fire key leaves ready set and clears keyCode, and KeyState maps
        // the passed key through keyMap, KEY_NUM4 to 2.
        keys.ready = true;
        Game.keyCode = Canvas.KEY_NUM4;
        dialog.update();
        assertTrue(keys.ready);
        assertEquals(0, Game.keyCode);
        // The screen below gets the key that was passed on, once.
        assertEquals(2, keys.poll(Game.keyCode, Game.keyMap));
        assertEquals(0, keys.poll(Game.keyCode, Game.keyMap));

        // Fire is taken by the dialog itself: it stays active and ready drops, so polls give 0
        // until ready is set again, when soft key -7 maps to 111.
        Game.keyCode = Canvas.KEY_NUM5;
        dialog.update();
        assertTrue(dialog.active);
        assertFalse(keys.ready);
        assertEquals(0, keys.poll(Canvas.KEY_NUM2, Game.keyMap));
        keys.ready = true;
        assertEquals(111, keys.poll(-7, Game.keyMap));
        Screen.deactivate(dialog);
    }

    /**
     * setVisible only logs +name or -name, so the order of show and hide calls can be compared as
     * one string.
     */
    private static Screen screen(final String name, int slot, int layer, final StringBuffer log) {
        Screen screen = new Screen() {
            void setVisible(boolean visible) {
                log.append(visible ? "+" : "-").append(name);
            }
        };
        screen.slot = (byte) slot;
        screen.layer = (byte) layer;
        return screen;
    }

    @Test
    public void activatingHidesWhatHeldTheSlotOrTheLayer() {
        // activate and activatePending must hide in the same order; fresh size-4 pending arrays
        // keep screens queued earlier out of the log.
        for (int pending = 0; pending < 2; pending++) {
            StringBuffer log = new StringBuffer();
            Screen.releaseFrom((byte) 0);
            Screen.pendingScreens = new Screen[4];
            Screen.pendingStack = new Screen[4];
            // b holds only layer 2 and c takes layer 2 from another slot: each one hides the
            // screen it replaces there, and only that one.
            Screen[] screens = { screen("a", 2, 2, log), screen("b", -1, 2, log), screen("c", 1, 2, log) };
            for (int i = 0; i < screens.length; i++) {
                if (pending == 0) {
                    Screen.activate(screens[i]);
                } else {
                    Screen.activatePending(screens[i]);
                }
            }
            assertEquals("+a-a+b-b+c", log.toString());
        }
        Screen.releaseFrom((byte) 0);
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndWidth() {
        // Null gives null, not an empty array; each newline ends a line, so two in a row give an
        // empty line.
        assertNull(Game.wrapText(null, 100));
        assertArrayEquals(new String[] { "ab", "", "c" }, Game.wrapText("ab\n\nc", 100));
        // Twelve characters in a width of five character cells wrap as 5, 5 and 2, losing none.
        String text = "\u56db\u65b9\u4e4b\u9752\u9f99\u73cf\u56db\u65b9\u4e4b\u9752\u9f99\u73cf";
        int width = 5 * Game.charWidth;
        String[] lines = Game.wrapText(text, width);
        assertEquals(3, lines.length);
        assertEquals(text, lines[0] + lines[1] + lines[2]);
        assertEquals(5, lines[0].length());
    }

    @Test
    public void expandTextAndToRgb() {
        // expandText reads Game.hero, so one with a name and gender 1 is set first; $n gives a
        // newline and $m the name.
        Game.hero = new Hero();
        Game.hero.name = "Q";
        Game.hero.gender = 1;
        assertEquals("a\nQ!" + Scene.titleNames[3] + Scene.titleNames[1], Scene.expandText("a$n$m!$1$0"));
        // Each 4-bit channel is widened by repeating it: F to FF, 8 to 88, 0 to 00.
        assertEquals(0xFF8800, Scene.toRgb((short) 0xF80));
        assertEquals(0x112233, Scene.toRgb((short) 0x123));
    }

    @Test
    public void cellRecordReadsOverlaysImagesVariantAndScript() throws Exception {
        // The list is a count byte, then per entry a short id, a short length and the bytes; the
        // PNG must arrive in one read of at most 4096 bytes.
        InputStream png = RulesTest.class.getResourceAsStream("/img/100.png");
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(list);
        byte[] data = new byte[4096];
        int n = png.read(data);
        out.writeByte(2);
        out.writeShort(0x100);
        out.writeShort(n);
        out.write(data, 0, n);
        // An entry that is no image: its lookup gives null.
        out.writeShort(0x101);
        out.writeShort(1);
        out.writeByte(0);
        Scene.readImageList(new DataInputStream(new ByteArrayInputStream(list.toByteArray())));

        ByteArrayOutputStream record = new ByteArrayOutputStream();
        out = new DataOutputStream(record);
        out.writeByte(0x80 | 0x08 | 1); // script follows, overlay 0, one image
        out.writeByte(0x80 | 2); // variant follows, level 2
        out.writeShort(0x8000 | 0xF80); // overlay 0 as a colour
        out.writeShort(0x8000 | 0x4000 | 0x100); // mirrored image with an x offset
        // The two offset bytes are biased by 127 and read back as yOffsets 5 and xOffsets -3; then
        // come the variant byte 1 and the script byte 7.
        out.writeByte(127 + 5);
        out.writeByte(127 - 3);
        out.writeByte(1);
        out.writeByte(7);
        CellDecor cell = new CellDecor();
        cell.readFrom(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));

        assertEquals(0xFF8800, cell.palette[0]);
        assertNull(cell.overlays[0]);
        assertTrue(cell.mirrored[0]);
        assertEquals(5, cell.yOffsets[0]);
        assertEquals(-3, cell.xOffsets[0]);
        assertEquals(1, cell.variant);
        assertEquals(7, cell.script);
        assertEquals(2, cell.stackLevel);
        // 5 x 2 + 10, plus what the 28 px image rises above its offset beyond 10 px.
        assertEquals(20 + (28 - 5 - 10), cell.totalHeight);

        // A cell whose image lookup gave null is still drawn, without that image.
        record.reset();
        // Flags 1 means one image and nothing more, then level byte 0, then an id without the high
        // flag bits, so a single offset byte follows, 127 meaning 0.
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(0x101);
        out.writeByte(127);
        cell = new CellDecor();
        cell.readFrom(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
        assertNull(cell.images[0]);
        // Passing means render drew the cell without throwing on the null image.
        cell.render(Image.createImage(24, 24).getGraphics(), new Point(), new Point(12, 20), null);
    }
}
