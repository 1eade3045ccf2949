/**
 * Where the game's own resources lie in the jar.
 */
final class Resources {

    /**
     * Starts and ends with a slash.
     */
    static final String imagePath = "/img/";
}
