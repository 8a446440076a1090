/*
 * Boots game.Midlet on MicroEmulator with no display, so tests can drive its MainCanvas directly
 * and read or change private fields by reflection. The emulator context, device and Common are
 * built by the first Phone and kept in statics; each construction then swaps in a fresh in-memory
 * record store, clears the request and destroyed flags and the message box, and starts a new
 * MIDlet. key, paint and the world helpers act on that canvas from the test thread while the
 * game's own threads keep running, which is why waitUntil polls and play pauses the loop before
 * tick steps the world by hand.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import game.Midlet;

/** The game as game.Midlet starts it, on MicroEmulator with no display, with an empty record store. */
final class Phone {
    /**
     * Last URL given to platformRequest; static and shared by all Phones, reset to null on each
     * construction.
     */
    static String request;
    /**
     * Set when the MIDlet ends through Common's notifyDestroyed, and reset on each construction.
     */
    static boolean destroyed;
    private static Common common;
    final MainCanvas canvas;

    Phone() throws Exception {
        // Only the first Phone builds the device and Common; later ones reuse them, as
        // DeviceFactory holds the device statically.
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    // Adds a leading slash so relative names resolve from the classpath root, not
                    // this class's package.
                    return getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
                }
                // Records the URL and returns false, so nothing is really opened.
                public boolean platformRequest(String url) { request = url; return false; }
            };
            DeviceImpl device = DeviceImpl.create(context, getClass().getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
            DeviceFactory.setDevice(device);
            ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 360, 360));
            common = new Common(context) {
                // Ending the MIDlet only sets destroyed, which tests then check.
                public void notifyDestroyed(MIDletContext midletContext) { destroyed = true; }
            };
        }
        // A new memory store for each Phone keeps saves and high scores from one test out of the
        // next.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        request = null;
        destroyed = false;
        // MessageBox.instance is static and outlives the previous MIDlet, so its visibility is
        // cleared by hand.
        MessageBox.instance.visible = false;
        Midlet midlet = new Midlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // startApp is protected on MIDlet, so it is reached through MIDletBridge; it must leave a
        // MainCanvas current, or the cast below fails.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
    }

    // answers the sound question and waits for the menu
    static Phone atMenu() throws Exception {
        Phone phone = new Phone();
        phone.key(-7);
        return phone;
    }

    void key(int keyCode) {
        // Each press is followed at once by its release, so held keys are never simulated.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    void paint() {
        // Paints into a fresh offscreen image on the test thread, so a paint error fails the test
        // directly.
        canvas.paint(Image.createImage(360, 360).getGraphics());
    }

    GameWorld world() {
        return (GameWorld) get(canvas, "world");
    }

    // starts 开始探险 and stops the game's own loop, so that only tick moves the world
    GameWorld play() throws InterruptedException {
        // Selects the current entry, sets paused directly and sleeps 150 ms so a loop pass already
        // under way can finish before world is read.
        key(-5);
        set(canvas, "paused", Boolean.TRUE);
        Thread.sleep(150);
        return world();
    }

    void tick(int count) {
        for (int n = 0; n < count; n++) {
            // Steps the world on the test thread, count updates with no timing between them.
            world().update();
        }
    }

    // lets the game's loop run again, and waits for state 6 to load the menu's sprites
    void resume() throws InterruptedException {
        set(canvas, "paused", Boolean.FALSE);
        // Index 9 of the canvas's sprites turning non-null is taken as the sign the menu's sprites
        // are loaded.
        waitUntil(() -> ((Sprite[]) get(canvas, "sprites"))[9] != null);
    }

    // the first thing of that map letter
    int thing(char kind) {
        char[] kinds = (char[]) get(world(), "kind");
        // Scans with no bound: if no thing has that letter it runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int n = 0; ; n++) {
            if (kinds[n] == kind) {
                return n;
            }
        }
    }

    int thingX(int n) {
        return ((int[]) get(world(), "thingX"))[n];
    }

    int thingY(int n) {
        return ((int[]) get(world(), "thingY"))[n];
    }

    void putPlayer(int x, int y) {
        set(world(), "playerX", Integer.valueOf(x));
        set(world(), "playerY", Integer.valueOf(y));
    }

    int playerX() {
        return ((Integer) get(world(), "playerX")).intValue();
    }

    static Object get(Object owner, String name) {
        try {
            // Reflection failures in get and set become AssertionError, so tests need not declare
            // checked exceptions.
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses, so the
            // field must be declared there.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    // the game's own thread moves things on every 100 ms
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 250 tries, about five seconds, then checks once more and
        // fails with timed out.
        for (int n = 0; n < 250 && !condition.getAsBoolean(); n++) {
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
