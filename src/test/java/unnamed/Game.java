package unnamed;

import com.ea.simsdj.main;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * The game as a player meets it, on a Phone: starts the MIDlet, waits for screens and presses
 * keys. The record store lives as long as this object, so a test can quit and start again.
 */
class Game {
    final Phone phone;
    main midlet;

    Game(String jad) {
        phone = new Phone(jad, "com.ea.simsdj.main");
    }

    Game() {
        this("game.jad");
    }

    BattleController engine() {
        return midlet.engine;
    }

    Game start() {
        Phone.stopCurrent();
        TextUtil.screenId = 0; // as in a new VM: no screen yet, so a first start sets up the bitmap fonts
        TextUtil.locale = ""; // and no locale read yet
        midlet = (main) phone.start();
        return this;
    }

    /** The screen shown and taking keys. */
    int screen() {
        BattleController e = midlet.engine;
        return e != null && e.state.mode == 4 ? e.state.screenId : -1;
    }

    Game waitScreen(int id) {
        try {
            phone.waitFor(() -> screen() == id, 60000);
        } catch (AssertionError e) {
            BattleController c = midlet.engine;
            throw new AssertionError("screen " + id + " not reached; at " + (c == null ? "no engine"
                    : c.state.screenId + " mode " + c.state.mode + ", " + phone.display().getCurrent()), e);
        }
        return this;
    }

    /** Taps each key; a one-letter string is that character ('5', '#'), else a key code. */
    Game keys(Object... keys) {
        for (Object k : keys) {
            phone.tap(k instanceof Character ? (Character) k : (Integer) k);
            pause(150);
        }
        return this;
    }

    /** Moves the list cursor down n rows and chooses that row. */
    Game choose(int down) {
        for (int i = 0; i < down; i++) keys(Phone.DOWN);
        return keys(Phone.FIRE);
    }

    /** From a fresh record store: English, the legal notice agreed, sound on, to the main menu. */
    Game toMenuFirstTime() throws Exception {
        return toMenuFirstTime(1);
    }

    /** As toMenuFirstTime, with the language on that row of the list (0 is 中文). */
    Game toMenuFirstTime(int language) throws Exception {
        waitScreen(1).choose(language);
        phone.waitFor(() -> phone.display().getCurrent() instanceof Form, 60000);
        phone.command(Command.OK);
        return toMenuFromSound();
    }

    /** From the sound prompt: sound on, any key on the title, to the main menu. */
    Game toMenuFromSound() {
        waitScreen(3).keys(Phone.SOFT_LEFT);
        waitScreen(5);
        pause(1500); // the title takes keys once "press any key" shows, after a second
        keys(Phone.FIRE);
        return waitScreen(6);
    }

    /** Quits from the main menu's last row and waits for the MIDlet to end. */
    void quit() {
        waitScreen(6).choose(6);
        phone.waitFor(phone::destroyed, 30000);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True if the current screen has a visible item showing that image or text. */
    boolean shows(int resource) {
        GlyphHinter s = engine().state;
        for (int i = 0; i < s.itemCount; i++)
            if (s.items[i].resource == resource && (s.items[i].state & 4) == 0) return true;
        return false;
    }
}
