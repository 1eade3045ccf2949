/*
 * Runs the start, map and fight screens from one class, switching on kind in update and paint. The
 * start screen sends the login request and steps aside; the map view turns direction keys into
 * two-tick steps on the hero's scene, checks triggers and counts down to random fights; a fight
 * plays one round per FIRE and, when it ends, hands control back to the script through skipBlocks
 * and runScript. Keys come from Game.keyState, polled under its lock and then marked not ready for
 * the screens below.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own screens, by kind: -3 the start (installed once by Screen.updateAll), 0 the map
 * view (Game.mainView) and 1 a fight against monster, whose image is given.
 */
final class Sprite extends Screen {

    Monster monster;
    Image image;
    byte kind;
    /**
     * The list a win's drops are added to.
     */
    Goods[] items;
    /**
     * The blocks a waiting u8 script skips after a win and after a loss; -1 resumes nothing.
     */
    byte onWin;
    byte onLoss;

    Sprite(Monster monster, Image image, byte kind, Goods[] items) {
        this.monster = monster;
        this.image = image;
        this.kind = kind;
        this.items = items;
        if (kind == 1) {
            // The map view below a fight must not update.
            this.slot = 1;
            this.layer = 1;
            this.exclusive = false;
        }
    }

    /**
     * Showing the map view prepares its scene; hiding does nothing, since activate also hides
     * a screen that it shows again.
     */
    final void setVisible(boolean visible) {
        if (visible && this.kind == 0) {
            Game.hero.scene.prepare(Game.hero);
        }
    }

    final void update() {
        if (this.kind == -3) {
            // Empties the slots from 0 up, then shows a held wait message and sends the login
            // request with an empty payload.
            Screen.releaseFrom((byte) 0);
            ScrollText wait = new ScrollText((byte) 13);
            wait.setMessage(Screen.messages[1], (byte) 0);
            wait.active = true;
            Screen.activate(wait);
            Game.link.request((byte) 76, Game.payload);
            return;
        }
        int key;
        synchronized (Game.keyState) {
            key = Game.keyState.poll(Game.keyCode, Game.keyMap);
            // Cleared even when no key came, so lower screens get nothing this tick.
            Game.keyState.ready = false;
        }
        if (this.kind == 1) {
            if (key == Canvas.FIRE) {
                this.playRound();
            }
            return;
        }
        Hero hero = Game.hero;
        Scene scene = hero.scene;
        // A new map is on its way.
        if (scene == null) {
            return;
        }
        // The scene is prepared lazily while its buffer is missing.
        if (Scene.bufferImage == null) {
            scene.prepare(hero);
        }
        // Trace: the key tick sets 2; the next tick counts down to 1 and animates; the one after
        // reaches 0 and checks the trigger.
        if (hero.moveState > 0) {
            if (--hero.moveState > 0) {
                scene.animate(hero);
                return;
            }
            // The step is complete.
            scene.checkTrigger(hero);
            // delay counts completed steps; at 0 a random entry from 0 to length - 1 starts a
            // fight that resumes no script.
            if (--scene.delay == 0 && scene.entries.length > 0) {
                scene.startFight((byte) Game.random(scene.entries.length - 1), (byte) -1, (byte) -1);
            }
            return;
        }
        byte dir;
        switch (key) {
        case Canvas.UP:
            dir = 0;
            break;
        case Canvas.RIGHT:
            dir = 1;
            break;
        case Canvas.DOWN:
            dir = 2;
            break;
        case Canvas.LEFT:
            dir = 3;
            break;
        default:
            return;
        }
        hero.dir = dir;
        // dir 0 is -y, 1 -x, 2 +y, 3 +x.
        int x = hero.pos.x + (dir == 1 ? -1 : dir == 3 ? 1 : 0);
        int y = hero.pos.y + (dir == 0 ? -1 : dir == 2 ? 1 : 0);
        // A step off the map leaves the hero in place but still checks the trigger.
        if (x < 0 || y < 0 || x >= scene.columns || y >= scene.rows) {
            scene.checkTrigger(hero);
            return;
        }
        // The old cell is kept before pos changes.
        hero.lastPos.set(hero.pos);
        hero.pos.x = x;
        hero.pos.y = y;
        hero.moveState = 2;
        scene.animate(hero);
    }

