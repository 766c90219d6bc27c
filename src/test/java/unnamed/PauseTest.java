package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.Test;

/** An interruption (the canvas hidden) pauses the game; showing it again resumes. */
class PauseTest {
    @Test
    void titleSongStartsOverAndGigOpensPauseMenu() throws Exception {
        Game game = new Game().start();
        game.waitScreen(1).keys(Phone.DOWN, Phone.FIRE);
        game.phone.waitFor(() -> game.phone.display().getCurrent() instanceof Form, 60000);
        game.phone.command(Command.OK);
        game.waitScreen(3).keys(Phone.SOFT_LEFT).waitScreen(5);
        BattleController e = game.engine();
        game.phone.waitFor(() -> e.animStep > 2000, 30000);
        game.phone.hide();
        Game.pause(100);
        int frozen = e.accumulator;
        game.keys(Phone.FIRE); // ignored: it would open the menu
        assertEquals(frozen, e.accumulator, "no frames while hidden");
        assertFalse(e.bonusPending, "the song stopped");
        game.phone.show();
        game.phone.waitFor(() -> e.bonusPending, 10000); // the title song starts over
        assertEquals(5, game.screen());

        Game.pause(1500);
        game.keys(Phone.FIRE).waitScreen(6).choose(0).waitScreen(8);
        game.keys(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT).waitScreen(10); // the first venue
        BattleController2 c = e.combat;
        game.phone.waitFor(() -> { // past the intro, a mix placed: its song plays
            if (e.entryIndex >= 0 && (c.phase == 0 || c.ready && GigTest.marked(c) == 4)) game.keys(Phone.FIRE);
            return e.bonusPending;
        }, 60000);
        game.phone.hide();
        game.phone.show();
        game.waitScreen(9);
        assertTrue(game.shows(197) && game.shows(199) && game.shows(384), "the gig's rows");
        assertFalse(game.shows(198) || game.shows(210), "no studio or mixer rows");
        game.choose(0).waitScreen(10); // resume
    }
}
