/*
 * Restarts the game through Phone.start against stubs/world and checks what the login and map
 * replies put into the hero, its scene and the screens; the expected numbers come from the listing
 * files there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void loginAndMapRepliesBringTheHeroOntoItsMap() throws Exception {
        Phone.start();
        assertSame(Game.mainView, Screen.activeScreens[0]);
        assertNull(Screen.activeScreens[3]);
        Hero hero = Game.hero;
        assertEquals("\u9752\u9f99", hero.name);
        assertEquals(500, hero.money);
        assertEquals(10, hero.pos.x);
        assertEquals(2, hero.dir);
        assertEquals(120, hero.team[0].hp);
        assertNotNull(hero.sprites[3][2]);
        Scene scene = hero.scene;
        assertEquals(22, scene.columns);
        assertEquals(22, scene.rows);
        assertEquals(14, scene.tileTypes.length);
        assertEquals(1, scene.tileMap[10][10]);
        assertEquals(1, scene.tileTypes[scene.tileMap[3][3]].script);
        assertEquals(12, scene.scripts.length);
        assertEquals(1, scene.entries.length);
        assertEquals(3, Game.npcCount);
        assertEquals("\u957f\u8001", Game.npcs[0].texts[0]);
    }

    @Test
    public void failedRequestShowsTheServerMessage() throws Exception {
        Phone.start();
        // The map name goes into the payload through Game.out; with no nowhere.txt listing the
        // server's file read fails and it answers 404, and the game shows messages[11] in slot 3.
        Game.out.writeUTF("nowhere");
        Game.link.request((byte) 97, Game.payload);
        // The reply arrives on the server's thread, so the loop ticks and sleeps for up to five
        // seconds.
        for (int i = 0; i < 500 && Screen.activeScreens[3] == null; i++) {
            Phone.tickUntil(1);
            Thread.sleep(10);
        }
        assertEquals(Screen.messages[11], Phone.text(3));
        assertTrue(((ScrollText) Screen.activeScreens[3]).active);
    }

    @Test
    public void preparedBufferShowsTheTilesWhereTheyStand() throws Exception {
        Phone.start();
        Hero hero = Game.hero;
        hero.scene.prepare(hero);
        // The hero's cell (a path) lies under its feet; the cell one place to the right on screen
        // is grass.
        int x = Game.center.x + 12;
        int y = Game.center.y + 10 + 2;
        assertEquals(0xb09060, pixel(Scene.bufferImage, x, y));
        assertEquals(0x3a8a3a, pixel(Scene.bufferImage, x + 24, y));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha so the pixel compares as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
