/*
 * Toggles sound and vibration in the options, opens a help topic and the about screen, quits, and
 * checks that both settings come back on the next start. Sound is checked on the engine at once,
 * and vibration through the durations the Phone records.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Options (sound, vibration) kept across a restart; a help topic; about with the version. */
class OptionsTest {
    @Test
    void soundOffVibrationOnStayAfterRestartHelpAndAboutShow() throws Exception {
        Game game = new Game().start();
        game.toMenuFirstTime();
        game.choose(3).waitScreen(18).keys(Phone.FIRE); // sound: on -> off
        assertFalse(game.engine().engine.soundEnabled, "sound off at once");
        // While vibration is still off, no positive-length vibration has reached the host.
        assertFalse(game.phone.vibrations().stream().anyMatch(ms -> ms > 0));
        game.keys(Phone.DOWN, Phone.FIRE); // vibration: off -> on, and it vibrates
        assertTrue(game.phone.vibrations().stream().anyMatch(ms -> ms > 0), "vibrated through the host");
        game.keys(Phone.SOFT_RIGHT).waitScreen(6);

        game.choose(4).waitScreen(19).choose(1).waitScreen(20); // the second topic
        assertTrue(game.shows(396), "topic 1 shows text group 396");
        game.keys(Phone.SOFT_RIGHT).waitScreen(19).keys(Phone.SOFT_RIGHT).waitScreen(6);
        game.choose(5).waitScreen(21);
        assertTrue(text(game.engine().engine.blocks[952]).contains("Version 1.0.0"), "about has the MIDlet-Version");
        game.keys(Phone.SOFT_RIGHT).waitScreen(6);
        game.quit();

        // Screen 3 is the sound prompt. The settings are read there, before the player's answer
        // can change them.
        game.start().waitScreen(3);
        assertEquals(0, game.engine().settings[5], "sound off read back");
        assertEquals(1, game.engine().settings[6], "vibration on read back");
        assertTrue(game.engine().engine.vibrateOn);
        game.keys(Phone.SOFT_RIGHT).waitScreen(5); // the prompt: keep the sound off
        assertFalse(game.engine().engine.soundEnabled);
    }

    /**
     * The block must hold a zero byte, since the scan has no length bound.
     */
    static String text(byte[] block) {
        int n = 0;
        while (block[n] != 0) n++;
        return new String(block, 0, n);
    }
}
