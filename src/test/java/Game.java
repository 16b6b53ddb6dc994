import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the guangMing MIDlet in MicroEmulator's headless emulator, as its real start does, and
 * reaches the game's classes through the class loader that loaded the MIDlet.
 */
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

    final Object canvas;

    private Game(Object canvas)
    {
        this.canvas = canvas;
    }

    /** Starts the MIDlet and waits for the title menu (screen 9). */
    static Game start() throws Exception
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "guangMing"});
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("guangMing"))
            {
                Object c = Display.getDisplay(m).getCurrent();
                if (c != null)
                {
                    Game g = new Game(c);
                    g.waitScreen(9);
                    return g;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Class type(String name) throws Exception
    {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    Object get(String cls, String field) throws Exception
    {
        Field f = type(cls).getField(field);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas);
    }

    int num(String field) throws Exception
    {
        return ((Number) get("MainCanvas", field)).intValue();
    }

    void set(String cls, String field, Object value) throws Exception
    {
        Field f = type(cls).getField(field);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
    }

    void call(String method) throws Exception
    {
        Method m = canvas.getClass().getMethod(method);
        m.invoke(canvas);
    }

    void keyDown(int key) throws Exception
    {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
    }

    void keyUp(int key) throws Exception
    {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** Presses and releases a key as the phone does, holding it for about two updates. */
    void press(int key) throws Exception
    {
        keyDown(key);
        Thread.sleep(120);
        keyUp(key);
        Thread.sleep(120);
    }

    void waitScreen(int screen) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (num("screen") != screen)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + num("screen") + ", waited for " + screen);
            Thread.sleep(10);
        }
        // setScreen sets up the screen just after it switches.
        Thread.sleep(50);
    }

    int[] state(int actor) throws Exception
    {
        Object a = actor(actor);
        return (int[]) a.getClass().getField("stateData").get(a);
    }

    int[] stats(int actor) throws Exception
    {
        Object a = actor(actor);
        return (int[]) a.getClass().getField("stats").get(a);
    }

    Object actor(int i) throws Exception
    {
        return ((Object[]) get("MainCanvas", "actors"))[i];
    }

    byte[] flags() throws Exception
    {
        return (byte[]) get("MainCanvas", "flags");
    }

    byte[] items() throws Exception
    {
        return (byte[]) get("Actor", "itemCounts");
    }

    /** Title menu, new game, the opening story skipped, and the opening cutscene played out. */
    static Game newGame() throws Exception
    {
        Game g = start();
        g.press(SELECT);
        g.waitScreen(11);
        g.press(SELECT);
        g.waitScreen(2);
        long end = System.currentTimeMillis() + 30000;
        while (g.flags()[2] == 0 || g.num("screen") != 2)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the opening cutscene did not end");
            Thread.sleep(20);
        }
        return g;
    }

    /**
     * Runs one line of /ani1.txt from the map, as a script line's 'A' command would: the lines
     * that enter a chapter take the player there.
     */
    void runAniLine(int line) throws Exception
    {
        Method read = type("MainCanvas").getDeclaredMethod("readAniLine", int.class);
        read.setAccessible(true);
        read.invoke(null, line);
        runAniScript((String) get("MainCanvas", "aniScript"));
    }

    /** Holds the game loop as an interruption does, so that a test can set a scene up. */
    void hold() throws Exception
    {
        call("hideNotify");
        Thread.sleep(150);
    }

    void resume() throws Exception
    {
        set("MainCanvas", "showPrompt", Boolean.FALSE);
    }

    /** With the game loop held, runs one update of the game with a key down. */
    void updateWith(int key) throws Exception
    {
        hold();
        set("MainCanvas", "updating", Boolean.TRUE);
        resume();
        keyDown(key);
        Method update = canvas.getClass().getDeclaredMethod("update");
        update.setAccessible(true);
        update.invoke(canvas);
        keyUp(key);
    }

    /** Runs animation commands from the map, as a line of /ani1.txt does. */
    void runAniScript(String script) throws Exception
    {
        hold();
        set("MainCanvas", "aniScript", script);
        set("MainCanvas", "screen", new Integer(6));
        resume();
    }

    /** Walks the player (actor 0) onto a tile, going along x first, then y. */
    void walkTo(int col, int row) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            int[] s = state(0);
            int dx = col - s[2] / 16;
            int dy = row - s[3] / 16;
            if (dx == 0 && dy == 0)
                return;
            press(dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP);
        }
        throw new AssertionError("could not walk to " + col + "," + row);
    }

    /** From the map: the pause menu's 保存, then its 退出 to the title menu. */
    void saveAndQuit() throws Exception
    {
        press(SELECT);
        waitScreen(10);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitScreen(5656);
        press(BACK);
        press(DOWN);
        press(SELECT);
        waitScreen(9);
    }

    /** Ends the game loop, which destroys the MIDlet. */
    void stop() throws Exception
    {
        set("MainCanvas", "running", Boolean.FALSE);
        Thread.sleep(300);
    }
}
