/**
 * The key input shared by the screens. A screen polls under a lock on this object, then clears
 * ready so the screens below it get nothing this tick.
 */
final class KeyState {

    boolean ready;
    /**
     * A key that a screen above has passed on to the screens below it.
     */
    int lastKey;

    /**
     * Gives the game key of the raw code waiting in Game.keyCode and consumes it, or else the key
     * passed on in lastKey; 0 when not ready. map holds pairs of raw code and game key; other
     * codes go through the canvas's game actions.
     */
    final int poll(int code, int[] map) {
        // Not ready means a screen above already polled this tick; nothing is consumed.
        if (!this.ready) {
            return 0;
        }
        int key = this.lastKey;
        // A passed-on key is dropped even when a raw code wins over it.
        this.lastKey = 0;
        if (code != 0) {
            // Consumed here, so one press reaches only one screen.
            Game.keyCode = 0;
            for (int i = 0; i < map.length; i += 2) {
                if (map[i] == code) {
                    return map[i + 1];
                }
            }
            return Game.canvas.getGameAction(code);
        }
        return key;
    }

    /**
     * Drops the waiting key and any key passed on.
     */
    final void reset() {
        // Called to discard input, such as a press made while a screen was closing.
        Game.keyCode = 0;
        this.lastKey = 0;
    }
}
