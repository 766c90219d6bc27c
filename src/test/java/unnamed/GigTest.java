/*
 * Plays gigs through Game and Phone as a player would, then checks the controller's fields. Each
 * test builds a new Game, so it starts on a fresh record store; toMenuFirstTime reaches the main
 * menu, FIRE picks Career, and a map row starts a gig on screen 10. During a gig the tests poll
 * BattleController2's phase, slots and cards and press a key only when that state calls for one.
 * Starting the same Game again reads its record store back, which is how saved money, rank and
 * venue state are checked.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Play a gig from the career map to its results, and the action bar during a gig. */
class GigTest {
    /** From the main menu of a fresh career: Career, then the first venue (map row 2). */
    static Game toFirstVenue(Game game) throws Exception {
        // FIRE on the main menu's first row opens Career, whose map is screen 8.
        game.toMenuFirstTime().keys(Phone.FIRE).waitScreen(8);
        return game.choose(2).waitScreen(10);
    }

    /** Cards marked for the current mix in the bottom row (positions 7..10). */
    static int marked(BattleController2 c) {
        int n = 0;
        // Only the bottom row, indexes 7 to 10, is counted; a card there counts when flipped is 1
        // and its offset y is 0.
        for (int i = 7; i < 11; i++)
            if (c.hand.flipped[i] == 1 && c.hand.cardOffsets[i].y == 0) n++;
        return n;
    }

    @Test
    void firstVenueWonWithTheDefaultCrateAndSaved() throws Exception {
        Game game = toFirstVenue(new Game().start());
        BattleController e = game.engine();
        BattleController2 c = e.combat;
        // Dialogue on, each crate mix placed once its four cards are marked, the match stopped.
        for (long end = System.currentTimeMillis() + 180000; game.screen() == 10; Game.pause(200)) {
            // The 180-second budget makes a gig that never ends fail the test rather than hang it.
            assertTrue(System.currentTimeMillis() < end, "gig still running");
            if (c.phase == 0 || c.phase == 3) game.keys(Phone.FIRE);
            else if (c.usedSlots[e.entryIndex] != 0 && c.usedSlots[1 - e.entryIndex] == 0 && c.queueCount == 0)
                game.keys(Phone.RIGHT);
            else if (c.usedSlots[e.entryIndex] == 0 && c.ready && marked(c) == 4) game.keys(Phone.FIRE);
        }
        // Leaving screen 10 must lead to the results screen, 25.
        game.waitScreen(25);
        assertEquals(2, c.total, "the two default mixes are in the crate");
        assertTrue(c.count >= c.limit, "crowd goal reached: " + c.count + "/" + c.limit);
        assertTrue(c.progress > 0);
        // A fresh career starts with no money, so the money must equal the gig's progress exactly.
        assertEquals(c.progress, e.roster.money, "money gained");
        assertEquals(1, e.roster.careerRank, "rank raised by the venue");
        assertEquals(2, e.slots[2].hitPoints & 2, "venue played");
        assertEquals(3, e.settings[10], "next venue");
        int money = e.roster.money;
        // SOFT_LEFT goes to the map, SOFT_RIGHT to the main menu, and quit ends the MIDlet, so the
        // next start sees only what was stored.
        game.keys(Phone.SOFT_LEFT).waitScreen(8).keys(Phone.SOFT_RIGHT).quit();

        // The same Game keeps the record store, and toMenuFromSound starts from the sound prompt,
        // screen 3.
        game.start().toMenuFromSound();
        assertEquals(money, game.engine().roster.money, "money saved");
        assertEquals(1, game.engine().roster.careerRank, "rank saved");
        assertEquals(2, game.engine().slots[2].hitPoints & 2, "venue state saved");
    }

    @Test
    void actionBarOpensWhenTheCareerOwnsActionsAndSpendsOnePerTurn() throws Exception {
        Game game = new Game().start();
        game.toMenuFirstTime().keys(Phone.FIRE).waitScreen(8);
        // 1-3-9-7 opens the cheat menu, screen 29, and FIRE takes its first row.
        game.keys('1', '3', '9', '7').waitScreen(29).keys(Phone.FIRE).waitScreen(8); // owns all actions
        game.choose(2);
        // FIRE is pressed while the map still shows, until the gig screen appears.
        game.phone.waitFor(() -> { if (game.screen() == 8) game.keys(Phone.FIRE); return game.screen() == 10; }, 60000);
        BattleController e = game.engine();
        BattleController2 c = e.combat;
        // FIRE clears phase 0; the bar is tried only in phase 1 with the board at rest.
        game.phone.waitFor(() -> { if (c.phase == 0) game.keys(Phone.FIRE); return c.phase == 1 && e.boardAtRest; }, 60000);
        // UP opens the action bar, phase 4.
        game.keys(Phone.UP);
        game.phone.waitFor(() -> c.phase == 4, 5000);
        // RIGHT moves to an action and FIRE uses it, which returns to phase 1.
        game.keys(Phone.RIGHT, Phone.FIRE);
        game.phone.waitFor(() -> c.phase == 1, 10000);
        assertTrue(c.usedThisTurn, "one action per turn");
        game.keys(Phone.UP);
        // The pause gives the bar time to open, if it wrongly would, before phase is read.
        Game.pause(1000);
        assertEquals(1, c.phase, "the bar stays shut until the next mix");
    }

    static double cameraDistance(ClubScene s) {
        double dx = s.position.x - s.target.x, dy = s.position.y - s.target.y, dz = s.position.z - s.target.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Test
    void venueEightStatusLineMovesOnFullChancesPayAndTheCameraBacksOffOnlySoFar() throws Exception {
        Game game = new Game().start();
        game.toMenuFirstTime().keys(Phone.FIRE).waitScreen(8);
        game.keys('1', '3', '9', '7').waitScreen(29).choose(0).waitScreen(8); // all venues, free camera, full chances
        BattleController e = game.engine();
        e.slots[8].hitPoints |= 1; // venue 8's VIP gig
        while (e.settings[10] != 8) game.keys(e.settings[10] > 8 ? Phone.UP : Phone.DOWN);
        game.phone.waitFor(() -> { if (game.screen() == 8) game.keys(Phone.FIRE); return game.screen() == 10; }, 60000);
        BattleController2 c = e.combat;
        assertEquals(64, c.variant);
        game.phone.waitFor(() -> { if (c.phase == 0) game.keys(Phone.FIRE); return c.phase == 1; }, 60000);
        // With a starting distance of 5, far is 8 and the camera must end under 8.5; from 10 it
        // must end under 10.5.
        double far = Math.max(cameraDistance(e.clubScene), 8);
        game.phone.press('8'); // held: the camera backs off, to 8 units at most
        Game.pause(3000);
        game.phone.release('8');
        assertTrue(cameraDistance(e.clubScene) < far + 0.5, "backed off to " + cameraDistance(e.clubScene));
        // The status line: the VIP goal (191 here), then the next message.
        game.phone.waitFor(() -> c.statusMessage == 191, 30000);
        game.phone.waitFor(() -> c.statusMessage != 191, 30000);
        // FIRE is pressed only while ready with the entry slot empty, so a single mix is placed.
        game.phone.waitFor(() -> { // a mix placed
            if (c.ready && c.usedSlots[e.entryIndex] == 0) game.keys(Phone.FIRE);
            return c.usedSlots[e.entryIndex] != 0;
        }, 30000);
        assertEquals(1, c.counts[9], "a mix's four full chances earn their bonus");
    }
}
