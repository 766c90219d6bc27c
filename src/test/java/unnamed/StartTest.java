/*
 * Starts the game fresh to check the first run's language choice and notice. A restart must then
 * go straight to the sound prompt with English kept, and a separate run checks that a Force-Locale
 * attribute in capitals preselects English.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.Test;

/** From start to the main menu, first time and again. */
class StartTest {
    @Test
    void firstStartAsksLanguageAndNoticeThenNeverAgain() throws Exception {
        Game game = new Game().start();
        game.waitScreen(1);
        // TextUtil.column is static and is still 0 before any language is chosen.
        assertEquals(1, TextUtil.column == 0 ? 1 : 0, "column 0 until a language is chosen");
        game.toMenuFirstTime();
        assertEquals(1, game.engine().engine.textColumn, "English chosen");
        assertEquals(1, game.engine().settings[1]);
        assertTrue(TextUtil.hasStoredRecord(), "the agreement is stored");
        game.quit();

        game.start();
        // Polls for 60 s, since a second start passes no language screen.
        game.phone.waitFor(() -> game.screen() == 3, 60000);
        assertFalse(game.phone.display().getCurrent() instanceof Form, "no notice the second time");
        assertEquals(1, game.engine().engine.textColumn, "English kept");
        game.toMenuFromSound();
    }

    @Test
    void aForcedLocaleInCapitalsPreselectsItsLanguage() throws Exception {
        java.nio.file.Path jad = java.nio.file.Path.of("target", "forced-locale.jad");
        // A copy of game.jad with one attribute appended, written under target.
        java.nio.file.Files.writeString(jad, java.nio.file.Files.readString(java.nio.file.Path.of("game.jad")) + "Force-Locale: EN\n");
        Game game = new Game(jad.toString()).start();
        game.waitScreen(1);
        assertEquals(1, game.engine().state.cursor, "English preselected");
    }
}
