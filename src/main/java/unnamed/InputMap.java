package unnamed;

/** Accepts a key only when at least the given delay in ms has passed since the last accepted one. */
public final class InputMap {
    public int repeatDelay = 200;
    private long last;

    public boolean accepts(int key, int delay) {
        long now = System.currentTimeMillis();
        if (now - this.last < delay) {
            return false;
        }
        this.last = now;
        return true;
    }
}
