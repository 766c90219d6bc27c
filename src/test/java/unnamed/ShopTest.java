/*
 * Checks purchases on the shop screen of map unit 1 against the Roster: a refusal with no money,
 * then one buy on each row after a cash cheat, with exact money arithmetic, and the same values
 * after a restart.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The shop. Refused without money; with the cheat's cash, one buy on each tab, kept. */
class ShopTest {
    @Test
    void buysOneOfEachTabAndRefusesWhatCannotBePaid() throws Exception {
        Game game = new Game().start();
        game.toMenuFirstTime();
        game.keys(Phone.FIRE).waitScreen(8).keys(Phone.DOWN, Phone.FIRE).waitScreen(17); // map unit 1
        Roster roster = game.engine().roster;
        assertEquals(0, roster.money, "a new career has no money");
        game.keys(Phone.FIRE);
        assertEquals(0, roster.levels[0], "refused");

        // Keys typed on the map open screen 29; its row 3 grants the cash.
        game.keys(Phone.SOFT_RIGHT).waitScreen(8).keys('1', '3', '9', '7').waitScreen(29);
        game.choose(3).waitScreen(8).keys(Phone.FIRE).waitScreen(17); // cash 1,000,000, back to the shop
        BattleController e = game.engine();
        // Each poll with mode 4 and bit 4 of slot 1's hitPoints set presses FIRE. It stops once
        // bit 8 is set.
        game.phone.waitFor(() -> { // the shop's first-visit prompt
            if (e.state.mode == 4 && (e.slots[1].hitPoints & 4) != 0) game.keys(Phone.FIRE);
            return (e.slots[1].hitPoints & 8) != 0;
        }, 30000);
        game.keys(Phone.FIRE); // upgrade 0 for 500
        assertEquals(1000000 - 500, roster.money);
        assertEquals(5, roster.levels[0]);
        int tracks = roster.groupSizes[0];
        game.keys(Phone.DOWN, Phone.FIRE); // a bass track
        assertEquals(tracks + 1, roster.groupSizes[0]);
        int id = roster.lastPlaced;
        // Track ids run in blocks of 40 per group, so id / 40 == 0 is group 0.
        assertEquals(0, id / 40, "a bass track");
        // The track costs 1000 for each cost unit past the first; a cost of 3 gives 1000000 - 500
        // - 2000 = 997500.
        int money = 1000000 - 500 - 1000 * (e.costs[0][id % 40] - 1);
        assertEquals(money, roster.money);
        game.keys(Phone.DOWN, Phone.FIRE); // one more crate place for 500
        assertEquals(7, roster.savedCount);
        assertEquals(money - 500, roster.money);
        game.keys(Phone.RIGHT, Phone.FIRE); // two more at once, 1000 + 2000
        assertEquals(9, roster.savedCount);
        money -= 500 + 3000;
        assertEquals(money, roster.money);

        game.keys(Phone.SOFT_RIGHT).waitScreen(8).keys(Phone.SOFT_RIGHT).quit();
        game.start().toMenuFromSound();
        roster = game.engine().roster;
        assertEquals(money, roster.money, "kept after a restart");
        assertEquals(5, roster.levels[0]);
        assertEquals(tracks + 1, roster.groupSizes[0]);
        assertEquals(9, roster.savedCount);
    }
}
