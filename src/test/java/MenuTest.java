/*
 * Drives menus and text boxes through the Phone helper: first the stub world's choice, shop and
 * selling counter scripts, then each menu layout's keys, scrolling and painting, and the close,
 * paging and timeout rules of ScrollText. The menu helper resets the phone and the screen slots
 * each time, so a loop can build one menu per mode without leftovers. Cursor and scroll assertions
 * depend on MenuScreen's row counts, which Game derives from the screen size.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The script menus of stubs/world, then the menu and text box branches they rest on.
 */
public class MenuTest {

    /**
     * Twelve items, each with an 8 by 8 icon and the given detail, no parent and id 0, shown in
     * slot 2 by activate.
     */
    private static MenuScreen menu(byte mode, String detail) throws Exception {
        Phone.setUp();
        Screen.releaseFrom((byte) 0);
        MenuScreen menu = new MenuScreen(mode, null, (byte) 12, (short) 0, "title");
        for (int i = 0; i < 12; i++) {
            menu.addItem("item" + i, detail).icon = Image.createImage(8, 8);
        }
        Screen.activate(menu);
        return menu;
    }

    @Test
    public void choiceTakesTheChosenBranch() throws Exception {
        Phone.start();
        // This figure's script opens a u2 choice; one step down picks item 1, whose value chooses
        // the branch.
        Phone.talkTo(13, 13);
        MenuScreen choice = (MenuScreen) Screen.activeScreens[2];
        assertEquals(16386, choice.id);
        Phone.press(Canvas.KEY_NUM8);
        Phone.fire();
        assertFalse(Game.needsReload);
        assertTrue(Phone.text(2).startsWith("\u7530\u91ce\u91cc"));
    }

    @Test
    public void shopSellsWhatMoneyCoversAndOpensAgain() throws Exception {
        Phone.start();
        Hero hero = Game.hero;
        Phone.talkTo(3, 13);
        MenuScreen shop = (MenuScreen) Screen.activeScreens[2];
        // Two steps down reach item 2; item 0 is the way out.
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM8);
        // The wooden sword: 80 at rate 25.
        assertEquals(100, shop.items[shop.cursor].value);
        Phone.fire();
        // The sword costs 100, so 500 before the buy leaves 400.
        assertEquals(400, hero.money);
        byte sword = Hero.indexOf(hero.items, (short) 0x21);
        assertEquals(1, hero.items[sword].amount);
        assertSame(shop, Screen.activeScreens[2]);

        // 99 is one short, so the buy is refused and the shop reopens unchanged.
        hero.money = 99;
        Phone.fire();
        assertEquals(99, hero.money);
        assertEquals(1, hero.items[sword].amount);
        assertSame(shop, Screen.activeScreens[2]);

