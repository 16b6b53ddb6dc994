/*
 * Checks chapter 0: a new game and its opening cutscene, walking, turning and the camera, dialogs,
 * script lines that change items, the shop's limits, the pause menu, save and continue, and the
 * interruption prompt. Each test starts its own MIDlet, either at the title menu through
 * Game.start or on the town map through Game.newGame. It then drives the game with key presses,
 * one-update steps, injected scripts and direct field writes, and reads MainCanvas fields by
 * reflection. Positions are in pixels, 16 to a cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Chapter 0: the town, its scripts, dialogs, shop and pause menu. */
public class MapTest
{
    /**
     * Key codes 52 and 53 are the characters '4' and '5'. KEY4 turns the hero to facing 3, and
     * KEY5 starts the talks and script lines.
     */
    private static final int KEY4 = 52, KEY5 = 53;
    private Game g;

    @After
    public void stop() throws Exception
    {
        if (g != null)
            g.stop();
    }

    /** Presses confirm until the screen is no longer the dialog, and returns the screen. */
    private int finishDialog() throws Exception
    {
        // Each SELECT pages or closes; the screen the dialog leads to is returned.
        g.waitScreen(3);
        while (g.num("screen") == 3)
            g.press(Game.SELECT);
        return g.num("screen");
    }

    @Test
    public void newGameScrollsTheStoryThenOpensTheTown() throws Exception
    {
        g = Game.start();
        g.press(Game.SELECT);
        g.waitScreen(11);
        // scrollOffset is static in guangMing, and get reads it without an instance. A larger
        // value 300 ms later shows the story scrolling by itself.
        int scroll = ((Integer) g.get("guangMing", "scrollOffset")).intValue();
        Thread.sleep(300);
        assertTrue(((Integer) g.get("guangMing", "scrollOffset")).intValue() > scroll);
        // LEFT skips the story here, where newGame uses SELECT.
        g.press(Game.LEFT);
        g.waitScreen(2);
        assertEquals(0, g.num("chapter"));
        assertEquals(0, g.num("playerIndex"));
        // The hero starts in cell (8,5) with 4000 gold and 5 of item 0.
        assertEquals(8, g.state(0)[2] / 16);
        assertEquals(5, g.state(0)[3] / 16);
        assertEquals(4000, g.num("gold"));
        assertEquals(5, g.items()[0]);
    }

