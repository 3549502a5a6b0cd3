/*
 * Plays cut-scene movies through the screen string: the opening from a new game with its typed
 * text, portrait and answer choice, a movie that chains to the next, and a final one that returns
 * to the title. movie starts one directly under game's lock, as a world-map link does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovieTest extends Play {

    /** Plays a movie in a new game, as a world-map link starts it. */
    static void movie(String name) {
        field(1, 3, 3, 1);
        synchronized (game) {
            game.movie.movieName = name;
            game.setScreen(game.movie);
        }
    }

    @Test
    public void newGamePlaysTheOpeningAndTheChosenAnswerToTheWorldMap() {
        title();
        press(OK);
        see("村");
        assertFalse("the text types out", screen().contains("来抢粮了。"));
        assertTrue("with portrait 3", screen().contains("@-120,50|"));
        press(OK);
        see("来抢粮了。");
        // A key during typing shows the whole text at once, and the earlier part still on screen
        // shows the dialog did not close.
        assertTrue("a key while typing does not close it", screen().contains("村外的山贼又"));
        readUntil("青石村的清晨");
        assertFalse("no portrait", screen().contains("#0,50|"));
        readUntil("再想想");
        assertTrue(screen().contains("^8,110|"));
        press(DOWN);
        assertTrue(screen().contains("^8,130|"));
        press(UP, UP, OK);
        see("让我先准备一");
        assertEquals(2, PartyData.storyFlags[0]);
        readUntil("宁静的小村庄，村长住在这里。");
    }

    @Test
    public void nextMovieThenToMoviePlaysTheNextOne() {
        movie("movie_2.txt");
        see("夜色中，山寨");
        readUntil("就从后门潜进");
    }

    @Test
    public void movieEndBringsBackAWorkingTitle() {
        movie("movie_4.txt");
        see("山贼散去，村");
        readUntil("全剧终");
        readUntil("@15,100|");
        // After the end the title may show either its menu or the start prompt, so either one
        // counts.
        waitFor("the title", () -> screen().contains(TitleTest.option(0)) || screen().contains("@15,100|"));
        press(OK, DOWN);
        assertTrue(screen().contains(TitleTest.option(1)));
    }
}
