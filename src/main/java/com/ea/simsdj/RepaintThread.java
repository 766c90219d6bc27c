/*
 * Drives the spinner display on a second thread. Every 10 ms it advances a four-step spinner and
 * repaints with the header on, as long as the controller is absent, or its state reports running
 * and the game is unpaused. Otherwise it clears showHud and leaves drawing to the game loop.
 */
package com.ea.simsdj;

public final class RepaintThread implements Runnable {
    private final main app;

    public RepaintThread(main app) {
        this.app = app;
    }

    @Override
    public final void run() {
        while (this.app.state != 2) {
            try {
                int accum = 0;
                int previous = (int) System.currentTimeMillis();

                while (this.app.state != 2) {
                    Thread.currentThread();
                    Thread.sleep(10);
                    int now = (int) System.currentTimeMillis();
                    int delta = now - previous;
                    previous = now;
                    if (delta < 0) {
                        delta = 0;
                    }

                    // Each tick adds at most 100 ms, so a stall moves the spinner by one step at
                    // most. An accum of 250 gives frame 2, and frames cycle from 0 to 3.
                    accum += delta < 100 ? delta : 100;
                    this.app.spinnerFrame = accum / 100 % 4;

                    if (this.app.engine == null
                        || this.app.engine.state != null && this.app.engine.state.running && !this.app.paused) {
                        // Before the engine exists the loading screen is drawn on every tick
                        if (this.app.engine == null || accum > 0) {
                            this.app.showHud = true;
                            this.app.paint(this.app.canvas.getGraphics());
                            this.app.canvas.flushGraphics();
                        }
                    } else {
                        this.app.showHud = false;
                        accum = 0;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
