package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The more-games and ring-tone links, shown only when the descriptor names them. */
class LinksTest {
    /** From the main menu to the first mix's detail (map unit 0, the mix list, its first mix). */
    static Game toMixDetail(Game game) {
        return game.choose(0).waitScreen(8).keys(Phone.SOFT_LEFT).waitScreen(16).choose(1).waitScreen(12);
    }

    /** Covers and uncovers the canvas while the mix plays: the pause menu opens. */
    static Game toPause(Game game) {
        game.phone.hide();
        game.phone.show();
        return game.waitScreen(9);
    }

    @Test
    void moreGamesAndRingtoneHandTheirUrlsToTheHostAndClose() throws Exception {
        Game game = new Game().start();
        toPause(toMixDetail(game.toMenuFirstTime()));
        game.choose(1).waitScreen(22).keys(Phone.RIGHT); // more games, page 2
        assertEquals(1, game.engine().settings[14]);
        game.keys(Phone.FIRE).waitScreen(28).keys(Phone.SOFT_LEFT);
        game.phone.waitFor(game.phone::destroyed, 30000);
        assertEquals("http://127.0.0.1:8080/games", game.phone.platformRequests().get(0));

        toMixDetail(game.start().toMenuFromSound());
        Header mix = game.engine().roster.slots[game.engine().entryId];
        String code = "";
        for (byte track : mix.partIds) code += (track < 10 ? "0" : "") + track;
        game.choose(4).waitScreen(28).keys(Phone.SOFT_LEFT); // ring tone
        game.phone.waitFor(game.phone::destroyed, 30000);
        assertEquals("http://127.0.0.1:8080/ringtone?code=" + code + "&performance=2&name=Warm_Up",
                game.phone.platformRequests().get(1), "the mix's tracks, grade (score 50) and name");
    }

    @Test
    void withoutTheAttributesTheEntriesStayHidden() throws Exception {
        Path jad = Files.createTempFile("nolinks", ".jad");
        Files.write(jad, Files.readAllLines(Path.of("game.jad")).stream()
                .filter(l -> !l.matches("(Ringtone_Impl|httpURL|MoreGames_Impl|MoreGames_WAP_URI):.*")).toList());
        Game game = toMixDetail(new Game(jad.toString()).start().toMenuFirstTime());
        assertTrue(game.shows(218));
        assertFalse(game.shows(220), "no ring tone");
        toPause(game);
        assertTrue(game.shows(381));
        assertFalse(game.shows(195), "no more games");
        Files.delete(jad);
    }
}
