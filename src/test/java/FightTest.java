/*
 * Plays fights through the Phone helper on the stub world: a scripted bandit fight won and lost,
 * random fights gated by the hero's flags, and the level rule of startFight. Each test starts from
 * Phone.start, after which Game.hero holds the logged-in hero. Assertions trace the round rule of
 * Sprite.playRound with the bandit's level 6 and 70 hp.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Fights: the bandit's u8 in the town of stubs/world and the random fights of the map view.
 */
public class FightTest {

    private Hero hero;

    @Before
    public void start() throws Exception {
        Phone.start();
        hero = Game.hero;
    }

    /**
     * Talking to the figure at 3, 18 and pressing FIRE must open a non-exclusive kind 1 fight in
     * slot 1.
     */
    private Sprite meetBandit() {
        Phone.talkTo(3, 18);
        Phone.fire();
        Sprite fight = (Sprite) Screen.activeScreens[1];
        assertEquals(1, fight.kind);
        assertFalse(fight.exclusive);
        return fight;
    }

    @Test
    public void wonFightGivesTheDropsAndTakesTheWinBranch() {
        Sprite fight = meetBandit();
        assertEquals(6, fight.monster.level);
        assertEquals(70, fight.monster.hp);
        Phone.fire();
        // One round: the enemy loses 13, then answers for 11.
        assertEquals(70 - 13, fight.monster.hp);
        assertEquals(120 - 11, hero.team[0].hp);
        // Rounds go on until the fight leaves slot 1.
        while (Screen.activeScreens[1] == fight) {
            Phone.fire();
        }
        assertEquals(1, hero.items[Hero.indexOf(hero.items, (short) 0x30)].amount);
        assertEquals("\u4f60\u8d62\u4e86\uff01", Phone.text(2));
    }

    @Test
    public void lostFightTakesTheLossBranch() {
        // At 5 hp the member falls to the first answer of 11.
        hero.team[0].hp = 5;
        meetBandit();
        Phone.fire();
        assertNull(Screen.activeScreens[1]);
        // A loss adds no drop.
        assertEquals(-1, Hero.indexOf(hero.items, (short) 0x30));
        assertTrue(Phone.text(2).startsWith("\u4f60\u8f93\u4e86"));
        Phone.fire();
        Phone.fire();
        // Passing the loss branch's two messages leaves 150 added to the -6 left after the hit.
        assertEquals(5 - 11 + 150, hero.team[0].hp);
    }

    @Test
    public void randomFightsSpareTheHeroWeakerEnemiesAndRiseWithVars2() {
        Phone.tickUntil(1);
        // Flag 0x100 spares the hero the town's level 6 bandits.
        hero.scene.delay = 1;
        // With delay 1, the step this press starts is the one that reaches 0.
        Phone.press(Canvas.KEY_NUM2);
        Phone.tickUntil(2);
        assertNull(Screen.activeScreens[1]);
        // A spared fight still restarts the countdown at 10 or more.
        assertTrue(hero.scene.delay >= 10);

        // Flags 2 lacks the 0x100 bit, so the next countdown starts a fight.
        hero.flags = 2;
        hero.scene.delay = 1;
        Phone.press(Canvas.KEY_NUM2);
        Phone.tickUntil(2);
        Sprite fight = (Sprite) Screen.activeScreens[1];
        assertEquals(6, fight.monster.level);
        // Random fights resume no script.
        assertEquals(-1, fight.onWin);
        Screen.deactivate(fight);

        // vars[2] sets the level above the hero's, and the row's minimum still holds below it.
        hero.vars[2] = 1;
        hero.scene.startFight((byte) 0, (byte) -1, (byte) -1);
        assertEquals(7 + 3, ((Sprite) Screen.activeScreens[1]).monster.level);
        // At hero level 1 the computed level falls under 6, and the row's minimum applies.
        hero.level = 1;
        hero.scene.startFight((byte) 0, (byte) -1, (byte) -1);
        assertEquals(6, ((Sprite) Screen.activeScreens[1]).monster.level);
    }

    @Test
    public void randomFightWonResumesNothing() {
        hero.flags = 2;
        hero.scene.startFight((byte) 0, (byte) -1, (byte) -1);
        Sprite fight = (Sprite) Screen.activeScreens[1];
        while (Screen.activeScreens[1] == fight) {
            Phone.fire();
        }
        // Nothing resumed: no script mode and no dialog in slot 2.
        assertEquals(0, Scene.mode);
        assertNull(Screen.activeScreens[2]);
        assertEquals(1, hero.items[Hero.indexOf(hero.items, (short) 0x30)].amount);
    }
}
