package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Quit from the menu; the next start finds the look, the map position, the career and the mixes. */
class QuitTest {
    @Test
    void nextStartPicksUpWhereThePlayerLeft() throws Exception {
        Game game = new Game().start();
        game.toMenuFirstTime();
        game.choose(2).waitScreen(7).keys(Phone.RIGHT, Phone.SOFT_LEFT).waitScreen(8); // a new look
        game.keys(Phone.SOFT_LEFT).waitScreen(16).choose(2).waitScreen(12).choose(3).waitScreen(16); // delete mix 2
        game.keys(Phone.SOFT_RIGHT).waitScreen(8).keys(Phone.DOWN, Phone.SOFT_LEFT).waitScreen(17); // the shop
        game.keys(Phone.SOFT_RIGHT).waitScreen(8).keys(Phone.SOFT_RIGHT);
        assertEquals(1, game.engine().settings[7]);
        game.quit();

        game.start().toMenuFromSound();
        BattleController e = game.engine();
        assertEquals(1, e.settings[7], "the look");
        assertEquals(1, e.roster.count, "one mix left");
        assertEquals(1, e.roster.activeCount, "the deleted mix left the crate");
        assertEquals("Warm Up", new String(e.roster.getSlotName(0), 0, 7));
        game.choose(0).waitScreen(8);
        game.phone.waitFor(() -> e.settings[10] == 1, 5000); // the cursor back on the shop
    }
}
