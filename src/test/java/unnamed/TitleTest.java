/*
 * Checks the title screen: the loading text, the blinking start prompt drawn at 15,100, the six
 * options with wrap, and the help and about texts that a key closes.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends Play {

    /** The option image row drawn for option id at y = 100 - id * 16. */
    static String option(int id) {
        // Option 0 draws at y 100, and option 5 at 100 - 80 = 20.
        return "@32," + (100 - id * 16) + "|";
    }

    @Test
    public void startShowsLoadingThenBlinkingPrompt() {
        synchronized (game) {
            game.showTitle();
            // Checked inside game's lock right after showTitle, so the loading text is seen before
            // anything else taking the lock can run.
            assertTrue(screen().contains("加载中……"));
        }
        waitFor("the title", () -> !screen().contains("加载中"));
        waitFor("the start prompt", () -> screen().contains("@15,100|"));
        waitFor("the prompt's blink", () -> !screen().contains("@15,100|"));
    }

    @Test
    public void keysMoveOverTheOptionsAndWrap() {
        title();
        assertTrue(screen().contains(option(0)));
        press(UP);
        // UP from option 0 wraps to option 5, the last.
        assertTrue(screen().contains(option(5)));
        press(DOWN, -6);
        assertTrue(screen().contains(option(1)));
        press(DOWN, DOWN, DOWN);
        assertTrue(screen().contains(option(5)));
        press(-1);
        assertTrue(screen().contains(option(4)));
        press(DOWN, DOWN);
        assertTrue(screen().contains(option(0)));
    }

    @Test
    public void helpAndAboutShowTheirTextUntilAKey() {
        title();
        press(DOWN, DOWN, OK);
        see("2、8键：上下移动");
        press(OK);
        assertFalse(screen().contains("上下移动"));
        press(DOWN);
        assertTrue(screen().contains(option(4)));
        press(OK);
        see("一个手机角色扮演游戏");
        press(-21);
        press(UP);
        assertTrue(screen().contains(option(3)));
    }
}
