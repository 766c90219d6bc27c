/*
 * Sets up the MIDlet. On first start it shows a full-screen canvas and starts the game-loop and
 * repaint threads, which share this object's public fields; later starts only resume. Pause and
 * resume act once per change and are passed on to the controller. Shutdown clears the loop flag,
 * shuts the controller down and tells the platform the midlet is finished. paint chooses between a
 * plain loading screen, the controller's header with the spinner frame, and the controller's full
 * frame.
 */
package com.ea.simsdj;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleController;
import unnamed.TextUtil;

public final class main extends MIDlet {
    public main instance = null;
    public GameView canvas = null;
    public Display display = null;
    public BattleController engine = null;
    public boolean running = false;
    public boolean paused = false;
    public boolean showHud = true;
    /**
     * 0 while starting, 1 once the controller is initialized, and 2 to stop both threads.
     */
    public int state = 0;
    /**
     * Spinner step from 0 to 3, written by the repaint thread.
     */
    public int spinnerFrame = 0;

    public final void startApp() {
        TextUtil.checked = TextUtil.hasStoredRecord();

        if (this.instance == null) {
            this.instance = this;
            this.canvas = new GameView(this);
            this.display = Display.getDisplay(this.instance);
            this.display.setCurrent(this.canvas);
            this.canvas.setFullScreenMode(true);

            GameLoop loop = new GameLoop(this);
            Thread gameThread = new Thread(loop);
            // The game loop gets the highest thread priority, 10, and the repaint thread gets
            // normal priority, 5.
            gameThread.setPriority(10);
            gameThread.start();

            RepaintThread repaint = new RepaintThread(this);
            Thread repaintThread = new Thread(repaint);
            repaintThread.setPriority(5);
            repaintThread.start();

            this.paint(this.canvas.getGraphics());
            this.canvas.flushGraphics();
        } else {
            this.resume();
        }
    }

    public final void pauseApp() {
        if (!this.paused) {
            this.paused = true;
            if (this.engine != null) {
                this.engine.suspend();
            }
        }
    }

    public final void resume() {
        if (this.paused) {
            this.paused = false;
            if (this.engine != null) {
                this.engine.resume();
            }
        }
    }

    public final void destroyApp(boolean unconditional) {}

    protected final void shutdown() {
        this.running = false;
        if (this.engine != null) {
            this.engine.shutdown();
            this.engine = null;
        }

        this.notifyDestroyed();
    }

    /**
     * Public entry to shutdown, which is protected, for callers outside this package.
     */
    public final void quit() {
        this.shutdown();
    }

    /**
     * Draws nothing while paused. Before the engine runs, it draws a black screen with a 5-pixel
     * bar. The 15-pixel marker steps across it: frame 2 puts it at width/2.
     */
    public final void paint(Graphics g) {
        if (!this.paused) {
            if (this.running && this.engine != null) {
                // The controller draws into whichever Graphics it was handed here, so this is set
                // before each draw call.
                this.engine.engine.platform.g = g;
                if (this.showHud) {
                    this.engine.drawHeader(this.spinnerFrame);
                } else {
                    this.engine.paint();
                }
            } else {
                int width = this.canvas.getWidth();
                int height = this.canvas.getHeight();
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                if (this.showHud) {
                    g.setColor(8421504);
                    g.fillRect(0, height - 5, width, 5);
                    g.setColor(-1);
                    // Frames 0 to 3 put the marker's left edge at width/2 minus 30, minus 15, plus
                    // 0 and plus 15.
                    g.fillRect(width / 2 - 30 + 15 * this.spinnerFrame, height - 5, 15, 5);
                }
            }
        }
    }
}
