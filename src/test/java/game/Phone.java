package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator, as a phone would, and reads its state by
 * reflection: its classes come from the emulator's MIDlet class loader, not from the test's.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    private static Object midlet;

    private Phone() {
    }

    /** The running MIDlet's canvas; starts the MIDlet first if none runs. */
    static Object canvas() {
        if (midlet == null || get(midlet, "instance") == null) {
            start();
        }
        return get(midlet, "canvas");
    }

    /** Starts the MIDlet with the record store kept in files, and waits for its music question. */
    static void start() {
        Object old = midlet;
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "dalbelio.snowy.Midlet",
            "--propertiesjad", "src/main/jad/game.jad"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> state() == 21);
    }

    /** Shortens the game's tick so that the tests run quicker; the game logic counts ticks, not time. */
    static void fast() {
        set(canvas(), "frameDelay", 10);
    }

    /** Starts a level the way the level menu does, and waits until it is loaded. */
    static void play(int world, int level) {
        set(canvas(), "worldIndex", world);
        set(canvas(), "levelIndex", level);
        enter(11);
        waitFor(() -> state() != 11);
        fast();
    }

    /** Moves the play cursor with the arrow keys. */
    static void cursorTo(int col, int row) {
        while (getInt("cursorCol") != col) {
            press(getInt("cursorCol") < col ? RIGHT : LEFT);
        }
        while (getInt("cursorRow") != row) {
            press(getInt("cursorRow") < row ? DOWN : UP);
        }
        ticks(2);
    }

    /** True once the hero stands still on a cell with no pickup or unlock running. */
    static boolean idle() {
        if (getInt("heroCol") != getInt("nextCol") || getInt("heroRow") != getInt("nextRow")
                || getBool("unlocking")) {
            return false;
        }
        for (boolean[] column : (boolean[][]) get(canvas(), "pickupActive")) {
            for (boolean active : column) {
                if (active) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Puts the cursor on a cell, presses fire and waits until the hero has stopped. */
    static void walkTo(int col, int row) {
        cursorTo(col, row);
        press(FIRE);
        waitFor(() -> state() != 10 || idle());
    }

    /** Paints the current screen as the phone does, into a fresh white picture in game coordinates. */
    static Image screen() {
        Class<?> game = canvas().getClass();
        int width = (Integer) get(game, "GAME_WIDTH");
        int height = (Integer) get(game, "GAME_HEIGHT");
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.translate((width - (Integer) get(game, "CANVAS_WIDTH")) / 2, (height - (Integer) get(game, "CANVAS_HEIGHT")) / 2);
        call(canvas(), "paint", graphics);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] cell(int col, int row) {
        return ((byte[][][]) get(canvas(), "tileInfo"))[col][row];
    }

    /** Exit in the main menu, yes, then fire on the site address: the MIDlet is destroyed. */
    static void quit() {
        enter(9);
        press(UP);
        press(FIRE);
        waitFor(() -> state() == 4);
        press(SOFT_LEFT);
        waitFor(() -> state() == 7);
        Class<?> midletClass = gameClass("dalbelio.snowy.Midlet");
        press(FIRE);
        waitFor(() -> get(midletClass, "instance") == null);
    }

    static void wipeRecords() {
        File dir = new File(System.getProperty("user.home"), ".microemulator");
        delete(dir);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static int state() {
        return (Integer) get(canvas(), "currentState");
    }

    /** Presses and releases a key once the game loop has taken it. */
    static void press(int keyCode) {
        Object canvas = canvas();
        call(canvas, "keyPressed", keyCode);
        waitFor(() -> (Integer) get(canvas, "lastKeyCode") == 9999);
        if (get(midlet, "instance") == null) {
            return;
        }
        ticks(1);
        call(canvas, "keyReleased", keyCode);
        ticks(1);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits for the given number of game ticks. */
    static void ticks(int count) {
        Object canvas = canvas();
        int[] seen = {(Integer) get(canvas, "stateTime"), 0};
        waitFor(() -> {
            int now = (Integer) get(canvas, "stateTime");
            if (now != seen[0]) {
                seen[1]++;
                seen[0] = now;
            }
            return seen[1] >= count;
        });
    }

    /** Asks the state machine for a state, as its own code does, and waits until it is in it. */
    static void enter(int state) {
        set(canvas(), "nextState", state);
        waitFor(() -> state() == state);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (midlet == null ? "none" : String.valueOf(state())));
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object get(Object target, String name) {
        try {
            Field field = field(target, name);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(canvas(), name)).intValue();
    }

    static boolean getBool(String name) {
        return (Boolean) get(canvas(), name);
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A class of the game, as the emulator's class loader has it. */
    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, canvas().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
