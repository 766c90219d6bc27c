/*
 * Walks one career from the main menu through making a mix: the mix list, the mixer, a recording,
 * the results screen and the name entry. It then checks the saved entry in the Roster the engine
 * exposes, quits and restarts to check that the entry persisted, and finally renames and deletes
 * it. The same Roster object is read straight from the engine between key presses, so each check
 * follows a wait for the screen that should hold the result.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Make a mix (list, mixer, recording, results, name, saved), then rename and delete one. */
class MixTest {
    @Test
    void makeRecordNameSaveThenRenameAndDelete() throws Exception {
        Game game = new Game().start();
        game.toMenuFirstTime();
        Roster roster = toMixList(game);
        // The new mix lands at index mixes. List row 0 is New mix, so that index is row mixes + 1;
        // with one existing mix, it is index 1 on row 2.
        int mixes = roster.count;
        game.keys(Phone.FIRE).waitScreen(11); // New mix
        game.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE); // bass 2, then the first tracks
        game.keys(Phone.SOFT_LEFT).waitScreen(14);
        BattleController e = game.engine();
        ProgressMeter meter = e.bonusTimer;
        // Polled every 10 ms. FIRE is tapped only on polls where the meter shows top 2 and count
        // 297, until screen 15 appears or 180 s pass.
        game.phone.waitFor(() -> { // 5/FIRE on each note of the chart as it passes, part by part
            if (meter.top == 2 && meter.count == 297) game.phone.tap(Phone.FIRE);
            return game.screen() == 15;
        }, 180000);
        // A copy, so later writes to the meter's array cannot change what the saved mix is
        // compared with.
        int[] weights = meter.slotWeight.clone();
        assertEquals(15, meter.bonusTimer, "all four parts recorded");
        assertTrue(meter.average > 0, "notes hit");
        // For example, an average of 44 gives grade 0, 60 gives 1, and 85 or more gives 2.
        int grade = meter.average < 45 ? 0 : meter.average < 85 ? 1 : 2;
        for (int i = 0; i < e.state.itemCount; i++)
            if (e.state.items[i].resource == 28) assertEquals(grade, e.state.items[i].frame, "the grade of the average");

        game.keys(Phone.SOFT_LEFT).waitScreen(24).keys('6', '4', '4', '4', '9', '9'); // "Mix"
        game.keys(Phone.SOFT_LEFT).waitScreen(16);
        assertEquals(mixes + 1, roster.count);
        assertEquals("Mix", name(roster, mixes));
        for (int p = 0; p < 4; p++) assertEquals(weights[p], roster.slots[mixes].partPercents[p]);
        assertEquals(roster.groupIds[0][1], roster.slots[mixes].partIds[0]);
        assertEquals(roster.groupIds[3][0], roster.slots[mixes].partIds[3]);

        game.keys(Phone.SOFT_RIGHT).waitScreen(8).keys(Phone.SOFT_RIGHT).quit();
        // The language and the notice are already stored, so the restart goes in by the sound
        // prompt.
        game.start().toMenuFromSound();
        roster = toMixList(game);
        assertEquals(mixes + 1, roster.count, "the mix is there after a restart");
        assertEquals("Mix", name(roster, mixes));

        game.choose(mixes + 1).waitScreen(12); // the mix's detail
        assertEquals(mixes, game.engine().entryId);
        int crate = roster.activeCount;
        assertEquals(mixes, roster.queue[crate - 1], "a new mix goes into the crate");
        game.choose(0); // out of the crate
        // Waiting for the screen to leave 12 first keeps the next waitScreen(12) from returning on
        // the stale detail screen.
        game.phone.waitFor(() -> game.engine().roster.activeCount == crate - 1 && game.screen() != 12, 10000);
        // Three CLEARs erase the three letters of "Mix" before the new name is typed.
        game.waitScreen(12).choose(2).waitScreen(24).keys(Phone.CLEAR, Phone.CLEAR, Phone.CLEAR, '2', '3'); // rename "Ad"
        game.keys(Phone.SOFT_LEFT).waitScreen(16);
        assertEquals("Ad", name(roster, mixes));
        game.choose(0).waitScreen(12).choose(3).waitScreen(16); // delete
        assertEquals(mixes, roster.count);
    }

    private static Roster toMixList(Game game) {
        game.keys(Phone.FIRE).waitScreen(8).keys(Phone.FIRE).waitScreen(16);
        return game.engine().roster;
    }

    /**
     * Counts bytes up to the first zero, or to the array's end if it holds none.
     */
    private static String name(Roster roster, int mix) {
        byte[] b = roster.getSlotName(mix);
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n);
    }
}
