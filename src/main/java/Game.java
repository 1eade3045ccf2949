/*
 * Drives the game from one thread: each tick takes at most one server reply, decodes it into the
 * hero, its images, map, scripts and figures, then updates and repaints the screen tables. A login
 * reply (76) loads the hero and at once requests its map (97), and only the map reply opens the
 * map view. Requests are built by writing into out, whose bytes collect in payload until
 * Link.request or commit sends them and empties it. Key presses arrive on the event thread and
 * wait in keyCode under the keyState lock until a screen polls them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and thread. Each tick handles a reply that has arrived, copies the live
 * screen tables onto the working copy, updates the screens and repaints them.
 */
final class Game extends Canvas implements Runnable {

    /**
     * Set by the constructor; GameMIDlet builds a game only while this is null, so there is one
     * canvas and one game thread.
     */
    static Game canvas;
    static short screenWidth;
    static short screenHeight;
    static byte charWidth;
    static byte lineHeight;
    /**
     * The hero's feet on screen.
     */
    static Point center;
    static byte renderFlags;
    static byte features;
    static boolean needsReload;
    static boolean quitRequested;
    static Hero hero;
    static Npc[] npcs;
    static byte npcCount;
    /**
     * Also the lock that keyPressed on the event thread and the polling screens share around
     * keyCode.
     */
    static final KeyState keyState = new KeyState();
    /**
     * The raw code of the key pressed last, 0 once taken.
     */
    static int keyCode;
    /**
     * Pairs of raw code and game key: the number keys 2, 8, 4, 6, 5 and the two soft keys.
     */
    static final int[] keyMap = { KEY_NUM2, UP, KEY_NUM8, DOWN, KEY_NUM4, LEFT, KEY_NUM6, RIGHT, KEY_NUM5, FIRE,
            -6, 110, -7, 111 };
    /**
     * The map view, kind 0; it is shown only once a map reply has been read.
     */
    static final Sprite mainView = new Sprite(null, null, (byte) 0, null);
    /**
     * Collects what is written to out; Link.request and commit both empty it, so one request must
     * be sent before the next one is written.
     */
    static final ByteArrayOutputStream payload = new ByteArrayOutputStream();
    static final DataOutputStream out = new DataOutputStream(payload);
    /**
     * Set by GameMIDlet before the game is built; tick takes replies from it.
     */
    static Link link;
    private static final Random generator = new Random();

    /**
     * Measures the screen and the font once and derives the menu layout sizes from them.
     */
    Game() {
        canvas = this;
        this.setFullScreenMode(true);
        Font font = Font.getDefaultFont();
        screenWidth = (short) this.getWidth();
        screenHeight = (short) this.getHeight();
        // Measured on one wide character; the four-character centring of textX relies on it.
        charWidth = (byte) font.charWidth('\u56db');
        lineHeight = (byte) font.getHeight();
        center = new Point(screenWidth / 2, screenHeight / 2);
        Scene.viewWidth = screenWidth;
        Scene.viewHeight = screenHeight;
        renderFlags = 1;
        features = 2;
        // Every row of every menu layout fits the screen.
        MenuScreen.listRows = (byte) ((screenHeight - 2 * (lineHeight + 2)) / (lineHeight + 2));
        // Half the height plus 21, in steps of 14: 320 pixels give 181 / 14 = 12 rows.
        MenuScreen.columnRows = (byte) ((screenHeight / 2 + 21) / 14);
        MenuScreen.gridRows = (byte) ((screenHeight - MenuScreen.startOffset - MenuScreen.itemSize)
                / (MenuScreen.itemSize + 10) + 1);
        // The same rule across the width: 240 pixels give (120 + 21) / 14 = 10 visible items.
        MenuScreen.stripVisible = (byte) ((screenWidth / 2 + 21) / 14);
        // Centres a text four characters wide: 240 pixels with 12 pixel characters give (240 - 48)
        // / 2 = 96.
        MenuScreen.textX = (short) ((screenWidth - 4 * charWidth) / 2);
        MenuScreen.textY = (short) ((screenHeight - lineHeight) / 2);
        Screen.needsInit = true;
    }

