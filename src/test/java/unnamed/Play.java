package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the program once in MicroEmulator's Headless host and plays it through keys and the screen. */
public abstract class Play {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, OK = 53, BACK = -21, SOFT = -22;
    static GameState game;

    static {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Core.Midlet"});
        long end = System.currentTimeMillis() + 10000;
        while (game == null && System.currentTimeMillis() < end) {
            pause(100);
            if (MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameState) {
                game = (GameState) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses the keys one by one, giving the loop a few ticks after each. */
    static void press(int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            pause(150);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(50);
        }
    }

    /** Waits until the screen shows text. */
    static void see(String text) {
        waitFor(text + " on screen, saw " + screen(), () -> screen().contains(text));
    }

    /** Presses key until the screen shows text. */
    static void pressUntil(int key, String text) {
        long end = System.currentTimeMillis() + 20000;
        while (!screen().contains(text)) {
            assertTrue("no " + text + " on screen, saw " + screen(), System.currentTimeMillis() < end);
            press(key);
        }
    }

    /** Confirms each Say once it is fully shown, until the screen shows text. */
    static void readUntil(String text) {
        long end = System.currentTimeMillis() + 30000;
        while (!screen().contains(text)) {
            assertTrue("no " + text + " on screen, saw " + screen(), System.currentTimeMillis() < end);
            if (screen().contains("#106,119|")) {
                press(OK);
            } else {
                pause(50);
            }
        }
    }

    /** Confirms each Say once it is fully shown until the dialog frame is gone. */
    static void readToEnd() {
        see("@0,94|");
        long end = System.currentTimeMillis() + 30000;
        while (screen().contains("@0,94|")) {
            assertTrue("the talk goes on: " + screen(), System.currentTimeMillis() < end);
            if (screen().contains("#106,119|")) {
                press(OK);
            } else {
                pause(50);
            }
        }
    }

    /** What the player sees now: each drawn string with '<x', '@x,y' per image and '#x,y' per sprite cell, '^x,y' per pointer, each followed by '|'. */
    static String screen() {
        StringBuilder seen = new StringBuilder();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                seen.append(s).append('<').append(x).append('|');
            }

            public void drawChars(char[] c, int offset, int length, int x, int y, int anchor) {
                seen.append(c, offset, length).append('|');
            }

            public Font getFont() {
                return Font.getDefaultFont();
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                seen.append('@').append(x).append(',').append(y).append('|');
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
                seen.append('^').append(x1).append(',').append(y1).append('|');
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void clipRect(int x, int y, int w, int h) {
                seen.append('#').append(x).append(',').append(y).append('|');
            }

            public void setColor(int rgb) {
            }

            public int getClipX() {
                return 0;
            }

            public int getClipY() {
                return 0;
            }

            public int getClipWidth() {
                return 128;
            }

            public int getClipHeight() {
                return 149;
            }

            public void setColor(int r, int g, int b) {
            }
        };
        game.paint(g);
        return seen.toString();
    }

    /** The title menu after its loading screen, with the start prompt left. */
    static void title() {
        synchronized (game) {
            game.helpScreen = null;
            game.battle = null;
            game.showTitle();
        }
        waitFor("the title", () -> !screen().contains("加载中"));
        pause(200);
        press(OK);
    }

    /** A new game's data and variables, as the title's 新游戏 makes them. */
    static void newGame() {
        game.helpScreen = null;
        game.battle = null;
        game.newGameData();
        GameVars.refresh();
    }

    /** A new game on the world map with the cursor on region. */
    static void world(int region) {
        synchronized (game) {
            newGame();
            game.stage.world.regionId = (byte) region;
            game.setScreen(game.worldScreen);
        }
    }

    /** A new game's data and variables with the player put in a scene, as the world map does it. */
    static void field(int scene, int x, int y, int direction) {
        synchronized (game) {
            newGame();
            game.stage.scene.sceneId = (short) scene;
            game.stage.scene.startX = (short) x;
            game.stage.scene.startY = (short) y;
            game.stage.scene.direction = (byte) direction;
            game.session.sceneId = (short) scene;
            game.setScreen(game.session);
        }
        waitFor("the field", () -> game.session.loadingScreen == null);
    }
}
