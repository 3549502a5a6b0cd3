package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen run by GameState: load when shown, update and paint each tick, keys while current,
 * release when replaced.
 */
public abstract class Scene {
    public GameState game;

    public abstract void paint(Graphics g);

    public abstract void load();

    public abstract void update();

    public abstract void keyPressed(int key);

    public abstract void release();
}
