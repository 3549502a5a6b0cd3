/*
 * Drives the dialog script interpreter with no screen: run feeds a script to a fresh DialogPlayer
 * and ticks it to the end, and the tests read the results from PartyData's story flags. blocks
 * runs six guarded blocks in brace or bracket form against one tested flag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/** The script rules the dialogs rest on, run through a DialogPlayer. */
public class DialogRulesTest extends Play {

    /**
     * Starts the player in state 1 and ready for a command, so update reads tokens at once. End is
     * appended to every script, and update runs with no timeout until finished turns true.
     */
    static void run(String script) {
        DialogPlayer d = new DialogPlayer(game, "none");
        d.state = 1;
        d.readyForCommand = true;
        d.tokenizer = new ScriptTokenizer(script + " End", " \t\n\r\f", "");
        while (!d.finished) {
            d.update();
        }
    }

    /** With the tested flag at 2: which of flags 10-15 the six blocks set, and 16 after them. */
    static byte[] blocks(String open, String close) {
        Arrays.fill(PartyData.storyFlags, (byte) 0);
        PartyData.storyFlags[9] = 2;
        // Flag 9 holds 2, so <3, =2 and >1 hold while <2, =3 and >2 fail, giving 1,1,1,0,0,0 for
        // flags 10 to 15. Flag 16 is outside every block and must be 1.
        run("SetEventId 9"
                + " " + open.replace("?", "<3") + " SetStory 10 1 " + close
                + " " + open.replace("?", "=2") + " SetStory 11 1 " + close
                + " " + open.replace("?", ">1") + " SetStory 12 1 " + close
                + " " + open.replace("?", "<2") + " SetStory 13 1 " + close
                + " " + open.replace("?", "=3") + " SetStory 14 1 " + close
                + " " + open.replace("?", ">2") + " SetStory 15 1 " + close
                + " SetStory 16 1");
        return Arrays.copyOfRange(PartyData.storyFlags, 10, 17);
    }

    @Test
    public void ifBlocksRunOnlyWhenTheirComparisonHolds() {
        assertArrayEquals(new byte[]{1, 1, 1, 0, 0, 0, 1}, blocks("if(story?){", "}"));
    }

    @Test
    public void bracketBlocksRunOnlyWhenTheirComparisonHolds() {
        assertArrayEquals(new byte[]{1, 1, 1, 0, 0, 0, 1}, blocks("IF(story?)[", "]"));
    }

    @Test
    public void aFailedBlockIsSkippedWithTheSayTextInIt() {
        Arrays.fill(PartyData.storyFlags, (byte) 0);
        // Flag 9 is 0, so the whole block, Say text included, must be passed over and only flag 11
        // set.
        run("SetEventId 9 if(story=1){ Say -1 \"不该 出现\" SetStory 10 1 } SetStory 11 1");
        assertArrayEquals(new byte[]{0, 0, 1}, Arrays.copyOfRange(PartyData.storyFlags, 9, 12));
    }
}
