/*
 * Picks the title option one UP from the first and checks that it stops the game loop and takes
 * GameState off the display.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Play {

    @Test
    public void quitEndsTheMidlet() {
        title();
        press(UP, OK);
        waitFor("the game to stop", () -> !game.running);
        assertFalse(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameState);
    }
}
