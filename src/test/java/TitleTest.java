/*
 * Starts the MIDlet in each test and checks the title menu: the splash delay before it, its five
 * items with wraparound, and the screens that items 2 to 5 lead to, with BACK or LEFT returning.
 * choice reads the mainMenu object's 1-based choice field, and pick presses DOWN until it matches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The title menu and the pages it leads to. */
public class TitleTest
{
    private Game g;

    @After
    public void stop() throws Exception
    {
        if (g != null)
            g.stop();
    }

    private int choice() throws Exception
    {
        Object menu = g.get("MainCanvas", "mainMenu");
        return menu.getClass().getField("choice").getInt(menu);
    }

    /** Moves the title menu to a 1-based item and confirms it. */
    private void pick(int item) throws Exception
    {
        while (choice() != item)
            g.press(Game.DOWN);
        g.press(Game.SELECT);
    }

    @Test
    public void splashThenTitleMenuThatWraps() throws Exception
    {
        long t0 = System.currentTimeMillis();
        g = Game.start();
        // Game.start returns only once the title screen is up, at least 1.5 s after launch.
        assertTrue(System.currentTimeMillis() - t0 >= 1500);
        assertEquals(5, ((String[]) g.get("MainCanvas", "mainMenuItems")).length);
        assertEquals(1, choice());
        // UP from item 1 wraps to 5, and DOWN from 5 wraps back to 1.
        g.press(Game.UP);
        assertEquals(5, choice());
        g.press(Game.DOWN);
        assertEquals(1, choice());
        g.press(Game.DOWN);
        assertEquals(2, choice());
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception
    {
        g = Game.start();
        pick(3);
        g.waitScreen(15);
        g.press(Game.DOWN);
        int down = ((Integer) g.get("guangMing", "scrollOffset")).intValue();
        assertTrue(down > 0);
        g.press(Game.UP);
        assertTrue(((Integer) g.get("guangMing", "scrollOffset")).intValue() < down);
        g.press(Game.BACK);
        g.waitScreen(9);
    }

    @Test
    public void aboutGoesBack() throws Exception
    {
        g = Game.start();
        pick(4);
        g.waitScreen(16);
        g.press(Game.BACK);
        g.waitScreen(9);
    }

    @Test
    public void continueWithoutSaveShowsNotice() throws Exception
    {
        g = Game.start();
        pick(2);
        // Game.start uses an in-memory record store, so there is no save and item 2 shows notice
        // screen 4587.
        g.waitScreen(4587);
        g.press(Game.LEFT);
        g.waitScreen(9);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        g = Game.start();
        pick(5);
        Thread.sleep(500);
        assertEquals(Boolean.FALSE, g.get("MainCanvas", "running"));
        assertNull(g.get("guangMing", "midlet"));
        // Exit has already stopped the game loop, so g is cleared and the @After method does
        // nothing.
        g = null;
    }
}
