import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless host, under the host's own MIDlet
 * class loader as on a phone, then stops the canvas's game loop so that a test drives the frames
 * itself: each frame is the loop's update followed by a paint into an off-screen 176x208 image.
 * Keys go through the canvas's own key handlers, as the host delivers them.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final Class<?> game;
    final Object canvas;
    private final Graphics graphics = Image.createImage(176, 208).getGraphics();

    private Phone(Class<?> game) throws Exception {
        this.game = game;
        this.canvas = get("canvas");
    }

    /** Starts the program; the record stores live in memory unless home names a folder for them. */
    static Phone start(String home) throws Exception {
        Phone phone = launch(home);
        phone.onCanvas("stop");
        Thread.sleep(200);
        return phone;
    }

    /** Starts the program and leaves its game loop running in real time, as on a phone. */
    static Phone launch(String home) throws Exception {
        if (home != null) {
            // MicroEmulator keeps the folder of its first start for the whole JVM
            Field meHome = Class.forName("org.microemu.app.Config").getDeclaredField("meHome");
            meHome.setAccessible(true);
            meHome.set(null, new java.io.File(home, ".microemulator"));
        }
        Headless.main(home == null ? new String[] {"--resizableDevice", "176", "208", "GameMidlet"}
                : new String[] {"--rms", "file", "--resizableDevice", "176", "208", "GameMidlet"});
        Class<?> game = MIDletBridge.getCurrentMIDlet().getClass();
        Phone phone = new Phone(game);
        while (phone.intValue("currentScreen") != 1) {
            Thread.sleep(10);
        }
        return phone;
    }

    /** Runs n frames. */
    void frames(int n) throws Exception {
        Method update = game.getMethod("update");
        Method paint = game.getMethod("paint", Graphics.class);
        for (int i = 0; i < n; i++) {
            synchronized (canvas) {
                update.invoke(null);
                paint.invoke(null, graphics);
            }
        }
    }

    /** Presses and releases a key, then runs frames until no effect is running. */
    void key(int code) throws Exception {
        hold(code, 1);
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Presses and releases a key while the game loop runs in real time. */
    void press(int code) throws Exception {
        onCanvas("keyPressed", code);
        Thread.sleep(150);
        onCanvas("keyReleased", code);
    }

    /** Holds a key down for n frames. */
    void hold(int code, int n) throws Exception {
        onCanvas("keyPressed", code);
        frames(n);
        onCanvas("keyReleased", code);
        settle();
    }

    /** Starts the program and goes through the language list (English) and the sound prompt (no). */
    static Phone mainMenu(String home) throws Exception {
        Phone phone = start(home);
        phone.settle();
        phone.key(FIRE);
        phone.key(SOFT_RIGHT);
        return phone;
    }

    /** From the main menu: Play, then the level loads and its goals show. */
    void play() throws Exception {
        key(FIRE);
        settle();
    }

    /** A new campaign: level 1 in play, its goals read. */
    static Phone levelOne() throws Exception {
        Phone phone = mainMenu(null);
        phone.play();
        phone.key(SOFT_LEFT);
        return phone;
    }

    /** Runs frames until the round has ended and the screen shows up, as after results. */
    void playUntil(int screen) throws Exception {
        for (int i = 0; i < 400 && screen() != screen; i++) {
            frames(1);
        }
        settle();
    }

    /** Keeps new blocks and bonuses from appearing, so that a test sets the board itself. */
    void quiet() throws Exception {
        set("targetTimer", 1 << 30);
        set("eventKind", 3);
    }

    /**
     * Puts a resting block on field (x, y) whose top shows kind top and whose left and right
     * sides show kinds left and right, as the board's own spawn does.
     */
    Object block(int x, int y, int top, int left, int right) throws Exception {
        Object block = make("Creature");
        invoke(block, "spawn", (byte) top, x << 16, y << 16);
        set(block, "altKindA", (byte) left);
        set(block, "altKindB", (byte) right);
        set(block, "markIndex", -1);
        ((Object[]) get("cells"))[intValue("span") * y + x] = block;
        call("addSprite", block);
        return block;
    }

    /** A new object of one of the program's classes, loaded as the program loads it. */
    Object make(String className) throws Exception {
        java.lang.reflect.Constructor<?> c = type(className).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** One of the program's classes. */
    Class<?> type(String className) throws Exception {
        return game.getClassLoader().loadClass(className);
    }

    /** The local player's board. */
    Object player() throws Exception {
        return ((Object[]) get("boards"))[intValue("activeBoard")];
    }

    /** A field of o's class or of a superclass, made accessible. */
    static Field fieldOf(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A method of the class or of a superclass with that name and number of arguments. */
    private static Method methodOf(Class<?> type, String name, int arity) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == arity) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object o, String name) throws Exception {
        return fieldOf(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        fieldOf(o.getClass(), name).set(o, value);
    }

    static Object invoke(Object o, String method, Object... args) throws Exception {
        return methodOf(o.getClass(), method, args.length).invoke(o, args);
    }

    void set(String field, Object value) throws Exception {
        fieldOf(game, field).set(null, value);
    }

    /** Runs frames until screen transitions, list slides and the loading queue are done. */
    void settle() throws Exception {
        for (int i = 0; i < 400 && (effectRunning() || loading() || intValue("animTimer") > 0); i++) {
            frames(1);
        }
        frames(2);
    }

    /** Calls one of the canvas's methods, as the host does. */
    Object onCanvas(String method, Object... args) throws Exception {
        return invoke(canvas, method, args);
    }

    boolean effectRunning() throws Exception {
        return intValue("effectRemaining") > 0;
    }

    boolean loading() throws Exception {
        return intValue("queueHead") != intValue("historyEnd");
    }

    /** A static field of the canvas's class. */
    Object loop(String field) throws Exception {
        return fieldOf(canvas.getClass(), field).get(null);
    }

    Object get(String field) throws Exception {
        return fieldOf(game, field).get(null);
    }

    int intValue(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    Object call(String method, Object... args) throws Exception {
        return methodOf(game, method, args.length).invoke(null, args);
    }

    /** The screen id of the active screen (selections[0]), or -1. */
    int screen() throws Exception {
        return screenOn(0);
    }

    /** The screen id of selections[slot], or -1. */
    int screenOn(int slot) throws Exception {
        int state = ((int[]) get("selections"))[slot];
        return state < 0 ? -1 : ((int[]) get("nodeValues"))[state];
    }

    String label(int index) throws Exception {
        return ((String[]) get("labels"))[index];
    }
}