        // Item 0 leaves and the script goes on to its u0.
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM2);
        Phone.fire();
        assertEquals("\u6b22\u8fce\u518d\u6765\uff01", Phone.text(2));

        // The trader buys it back at half price.
        Phone.talkTo(8, 13);
        MenuScreen counter = (MenuScreen) Screen.activeScreens[2];
        assertEquals(16388, counter.id);
        assertEquals(Screen.messages[6], counter.title);
        // The leave entry plus the sword.
        assertEquals(2, counter.itemCount);
        Phone.press(Canvas.KEY_NUM8);
        // 80 at rate -50: 80 * 50 / 100 = 40.
        assertEquals(40, counter.items[1].value);
        Phone.fire();
        // 99 + 40 after the sale, and the rebuilt counter keeps only the leave entry.
        assertEquals(139, hero.money);
        assertEquals(-1, Hero.indexOf(hero.items, (short) 0x21));
        assertEquals(1, ((MenuScreen) Screen.activeScreens[2]).itemCount);
    }

    @Test
    public void stripAndLabelStepSidewaysAndCloseAtTheFirstItem() throws Exception {
        // Modes 0 and 33; mode reaches 66 after the second pass, which ends the loop.
        for (byte mode = 0; mode <= 33; mode += 33) {
            MenuScreen menu = menu(mode, null);
            Phone.press(Canvas.KEY_NUM6);
            Phone.press(Canvas.KEY_NUM6);
            // DOWN leaves the cursor at 2 in these sideways layouts.
            Phone.press(Canvas.KEY_NUM8);
            assertEquals(2, menu.cursor);
            Phone.press(Canvas.KEY_NUM4);
            assertEquals(1, menu.cursor);
            menu.keepOpenOnBack = true;
            // The first LEFT reaches item 0; the second would close, but keepOpenOnBack holds the
            // menu.
            Phone.press(Canvas.KEY_NUM4);
            Phone.press(Canvas.KEY_NUM4);
            assertSame(menu, Screen.activeScreens[2]);
            menu.keepOpenOnBack = false;
            // Without the flag, LEFT at item 0 closes the menu.
            Phone.press(Canvas.KEY_NUM4);
            assertNull(Screen.activeScreens[2]);
        }
    }

    @Test
    public void listsScrollWithUpAndDown() throws Exception {
        // Each mode is paired with its layout's row count.
        byte[] modes = { 1, 32, 4 };
        byte[] rows = { MenuScreen.columnRows, MenuScreen.gridRows, MenuScreen.listRows };
        for (int m = 0; m < modes.length; m++) {
            MenuScreen menu = menu(modes[m], null);
            // rows presses reach item rows, one past the first page, so the view scrolls by one.
            for (int i = 0; i < rows[m]; i++) {
                Phone.press(Canvas.KEY_NUM8);
            }
            assertEquals(rows[m], menu.cursor);
            assertEquals(1, menu.scrollTop);
            // UP stays within the page, so scrollTop holds at 1.
            Phone.press(Canvas.KEY_NUM2);
            assertEquals(rows[m] - 1, menu.cursor);
            assertEquals(1, menu.scrollTop);
            // LEFT closes these layouts even away from the first item.
            Phone.press(Canvas.KEY_NUM4);
            assertNull(Screen.activeScreens[2]);
        }
    }

    @Test
    public void backKeysAndInfoFocusFollowTheMode() throws Exception {
        // 26 lines, longer than one info page.
        String longText = "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk\nl\nm\nn\no\np\nq\nr\ns\nt\nu\nv\nw\nx\ny\nz";
        // Key 111 backs out of modes 4 and 32 only.
        MenuScreen menu = menu((byte) 1, null);
        // -7 maps to 111 in Game.keyMap.
        Phone.press(-7);
        assertSame(menu, Screen.activeScreens[2]);
        menu = menu((byte) 32, null);
        Phone.press(-7);
        assertNull(Screen.activeScreens[2]);

        // Mode 5 swaps LEFT and RIGHT: left gives focus to the long info text, right does not close.
        menu = menu((byte) 5, longText);
        Phone.press(Canvas.KEY_NUM6);
        assertSame(menu, Screen.activeScreens[2]);
        Phone.press(Canvas.KEY_NUM4);
        assertTrue(menu.infoPanel.active);
        // The focused panel takes the keys.
        Phone.press(Canvas.KEY_NUM8);
        // The cursor stays at 0 while the focused panel scrolls one page.
        assertEquals(0, menu.cursor);
        assertEquals(menu.infoPanel.linesPerPage, menu.infoPanel.scrollIndex);

        // RIGHT focuses only a text longer than a page.
        menu = menu((byte) 4, "short");
        Phone.press(Canvas.KEY_NUM6);
        assertFalse(menu.infoPanel.active);

        // Back opens the sub menu once instead of closing.
        menu = menu((byte) 4, null);
        MenuScreen sub = new MenuScreen((byte) 4, null, (byte) 1, (short) 0, null);
        sub.addItem("sub", null);
        menu.subMenu = sub;
        // Back shows sub in slot 2 and clears the field.
        Phone.press(Canvas.KEY_NUM4);
        assertSame(sub, Screen.activeScreens[2]);
        assertNull(menu.subMenu);
    }

    @Test
    public void everyLayoutPaints() throws Exception {
        // Passes when nothing throws; the drawing itself is not checked.
        Graphics g = Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
        byte[] modes = { 0, 1, 32, 33, 4, 5 };
        for (int m = 0; m < modes.length; m++) {
            MenuScreen menu = menu(modes[m], "detail");
            Phone.press(Canvas.KEY_NUM8);
            menu.paint(g);
        }
        byte[] kinds = { 4, 5, 12, 13, 14 };
        for (int k = 0; k < kinds.length; k++) {
            ScrollText text = new ScrollText(kinds[k]);
            // A title line and a line longer than the box, so wrapping runs.
            text.setText("title\n", "a long line of text that wraps over the width of the box");
            if (kinds[k] == 13) {
                text.setMessage("message", (byte) 0);
            }
            text.active = true;
            text.paint(g);
        }
    }

    @Test
    public void textBoxesPageCloseAndTimeOut() throws Exception {
        Phone.setUp();
        Screen.releaseFrom((byte) 0);
        // Records the last event the parent receives; it stays 0 until one arrives.
        final byte[] events = new byte[1];
        Screen parent = new Screen() {
            void onChildEvent(Screen child, byte event) {
                events[0] = event;
            }
        };
        ScrollText box = new ScrollText((byte) 14);
        // Twenty lines, more than one page, with parent as the screen told of the box's events.
        box.setTextWithParent("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20", true, parent);
        Screen.activate(box);
        // DOWN scrolls a whole page, and UP returns to the top.
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(box.linesPerPage, box.scrollIndex);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(0, box.scrollIndex);
        // FIRE before the last page pages on instead of closing.
        Phone.fire();
        assertEquals(box.linesPerPage, box.scrollIndex);
        while (box.scrollIndex + box.linesPerPage < box.lines.length) {
            Phone.fire();
        }
        // No event yet while pages remain.
        assertEquals(0, events[0]);
        // FIRE on the last page closes the box and sends 16 to the parent.
        Phone.fire();
        assertNull(Screen.activeScreens[3]);
        assertEquals(16, events[0]);

        // A held message takes all input and never times out; a free one closes itself.
        ScrollText message = new ScrollText((byte) 13);
        message.setMessage("wait", (byte) 2);
        message.active = true;
        Screen.activate(message);
        // A held message keeps its slot past its timeout and leaves keyState not ready.
        Phone.tickUntil(3);
        assertSame(message, Screen.activeScreens[3]);
        assertFalse(Game.keyState.ready);
        message.active = false;
        // Once free, the same message closes within two ticks.
        Phone.tickUntil(2);
        assertNull(Screen.activeScreens[3]);
    }
}
