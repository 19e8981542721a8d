import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * GMIDlet started by MicroEmulator's Headless runner on a 128x128 screen, pressed and read as a
 * user would. The game's classes come from MicroEmulator's class loader, so they are reached by
 * reflection.
 */
class Phone
{
    /**
     * These are key codes as given to keyPressed: negative for the arrows, select and soft keys.
     * Digits are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Object canvas;

    /** Start the game and wait for its main menu. Extra arguments go to MicroEmulator. */
    Phone(String... args) throws Exception
    {
        List<String> all = new ArrayList<String>(Arrays.asList("--resizableDevice", "128", "128"));
        all.addAll(Arrays.asList(args));
        all.add("GMIDlet");
        // The game of an earlier start has quit: the emulator must not destroy it again, which
        // would save it into this start's record store.
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(all.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas is the MIDlet's gameLoop field, read once it is set.
        canvas = waitFor(() -> get(midlet, "gameLoop"));
        // State 0 is the main menu.
        waitForState(0);
    }

    /** Press keys one after another, as a user would. */
    void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            // The 120 ms pause lets the game handle each key. It falls within Menu's 1000 ms
            // multi-tap delay, so the same digit pressed twice steps to the key's next letter.
            Thread.sleep(120);
        }
    }

    int state() throws Exception
    {
        return (Integer) get(canvas, "state");
    }

    void waitForState(int state) throws Exception
    {
        waitFor(() -> state() == state ? Boolean.TRUE : null);
    }

    /** Texts of the shown menu's items, as drawn. */
    List<String> menu() throws Exception
    {
        return texts(get(canvas, "currentMenu"));
    }

    static List<String> texts(Object menu) throws Exception
    {
        List<String> texts = new ArrayList<String>();

        for (Object item : (Vector<?>) get(menu, "items"))
        {
            // Disabled items are left out, as Menu neither places nor draws them.
            if ((Boolean) get(item, "enabled"))
                texts.add((String) call(item, "text"));
        }

        return texts;
    }

    /** Text of the shown menu's selected item. */
    String selected() throws Exception
    {
        Object menu = get(canvas, "currentMenu");
        // The menu must have a selection; an index of -1 makes get throw.
        return (String) call(((Vector<?>) get(menu, "items")).get((Integer) get(menu, "selected")), "text");
    }

    /** The running level, or null. */
    Object level() throws Exception
    {
        return get(canvas, "loadingScreen");
    }

    /** Leave the game as Exit does, stopping a level that runs. */
    void quit() throws Exception
    {
        Object level = level();

        // The level's thread is stopped before the MIDlet quits.
        if (level != null)
            call(level, "stopThread");

        call(midlet, "quit");
    }

    static Object get(Object object, String name) throws Exception
    {
        return field(object, name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception
    {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws Exception
    {
        // Walks up the superclasses to find inherited private fields, and throws
        // NoSuchFieldException once Object lacks the field too.
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    static Object call(Object object, String name, Object... args) throws Exception
    {
        // Only the object's own class is searched, and the first method with that name and
        // argument count is called. invoke unboxes Integer arguments to int.
        for (Method m : object.getClass().getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(object, args);
            }
        }

        throw new NoSuchMethodException(name);
    }

    /** Wait up to 40 seconds for a value that is not null. */
    static <T> T waitFor(Callable<T> value) throws Exception
    {
        // Polls every 20 ms; an exception thrown by value ends the wait at once.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            T v = value.call();

            if (v != null)
                return v;
        }

        throw new AssertionError("timed out");
    }
}
