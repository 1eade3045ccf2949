/*
 * Starts the game once for the MIDlet, handing Link the Server property before the canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet named in the JAD: creates the game once, shows it and starts its thread. The JAD's
 * Server property is the game server's URL.
 */
public final class GameMIDlet extends MIDlet {

    protected void startApp() {
        // startApp runs again after a pause; this check keeps a single canvas and thread.
        if (Game.canvas == null) {
            Game.link = new Link(this.getAppProperty("Server"));
            Game game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
