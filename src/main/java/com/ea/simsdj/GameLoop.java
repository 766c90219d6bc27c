/*
 * Runs the game on its own thread. It builds and initializes the battle controller, then advances
 * it every 10 ms with the elapsed time and repaints, until advanceFrame returns false. It shares
 * the midlet's public fields with the key handler and the repaint thread: state 0 means starting,
 * 1 means initialized, and 2 stops both this loop and the repaint loop. When the loop ends it
 * calls destroyApp and then shutdown on the midlet.
 */
package com.ea.simsdj;

import unnamed.BattleController;

public final class GameLoop implements Runnable {
    private final main app;

    public GameLoop(main app) {
        this.app = app;
    }

    @Override
    public final void run() {
        this.app.state = 0;
        int lastFrame = (int) System.currentTimeMillis();

        while (this.app.state != 2) {
            try {
                if (this.app.engine == null) {
                    this.app.engine = new BattleController();
                    // If initialize fails, running stays false and the inner loop is skipped, so
                    // state becomes 2 and the thread exits.
                    if (this.app.engine != null && this.app.engine.initialize(this.app.instance)) {
                        this.app.running = true;
                        this.app.state = 1;
                    }
                }

                while (this.app.running) {
                    Thread.currentThread();
                    Thread.sleep(10L);
                    int now = (int) System.currentTimeMillis();
                    int delta = now - lastFrame;
                    // Cutting millis to int can wrap, so a negative gap is treated as no time
                    // passed.
                    if (delta < 0) {
                        delta = 0;
                    }

                    lastFrame = now;
                    if (!this.app.paused) {
                        this.app.running = this.app.engine.advanceFrame(delta);
                        if (this.app.running) {
                            if (this.app.engine.engine.platform.loadState != 0) {
                                this.app.engine.resetElapsed();
                                if (this.app.engine.engine.platform.loadState == 0) {
                                    System.currentTimeMillis();
                                }
                            }

                            this.app.paint(this.app.canvas.getGraphics());
                            this.app.canvas.flushGraphics();
                        }
                    }
                }

                this.app.state = 2;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            this.app.instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.app.instance.shutdown();
    }
}
