package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in-process on MicroEmulator's headless 240x320 device, set up as
 * org.microemu.app.Headless does. The RMS is in memory and lives as long as this Phone, so it
 * survives stop() and start(). One Phone runs at a time: starting one stops the one before.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;
    private static volatile Phone current;
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        final DisplayComponent dc = new NoUiDisplayComponent();
        final InputMethod im = new J2SEInputMethod();
        final DeviceDisplay dd = new J2SEDeviceDisplay(this);
        final FontManager fm = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return dc; }
        public InputMethod getDeviceInputMethod() { return im; }
        public DeviceDisplay getDeviceDisplay() { return dd; }
        public FontManager getDeviceFontManager() { return fm; }
        public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
        public boolean platformRequest(String url) { current.requests.add(url); return false; } // opens nothing
    };

    private final String jad, midletClass;
    private final RecordStoreManager rms = new MemoryRecordStoreManager();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Integer> vibrations = new CopyOnWriteArrayList<>();
    private ThreadGroup group;
    private MIDlet midlet;
    private Displayable hidden;

    public Phone(String jadFile, String midletClass) {
        if (!new File(jadFile).isFile()) throw new IllegalArgumentException("no JAD " + jadFile);
        this.jad = jadFile;
        this.midletClass = midletClass;
    }

    /** Starts a new instance of the MIDlet; returns once its startApp has returned. */
    public synchronized MIDlet start() {
        if (current != null) current.stop();
        current = this;
        Common common = new Common(CONTEXT) {
            protected void startLauncher(MIDletContext c) { // on notifyDestroyed: no launcher menu
                try {
                    if (c != null && !c.isLauncher()) c.getMIDletAccess().destroyApp(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        common.initParams(new ArrayList<>(List.of("--rms", "memory", "--logCallLocation", "false",
                "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", jad,
                midletClass)), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), Vibrator.class);
        common.setRecordStoreManager(rms);
        group = new ThreadGroup("midlet"); // the MIDlet's threads (and its Display's) land here
        Thread t = new Thread(group, () -> common.initMIDlet(true), "phone-start");
        t.start();
        waitFor(() -> !t.isAlive(), 60000);
        midlet = common.getLauncher().getCurrentMIDlet();
        if (midlet == null || midlet instanceof Launcher) throw new IllegalStateException("MIDlet did not start");
        return midlet;
    }

    /** Stops the MIDlet of the Phone that runs one, as start does first. */
    public static void stopCurrent() {
        Phone p = current;
        if (p != null) p.stop();
    }

    /**
     * Ends the MIDlet as the AMS does (destroyApp(true)) unless it ended itself, interrupts its
     * threads still alive after 1 s; true if all had ended within 3 s.
     */
    public synchronized boolean stop() {
        if (group == null) return true;
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        try {
            if (c != null) c.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < 300 && group.activeCount() > 0; i++) {
            if (i == 100) group.interrupt(); // as the VM ending would: wakes sleep, wait, flushGraphics
            sleep(10);
        }
        return group.activeCount() == 0;
    }

    public MIDlet midlet() { return midlet; }

    /** True once the MIDlet has called notifyDestroyed or was stopped. */
    public boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    public List<String> platformRequests() { return requests; }

    /** The durations (ms) of the MIDlet's Display.vibrate calls. */
    public List<Integer> vibrations() { return vibrations; }

    /** The headless device, recording vibrate calls; it has no vibrator, as before. */
    public static class Vibrator extends J2SEDevice {
        public boolean vibrate(int ms) {
            current.vibrations.add(ms);
            return false;
        }
    }

    public Display display() { return Display.getDisplay(midlet); }

    /** Key down as the keypad sends it; returns once keyPressed has run on the event thread. */
    public void press(int key) { access().keyPressed(key); sync(); }

    /** Key up; dropped if the MIDlet ended meanwhile (the key was "quit"). */
    public void release(int key) {
        if (destroyed()) return;
        access().keyReleased(key);
        sync();
    }

    public void tap(int key) { press(key); sleep(100); release(key); }

    /** Chooses the current screen's command of that type (Command.OK, Command.EXIT, ...). */
    public void command(int type) throws ReflectiveOperationException {
        Displayable d = display().getCurrent();
        java.lang.reflect.Method m = null;
        for (Class<?> k = d.getClass(); m == null; k = k.getSuperclass()) // Form has its own
            for (java.lang.reflect.Method h : k.getDeclaredMethods())
                if (h.getName().equals("getCommands")) m = h;
        m.setAccessible(true);
        for (Object c : (java.util.Vector<?>) m.invoke(d))
            if (((javax.microedition.lcdui.Command) c).getCommandType() == type) access().commandAction((javax.microedition.lcdui.Command) c, d);
        sync();
    }

    /** Covers the screen with another one, as an incoming call does: hideNotify runs. */
    public void hide() {
        hidden = display().getCurrent();
        display().setCurrent(new Canvas() { protected void paint(Graphics g) { g.fillRect(0, 0, 240, 320); } });
        sync();
        sync(); // the old screen's hideNotify is queued behind the new one's showNotify
    }

    /** Brings back the screen hide() covered: showNotify runs. */
    public void show() {
        display().setCurrent(hidden);
        sync();
        sync();
    }

    /** Returns once all events queued so far on the MIDlet's event thread have run (or it ended). */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        try {
            display().callSerially(done::countDown);
        } catch (RuntimeException e) {
            if (!destroyed()) throw e;
        }
        waitFor(() -> done.getCount() == 0 || destroyed(), 10000);
    }

    /** Polls cond every 10 ms (an exception counts as false); AssertionError after ms. */
    public void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        RuntimeException last = null;
        while (true) {
            try {
                if (cond.getAsBoolean()) return;
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("not true within " + ms + " ms", last);
            sleep(10);
        }
    }

    /** Writes the current screen (a GameCanvas's last flushed frame) to a PNG. */
    public void screenshot(File png) throws IOException {
        DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage img = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
        access().paint(img.getGraphics());
        ImageIO.write((BufferedImage) img.getImage(), "png", png);
    }

    private DisplayAccess access() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess d = c == null ? null : c.getMIDletAccess().getDisplayAccess();
        if (d == null) throw new IllegalStateException("MIDlet is not running");
        return d;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
