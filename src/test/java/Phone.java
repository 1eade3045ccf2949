/*
 * Builds one headless MicroEmulator device, the game and a loopback WorldServer over stubs/world,
 * then drives the game from the test thread by calling Game.tick directly. setUp must run before
 * anything else and does its work only while Game.canvas is unset, so every test class can call
 * it. start resets the screen and scene state that tests rely on, then ticks until the main view
 * is active. The key helpers set Game.keyCode and tick once so the game takes the key. All state
 * lives in statics shared by every test in the JVM.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: MicroEmulator's default device, set up once, the game's canvas, and the game run
 * tick by tick against the world stand-in on this machine.
 */
final class Phone {

    private static HttpServer server;

    static void setUp() throws Exception {
        if (Game.canvas != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // Without a running MIDlet the emulator's display finds no resources: this one
            // looks them up beside the tests.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this) {
                public Image createImage(String name) throws IOException {
                    return this.createImage(Phone.class.getResourceAsStream(name));
                }
            };
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device comes from MicroEmulator's default descriptor, found through the test class
        // loader, and is installed before the game is constructed.
        DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                "org/microemu/device/default/device.xml", J2SEDevice.class));
        new Game();
        // Port 0 lets the system choose a free port, which is read back here for Game.link.
        server = WorldServer.start(new File("stubs/world"), 0);
        Game.link = new Link("http://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the game afresh against stubs/world and runs it until the first map is on screen.
     */
    static void start() throws Exception {
        setUp();
        // Clearing these makes each start run the start-up again even after an earlier test:
        // needsInit asks for a fresh init, and mode 0 with a null target drops whatever a previous
        // test left.
        Screen.needsInit = true;
        Scene.mode = 0;
        Scene.targetPos = null;
        tickUntil(3);
        waitFor(Game.mainView);
    }

    static void tickUntil(int n) {
        for (int i = 0; i < n; i++) {
            Game.tick();
        }
    }

    /**
     * Ticks until screen is active, for at most five seconds.
     */
    static void waitFor(Screen screen) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds; on timeout it returns quietly, so callers
        // must check the screen themselves.
        for (int i = 0; i < 500 && Screen.activeScreens[screen.slot] != screen; i++) {
            Game.tick();
            Thread.sleep(10);
        }
    }

    /**
     * Steps the hero down onto the cell two above the script spot (x, y), so that it faces the
     * spot, and finishes the step.
     */
    static void talkTo(int x, int y) {
        // For spot (8, 3) the hero is put on (8, 0); one tick takes that in, then the down key
        // steps it to (8, 1).
        Game.hero.pos.x = x;
        Game.hero.pos.y = y - 3;
        Scene.bufferImage = null;
        Scene.targetPos = null;
        Game.tick();
        press(Canvas.KEY_NUM8);
        tickUntil(2);
    }

    static void fire() {
        press(Canvas.KEY_NUM5);
    }

    /**
     * The text of the screen in slot 2 or 3, in one string.
     */
    static String text(int slot) {
        // Lines are joined with no separator, so callers can search across wrap points; a slot
        // without a ScrollText fails the cast.
        String[] lines = ((ScrollText) Screen.activeScreens[slot]).lines;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /**
     * Presses a key and lets the game take it in one tick.
     */
    static void press(int code) {
        synchronized (Game.keyState) {
            Game.keyCode = code;
        }
        Game.tick();
    }
}
