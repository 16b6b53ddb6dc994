/*
 * Drives the running game to check contact and scripted battles, the battle menu's four commands,
 * rewards, losing, interruption, chapter four's repeated map and chapter six's block pushing.
 * Every test first calls chapterOne, which starts a fresh game and takes it to chapter 1. The
 * tests then steer it with key presses, ani lines and direct writes to the live stats arrays, so
 * an outcome can be forced, for example by setting an enemy's HP to 1. meetEnemy leaves the game
 * in battle state 1, and command, waitState and the enemy helpers expect a battle to be running.
 * The @After method ends the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Chapters 1, 4 and 6: battles, pushed blocks and the story's end. */
public class BattleTest
{
    /**
     * The game of the current test; it stays null if a test fails before starting one, which stop
     * checks.
     */
    private Game g;

    @After
    public void stop() throws Exception
    {
        if (g != null)
            g.stop();
    }

    /** Walks toward the nearest enemy on the map until touching it starts a battle. */
    private void meetEnemy() throws Exception
    {
        // tileKinds maps an actor's state[0] to a kind, and kind 2 marks enemies, as enemiesOnMap
        // also counts them.
        short[] kinds = (short[]) g.get("MainCanvas", "tileKinds");
        // Up to 300 presses, ending as soon as the screen leaves the map (2).
        for (int i = 0; i < 300 && g.num("screen") == 2; i++)
        {
            int[] p = g.state(0);
            int best = -1;
            int bestDist = Integer.MAX_VALUE;
            // Slots 1 to 11 are scanned, since slot 0 is the hero. Distance is Manhattan in
            // pixels: with the hero at (128,80) and an enemy at (160,64), d = 32 + 16 = 48.
            for (int a = 1; a < 12; a++)
            {
                if (g.actor(a) == null || kinds[g.state(a)[0]] != 2)
                    continue;
                int[] e = g.state(a);
                int d = Math.abs(e[2] - p[2]) + Math.abs(e[3] - p[3]);
                if (d < bestDist)
                {
                    best = a;
                    bestDist = d;
                }
            }
            // At least one enemy must be on the map; with none, best stays -1 and this lookup
            // throws.
            int[] e = g.state(best);
            int dx = e[2] - p[2];
            int dy = e[3] - p[3];
            // Going round an obstacle: every fourth press takes the other axis.
            boolean alongX = Math.abs(dx) > Math.abs(dy) ^ i % 4 == 3;
            // With dx = 32 and dy = -16, presses with i % 4 of 0, 1 and 2 go RIGHT and the fourth
            // goes UP. On a tie |dx| = |dy| the order flips: y first, x every fourth press.
            g.press(alongX ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP));
        }
        // Screen 8 is the battle, and state 1 is the player's turn that command also waits for.
        g.waitScreen(8);
        while (g.num("state") != 1)
            Thread.sleep(10);
        // Another enemy beside the hero would start a second battle as soon as this one ends. The
        // map stands still during the battle, so it is moved out of reach: to its start, or three
        // cells from it.
        byte[][] cells = (byte[][]) g.get("MainCanvas", "objectLayer");
        // Positions are pixels with 16 to a cell, so p[2] / 16 is the hero's column.
        int[] p = g.state(0);
        for (int a = 1; a < 12; a++)
        {
            Object e = g.actor(a);
            // Only enemies at most one cell away on both axes are moved. Hero in cell (8,5) and
            // enemy in (9,6) gives max(1,1) = 1, so it moves; an enemy in (10,5) gives 2 and
            // stays.
            if (e == null || kinds[g.state(a)[0]] != 2 || Math.max(Math.abs(g.state(a)[2] / 16 - p[2] / 16), Math.abs(g.state(a)[3] / 16 - p[3] / 16)) > 1)
                continue;
            int[] s = g.state(a);
            // homeX and homeY are the enemy's start position in pixels, turned into a cell here.
            int col = e.getClass().getField("homeX").getInt(e) / 16;
            int row = e.getClass().getField("homeY").getInt(e) / 16;
            // Tried in order: the start cell, then three cells right, left, down and up.
            int[][] tries = {{col, row}, {col + 3, row}, {col - 3, row}, {col, row + 3}, {col, row - 3}};
            for (int t = 0; t < tries.length; t++)
            {
                int c = tries[t][0], r = tries[t][1];
                // A candidate must lie inside the layer, off row 0 and column 0, on a free cell
                // (-1), and more than one cell from the hero. The first that passes is used; if
                // none passes, the enemy stays where it is.
                if (r > 0 && r < cells.length && c > 0 && c < cells[r].length && cells[r][c] == -1 && Math.max(Math.abs(c - p[2] / 16), Math.abs(r - p[3] / 16)) > 1)
                {
                    // applyPlacement takes column, row, the current facing s[4], the kind index
                    // s[0] and the slot. These are the fields of an 'A' script command, with the
                    // slot moved to the end.
                    e.getClass().getMethod("applyPlacement", int[].class).invoke(e, new int[] {c, r, s[4], s[0], a});
                    break;
                }
            }
        }
    }

    private Object enemy() throws Exception
    {
        return g.get("MainCanvas", "enemy");
    }

    private int[] enemyStats() throws Exception
    {
        Object e = enemy();
        // Returns the live array, so a write such as enemyStats()[0] = 1 changes the running
        // battle.
        return (int[]) e.getClass().getField("stats").get(e);
    }

    private int[] enemyState() throws Exception
    {
        Object e = enemy();
        // The live stateData; its first entry reads 2 after a contact in chapter 1 and 5 in the
        // scripted battle.
        return (int[]) e.getClass().getField("stateData").get(e);
    }

    private int menuChoice(String menu) throws Exception
    {
        // menu names a MainCanvas field holding a menu whose public choice field is the 1-based
        // highlighted item.
        Object m = g.get("MainCanvas", menu);
        return m.getClass().getField("choice").getInt(m);
    }

    /** Waits for the battle state, pressing nothing. */
    private void waitState(int state) throws Exception
    {
        // Fails after 20 s, and the message gives the state actually reached.
        long end = System.currentTimeMillis() + 20000;
        while (g.num("state") != state)
        {
            assertTrue("battle state " + g.num("state") + ", waited for " + state, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Picks a battle command (1 攻, 2 逃, 3 技, 4 物) on the player's turn. */
    private void command(int choice) throws Exception
    {
        waitState(1);
        // LEFT steps the choice up and wraps (the attack test sees LEFT take 4 back to 1), so
        // reaching 4 from 1 takes three presses.
        while (menuChoice("battleMenu") != choice)
            g.press(Game.LEFT);
        g.press(Game.SELECT);
    }

    private int enemiesOnMap() throws Exception
    {
        short[] kinds = (short[]) g.get("MainCanvas", "tileKinds");
        int n = 0;
        for (int a = 1; a < 12; a++)
            if (g.actor(a) != null && kinds[g.state(a)[0]] == 2)
                n++;
        return n;
    }

    /** A new game taken to chapter 1 by the line that ends chapter 0. */
    private void chapterOne() throws Exception
    {
        g = Game.newGame();
        g.runAniLine(8);
        g.waitScreen(2);
        assertEquals(1, g.num("chapter"));
    }

    @Test
    public void contactBattleFightsTheBEnemyAndClearsItFromTheMap() throws Exception
    {
        chapterOne();
        // Chapter 1 starts with eventType 7 and three enemies.
        assertEquals(7, g.num("eventType"));
        assertEquals(3, enemiesOnMap());
        boolean moved = false;
        // For about 2 s, each actor with state[0] 4 must stay within 100 pixels of its home on
        // both axes, and at least one must be seen away from home.
        for (int i = 0; i < 20; i++)
        {
            for (int a = 1; a < 12; a++)
            {
                Object e = g.actor(a);
                if (e == null || g.state(a)[0] != 4)
                    continue;
                int[] s = g.state(a);
                int homeX = e.getClass().getField("homeX").getInt(e);
                int homeY = e.getClass().getField("homeY").getInt(e);
                assertTrue(Math.abs(s[2] - homeX) <= 100 && Math.abs(s[3] - homeY) <= 100);
                moved |= s[2] != homeX || s[3] != homeY;
            }
            Thread.sleep(100);
        }
        assertTrue(moved);
        meetEnemy();
        assertEquals(2, enemyState()[0]);
        assertEquals(88, enemyStats()[1]);
        // With HP 1, a single attack wins and state 6 follows; SELECT then leads back to the map.
        enemyStats()[0] = 1;
        command(1);
        waitState(6);
        g.press(Game.SELECT);
        g.waitScreen(2);
        // The beaten enemy is gone, so 3 became 2.
        assertEquals(2, enemiesOnMap());
        // The remaining actors with state[0] 4 are taken off by hand, each cell reset to -1 and
        // each slot to null. After that, eventType reads 0.
        byte[][] cells = (byte[][]) g.get("MainCanvas", "objectLayer");
        Object[] actors = (Object[]) g.get("MainCanvas", "actors");
        for (int a = 1; a < 12; a++)
            if (actors[a] != null && g.state(a)[0] == 4)
            {
                cells[g.state(a)[3] / 16][g.state(a)[2] / 16] = -1;
                actors[a] = null;
            }
        Thread.sleep(300);
        assertEquals(0, g.num("eventType"));
    }

    @Test
    public void twoEnemiesTouchingAtOnceStartOneBattle() throws Exception
    {
        chapterOne();
        int[] p = g.state(0);
        // Places actors with state[0] 4 beside the hero: the first one cell right (side 1), the
        // next one cell left (side -1). side then reaches -3 and the loop ends, so at most two are
        // placed.
        StringBuffer script = new StringBuffer();
        for (int a = 1, side = 1; a < 12 && side > -3; a++)
            if (g.actor(a) != null && g.state(a)[0] == 4)
            {
                // The fields are 'A', slot, column, row, facing digit 0 and kind 4. For slot 3 at
                // cell (9,5) this gives "A030905004&".
                script.append(String.format("A%02x%02x%02x0%02x&", a, p[2] / 16 + side, p[3] / 16, 4));
                side -= 2;
            }
        // The final '&' becomes the '#' that ends the script. At least one actor must match, or
        // the buffer is empty and this throws.
        script.setCharAt(script.length() - 1, '#');
        g.runAniScript(script.toString());
        g.waitScreen(11);
        // Two of the three enemies remain, so only one was taken into the battle.
        assertEquals(2, enemiesOnMap());
    }

    @Test
    public void attackSkillsAndItemsFollowTheirRules() throws Exception
    {
        chapterOne();
        meetEnemy();
        // The battle menu opens on 1; RIGHT wraps it to 4 and LEFT wraps it back.
        assertEquals(1, menuChoice("battleMenu"));
        g.press(Game.RIGHT);
        assertEquals(4, menuChoice("battleMenu"));
        g.press(Game.LEFT);
        assertEquals(1, menuChoice("battleMenu"));
        // 攻: attack 18 against defence 8.
        g.press(Game.SELECT);
        // HP changes in a later update, so it is polled. 88 - (18 - 8) = 78.
        while (enemyStats()[0] == 88)
            Thread.sleep(5);
        assertEquals(78, enemyStats()[0]);
        // The enemy's turns come from the speed gauges: attack 17 against defence 9.
        while (g.stats(0)[0] == 90)
        {
            // Keeps attacking until the hero first drops from 90 HP. Each enemy hit takes 17 - 9 =
            // 8, so the loss is a multiple of 8.
            command(1);
            Thread.sleep(300);
        }
        assertEquals(0, (90 - g.stats(0)[0]) % 8);
        // 技: the 0x41 of stats[14] lists four skills; the fourth costs 30 of 20 MP.
        command(3);
        waitState(8);
        Object skills = g.get("MainCanvas", "mainMenu");
        assertEquals(4, ((String[]) skills.getClass().getField("items").get(skills)).length);
        // UP moves to the fourth skill. Its cost is more than the hero's 20 MP, so state 10
        // follows and MP stays 20.
        g.press(Game.UP);
        g.press(Game.SELECT);
        waitState(10);
        assertEquals(20, g.stats(0)[2]);
        g.press(Game.SELECT);
        int hp = enemyStats()[0];
        command(3);
        waitState(8);
        // The first skill takes MP from 20 to 15 and deals 15 damage.
        g.press(Game.SELECT);
        while (enemyStats()[0] == hp)
            Thread.sleep(5);
        assertEquals(15, g.stats(0)[2]);
        assertEquals(hp - 15, enemyStats()[0]);
        // 物: the potion heals 40 and is used up.
        int mine = g.stats(0)[0];
        command(4);
        waitState(11);
        g.press(Game.SELECT);
        // Healing is capped at 90: 70 HP becomes 90, not 110. The potion count in items()[0] goes
        // from 5 to 4.
        assertEquals(Math.min(90, mine + 40), g.stats(0)[0]);
        assertEquals(4, g.items()[0]);
    }

    @Test
    public void fleeingAContactBattleSucceedsOnACoinFlip() throws Exception
    {
        chapterOne();
        meetEnemy();
        // Enough HP to outlast any run of failed flips.
        g.stats(0)[0] = 9999;
        g.stats(0)[1] = 9999;
        // Up to 30 tries. State 13 means the flee worked and the loop stops. State 9 means it
        // failed, and SELECT dismisses it before the next turn.
        for (int i = 0; i < 30 && g.num("screen") == 8; i++)
        {
            command(2);
            while (g.num("state") != 9 && g.num("state") != 13 && g.num("screen") == 8)
                Thread.sleep(5);
            if (g.num("state") == 13)
                break;
            g.press(Game.SELECT);
        }
        g.waitScreen(2);
        // A successful flee still takes that enemy off the map, so 3 became 2.
        assertEquals(2, enemiesOnMap());
    }

    @Test
    public void winningPaysOnceAndRaisesTheLevel() throws Exception
    {
        chapterOne();
        meetEnemy();
        g.stats(0)[9] = 9;
        int gold = g.num("gold");
        // items is the live array, so the sums read after the win see the new counts.
        byte[] items = g.items();
        int held = items[0] + items[1] + items[2];
        enemyStats()[0] = 1;
        command(1);
        waitState(6);
        // rewards[0] is the exp gained and rewards[1] the gold. The gold is added exactly once,
        // and exactly one item is added across the three counts.
        int[] rewards = (int[]) g.get("MainCanvas", "rewards");
        assertEquals(6, rewards[0]);
        assertEquals(gold + rewards[1], g.num("gold"));
        assertEquals(held + 1, items[0] + items[1] + items[2]);
        // 9 + 6 reaches stats[10] = 15: level 1 becomes 2 and the exp starts again.
        assertEquals(2, g.stats(0)[11]);
        assertEquals(0, g.stats(0)[9]);
        // Once the battle is won, hideNotify leaves showPrompt false, unlike in the player's turn
        // in interruptionInBattleEatsTheKey.
        g.call("hideNotify");
        assertEquals(Boolean.FALSE, g.get("MainCanvas", "showPrompt"));
        g.press(Game.SELECT);
        g.waitScreen(11);
        g.waitScreen(2);
    }

    @Test
    public void losingReturnsToTheTitleMenu() throws Exception
    {
        chapterOne();
        meetEnemy();
        g.stats(0)[0] = 1;
        // With 1 HP, the hero attacks on each player turn until state 7, the loss. SELECT then
        // leads to the title menu (9).
        while (g.num("state") != 7)
        {
            if (g.num("state") == 1)
                command(1);
            Thread.sleep(20);
        }
        g.press(Game.SELECT);
        g.waitScreen(9);
    }

    @Test
    public void interruptionInBattleEatsTheKey() throws Exception
    {
        chapterOne();
        meetEnemy();
        g.call("hideNotify");
        assertEquals(Boolean.TRUE, g.get("MainCanvas", "showPrompt"));
        // The first key after the interruption only clears the prompt: the menu stays on 1 and the
        // state stays 1.
        g.press(Game.LEFT);
        assertEquals(Boolean.FALSE, g.get("MainCanvas", "showPrompt"));
        assertEquals(1, menuChoice("battleMenu"));
        assertEquals(1, g.num("state"));
    }

    @Test
    public void scriptedBattleAlwaysBlocksFleeingAndResumesTheScene() throws Exception
    {
        chapterOne();
        g.runAniLine(13);
        g.waitScreen(3);
        while (g.num("screen") == 3)
            g.press(Game.SELECT);
        g.waitScreen(8);
        waitState(1);
        assertEquals(5, enemyState()[0]);
        // Each of three flee tries ends in state 9, never 13.
        for (int i = 0; i < 3; i++)
        {
            command(2);
            waitState(9);
            g.press(Game.SELECT);
        }
        enemyStats()[0] = 1;
        command(1);
        waitState(6);
        g.press(Game.SELECT);
        g.waitScreen(3);
        // After the win, the scene goes on with a dialog.
        assertTrue(((String[]) g.get("MainCanvas", "dialogLines"))[0].startsWith("\u571F\u532A"));
    }

    @Test
    public void chapterFourRepeatsItsMapAndTheHeroChangesLookForBattle() throws Exception
    {
        chapterOne();
        g.runAniLine(14);
        g.waitScreen(2);
        assertEquals(4, g.num("chapter"));
        assertEquals(36, g.num("mapRows"));
        byte[][] tiles = (byte[][]) g.get("MainCanvas", "tileLayer");
        byte[][] cells = (byte[][]) g.get("MainCanvas", "objectLayer");
        for (int r = 0; r < 12; r++)
            assertTrue(java.util.Arrays.equals(tiles[r], tiles[r + 24]));
        assertTrue(java.util.Arrays.equals(cells[2], cells[26]));
        assertEquals(3, enemiesOnMap());
        // The hero's state[0] is 1 on this map, becomes 0 in battle and returns to 1 after the
        // win.
        assertEquals(1, g.state(0)[0]);
        int y = g.state(0)[3];
        g.press(Game.DOWN);
        g.press(Game.DOWN);
        assertTrue(g.state(0)[3] > y);
        // Saved by the way in, far from the enemies, which stand at their starts again on load.
        g.saveAndQuit();
        // DOWN then SELECT picks the title menu's second item, which loads the save.
        g.press(Game.DOWN);
        g.press(Game.SELECT);
        g.waitScreen(2);
        assertEquals(4, g.num("chapter"));
        assertEquals(1, g.state(0)[0]);
        meetEnemy();
        assertEquals(0, g.state(0)[0]);
        enemyStats()[0] = 1;
        command(1);
        waitState(6);
        g.press(Game.SELECT);
        g.waitScreen(2);
        assertEquals(1, g.state(0)[0]);
    }

    @Test
    public void chapterSixPushesBlocksAndItsWayOutEndsTheStory() throws Exception
    {
        chapterOne();
        g.runAniLine(14);
        g.waitScreen(2);
        g.runAniLine(17);
        g.waitScreen(2);
        assertEquals(6, g.num("chapter"));
        byte[][] cells = (byte[][]) g.get("MainCanvas", "objectLayer");
        // Against a wall, and against another block: both stay.
        g.walkTo(3, 3);
        for (int i = 0; i < 3; i++)
            g.press(Game.RIGHT);
        // A 1 in the object layer is a block. The block stays at (4,3), and the hero stays in
        // column 3.
        assertEquals(1, cells[3][4]);
        assertEquals(3, g.state(0)[2] / 16);
        g.walkTo(2, 6);
        for (int i = 0; i < 3; i++)
            g.press(Game.RIGHT);
        assertEquals(1, cells[6][3]);
        assertEquals(1, cells[6][4]);
        // A free cell behind it: the block moves one cell and the hero follows.
        g.walkTo(2, 14);
        g.walkTo(7, 14);
        // RIGHT is held down, and cell (14,9) is polled for up to 3 s to see the block arrive,
        // before the key is released.
        g.keyDown(Game.RIGHT);
        long end = System.currentTimeMillis() + 3000;
        while (cells[14][9] != 1 && System.currentTimeMillis() < end)
            Thread.sleep(2);
        g.keyUp(Game.RIGHT);
        assertEquals(1, cells[14][9]);
        // The block has left its old cell (14,8), so the hero can step into it.
        assertTrue(cells[14][8] != 1);
        g.walkTo(8, 14);
        // Through the gap in the wall to the way out.
        g.walkTo(8, 11);
        g.walkTo(11, 10);
        g.walkTo(13, 10);
        g.walkTo(13, 17);
        // Right along row 17 until the way out in column 22 starts the closing scene.
        while (g.num("screen") == 2)
            g.press(Game.RIGHT);
        g.waitScreen(3);
        while (g.num("screen") == 3)
            g.press(Game.SELECT);
        g.waitScreen(11);
        // The closing scene ends on screen 11 with actionType 6 and counter 1. SELECT leaves the
        // screen at 11, and the game reaches the title menu (9) within 60 s.
        assertEquals(6, g.num("actionType"));
        assertEquals(1, g.num("counter"));
        g.press(Game.SELECT);
        assertEquals(11, g.num("screen"));
        end = System.currentTimeMillis() + 60000;
        while (g.num("screen") != 9)
        {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