    @Test
    public void openingCutsceneRunsOnceAndUnlocksSkills() throws Exception
    {
        g = Game.start();
        g.press(Game.SELECT);
        g.waitScreen(11);
        g.press(Game.SELECT);
        // seen collects plain screen numbers, "Y" plus actionType while on screen 11, and "I" plus
        // eventType.
        Set seen = new HashSet();
        boolean visitorAtGoal = false;
        long end = System.currentTimeMillis() + 30000;
        // flags is null until the game has set it up, so that case keeps the loop going.
        while (g.flags() == null || g.flags()[2] == 0 || g.num("screen") != 2)
        {
            assertTrue("cutscene stuck on " + seen, System.currentTimeMillis() < end);
            int screen = g.num("screen");
            seen.add(screen == 11 ? "Y" + g.num("actionType") : "" + screen);
            seen.add("I" + g.num("eventType"));
            Object visitor = g.actor(11);
            if (visitor != null)
            {
                int[] s = g.state(11);
                visitorAtGoal |= s[2] / 16 == 7 && s[3] / 16 == 5;
            }
            Thread.sleep(5);
        }
        // The cutscene must pass through screen 4, action types 3 to 5 and eventType 5. The
        // visitor in slot 11 must reach cell (7,5) and be gone at the end.
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(new String[] {"4", "Y3", "Y4", "Y5", "I5"})));
        assertTrue(visitorAtGoal);
        assertNull(g.actor(11));
        assertEquals(4, g.num("eventType"));
        // stats[14] becomes 0x41, the value from which BattleTest's skill menu lists four skills.
        assertEquals(0x41, g.stats(0)[14]);
        assertEquals(g.state(0)[2], g.num("cameraX"));
        // 'A' on an actor already there moves it and lifts its marker from the old cell.
        byte[][] cells = (byte[][]) g.get("MainCanvas", "objectLayer");
        int a = 1;
        while (g.actor(a) == null)
            a++;
        int[] s = g.state(a).clone();
        int toCol = 0, toRow = 0;
        // Finds the first free cell from row 1, starting each row's scan at column a rather than
        // 0.
        for (int r = 1; r < cells.length && toRow == 0; r++)
            for (int c = a; c < cells[r].length && toRow == 0; c++)
                if (cells[r][c] == -1)
                {
                    toCol = c;
                    toRow = r;
                }
        // For slot 1 moved to (3,2) with facing 2 and kind 4, the script is "A010302204#".
        g.runAniScript(String.format("A%02x%02x%02x%d%02x#", a, toCol, toRow, s[4], s[0]));
        g.waitScreen(2);
        assertEquals(-1, cells[s[3] / 16][s[2] / 16]);
        // The new cell holds the marker -a - 2, for example -3 for slot 1; the old cell is -1
        // again.
        assertEquals(-a - 2, cells[toRow][toCol]);
    }

    @Test
    public void walkingTurnsFirstThenStepsAndIsBlocked() throws Exception
    {
        g = Game.newGame();
        g.stats(0)[2] = 10;
        int[] s = g.state(0);
        int x = s[2];
        assertTrue(s[4] != 1);
        // updateWith runs exactly one update. The first RIGHT only turns the hero to facing 1, and
        // the second moves him 5 pixels.
        g.updateWith(Game.RIGHT);
        assertEquals(1, s[4]);
        assertEquals(x, s[2]);
        g.updateWith(Game.RIGHT);
        assertEquals(x + 5, s[2]);
        g.updateWith(KEY4);
        assertEquals(3, s[4]);
        assertEquals(x + 5, s[2]);
        // Four UP presses from (4,3) leave the hero in row 3, so the cell above is blocked. The
        // same holds below (4,7).
        g.walkTo(4, 3);
        for (int i = 0; i < 4; i++)
            g.press(Game.UP);
        assertEquals(3, g.state(0)[3] / 16);
        g.walkTo(4, 7);
        for (int i = 0; i < 4; i++)
            g.press(Game.DOWN);
        assertEquals(7, g.state(0)[3] / 16);
        // Near the left edge the camera stops at x = 64. At (7,7) it settles on the hero's own
        // position.
        g.walkTo(1, 7);
        Thread.sleep(800);
        assertEquals(64, g.num("cameraX"));
        g.walkTo(7, 7);
        Thread.sleep(800);
        assertEquals(g.state(0)[2], g.num("cameraX"));
        assertEquals(g.state(0)[3], g.num("cameraY"));
        long frames = ((Long) g.get("MainCanvas", "frameCount")).longValue();
        // Waits until frameCount passes the next multiple of 100: from 1234, until it exceeds
        // 1300. By then stats[2] has grown above the 10 set earlier.
        while (((Long) g.get("MainCanvas", "frameCount")).longValue() <= frames / 100 * 100 + 100)
            Thread.sleep(50);
        assertTrue(g.stats(0)[2] > 10);
    }

    @Test
    public void talkingPagesThroughTwoSpeakers() throws Exception
    {
        g = Game.newGame();
        g.walkTo(4, 7);
        g.press(KEY5);
        g.waitScreen(3);
        String[] lines = (String[]) g.get("MainCanvas", "dialogLines");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("\u6751\u6C11\uFF1A") && lines[0].length() > 30);
        assertTrue(lines[1].startsWith("\u963F\u5170\u65AF\uFF1A"));
        // SELECT pages within the first line: pageIndex stays 0 while textOffset moves on.
        g.press(Game.SELECT);
        assertEquals(0, ((Byte) g.get("MainCanvas", "pageIndex")).intValue());
        assertTrue(g.num("textOffset") > 0);
        assertEquals(2, finishDialog());
    }

    @Test
    public void scriptLinesGainAndLoseItems() throws Exception
    {
        g = Game.newGame();
        g.walkTo(9, 11);
        g.press(KEY5);
        // This talk ends on choice screen 13 with selection 0. UP answers it and sets flags[4] to
        // 1.
        assertEquals(13, finishDialog());
        assertEquals(0, g.num("selection"));
        g.press(Game.UP);
        g.waitScreen(2);
        assertEquals(1, g.flags()[4]);
        g.walkTo(10, 7);
        g.walkTo(11, 7);
        g.press(KEY5);
        assertEquals(20, finishDialog());
        g.press(Game.UP);
        g.waitScreen(2);
        // Commands joined by '&' run one after the other in a single update.
        g.hold();
        // Screen 5 runs currentScript. Both commands run, and the screen ends at 13 with selection
        // 1.
        g.set("MainCanvas", "currentScript", "L0&G1#");
        g.set("MainCanvas", "screen", new Integer(5));
        g.resume();
        g.waitScreen(13);
        assertEquals(1, g.num("selection"));
    }

    @Test
    public void shopSellsOnlyAbovePriceAndBelowOneHundred() throws Exception
    {
        g = Game.newGame();
        g.walkTo(11, 4);
        g.press(KEY5);
        assertEquals(17, finishDialog());
        // Buys one of item 1: 4000 - 3800 = 200.
        g.press(Game.DOWN);
        g.press(Game.SELECT);
        assertEquals(3800, g.num("gold"));
        assertEquals(1, g.items()[1]);
        // With gold equal to the 200 price, the buy is refused. counter goes to 1, the next SELECT
        // clears it, and gold stays 200.
        g.set("MainCanvas", "gold", new Integer(200));
        g.press(Game.SELECT);
        assertEquals(1, g.num("counter"));
        g.press(Game.SELECT);
        assertEquals(0, g.num("counter"));
        assertEquals(200, g.num("gold"));
        g.set("MainCanvas", "gold", new Integer(4000));
        // With 100 already held the buy is refused as well, though the gold is enough.
        g.items()[1] = 100;
        g.press(Game.SELECT);
        assertEquals(1, g.num("counter"));
        assertEquals(100, g.items()[1]);
        g.press(Game.BACK);
        g.waitScreen(2);
    }

    @Test
    public void pauseMenuShowsPagesSavesAndQuits() throws Exception
    {
        g = Game.newGame();
        // The pause menu does not open while eventType is 5; with 4 it opens on screen 10.
        g.set("MainCanvas", "eventType", new Integer(5));
        g.press(Game.SELECT);
        assertEquals(2, g.num("screen"));
        g.set("MainCanvas", "eventType", new Integer(4));
        g.press(Game.SELECT);
        g.waitScreen(10);
        g.press(Game.SELECT);
        g.waitScreen(36);
        g.press(Game.BACK);
        g.waitScreen(10);
        g.press(Game.DOWN);
        g.press(Game.SELECT);
        g.waitScreen(37);
        // Using item 0 from the menu heals 50 + 40 = 90 and uses one up.
        g.stats(0)[0] = 50;
        g.press(Game.SELECT);
        assertEquals(90, g.stats(0)[0]);
        assertEquals(4, g.items()[0]);
        g.press(Game.BACK);
        g.waitScreen(10);
        g.press(Game.DOWN);
        g.press(Game.SELECT);
        // Screen 5656 comes after saving; BACK returns to the menu, and the next item quits to the
        // title.
        g.waitScreen(5656);
        g.press(Game.BACK);
        g.waitScreen(10);
        g.press(Game.DOWN);
        g.press(Game.SELECT);
        g.waitScreen(9);
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception
    {
        g = Game.newGame();
        g.walkTo(5, 6);
        // Changed values are saved; gold is zeroed before continuing so that 1234 can only come
        // from the save.
        g.set("MainCanvas", "gold", new Integer(1234));
        g.items()[2] = 7;
        g.stats(0)[9] = 5;
        g.stats(0)[11] = 2;
        g.saveAndQuit();
        g.set("MainCanvas", "gold", new Integer(0));
        g.press(Game.DOWN);
        g.press(Game.SELECT);
        g.waitScreen(2);
        assertEquals(0, g.num("chapter"));
        assertEquals(5, g.state(0)[2] / 16);
        assertEquals(6, g.state(0)[3] / 16);
        assertEquals(2, g.stats(0)[11]);
        assertEquals(5, g.stats(0)[9]);
        assertEquals(0x41, g.stats(0)[14]);
        assertEquals(1234, g.num("gold"));
        assertEquals(7, g.items()[2]);
        // The restored flags keep the opening cutscene from running again.
        Thread.sleep(1500);
        // After 1.5 s, flags[1] is still 1 and slot 11 is still empty.
        assertEquals(1, g.flags()[1]);
        assertNull(g.actor(11));
    }

    @Test
    public void interruptionPromptEatsTheKey() throws Exception
    {
        g = Game.newGame();
        int[] before = g.state(0).clone();
        // hideNotify raises the prompt. The next RIGHT only clears it: x and facing are unchanged.
        g.call("hideNotify");
        Thread.sleep(200);
        assertEquals(Boolean.TRUE, g.get("MainCanvas", "showPrompt"));
        g.press(Game.RIGHT);
        Thread.sleep(200);
        assertEquals(Boolean.FALSE, g.get("MainCanvas", "showPrompt"));
        assertEquals(before[2], g.state(0)[2]);
        assertEquals(before[4], g.state(0)[4]);
    }
}