    /**
     * Runs until the thread is interrupted; serviceRepaints waits for the paint, so painting never
     * overlaps the next tick, and each round then sleeps 60 ms.
     */
    public void run() {
        while (true) {
            tick();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Handles a reply that has arrived and updates the screens.
     */
    static void tick() {
        // Non-blocking; at most one reply is handled per tick, and the rest wait for later ticks.
        byte[] reply = link.take();
        if (reply != null) {
            handleReply(reply);
        }
        copyTables();
        Screen.updateAll();
        // The screens that this update closed are not painted.
        copyTables();
    }

    /**
     * Copies the live screen tables onto the working copy that updateAll walks and paintAll draws.
     */
    private static void copyTables() {
        // Copies all four slots of both tables.
        System.arraycopy(Screen.activeScreens, 0, Screen.pendingScreens, 0, 4);
        System.arraycopy(Screen.screenStack, 0, Screen.pendingStack, 0, 4);
    }

    protected void paint(Graphics g) {
        // Resets the clip to the whole screen so the black fill clears everything before the
        // screens draw over it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Screen.paintAll(g);
    }

    /**
     * Runs on the event thread; a press not yet polled is overwritten by the next one.
     */
    protected void keyPressed(int code) {
        synchronized (keyState) {
            keyCode = code;
        }
    }

    /**
     * A reply is a type byte and its data: 76 the hero, 97 its map, 65 an event done. Anything
     * else, or data that cannot be read, shows the failure message.
     */
    static void handleReply(byte[] reply) {
        // An empty reply, which Link queues for a failed request, makes readByte throw and so ends
        // in the failure message.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
        try {
            switch (in.readByte()) {
            case 76:
                hero = new Hero();
                hero.read(in);
                // Loads six frames: direction 3, column 2 gives 0x100 + 1 * 3 + 2 = 0x105, and
                // direction 0, column 0 gives 0x100.
                for (byte d = 0; d < 4; ++d) {
                    for (byte c = 0; c < 3; ++c) {
                        // Directions 0 and 1 share the back view, 2 and 3 the front view.
                        hero.sprites[d][c] = Scene.loadImage((short) (0x100 + d / 2 * 3 + c));
                    }
                }
                Scene.shadowImage = Scene.loadImage((short) 0x106);
                Scene.npcImages = new Image[3];
                for (byte i = 0; i < Scene.npcImages.length; ++i) {
                    Scene.npcImages[i] = Scene.loadImage((short) (0x110 + i));
                }
                // The map name goes into payload; request puts type 97 in front of it and empties
                // payload again.
                out.writeUTF(hero.mapName);
                link.request((byte) 97, payload);
                return;
            case 97:
                // The reads must follow the reply's order: image list, map, image list, scripts,
                // figure count, figures.
                Scene scene = new Scene();
                Scene.readImageList(in);
                scene.loadMap(in);
                Scene.readImageList(in);
                scene.loadScripts(in);
                // A negative count makes the array allocation throw, which also ends in the
                // failure message.
                npcCount = in.readByte();
                npcs = new Npc[npcCount];
                for (byte i = 0; i < npcCount; ++i) {
                    npcs[i] = new Npc();
                    npcs[i].read(in);
                }
                // Until this is set, the map view's update returns without doing anything.
                hero.scene = scene;
                // Removes the waiting message that the start screen put in slot 3.
                closeMessage();
                Screen.activate(mainView);
                return;
            case 65:
                closeMessage();
                // Inactive, so it takes no input and closes itself after 25 ticks.
                showMessage(Screen.messages[0], (byte) 25, false);
                return;
            }
        } catch (Exception e) {
        }
        // Reached for an unknown type byte or any read failure; the message is active, so it holds
        // the input.
        showMessage(Screen.messages[11], (byte) 0, true);
    }

    private static void closeMessage() {
        // Slot 3 holds the message boxes.
        if (Screen.activeScreens[3] != null) {
            Screen.deactivate(Screen.activeScreens[3]);
        }
    }

    /**
     * A kind 13 message in slot 3: an active one holds input, an inactive one closes itself after
     * timeout ticks.
     */
    private static void showMessage(String text, byte timeout, boolean active) {
        ScrollText message = new ScrollText((byte) 13);
        message.setMessage(text, timeout);
        message.active = active;
        Screen.activate(message);
    }

    /**
     * Sends what out holds; its first byte is the type.
     */
    static void commit() {
        // Unlike request, this adds no type byte, so the caller must have written it to out first.
        link.post(payload.toByteArray());
        payload.reset();
    }

    /**
     * Breaks at '\n' and where the font's width would pass width; null gives null.
     */
    static String[] wrapText(String text, int width) {
        if (text == null) {
            return null;
        }
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        // Trace with width 20, 10 pixel characters and the text a, b, c, newline, d: a and b fill
        // 20, c would make 30 so ab is cut, the newline cuts c, and the end adds d.
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // The i > start test keeps a character wider than width on a line of its own instead
            // of cutting an empty line.
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // Always adds the rest, so empty text gives one empty line and a closing newline gives an
        // empty last line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * 0 to n inclusive.
     */
    static int random(int n) {
        // n must not be negative: n = -1 asks nextInt for 0 values, which throws
        // IllegalArgumentException.
        return generator.nextInt(n + 1);
    }

    static int sign(byte b) {
        // Zero counts as negative, giving -1, never 0.
        return b > 0 ? 1 : -1;
    }
}
