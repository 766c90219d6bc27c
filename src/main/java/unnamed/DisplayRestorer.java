/*
 * Reaches the midlet through the controller's engine platform, either to make the canvas the
 * current full-screen display again or to quit through the midlet.
 */
package unnamed;

final class DisplayRestorer {
    private final BattleController engine;

    DisplayRestorer(BattleController value) {
        this.engine = value;
    }

    public final void restoreDisplay() {
        this.engine.engine.platform.midlet.display.setCurrent(this.engine.engine.platform.midlet.canvas);
        this.engine.engine.platform.midlet.canvas.setFullScreenMode(true);
    }

    public final void quit() {
        this.engine.engine.platform.midlet.quit();
    }
}
