package unnamed;

/**
 * Maps a device key code to the character the input buffer queues for it.
 */
public abstract class CharMap {

    /**
     * Gives the character queued for keyCode.
     */
    public abstract char mapKey(int keyCode);
}
