/*
 * Full-screen canvas that forwards key presses and releases to the controller only while the game
 * runs unpaused, and pauses or resumes the midlet when it is hidden or shown.
 */
package com.ea.simsdj;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    private final main app;

    GameView(main app) {
        super(false);
        this.app = app;
    }

    /**
     * Widens the protected GameCanvas method to public, so the midlet and both threads can draw
     * into the off-screen buffer.
     */
    public final Graphics getGraphics() {
        return super.getGraphics();
    }

    private void dispatchKey(int keyCode, boolean pressed) {
        if (this.app.running && !this.app.paused) {
            if (this.app.engine != null) {
                this.app.engine.setLayerBit(keyCode, pressed);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        dispatchKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        dispatchKey(keyCode, false);
    }

    protected final void hideNotify() {
        this.app.instance.pauseApp();
    }

    protected final void showNotify() {
        this.app.instance.resume();
    }
}