    /**
     * The current team member hits the enemy for its level + 5, then an enemy still standing hits
     * back the same way. A fight ends when either falls; a win puts every drop into the bag.
     */
    private void playRound() {
        Monster member = Game.hero.team[Game.hero.current];
        // A member of level 8 hits for 13, so 70 hp becomes 57; an enemy of level 6 then answers
        // for 11.
        this.monster.hp -= member.level + 5;
        if (this.monster.hp > 0) {
            member.hp -= this.monster.level + 5;
            if (member.hp > 0) {
                return;
            }
        }
        // An enemy that falls never hits back, so a round cannot leave both down.
        boolean won = this.monster.hp <= 0;
        if (won) {
            for (byte i = 0; i < this.monster.drops.length; ++i) {
                Game.hero.addItem(this.monster.drops[i], this.items);
            }
        }
        Screen.deactivate(this);
        // Random fights pass -1 for both, so no script resumes.
        byte next = won ? this.onWin : this.onLoss;
        if (next >= 0) {
            Game.hero.scene.skipBlocks(next);
            Game.hero.scene.runScript();
        }
    }

    /**
     * A closed kind 12 dialog (event 16) resumes the script waiting on it.
     */
    final void onChildEvent(Screen child, byte event) {
        if (event == 16 && Scene.mode == 2) {
            Game.hero.scene.skipBlocks((byte) 1);
            Game.hero.scene.runScript();
        }
    }

    final void paint(Graphics g) {
        if (this.kind == 1) {
            this.paintFight(g);
            return;
        }
        if (this.kind != 0 || Scene.bufferImage == null) {
            return;
        }
        Hero hero = Game.hero;
        // The same offsets as the hero's in Scene.drawUnits.
        int shiftX = 12 * hero.moveState / 2 * Game.sign((byte) (hero.dir % 3));
        int shiftY = 5 * hero.moveState / 2 * Game.sign((byte) (hero.dir / 2));
        g.drawImage(Scene.bufferImage, shiftX - 12, shiftY - 10, 0);
        hero.scene.drawUnits(g);
    }

    private void paintFight(Graphics g) {
        short w = Game.screenWidth;
        short h = Game.screenHeight;
        Screen.drawFrame(g, 0x00302040, (short) 4, (short) 4, (short) (w - 8), (short) (h - 8));
        Monster enemy = this.monster;
        if (this.image != null) {
            g.drawImage(this.image, w / 2, h / 3, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The enemy's members stand in a row below it.
        for (byte i = 0; i < enemy.members.length; ++i) {
            if (enemy.members[i] != null) {
                Image member = Scene.getImage(enemy.members[i].imageId);
                if (member != null) {
                    // Members centre at a quarter, a half and three quarters of the width: 60, 120
                    // and 180 on a 240 pixel screen.
                    g.drawImage(member, w / 4 * (i + 1), h / 3 + 4, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        Monster member = Game.hero.team[Game.hero.current];
        g.setColor(0x00ffffff);
        // On a 320 pixel screen with 16 pixel lines, the enemy's status starts at 166 and the
        // member's at 320 - 36 - 8 = 276.
        this.drawStatus(g, enemy, h / 2 + 6);
        this.drawStatus(g, member, h - 2 * (Game.lineHeight + 2) - 8);
    }

    private void drawStatus(Graphics g, Monster m, int y) {
        // Two lines, lineHeight + 2 apart.
        g.drawString(m.name + " Lv" + m.level, 10, y, 0);
        g.drawString("HP " + m.hp, 10, y + Game.lineHeight + 2, 0);
    }
}
