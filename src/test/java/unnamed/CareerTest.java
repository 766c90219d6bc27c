package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

/** A new career with the tutorial's name entry (in English and in 中文) and look editor; the hidden cheat menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CareerTest {
    static Game game;

    @BeforeAll
    static void toMenu() throws Exception {
        game = new Game().start();
        game.toMenuFirstTime();
    }

    @AfterAll
    static void end() {
        game.phone.stop();
    }

    static String name(BattleController e) {
        return new String(e.roster.nameBytes, 0, ScreenRenderer.cStringLength(e.roster.nameBytes, 0));
    }

    /** Starts the game again (the tutorial holds the player on the map), to read the stores back. */
    static BattleController restart() {
        game.start().toMenuFromSound().choose(0).waitScreen(8);
        return game.engine();
    }

    /** Confirms the tutorial's messages one by one (a message takes 5/FIRE once shown). */
    static void fireUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            game.keys(Phone.FIRE);
            Game.pause(500);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Order(1)
    void newCareerNameLookAndMapAreSaved() {
        game.waitScreen(6).choose(1).waitScreen(13).keys(Phone.SOFT_LEFT).waitScreen(8);
        BattleController e = game.engine();
        assertEquals(1, e.settings[3], "the tutorial starts over");
        for (ShapeData item : e.state.items) // units 2..10 are above a new player's rank
            if (item != null && item.type == 3 && item.value >= 2) assertEquals(158, item.resource);
        fireUntil(() -> e.depth == 2); // the agent's greetings, then the name box
        // J-K-L, a; # # (all capitals) M-N-O; * space; D-E; LEFT over E; CLEAR the space
        game.keys('5', '5', '5', '2', '#', '#', '6', '6', '6', '*', '3', '3', Phone.LEFT, Phone.CLEAR, Phone.FIRE);
        game.phone.waitFor(() -> e.depth == 3, 10000);
        assertEquals("LaOE", name(e));
        fireUntil(() -> game.screen() == 7);
        game.keys(Phone.RIGHT, Phone.DOWN, '4', Phone.DOWN, '6'); // body, hair, clothes
        assertArrayEquals(new int[] {1, 3, 1}, new int[] {e.settings[7], e.settings[8], e.settings[9]});
        game.keys(Phone.SOFT_LEFT).waitScreen(8);
        assertEquals(5, e.settings[4], "the tutorial goes on with the map");

        BattleController again = restart();
        assertEquals("LaOE", name(again));
        assertArrayEquals(new int[] {1, 5, 1, 3, 1}, new int[] {again.settings[3], again.settings[4],
                again.settings[7], again.settings[8], again.settings[9]});
        fireUntil(() -> again.depth == 7); // the map's lessons, then the mix list's Go leads to the mixer
        game.keys(Phone.SOFT_LEFT).waitScreen(11);
        assertEquals(2, again.settings[3], "the mixer's lessons");
    }

    /** Types 1-3-9-7 on the map and chooses that row of the cheat menu. */
    static BattleController cheat(int row) {
        game.waitScreen(8).keys('1', '3', '9', '7').waitScreen(29).choose(row).waitScreen(8);
        return game.engine();
    }

    /** On the map: from the menu, or where the test before left off. */
    static BattleController onMap() {
        if (game.screen() == 11) game.start().toMenuFromSound(); // left in the tutorial's mixer
        game.phone.waitFor(() -> game.screen() == 6 || game.screen() == 8, 60000);
        if (game.screen() == 6) game.choose(0);
        return game.waitScreen(8).engine();
    }

    @Test
    @Order(2)
    void cheatsTakeEffectAndAreSaved() {
        onMap();
        BattleController e = cheat(1); // reset rank: rank 1, the tutorial off
        assertEquals(1, e.roster.careerRank);
        assertEquals(0, e.settings[3]);
        cheat(4); // venues: all open, rank 9, a crate of 12
        assertEquals(9, e.roster.careerRank);
        assertEquals(12, e.roster.savedCount);
        for (Unit u : e.slots) assertEquals(0, u.rank);
        cheat(2);
        assertEquals(32704, e.controlMask, "free camera");
        cheat(3);
        assertEquals(1000000, e.roster.money);
        e.roster.slots[0].length = 7; // a mix's score, before the mixes are reset
        cheat(5);
        assertEquals(100, e.roster.slots[0].length);
        cheat(1);
        cheat(0); // everything at once
        assertEquals(9, e.roster.careerRank);
        assertEquals(32704, e.controlMask);

        e = restart();
        assertEquals(9, e.roster.careerRank);
        assertEquals(1000000, e.roster.money);
        assertEquals(12, e.roster.savedCount);
        assertEquals(100, e.roster.slots[0].length);
        assertEquals(0, e.slots[5].rank);
    }

    static ShapeData find(BattleController e, java.util.function.Predicate<ShapeData> p) {
        for (ShapeData item : e.state.items)
            if (item != null && p.test(item)) return item;
        throw new AssertionError("no such item");
    }

    @Test
    @Order(3)
    void mapShowsPlayedVenuesAndEachUnlockPromptOnce() {
        BattleController e = onMap();
        for (int[] go : new int[][] {{1, 17}, {0, 16}}) { // unit 1 opens the shop, 0 the mix list
            while (e.settings[10] != go[0]) game.keys(e.settings[10] > go[0] ? Phone.UP : Phone.DOWN);
            e.slots[go[0]].hitPoints |= 40; // their own prompts (shown there) already seen
            game.keys(Phone.SOFT_LEFT).waitScreen(go[1]).keys(Phone.SOFT_RIGHT).waitScreen(8);
        }
        e.slots[4].hitPoints |= 2; // venue 4 played; venue 3 just unlocked (as a gig's result sets)
        e.slots[3].hitPoints |= 4;
        game.keys(Phone.SOFT_RIGHT).waitScreen(6).choose(0).waitScreen(8);
        assertEquals(157, find(e, i -> i.type == 3 && i.value == 4).resource, "played");
        game.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        ShapeData prompt = find(e, i -> i.resource == 12); // the map's prompt box
        game.phone.waitFor(() -> (prompt.state & 4) == 0, 10000);
        fireUntil(() -> (e.slots[3].hitPoints & 12) == 8);
        game.keys(Phone.UP, Phone.DOWN);
        Game.pause(1000);
        assertTrue((prompt.state & 4) == 4, "shown once");
        game.keys(Phone.SOFT_LEFT).waitScreen(10); // Go: a venue opens its gig
        BattleController f = restart();
        assertEquals(8, f.slots[3].hitPoints & 12, "saved");

        game.keys(Phone.SOFT_RIGHT).waitScreen(6).choose(1).waitScreen(13).keys(Phone.SOFT_RIGHT).waitScreen(6);
        assertEquals(1000000, f.roster.money, "No keeps the career");
        game.choose(1).waitScreen(13).keys(Phone.SOFT_LEFT).waitScreen(8);
        assertEquals(0, f.roster.money, "Yes starts a new one");
        assertEquals(0, restart().roster.money);
    }

    @Test
    @Order(4)
    void nameEntryInTheFirstColumnShowsTheTypedName() throws Exception {
        game = new Game().start(); // a fresh record store
        game.toMenuFirstTime(0).choose(1).waitScreen(13).keys(Phone.SOFT_LEFT).waitScreen(8);
        BattleController e = game.engine();
        assertEquals(0, e.engine.textColumn);
        fireUntil(() -> e.depth == 2);
        game.keys('4');
        // the box draws the name from block 951, so it holds what is typed once drawn
        game.phone.waitFor(() -> e.engine.blocks[951][0] == 'G' && e.engine.blocks[951][1] == 0, 5000);
    }
}
