/*
 * Drives the hero by key presses through Phone on the town map of stubs/world, checking steps, the
 * scrolling scene buffer and what the scripts behind facing cells change. Phone.start runs before
 * each test, but the hero and Game live in statics, so a test sets fields such as pos or money
 * before the asserts that depend on them. Spots passed to talkTo are cells of the town listing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Walking the town of stubs/world and the scripts of the cells the hero faces.
 */
public class WalkTest {

    private Hero hero;

    @Before
    public void start() throws Exception {
        Phone.start();
        hero = Game.hero;
    }

    @Test
    public void stepMovesTheHeroAndShiftsTheBuffer() {
        // One tick first so the buffer holds the current view before a pixel is sampled.
        Phone.tickUntil(1);
        int[] before = new int[1];
        Scene.bufferImage.getRGB(before, 0, 1, 60, 60, 1, 1);
        // The up key from (10, 10): lastPos keeps y 10, pos takes 9, dir becomes 0, and moveState
        // counts down 2, 1, 0 over the next ticks.
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(10, hero.lastPos.y);
        assertEquals(9, hero.pos.y);
        assertEquals(0, hero.dir);
        assertEquals(2, hero.moveState);
        // Stepping up shifts the old picture 12 right and 5 down.
        int[] after = new int[1];
        Scene.bufferImage.getRGB(after, 0, 1, 60 + 12, 60 + 5, 1, 1);
        assertEquals(before[0], after[0]);
        Phone.tickUntil(1);
        assertEquals(1, hero.moveState);
        Phone.tickUntil(1);
        assertEquals(0, hero.moveState);
        // At the map's edge a key only turns the hero.
        hero.pos.x = 21;
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(3, hero.dir);
        assertEquals(21, hero.pos.x);
        assertEquals(0, hero.moveState);

        // A step up onto a raised cell redraws the whole exposed top strip: the buffer then matches
        // a freshly prepared one.
        hero.scene.tileMap[10][14] = 2;
        hero.pos.x = 10;
        hero.pos.y = 15;
        Scene.bufferImage = null;
        Phone.tickUntil(1);
        Phone.press(Canvas.KEY_NUM2);
        // Two ticks finish the step, then the buffer is compared pixel for pixel with one prepare
        // builds for the same place.
        Phone.tickUntil(2);
        int[] walked = pixels(Scene.bufferImage);
        hero.scene.prepare(hero);
        assertArrayEquals(pixels(Scene.bufferImage), walked);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void stateCommandsChangeTheHeroAndBranchOnIt() {
        // Switch keeper: is, then s1 on one visit and s0 on the next.
        Phone.talkTo(8, 3);
        Phone.fire();
        assertEquals(8L, hero.switches[0]);
        Phone.talkTo(8, 3);
        assertTrue(Phone.text(2).indexOf("\u5f00\u7740") > 0);
        Phone.fire();
        assertEquals(0L, hero.switches[0]);

        // Banker: ig on money below 1000, then im finds vars[0] unset and sm sets it.
        Phone.talkTo(18, 3);
        Phone.fire();
        assertEquals(1, hero.vars[0]);
        hero.money = 1000;
        Phone.talkTo(18, 3);
        assertTrue(Phone.text(2).indexOf("\u5bcc\u6709") > 0);
        Phone.fire();

        // Herbalist: ib on room in the bag, ig on the herbs held, sg gives one, sa charges 10.
        Phone.talkTo(3, 8);
        Phone.fire();
        byte herb = Hero.indexOf(hero.items, (short) 0x20);
        assertEquals(1, hero.items[herb].amount);
        // Three herbs and a nonzero state send the second visit down the other branches: money
        // falls 10 from 1000 to 990, state 1 is cleared and the herb count stays 3.
        hero.items[herb].amount = 3;
        hero.team[0].states[1] = 4;
        Phone.talkTo(3, 8);
        Phone.fire();
        assertEquals(990, hero.money);
        assertEquals(0, hero.team[0].states[1]);
        assertEquals(3, hero.items[herb].amount);

        // Gambler: jr picks one of two branches; the lucky one adds 50 with sg.
        Phone.talkTo(13, 3);
        Phone.fire();
        // The branch is random, so either outcome passes: 990 unchanged or 990 + 50.
        assertTrue(hero.money == 990 || hero.money == 1040);
    }

    @Test
    public void u0DialogPassesKeysUntilFireAndResumesItsScript() {
        Phone.talkTo(3, 3);
        ScrollText dialog = (ScrollText) Screen.activeScreens[2];
        assertTrue(Phone.text(2).startsWith("\u9752\u9f99\u59d0\u59d0"));
        // Scene.mode is 2 while the script waits on the dialog and 0 once it resumes.
        assertEquals(2, Scene.mode);
        Phone.fire();
        assertTrue(dialog.active);
        // Page by page to the last, which closes it and resumes the script: s1{0}.
        for (int i = 0; i < 5 && Screen.activeScreens[2] == dialog; i++) {
            Phone.fire();
        }
        assertNull(Screen.activeScreens[2]);
        assertEquals(1L, hero.switches[0]);
        assertEquals(0, Scene.mode);

        // Walking three cells away closes an unconfirmed one without resuming.
        hero.switches[0] = 0;
        Phone.talkTo(3, 3);
        // Each step takes a press and two ticks; two steps leave the dialog open and the third
        // removes it.
        for (int i = 0; i < 2; i++) {
            Phone.press(Canvas.KEY_NUM4);
            Phone.tickUntil(2);
        }
        assertNotNull(Screen.activeScreens[2]);
        Phone.press(Canvas.KEY_NUM4);
        Phone.tickUntil(2);
        assertNull(Screen.activeScreens[2]);
        assertEquals(0L, hero.switches[0]);
    }

    @Test
    public void c1TravelsToAnotherMapOrMovesWithinThisOne() throws Exception {
        // The teleport's c1 names this map: the hero moves and the buffer is rebuilt.
        Scene town = hero.scene;
        Phone.talkTo(18, 8);
        Phone.fire();
        // needsReload is set at once and taken in the next tick, which builds a new buffer and
        // keeps the same Scene object.
        assertTrue(Game.needsReload);
        Image buffer = Scene.bufferImage;
        Phone.tickUntil(1);
        assertNotSame(buffer, Scene.bufferImage);
        assertNotNull(Scene.bufferImage);
        assertEquals(10, hero.pos.x);
        assertEquals(10, hero.pos.y);
        assertSame(town, hero.scene);
        assertSame(Game.mainView, Screen.activeScreens[0]);

        // The guide's choice leads to c1 to the field: its map is requested and loaded.
        Phone.talkTo(13, 13);
        Phone.fire();
        // One tick sets the new map name and empties slot 0 while the field's map comes from the
        // server; waitFor then polls for the main view.
        Phone.tickUntil(1);
        assertEquals("field", hero.mapName);
        assertNull(Screen.activeScreens[0]);
        Phone.waitFor(Game.mainView);
        assertEquals("\u7530\u91ce", hero.scene.title);
        assertEquals(2, hero.pos.x);
        assertEquals(2, hero.pos.y);
        assertEquals(2, hero.scene.entries.length);
    }

    @Test
    public void c2SendsItsEventAndTheReplyShowsATimedMessage() throws Exception {
        Phone.talkTo(18, 13);
        Phone.fire();
        ScrollText wait = (ScrollText) Screen.activeScreens[3];
        assertEquals(Screen.messages[1], Phone.text(3));
        assertEquals(0, Game.payload.size());
        for (int i = 0; i < 500 && Screen.activeScreens[3] == wait; i++) {
            Phone.tickUntil(1);
            Thread.sleep(10);
        }
        ScrollText done = (ScrollText) Screen.activeScreens[3];
        assertEquals(Screen.messages[0], Phone.text(3));
        assertFalse(done.active);
        // An inactive message removes itself after timeout ticks, so ticking exactly that many
        // leaves slot 3 empty.
        Phone.tickUntil(done.timeout);
        assertNull(Screen.activeScreens[3]);
    }
}
