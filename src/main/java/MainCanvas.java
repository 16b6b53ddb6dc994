/*
 * Runs a tile-map role-playing game on a full-screen canvas: a background thread calls update and
 * then paints, sleeping to keep each frame near frameDelay ms, and the integer field screen picks
 * the branch that both update and paint take. Key events arrive on the event thread; keyPressed
 * turns them into small codes in keyCode and hands them to handleScreenKey. On the map, trigger
 * lines from /script1.txt are tested each frame, and a matching line runs commands that open
 * animation lines from /ani1.txt, dialogs from /dialog.txt, item notices, camera pans and battles.
 * Battles are turn-based, with speed gauges, menus and a sub-state in state. Levels are read from
 * /e.map at a per-chapter offset, images are cut from byte ranges of /1.txt, and progress is kept
 * in a record store; nearly all of this state lives in static fields shared by every method.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends FullCanvas implements Runnable
{

    /**
     * Used for the flee roll in handleBattleMenu and for picking the dropped potion type in
     * setBattleState(6).
     */
    public Random random = new Random();
    /**
     * True while update runs, so step, which the key thread can also call, does not run a second
     * update alongside the loop thread.
     */
    public boolean updating;
    /**
     * Set by hideNotify on the map or during a battle; while it is true paint shows only a
     * press-any-key line and step skips update, so the game holds until a key clears it.
     */
    public boolean showPrompt = false;
    /**
     * Timestamp taken after each painted frame; run compares it with lastFrameMs to decide how
     * long to sleep.
     */
    public long frameTime;
    /**
     * Target length of a frame in milliseconds. It is 100 at start, 75 for a new game, 50 on
     * leaving the main menu for the story, 15 on the help page and 100 again on loading a save or
     * starting the story scroll.
     */
    public int frameDelay = 100;
    // Script index bounds per chapter
    public static final short scriptBounds[] = {
        -1, 12, 16, 19, 23, 24, 32, 33, 35, 37, 39, 41, 65, 82, 85, 91
    };
    /**
     * Last value returned by an OptionMenu.onKey call; 0 means no item was chosen on this key, and
     * 1 and up give the 1-based row picked.
     */
    public int menuResult;
    /**
     * Index into actors of the actor that updateCamera follows; the 'H' animation command sets it
     * and loadGame resets it to 0.
     */
    public static int playerIndex = 1;
    /**
     * Kind of the enemy used when encounter is 255; set by the 'B' animation command and written
     * into the save record.
     */
    public static int enemyType = 2;
    /**
     * Level passed to initStats for the encounter-255 enemy; set by 'B' and saved together with
     * enemyType.
     */
    public static int enemyLevel = 10;
    /**
     * Speaker names indexed by the two-digit id that starts each dialog line; loadDialog puts the
     * name and a full-width colon before the text.
     */
    public static final String nameList[] = {
        "\u963F\u5170\u65AF", "\u5E93\u59C6", "\u536B\u5175", "\u5229\u62C9", "\u5E93\u5229", "\u5DF4\u4E9A", "\u5229\u7279", "\u4E9A\u8389", "\u5947\u65AF", "\u4F2F\u7279", 
        "\u6770\u8FC5", "\u6885\u8389", "\u9547\u957F", "\u571F\u532A", "\u795E\u79D8\u4EBA", "\u53E4\u65AF", "\u534A\u517D\u4EBA", "\u7BA1\u7406\u5458", "\u5B98\u5458", "\u5FB7\u5361\u4F2F\u7235", 
        "\u5361\u897F\u987F\u6444\u653F\u738B", "\u5C0F\u7537\u5B69", "\u5C0F\u5973\u5B69", "\u5E02\u6C11", "\u6751\u6C11"
    };
    /**
     * One row per skill, picked by battleIndex % 100. Column 0 is the name, column 1 a hex string
     * whose characters 1-2 give the MP cost ("11e" costs 0x1e = 30), column 2 the damage
     * percentage, columns 3 and 4 go to selection and counter in setBattleState(3), and column 5
     * is a hex threshold that must be below stats[14] for the skill to be listed ("40" is 64).
     */
    public static final String skillTable[][][] = {
        {
            new String[] {
                "\u96F7\u5251\u51FB", "105", "150", "6", "3", "00", "0"
            }, new String[] {
                "\u96F7\u5251\u95EA", "10a", "200", "7", "4", "20", "0"
            }, new String[] {
                "\u96F7\u5251\u5288", "114", "250", "8", "5", "40", "1"
            }, new String[] {
                "\u96F7\u5251\u65A9", "11e", "300", "9", "6", "80", "1"
            }, new String[] {
                "\u4E07\u96F7\u65A9", "130", "400", "10", "7", "100", "1"
            }
        }
    };
    /**
     * For the 'M' animation command this is the movement mode (0 absolute, 1 relative); for 'Z' it
     * is the stats index being written.
     */
    public int slotType = 0;
    /**
     * Actor slot that the 'M' command moves.
     */
    public int slotIndex;
    /**
     * Set once the camera reaches goalX/goalY during a screen-4 pan; the next update then returns
     * to screen 6.
     */
    public boolean panDone;
    /**
     * Victory payout built in setBattleState(6): [0] experience, [1] gold (0 if the gold roll
     * failed), [2] potion index, or -1 when no item was dropped.
     */
    public static int rewards[];
    /**
     * Result of rollTurn: 1 means the player acts next, 2 the enemy.
     */
    public static int attackResult;
    /**
     * Opponent built by startBattle; it is set to null when the battle closes through state 13.
     */
    public Actor enemy;
    /**
     * Battle sub-state read by updateBattle, drawBattle and handleScreenKey: 0 turn roll or iris,
     * 1 command menu, 2 and 5 enemy attack, 3 player attack, 6 victory, 7 defeat, 8 skill menu, 9
     * flee failed, 10 not enough MP, 11 item menu, 12 item used, 13 iris out.
     */
    public int state;
    /**
     * Frame counter for the screen-110 notice, which paint shows while it is 2 or less.
     */
    public int turnCount;
    /**
     * Row of encounterTable for a scripted battle, or 255 for a battle started by touching a map
     * enemy; only 255 uses enemyType/enemyLevel and allows fleeing.
     */
    public static int encounter;
    /**
     * Each row holds {kind, level} for startBattle: the kind goes to setKindAndState and the level
     * to initStats, so encounter 2 gives kind 3 at level 15.
     */
    public static final byte encounterTable[][] = {
        new byte[] {
            5, 11
        }, new byte[] {
            10, 13
        }, new byte[] {
            3, 15
        }, new byte[] {
            2, 18
        }
    };
    /**
     * Chooses the effect for screen 11: 1 iris closing into a battle, 2 iris opening after one, 3
     * and 5 letting actors idle for counter frames (5 also moves the camera), 4 white fade, 6
     * scrolling story text, 0 straight back to screen 6.
     */
    public static int actionType = 0;
    /**
     * Current mode. 0 splash, 2 map, 3 dialog, 4 camera pan, 5 script commands, 6 animation
     * script, 8 battle, 9 main menu, 10 pause menu, 11 transitions, 12 new game, 13/20 gain or
     * loss notice, 15 help, 16 credits, 17 shop, 36 status, 37 items, 110 no-items notice, 4587 no
     * save found, 5656 save done, 10000 a one-pass hop back to 6.
     */
    public static int screen = 0;
    /**
     * Height in pixels of the black bars drawn at the top and bottom of the map while eventType is
     * 4 or 5.
     */
    public int scrollY;
    public static String credits[];
    public static String storyText[];
    /**
     * Index into the current dialog line where the visible page starts.
     */
    public int textOffset;
    /**
     * Index just past the last character drawTextBox drew; a confirm key either moves textOffset
     * here or goes to the next line once it reaches the end.
     */
    public int textEnd;
    /**
     * Index of the dialog line being shown; reaching dialogLines.length ends the dialog.
     */
    public byte pageIndex;
    public String dialogLines[];
    public static int dialogId;
    /**
     * Speaker id of each dialog line, in the same order as dialogLines.
     */
    public byte dialogTypes[];
    /**
     * True between a key press and its release; only the first press of a hold resets idleCount.
     */
    public boolean keyHeld = false;
    /**
     * Loop condition for run; main menu choice 5 clears it, and the loop then ends and destroys
     * the MIDlet.
     */
    public boolean running;
    /**
     * Frames since the last fresh key press; update clears keyCode once this passes 1 with no key
     * held, so a tap counts for about one frame.
     */
    public int idleCount = 0;
    /**
     * Mapped key: 1 left, 2 right, 3 up, 4 down, 5 confirm (fire, left soft key or 5), 6 back
     * (right soft key), 11 and 13 for keys 1 and 3, 15 for key 5 on the map, and 555 for any
     * unmapped key.
     */
    public static int keyCode = 0;
    /**
     * Map overlay mode, set by the 'I' animation command: 7 shows how many enemies are left, 6
     * starts the letterbox, 5 grows it, and 4 shrinks it. Values 5 and 6 also block the pause
     * menu.
     */
    public static int eventType = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int returnScreen;
    /**
     * Screen value at the start of an update pass; a difference afterwards makes update run the
     * new screen in the same frame.
     */
    public static int prevScreen;
    /**
     * Multi-purpose: menu cursor on shop, item and status pages, iris wedge angle on screens 8 and
     * 11, frame counter for transitions, item index for notices, and target screen after the story
     * scroll.
     */
    public static int selection;
    /**
     * Multi-purpose: frame limit for transitions, the not-enough-gold flag in the shop, the story
     * page index, and the flee-failure timer in battle.
     */
    public static int counter;
    /**
     * Nonzero while loadBattleBackground renders the map, so drawMap leaves the actors out of the
     * snapshot; drawOpponent hides the enemy HP bar when it is 9.
     */
    public static int mapDrawing;
    /**
     * Encodes the current attack: the hundreds digit is 0 for a plain attack or 1 for a skill, and
     * the remainder is the skill row, so 102 is skillTable row 2. The hit-frame tables are indexed
     * the same way.
     */
    public static int battleIndex;
    public static int mapX;
    public static int mapY;
    public static int goalX;
    public static int goalY;
    /**
     * Line number in /ani1.txt that the last 'A' script command loaded.
     */
    public static int aniLine;
    /**
     * Current level; it indexes scriptBounds, levelOffsets and battleCentres, and chapters 4 and
     * 12 take special paths in several places.
     */
    public static int chapter;
    /**
     * Shared by the main menu, pause menu, skill menu and item menu; each setScreen or
     * setBattleState branch replaces it, so only one of them exists at a time.
     */
    public static OptionMenu mainMenu;
    public static OptionMenu battleMenu;
    /**
     * Five main-menu entries whose 1-based onKey results handleMainMenu maps to new game,
     * continue, help, about and quit.
     */
    public final String mainMenuItems[] = {
        "\u65B0\u6E38\u620F", "\u7EE7\u7EED", "\u5E2E\u52A9", "\u5173\u4E8E", "\u9000\u51FA"
    };
    /**
     * Four pause-menu entries, handled in handleScreenKey case 10 as status page, items page, save
     * and back to main menu.
     */
    public final String pauseMenuItems[] = {
        "\u72B6\u6001", "\u7269\u54C1", "\u4FDD\u5B58", "\u9000\u51FA"
    };
    /**
     * Four battle commands; handleBattleMenu maps them to attack, flee, skill menu and item menu.
     */
    public final String battleCommands[] = {
        "\u653B", "\u9003", "\u6280", "\u7269"
    };
    /**
     * The help page: "/r" breaks a line.
     */
    private static final String helpText = "\u6e38\u620f\u4ecb\u7ecd:/r    20\u5e74\u524d\uff0c\u5927\u9646\u4e0a\u6700\u5f3a\u5927\u7684\u4eba\u7c7b\u5e1d\u56fd-\u5149\u660e\u738b\u671d\u5728\u4e00\u591c\u4e4b\u95f4\u5206\u5d29\u79bb\u6790\u3002\u6574\u4e2a\u5927\u9646\u4e5f\u9677\u5165\u4e00\u7247\u6df7\u4e71\u4e4b\u4e2d\u3002\u5bf9\u4eba\u7c7b\u4e16\u754c\u7aa5\u89c6\u5df2\u4e45\u7684\u9b54\u65cf\u608d\u7136\u53d1\u52a8\u4e86\u5bf9\u4eba\u7c7b\u7684\u8fdb\u653b\u3002\u5728\u8fd9\u5371\u6025\u7684\u65f6\u523b\uff0c\u5149\u660e\u738b\u671d\u7684\u6700\u540e\u4e00\u4f4d\u7687\u65cf\u9057\u5b64\u2014\u963f\u5170\u65af\uff0c\u9762\u5bf9\u7740\u65e0\u6570\u7684\u56f0\u96be\u4e0e\u5371\u9669\uff0c\u8e0f\u4e0a\u5bfb\u627e\u81ea\u5df1\u8eab\u4e16\u4e4b\u8c1c\u4e0e\u62ef\u6551\u4eba\u7c7b\u4e16\u754c\u7684\u5f81\u7a0b\u3002/r\u64cd\u4f5c\uff1a/r2,4,6,8\u952e\uff1a\u79fb\u52a8/r\u6570\u5b57\u952e5\uff1a\u8c03\u67e5\u4e0e\u5bf9\u8bdd/r\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u83dc\u5355\u4e0e\u786e\u5b9a/r\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/r";
    /**
     * Counts splash paints; the white background and splash are drawn only on the first one.
     */
    public static int introFrames = 0;
    /**
     * Twelve slots with slot 0 always the player. A map cell holding -(i + 2) refers to actors[i],
     * so -5 names actors[3].
     */
    public static Actor actors[];
    /**
     * Image 17 is loaded in the constructor for the splash and image 19 when the main menu opens;
     * both are cleared before play begins.
     */
    public static Image splash;
    /**
     * Number of findScript calls since loadScripts reset it; the 'T' condition compares it with a
     * fixed value.
     */
    public static int tick;
    public static String scripts[];
    /**
     * Commands left to run from the matched script line, starting just after its '@'; null when
     * nothing is pending.
     */
    public static String currentScript;
    /**
     * One counter per script line, raised each time that line's commands finish; the 'E' condition
     * tests these, so a line can react to another line having run.
     */
    public static byte flags[];
    /**
     * Set when the commands of the current line have all been used up, so the next executeScript
     * call with no script raises that line's flag before going back to the map.
     */
    public static boolean scriptWaiting;
    /**
     * Result of the last condition term. It is shared between terms of one line and also between
     * lines, until executeScript or loadScripts sets it to false.
     */
    public static boolean condition;
    /**
     * Index of the script line whose commands are running, used for its flag.
     */
    public static int scriptLine;
    /**
     * Index where the next findScript scan starts; it moves just past the last match so lines take
     * turns.
     */
    public static int scriptPos;
    public static int scriptStart;
    public static int scriptEnd;
    /**
     * Current animation script, ending with '#'; runAniScript removes commands from its front as
     * they run.
     */
    public static String aniScript;
    /**
     * Per-chapter tile coordinates of the map spot used as the battle backdrop;
     * loadBattleBackground multiplies them by 16, so chapter 2's {33, 16} centres on pixel (528,
     * 256).
     */
    public static byte battleCentres[][] = {
        new byte[0], new byte[] {
            4, 8
        }, new byte[] {
            33, 16
        }, new byte[] {
            9, 12
        }, new byte[] {
            5, 9
        }, new byte[] {
            22, 19
        }, new byte[] {
            22, 17
        }, new byte[] {
            6, 12
        }, new byte[] {
            15, 30
        }, new byte[] {
            18, 11
        }, new byte[] {
            8, 14
        }
    };
    /**
     * Starts at 4000; battles add to it, the shop spends it, and it is saved as an int.
     */
    public static int gold = 4000;
    public long lastFrameMs;
    /**
     * Counts map frames; every hundredth one calls regenMp(1) on the player.
     */
    public static long frameCount = 0L;
    /**
     * Names shown on the gain (13) and loss (20) notices, indexed by selection; the loss notice
     * always uses index 2.
     */
    public String shopItems[] = {
        "\u8DEF\u6761", "\u8D27\u7269", "1000\u91D1"
    };
    /**
     * Indexed [sprite][frame]; each frame is a run of (image index, dx, dy) triples drawn by
     * drawTileSprite.
     */
    public static short spriteFrames[][][];
    /**
     * Indexed [kind][row][frame], each frame being (image index, dx, dy) triples for
     * drawAnimFrame.
     */
    public static short animFrames[][][][];
    /**
     * One entry per actor kind, indexed by stateData[0]; an entry of 2 marks a kind that counts as
     * an enemy and starts a battle on contact.
     */
    public static short tileKinds[];
    public static int mapCols;
    public static int mapRows;
    public static int tileW;
    public static int tileH;
    /**
     * Ground layer, [row][col]; -1 draws nothing, other values index tileImages.
     */
    public static byte tileLayer[][];
    /**
     * Object layer, [row][col]: values above -1 are sprite indices, -1 is empty, values from -2
     * down name actors as -(i + 2), and -128 marks a defeated enemy's cell in chapter 12.
     */
    public static byte objectLayer[][];
    public static int viewCols;
    public static int viewRows;
    public static int mapPixelW;
    public static int mapPixelH;
    /**
     * One pre-cut image per imageInfo row, made by loadImages; rows for special images stay null.
     */
    public static Image tileImages[];
    /**
     * Source image ids, that is resourceRanges indices, used by the current level.
     */
    public static int imageIds[];
    /**
     * Six shorts per image: [0] source id, [1] and [2] x and y inside the source, [3] and [4]
     * width and height, [5] transform code for drawImageTransformed.
     */
    public static short imageInfo[][];
    /**
     * One column more than fits on screen, so a column cut off by the scroll offset is still
     * drawn.
     */
    public static int viewColsPlus;
    public static int viewRowsPlus;
    /**
     * Camera limits keep a 128-pixel view inside the map: the centre stays 64 pixels from each
     * edge.
     */
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    // Per-chapter byte offsets into /e.map
    public static final int levelOffsets[] = {
        0, 1914, 9316, 15445, 21574, 26167, 32657, 39377, 43693, 50809, 56805, 61349
    };
    /**
     * Source ids that loadImages does not pre-cut; they are loaded whole into specialImages for
     * battle and drawn through drawImageTransformed each frame.
     */
    public static final byte specialImageIds[] = { 1, 2, 3, 4, 6, 10, 11, 12, 16 };
    /**
     * Parallel to specialImageIds; filled by loadBattleBackground and cleared by loadImages and on
     * defeat.
     */
    public static Image specialImages[];
    /**
     * 128 x 88 snapshot of the map taken when a battle starts and drawn behind the battle scene.
     */
    public static Image battleBackground;
    /**
     * Start and end byte offsets of each image inside /1.txt. The end is inclusive, since
     * loadImage reads end - start + 1 bytes, so entry 18 with equal bounds reads one byte.
     */
    public static final int resourceRanges[][] = {
        {
            0, 2007
        }, {
            2007, 2535
        }, {
            2535, 3282
        }, {
            3282, 3581
        }, {
            3581, 4422
        }, {
            4422, 5509
        }, {
            5509, 5731
        }, {
            5731, 7649
        }, {
            7649, 8503
        }, {
            8503, 9566
        }, {
            9566, 10228
        }, {
            10228, 10931
        }, {
            10931, 11558
        }, {
            11558, 12924
        }, {
            12924, 13202
        }, {
            13202, 13464
        }, {
            13464, 13887
        }, {
            13887, 15187
        }, {
            15187, 15187
        }, {
            15187, 15729
        }
    };

    /**
     * Sizes the view, shows the splash and starts the game thread; the splash must be loaded
     * before the thread starts, because screen 0 in paint draws it.
     */
    public MainCanvas()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        screen = 0;
        this.running = true;
        splash = loadImage(17);
        (new Thread(this)).start();
    }

    /**
     * Runs on the event thread. It maps the raw key to keyCode and then passes it straight to
     * handleScreenKey, so menus react at once, while update sees the same code on the next frame.
     */
    public final void keyPressed(int k)
    {
        // Only the first press of a hold resets the idle count, so a key held down does not keep
        // itself alive in update.
        if (!keyHeld)
        {
            keyHeld = true;
            idleCount = 0;
        }
        switch (k)
        {
            case -7:
                keyCode = 6;
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                keyCode = 5;
                break;

            case -4:
            case KEY_NUM6:
                keyCode = 2;
                break;

            case -3:
            case KEY_NUM4:
                keyCode = 1;
                break;

            case -2:
            case KEY_NUM8:
                keyCode = 4;
                break;

            case -1:
            case KEY_NUM2:
                keyCode = 3;
                break;

            case KEY_NUM1:
                keyCode = 11;
                break;

            case KEY_NUM3:
                keyCode = 13;
                break;

            default:
                break;
        }
        // On the map, key 5 becomes 15 so that only fire and the soft keys (code 5) open the pause
        // menu, while script 'K' conditions can still test for 15.
        if (screen == 2 && k == KEY_NUM5)
            keyCode = 15;
        // Mapped keys go to the screen handler. Any other key is stored as 555 without going
        // there, so paint prompts and "any key" checks still see a press.
        if (keyCode != 0)
        {
            handleScreenKey();
            return;
        } else
        {
            keyCode = 555;
            return;
        }
    }

    /**
     * Releasing any key clears the code, so a held key stops counting as pressed the moment it is
     * let go.
     */
    public final void keyReleased(int k)
    {
        keyHeld = false;
        keyCode = 0;
    }

    /**
     * Draws the player at its battle offset with its HP bar; while its stateData[1] is 7, the
     * attacking state that setBattleState(3) sets, it is drawn 50 pixels right of the enemy
     * instead.
     */
    private void drawPlayer(Graphics g)
    {
        int px = actors[0].offsetX;
        int py = actors[0].offsetY;
        if (actors[0].stateData[1] == 7)
        {
            px = enemy.offsetX + 50;
            py = enemy.offsetY;
        }
        actors[0].draw(g, px, py);
        actors[0].drawHpBar(g, 0);
    }

    /**
     * Draws the enemy and, while it is alive and not attacking, a 20-pixel HP bar 30 pixels above
     * it.
     */
    private void drawOpponent(Graphics g)
    {
        int ex;
        int ey;
        // An enemy in stateData[1] 7, the state setBattleState(5) gives it when attacking, is
        // drawn up and to the left of the player so it seems to close in.
        if (enemy.stateData[1] == 7)
        {
            ex = actors[0].offsetX - 10;
            ey = actors[0].offsetY - 10;
        } else
        {
            ex = enemy.offsetX;
            ey = enemy.offsetY;
        }
        enemy.draw(g, ex, ey);
        // States 14 and above follow death (setBattleState(0) sets 14 when HP reaches zero), so
        // the bar disappears; mapDrawing 9 also hides it.
        if (enemy.stateData[1] != 7 && enemy.stateData[1] < 14 && mapDrawing != 9)
        {
            g.setColor(0);
            int barW = 20;
            int barX = enemy.offsetX - 10;
            int barY = enemy.offsetY - 30;
            g.fillRect(barX, barY, barW, 4);
            g.setColor(0xff0000);
            // The red part scales with current over maximum HP: 30 of 60 fills 10 of the 20
            // pixels.
            g.fillRect(barX, barY, enemy.stats[0] * barW / enemy.stats[1], 4);
        }
    }

    /**
     * Paints the battle scene for the current state over the snapshot background, adding the menu,
     * result panel or message that belongs to each state.
     */
    private void drawBattle(Graphics g)
    {
        g.drawImage(battleBackground, 0, 0, 0);
        switch (state)
        {
            // The iris draws ten black wedges, one every 36 degrees, each selection degrees wide.
            // At 36 they join into a full disc centred at (88, 114) with radius 145, which reaches
            // every corner of the 128 x 128 screen, so as selection falls from 30 the scene opens
            // up.
            case 0:
            case 13:
                drawOpponent(g);
                drawPlayer(g);
                g.setColor(0);
                for (int angle = 0; angle < 360; angle += 36)
                    g.fillArc(-57, -31, 290, 290, angle, selection);

                break;

            case 1:
                drawOpponent(g);
                drawPlayer(g);
                battleMenu.paint(g, OptionMenu.WINDOW_PICKER);
                break;

            case 2:
            case 5:
                drawPlayer(g);
                drawOpponent(g);
                break;

            case 6:
                drawOpponent(g);
                drawPlayer(g);
                drawBox(g, 0, 0, screenWidth, screenHeight);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                g.setColor(0);
                g.drawString("\u6218\u6597\u80DC\u5229", 64, 20, Graphics.HCENTER | Graphics.BASELINE);
                g.setFont(guangMing.font);
                g.drawString("\u83B7\u5F97\u7ECF\u9A8C", 14, 40, 0);
                g.drawString(Integer.toString(rewards[0]), 114, 40, Graphics.RIGHT | Graphics.TOP);
                g.drawString("\u83B7\u5F97\u91D1\u94B1", 14, 60, 0);
                g.drawString(Integer.toString(rewards[1]), 114, 60, Graphics.RIGHT | Graphics.TOP);
                g.drawString("\u83B7\u5F97\u7269\u54C1", 14, 80, 0);
                // Without a dropped item the item line has only its label.
                if (rewards[2] == -1) break;
                g.drawString(Actor.potionNames[rewards[2]], 114, 80, Graphics.RIGHT | Graphics.TOP);
                break;

            case 7:
                drawOpponent(g);
                drawPlayer(g);
                drawBox(g, 24, 30, 80, 30);
                drawColoredText(g, "\u6218\u6597\u5931\u8D25", 40, 38, 0);
                break;

            case 8:
            case 11:
                drawOpponent(g);
                drawPlayer(g);
                mainMenu.paint(g, OptionMenu.WINDOW_LIST);
                break;

            case 9:
                drawOpponent(g);
                drawPlayer(g);
                drawBox(g, 24, 30, 80, 30);
                drawColoredText(g, "\u9003\u8DD1\u5931\u8D25", 40, 38, 0);
                break;

            case 10:
                drawOpponent(g);
                drawPlayer(g);
                drawBox(g, 24, 30, 80, 30);
                drawColoredText(g, "\u6CD5\u529B\u4E0D\u8DB3", 40, 38, 0);
                break;

            default:
                drawOpponent(g);
                drawPlayer(g);
                break;
        }
    }

    /**
     * Sets the game font and colour before drawing, so callers need not set up the Graphics first.
     */
    private static void drawColoredText(Graphics g, String s, int x, int y, int color)
    {
        g.setFont(guangMing.font);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    /**
     * Draws the map at the camera and adds the overlay for eventType. The effects run from paint,
     * so letterbox growth and the change from 7 to 0 advance once per painted frame.
     */
    private void drawOverlay(Graphics g)
    {
        drawMap(g, cameraX, cameraY);
        // Counts live actors of enemy kind and shows the number; when none are left eventType is
        // set to 0, which ends the count.
        if (eventType == 7)
        {
            int count = 0;
            for (int idx = 0; idx < actors.length; idx++)
                if (actors[idx] != null && tileKinds[actors[idx].stateData[0]] == 2)
                    count++;

            g.setColor(0xff0000);
            drawText(g, "\u5269\u4F59\u654C\u4EBA\u6570\uFF1A" + count, screenWidth - 100, 0);
            g.setColor(0);
            if (count == 0)
                eventType = 0;
            return;
        }
        // Mode 6 sets the bar height to 0 and switches to mode 5 without drawing, so the letterbox
        // always grows from nothing.
        if (eventType == 6)
        {
            scrollY = 0;
            eventType = 5;
            return;
        }
        if (eventType == 5)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, scrollY);
            g.fillRect(0, screenHeight - scrollY, screenWidth, scrollY);
            // The bars grow 4 pixels a frame up to 20: 0, 4, 8, 12, 16, 20, six frames in all.
            if (scrollY < 20)
                scrollY += 4;
        } else
        if (eventType == 4)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, scrollY);
            g.fillRect(0, screenHeight - scrollY, screenWidth, scrollY);
            // In mode 4 the bars shrink 4 pixels each painted frame.
            scrollY -= 4;
            return;
        }
    }

    /**
     * Clears to black and then draws the screen chosen by screen. Some branches also change state
     * here: the splash frame count, the prompt, the no-save and save-done notices, and the
     * screen-110 timer.
     */
    public final void paint(Graphics g)
    {
        // The result is not used; getDirectGraphics is only called here.
        DirectUtils.getDirectGraphics(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        // While the resume prompt is up, the game is hidden. Any key press clears the prompt here,
        // and that same key is not passed on to the game.
        if (showPrompt)
        {
            g.setColor(0xffffff);
            g.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 64, 58, Graphics.HCENTER | Graphics.BOTTOM);
            if (keyCode != 0)
            {
                showPrompt = false;
                keyCode = 0;
                return;
            } else
            {
                return;
            }
        }
        switch (screen)
        {
            default:
                break;

            case 0:
                // Until the constructor has loaded the splash there is nothing to draw.
                if (splash == null)
                    return;
                if (introFrames == 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(splash, 16, 16, 0);
                }
                introFrames++;
                return;

            case 2:
            case 4:
            case 5:
            case 6:
                drawOverlay(g);
                return;

            case 8:
                drawBattle(g);
                return;

            case 3:
                drawOverlay(g);
                drawTextBox(g, dialogLines[pageIndex], 0, screenHeight - 43, 126, 43);
                return;

            case 110:
                turnCount++;
                // The condition holds exactly while turnCount is 2 or less, so the notice stays
                // for two painted frames and then gives control back to returnScreen.
                if (turnCount < 3 && turnCount > 1 && keyCode == 0 || turnCount <= 2)
                {
                    guangMing.fillBox(g, 2, 54, screenWidth - 60, 20, 3);
                    g.setColor(0);
                    g.setFont(guangMing.font);
                    g.drawString("\u65E0\u7269\u54C1", screenWidth / 2 - 47, screenHeight / 2 - 5, Graphics.LEFT | Graphics.TOP);
                    return;
                } else
                {
                    keyCode = 0;
                    screen = returnScreen;
                    return;
                }

            case 11:
                // Transitions with actionType 2 or higher, other than the story scroll, are drawn
                // over the live map; the iris for entering a battle (1) is drawn over whatever the
                // last frame left.
                if (actionType >= 2 && actionType != 6)
                    drawOverlay(g);
                if (actionType == 1 || actionType == 2)
                {
                    g.setColor(0);
                    for (int bandIndex = 0; bandIndex < 360; bandIndex += 36)
                        g.fillArc(-57, -31, 290, 290, bandIndex, selection);

                    return;
                }
                if (actionType == 4)
                {
                    // The white fade gets stronger by 32 alpha steps per frame: selection 3 gives
                    // 96, and from 8 on it stays at 255.
                    int alpha = selection << 5;
                    if (alpha > 255)
                        alpha = 255;
                    guangMing.fillRectDirect(g, 0, 0, screenWidth, screenHeight, 0xffffff | alpha << 24);
                    return;
                }
                if (actionType == 6)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    guangMing.drawWrappedText(g, storyText[counter], 20, 0, screenHeight + 30);
                    return;
                }
                break;

            case 9:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splash != null)
                    g.drawImage(splash, 14, 0, 0);
                if (mainMenu != null)
                    mainMenu.paint(g, OptionMenu.WINDOW_MENU);
                return;

            // Shows the no-save notice over the main menu; any key returns to screen 9, which
            // rebuilds the menu.
            case 4587:
                g.drawImage(splash, 14, 0, 0);
                mainMenu.paint(g, OptionMenu.WINDOW_MENU);
                drawBox(g, 24, 20, 80, 43);
                drawColoredText(g, "\u65E0\u8BB0\u5F55", 40, 34, 0);
                if (keyCode != 0)
                    screen = 9;
                break;

            case 10:
                drawOverlay(g);
                mainMenu.paint(g, OptionMenu.WINDOW_MENU);
                return;

            case 5656:
                drawOverlay(g);
                mainMenu.paint(g, OptionMenu.WINDOW_MENU);
                drawBox(g, 24, 20, 80, 43);
                // The back key returns to the pause menu; the message is drawn first anyway, so
                // the frame still shows it.
                if (keyCode == 6)
                    screen = 10;
                drawColoredText(g, "\u4FDD\u5B58\u6210\u529F", 40, 34, 0);
                return;

            // Screen 13 names the gained item at selection. Screen 20 always names entry 2 and
            // writes selection, so the script's own value is overwritten.
            case 13:
            case 20:
                drawOverlay(g);
                drawBox(g, 24, 20, 80, 43);
                g.setFont(guangMing.font);
                g.setColor(0);
                String action;
                if (screen == 13)
                {
                    action = "\u83B7\u5F97";
                } else
                {
                    action = "\u5931\u53BB";
                    selection = 2;
                }
                g.drawString(action, screenWidth / 2, 34, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString(shopItems[selection], screenWidth / 2, 54, Graphics.HCENTER | Graphics.BASELINE);
                return;

            case 15:
                guangMing.drawPage(g, helpText, 0, 0, screenWidth, screenHeight);
                return;

            case 16:
                drawCredits(g);
                return;

            // Screens 17, 36 and 37 share the framed page. 36 shows the status values (stats 11, 9
            // and 10, 0 and 1, 2 and 3, 13 out of 100, 4, 5 and 6), 37 lists items with a 40-pixel
            // HP bar, and 17 is the shop.
            case 17:
            case 36:
            case 37:
                drawBox(g, 0, 0, 128, 128);
                g.setColor(0x572C0A);
                g.setFont(guangMing.font);
                if (screen == 36)
                {
                    g.drawString("\u963F\u5170\u65AF", 64, 4, Graphics.HCENTER | Graphics.TOP);
                    drawText(g, "\u7B49\u7EA7" + actors[0].stats[11], 33, 20);
                    drawText(g, "\u7ECF\u9A8C" + actors[0].stats[9] + "/" + actors[0].stats[10], 8, 42);
                    drawText(g, "\u8840" + actors[0].stats[0] + "/" + actors[0].stats[1], 10, 62);
                    drawText(g, "\u6C14" + actors[0].stats[2] + "/" + actors[0].stats[3], 10, 82);
                    drawText(g, "\u9B42" + actors[0].stats[13] + "/100", 10, 137);
                    drawText(g, "\u653B" + actors[0].stats[4], 81, 62);
                    drawText(g, "\u9632" + actors[0].stats[5], 81, 82);
                    drawText(g, "\u901F" + actors[0].stats[6], 81, 102);
                    return;
                }
                if (screen == 37)
                {
                    g.drawString("\u7269\u54C1", 10, 12, 0);
                    g.drawString("\u6570\u91CF", 110, 12, Graphics.RIGHT | Graphics.TOP);
                    g.drawString("\u91D1\u94B1:", 60, 102, 0);
                    g.drawString(Integer.toString(gold), 118, 102, Graphics.RIGHT | Graphics.TOP);
                    for (int itemIdx = 0; itemIdx < 3; itemIdx++)
                    {
                        if (selection == itemIdx)
                            g.setColor(0x572C0A);
                        else
                            g.setColor(0xB39C73);
                        g.drawString(Actor.potionNames[itemIdx], 10, 40 + itemIdx * 20, 0);
                        g.drawString(Integer.toString(Actor.itemCounts[itemIdx]), 110, 40 + itemIdx * 20, Graphics.RIGHT | Graphics.TOP);
                    }

                    g.setColor(0x7E4A58);
                    g.drawLine(10, 30, 110, 30);
                    g.setColor(0xB25915);
                    g.fillRect(10, 105, 40, 4);
                    g.setColor(0xff0000);
                    // The HP bar is 40 pixels wide and scales with current over maximum HP, so 25
                    // of 100 fills 10 pixels.
                    g.fillRect(10, 105, actors[0].stats[0] * 40 / actors[0].stats[1], 4);
                    return;
                }
                g.drawString("\u7269\u54C1", 8, 12, 0);
                g.drawString("\u5DF2\u6709", 120, 12, Graphics.RIGHT | Graphics.TOP);
                g.drawString("\u4EF7\u683C", 80, 12, Graphics.RIGHT | Graphics.TOP);
                for (int itemIdx = 0; itemIdx < 3; itemIdx++)
                {
                    if (selection == itemIdx)
                        g.setColor(0x572C0A);
                    else
                        g.setColor(0xB39C73);
                    g.drawString(Actor.potionNames[itemIdx], 8, 40 + itemIdx * 20, 0);
                    // The shop price is 100 times the 1-based item number, the same formula the
                    // purchase in handleScreenKey uses.
                    g.drawString(Integer.toString((1 + itemIdx) * 100), 80, 40 + itemIdx * 20, Graphics.RIGHT | Graphics.TOP);
                    g.drawString(Integer.toString(Actor.itemCounts[itemIdx]), 120, 40 + itemIdx * 20, Graphics.RIGHT | Graphics.TOP);
                }
                g.setColor(0x7E4A58);
                g.drawLine(8, 30, 120, 30);
                g.drawString("\u91D1\u94B1:", 38, 102, 0);
                g.drawString(Integer.toString(gold), 90, 102, Graphics.RIGHT | Graphics.TOP);
                // counter 1 means the last purchase was refused; the next confirm in
                // handleScreenKey clears it.
                if (counter == 1)
                {
                    g.setColor(0x572C0A);
                    g.fillRoundRect(20, 54, 88, 20, 8, 8);
                    g.setColor(0xffffff);
                    g.drawString("\u91D1\u94B1\u4E0D\u8DB3", 40, 57, 0);
                    return;
                }
                break;
        }
    }

    /**
     * Draws the standard panel: a dark frame with a lighter rounded fill set 2 pixels in on every
     * side.
     */
    public static void drawBox(Graphics g, int bx, int by, int bw, int bh)
    {
        g.setColor(0xB25915);
        g.fillRect(bx, by, bw, bh);
        g.setColor(0xE7B765);
        g.fillRoundRect(bx + 2, by + 2, bw - 4, bh - 4, 8, 8);
    }

    /**
     * Draws at a top-left anchor with the current font and colour.
     */
    private static void drawText(Graphics g, String s, int dx, int dy)
    {
        g.drawString(s, dx, dy, 0);
    }

    // Draws the dialog page starting at textOffset, ten characters per line
    private void drawTextBox(Graphics g, String s, int bx, int by, int bw, int bh)
    {
        drawBox(g, bx, by, bw, bh);
        g.setColor(0);
        g.setFont(guangMing.font);
        // Starts from textOffset, so each page continues where the previous one stopped. With a
        // 12-pixel font in a 43-pixel box, lines are drawn at by + 8 and by + 22, and by + 36
        // fails the room check, giving two lines of ten characters.
        int pos = textOffset;
        int lineY = by + 8;
        do
        {
            String line;
            if (s.length() > pos + 10)
            {
                line = s.substring(pos, pos + 10);
                pos += 10;
            } else
            {
                line = s.substring(pos, s.length());
                pos = s.length();
            }
            g.drawString(line, bx + 3, lineY, Graphics.LEFT | Graphics.TOP);
        } while ((lineY += guangMing.font.getHeight() + 2) < by + bh - guangMing.font.getHeight());
        // Records where this page ended, so the next confirm key can tell whether the whole line
        // has been shown.
        textEnd = pos;
    }

    /**
     * Clears any key held when the canvas was hidden, so it does not act when the canvas comes
     * back.
     */
    public final void showNotify()
    {
        keyCode = 0;
    }

    public final void hideNotify()
    {
        // The pause prompt appears when the canvas is hidden on the map or during a battle, except
        // on the victory screen.
        if (screen == 2 || screen == 8 && state != 6)
            showPrompt = true;
    }

    /**
     * The guard matters because handleScreenKey calls step() from the key thread (battle state 9)
     * while the loop thread may be inside update. The game holds while the prompt is up, so the
     * key that clears it in paint is not acted on.
     */
    private void step()
    {
        if (!updating && !showPrompt)
            update();
    }

    /**
     * Game loop: update, then paint synchronously, then sleep whatever part of frameDelay is left
     * since the previous timestamp.
     */
    public final void run()
    {
        lastFrameMs = System.currentTimeMillis();
        while (running)
        {
            step();
            // A quit chosen during update skips the last paint.
            if (running)
            {
                repaint();
                serviceRepaints();
            }
            frameTime = System.currentTimeMillis();
            // The previous timestamp was taken before the last frame's sleep, so elapsed includes
            // that sleep, and the loop sleeps only when less than frameDelay has passed.
            long elapsed = frameTime - lastFrameMs;
            lastFrameMs = frameTime;
            if (elapsed < frameDelay)
                try
                {
                    Thread.sleep(frameDelay - elapsed);
                }
                catch (InterruptedException ex) { }
        }
        // Reached once running is false, which only main-menu choice 5 sets.
        guangMing.midlet.destroyApp(false);
    }

    /**
     * Resets the run: empty actor slots, chapter 0, starting gold and five of item 0, and fresh
     * scripts and flags. No map is loaded here; the map comes from an 'R' animation command in the
     * opening scripts.
     */
    private void newGame()
    {
        actors = new Actor[12];
        chapter = 0;
        gold = 4000;
        scriptPos = 0;
        scriptStart = 0;
        scriptEnd = 1;
        for (int i = 0; i < Actor.itemCounts.length; i++)
            Actor.itemCounts[i] = 0;

        Actor.itemCounts[0] = 5;
        // Also resets flags, tick, condition and any pending script.
        loadScripts();
    }

    /**
     * Record 1 of store "game" holds, in the order loadGame reads them: the chapter byte,
     * enemyType int, enemyLevel int, one byte per flag (42), one byte per item count, and gold int.
     * Then, for actor 0 only: its index byte, stateData[0..6] as ints, stats[11] as a byte,
     * stats[9] as an int, stats[13..16] as ints, and the three saved* ints.
     */
    private static void saveGame()
    {
        // Opens the existing store, or creates it with a one-byte record 1 so that the later
        // setRecord(1, ...) has a record to replace.
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("game", false);
        }
        catch (Exception exception) { }
        if (store == null)
        {
            try
            {
                (store = RecordStore.openRecordStore("game", true)).addRecord(new byte[] { 0 }, 0, 1);
            }
            catch (RecordStoreException exception) { }
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try
            {
                // Write order must match the reads in loadGame field for field.
                out.writeByte(chapter);
                out.writeInt(enemyType);
                out.writeInt(enemyLevel);
                for (int i = 0; i < flags.length; i++)
                    out.writeByte(flags[i]);

                for (int i = 0; i < Actor.itemCounts.length; i++)
                    out.writeByte(Actor.itemCounts[i]);

                out.writeInt(gold);
                // Only slot 0, the player, is saved; a null player writes nothing after gold.
                for (int i = 0; i < 1; i++)
                {
                    if (actors[i] != null)
                    {
                        out.writeByte(i);
                        for (int j = 0; j < 7; j++)
                            out.writeInt(actors[i].stateData[j]);

                        out.writeByte(actors[i].stats[11]);
                        out.writeInt(actors[i].stats[9]);
                        for (int j = 13; j < 17; j++)
                            out.writeInt(actors[i].stats[j]);

                        out.writeInt(actors[i].savedValue);
                        out.writeInt(actors[i].savedCount);
                        out.writeInt(actors[i].savedFlag);
                    }
                }

            }
            catch (IOException exception) { }
            // An IOException while writing is swallowed, so whatever was written before it is
            // still stored.
            out.close();
            byte data[] = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            bytes.close();
            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            try
            {
                store.closeRecordStore();
            }
            catch (Exception exception1) { }
        }
    }

    /**
     * Rebuilds a game from record 1 of "game" and goes to the map. It returns false only when the
     * store cannot be opened.
     */
    private boolean loadGame()
    {
        // All slots are cleared first; loadLevel rebuilds slots 1 and up from the map, and slot 0
        // is rebuilt from the record.
        actors = new Actor[12];
        byte data[] = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("game", false);
        }
        catch (Exception exception) { }
        if (store == null)
            return false;
        try
        {
            // A missing or unreadable record leaves data null.
            data = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception exception) { }
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        try
        {
            chapter = in.readByte();
            enemyType = in.readInt();
            enemyLevel = in.readInt();
            // loadScripts allocates a new zeroed flags array, so it must run before the saved
            // flags are read into it.
            loadScripts();
            in.read(flags);
            // The level is loaded after the chapter byte is read and before the player is rebuilt,
            // since placeObjects replaces slots 1 and up.
            loadLevel();
            for (int i = 0; i < Actor.itemCounts.length; i++)
                Actor.itemCounts[i] = in.readByte();

            gold = in.readInt();
            for (int i = 0; i < 1; i++)
            {
                int actorData[] = new int[7];
                byte idx = in.readByte();
                for (int j = 0; j < 7; j++)
                {
                    actorData[j] = in.readInt();
                    // actorData[5] ends as 0 whatever was saved, so the saved value is read but
                    // not used.
                    actorData[5] = 0;
                }

                byte level = in.readByte();
                actors[idx] = new Actor();
                actors[idx].initFromData(actorData, idx);
                // The saved level byte plus 9 is passed to initStats; experience and stats 13 to
                // 16 are then overwritten from the record.
                actors[idx].initStats(level + 9, 2);
                actors[idx].stats[9] = in.readInt();
                for (int j = 13; j < 17; j++)
                    actors[idx].stats[j] = in.readInt();

                actors[idx].savedValue = in.readInt();
                actors[idx].savedCount = in.readInt();
                actors[idx].savedFlag = in.readInt();
            }

        }
        catch (IOException exception) { }
        scriptStart = scriptBounds[chapter] + 1;
        scriptEnd = scriptBounds[chapter + 1];
        scriptPos = scriptStart;
        playerIndex = 0;
        // Chapter 4 gives the player kind 1, the same change made when a chapter 4 battle ends.
        if (chapter == 4)
            actors[0].stateData[0] = 1;
        frameDelay = 100;
        // The camera jumps straight to the player instead of panning there.
        cameraX = cameraTargetX = actors[0].stateData[2];
        cameraY = cameraTargetY = actors[0].stateData[3];
        moveCamera(cameraX, cameraY);
        eventType = 0;
        setScreen(2);
        return true;
    }

    /**
     * Splits /script1.txt into 42 lines at '#', resets the flags to 0 and clears the script state.
     */
    private static void loadScripts()
    {
        int entry = -1;
        String fileStr = "/script1.txt";
        // Each read advances one shared stream, so line idx picks up after the separator that
        // ended line idx - 1.
        InputStream input = fileStr.getClass().getResourceAsStream(fileStr);
        scripts = new String[42];

        // Each separator moves entry up by one. Characters are kept only while entry equals the
        // line being filled, and the separator that moves entry past it ends the line. The first
        // byte of the file moves entry from -1 to 0 whatever it is.
        for (int idx = 0; idx < scripts.length; idx++)
        {
            scripts[idx] = "";
            try
            {
                byte readValue;
                while ((readValue = (byte)input.read()) != -1)
                {
                    if (readValue != '#' && entry == idx)
                    {
                        scripts[idx] += (char)readValue;
                        continue;
                    }
                    if (++entry > idx)
                        break;
                }
            }
            catch (Exception exception) { }
        }

        try
        {
            input.close();
        }
        catch (Exception exception) { }
        // Flags are reset on every load, including from loadGame, before the saved flags are read.
        flags = new byte[42];

        condition = false;
        currentScript = null;
        tick = 0;
    }

    /**
     * Looks for the next script line, from scriptPos to scriptEnd, whose conditions hold, and
     * makes it current. The scan is round robin, so lines after the last match get the first
     * chance next frame.
     */
    private void findScript()
    {
        // Each call counts as one tick, whether or not a line matches.
        tick++;
        for (int i = scriptPos; i < scriptEnd + 1; i++)
        {
            if (evalCondition(i))
            {
                scriptLine = i;
                // The next scan starts just past the match and wraps at the end: in a range of 13
                // to 16, a match at 16 sets scriptPos to 13.
                scriptPos = i + 1;
                if (scriptPos == scriptEnd + 1)
                    scriptPos = scriptStart;
                // Screen 5 makes update run executeScript in the same frame, because update
                // repeats when screen changes.
                screen = 5;
                currentScript = scripts[i];
                int startIndex = 0;
                // Everything up to and including '@' is the condition part; only the commands
                // after it are kept.
                while (currentScript.charAt(startIndex) != '@')
                    startIndex++;
                currentScript = currentScript.substring(startIndex + 1, currentScript.length());
                return;
            }
            // When a full scan finds nothing, the next one starts again at the first line of the
            // range.
            if (i == scriptEnd)
                scriptPos = scriptStart;
        }

    }

    /**
     * Runs commands from the current line until one of them moves to another screen. It consumes
     * them from the front of currentScript, so when that screen returns to 5 the rest continues
     * from where it stopped.
     */
    private void executeScript()
    {
        // No commands left: if the line has finished, its flag is raised, then control goes back
        // to the map.
        if (currentScript == null)
        {
            if (scriptWaiting)
                flags[scriptLine]++;
            setScreen(2);
            return;
        }
        int tmpValue = 0;
        // Cleared here and set again below only when this call uses up the line.
        scriptWaiting = false;
        boolean gotoScreen = false;
        boolean loop = true;
        while (true)
        {
            char charValue;
            try
            {
                charValue = currentScript.charAt(0);
            }
            catch (Exception exception)
            {
                break;
            }
            // '#' ends the line at once and raises its flag.
            if (charValue == '#')
            {
                flags[scriptLine]++;
                currentScript = null;
                break;
            }
            // commands after the first must be chained with '&'
            if (charValue != '&' && !loop)
                return;
            loop = false;
            if (charValue == '&')
            {
                loop = true;
                currentScript = currentScript.substring(1, currentScript.length());
                continue;
            }
            switch (charValue)
            {
                // 'A' takes a two-digit line number for /ani1.txt and moves to screen 6; it uses 3
                // characters.
                case 'A':
                    aniLine = parseHex(currentScript, 1, 2);
                    readAniLine(aniLine);
                    gotoScreen = true;
                    tmpValue = 3;
                    setScreen(6);
                    break;

                // 'D' consumes 5 characters and has no other effect here.
                case 'D':
                    tmpValue = 5;
                    break;

                // 'G' and 'L' take one hex digit, the index for the notice, and open the gain (13)
                // or loss (20) screen; each uses 2 characters.
                case 'G':
                case 'L':
                    selection = parseHex(currentScript, 1, 1);
                    tmpValue = 2;
                    if (charValue == 'G')
                        setScreen(13);
                    else
                        setScreen(20);
                    break;

                default:
                    break;
            }
            // The rest is kept only if at least two characters follow the command: "A05" alone
            // becomes null and finishes the line, while "A05&G1" keeps "&G1".
            if (currentScript.length() - 1 > tmpValue)
            {
                currentScript = currentScript.substring(tmpValue, currentScript.length());
                continue;
            }
            currentScript = null;
        }
        // A used-up line is marked finished, so the next call with no script raises its flag and
        // returns to the map.
        if (currentScript == null)
            scriptWaiting = true;
        // An empty remainder leaves the loop through the caught exception; after an 'A', that
        // leftover is dropped.
        if (gotoScreen && currentScript != null)
            currentScript = null;
        // Clears the shared condition so the next line does not inherit a true result.
        condition = false;
    }

    /**
     * Loads line number line of /ani1.txt into aniScript, up to and including the '#' that ends
     * it. It returns false if reading fails.
     */
    private static boolean readAniLine(int line)
    {
        aniScript = "";

        String aniFileName = "/ani1.txt";
        InputStream aniInput = aniFileName.getClass().getResourceAsStream(aniFileName);
        int aniCount = -1;
        do
        {
            byte aniReadChar;
            try
            {
                aniReadChar = (byte)aniInput.read();
            }
            catch (Exception exception)
            {
                return false;
            }
            // Only '#' counts here; everything before the wanted line is skipped.
            if (aniReadChar == '#')
                aniCount++;
        } while (aniCount != line);
        while (true)
        {
            byte aniReadChar;
            try
            {
                aniReadChar = (byte)aniInput.read();
            }
            catch (Exception exception)
            {
                return false;
            }
            // The closing '#' is kept, because runAniScript uses it as its end marker.
            if (aniReadChar == '#')
            {
                aniScript += '#';
                try
                {
                    aniInput.close();
                }
                catch (Exception exception) { }
                return true;
            }
            aniScript += (char)aniReadChar;
        }
    }

    // Evaluates the trigger conditions before '@' in a script line
    private boolean evalCondition(int i)
    {
        String currScriptLine = scripts[i];
        char curChar;
        // Terms are read left to right without precedence. '|' returns true if everything so far
        // holds, '&' returns false if it does not, and each test sets condition for the next
        // joiner.
        while ((curChar = currScriptLine.charAt(0)) != '@')
        {
            // With "K05|K06@" a press of code 5 returns at the '|' and key 6 is not tested;
            // otherwise the second term decides.
            if (curChar == '|')
            {
                if (condition)
                    return true;
                currScriptLine = currScriptLine.substring(1, currScriptLine.length());
                continue;
            }
            // A false result before '&' ends the whole line as false, however many terms remain.
            if (curChar == '&')
            {
                if (condition)
                    currScriptLine = currScriptLine.substring(1, currScriptLine.length());
                else
                    return false;
                continue;
            }
            // 'T' compares hex digits 2 to 8 with tick and uses 9 characters; the character right
            // after 'T' is not read.
            if (curChar == 'T')
            {
                if (parseHex(currScriptLine, 2, 8) == tick)
                    condition = true;
                else
                    condition = false;
                currScriptLine = currScriptLine.substring(9, currScriptLine.length());
                continue;
            }
            if (curChar == 'E')
            {
                int flagIdx = parseHex(currScriptLine, 1, 2);
                int value = parseHex(currScriptLine, 3, 3);
                // A line's flag counts how many times it has finished, so tests for exact values
                // stop matching once the line runs again.
                if (value == 15 && flags[flagIdx] > 0)
                    condition = true;
                else
                if (flags[flagIdx] == value)
                    condition = true;
                else
                    condition = false;
                currScriptLine = currScriptLine.substring(4, currScriptLine.length());
                continue;
            }
            // 'K' holds while keyCode equals its two-digit value, including the 15 used for key 5
            // on the map.
            if (curChar == 'K')
            {
                int key = parseHex(currScriptLine, 1, 2);
                if (keyCode == key)
                    condition = true;
                else
                    condition = false;
                currScriptLine = currScriptLine.substring(3, currScriptLine.length());
                continue;
            }
            // 'C' tests whether an actor is inside a tile rectangle. With 16-pixel tiles,
            // "C0002030405" tests actor 0 against pixels 32 to 80 across and 48 to 96 down.
            if (curChar == 'C')
            {
                int actorIdx = parseHex(currScriptLine, 1, 2);
                // The actor is treated as a small box starting 4 pixels left of and 3 pixels above
                // its position, 8 wide and 3 high, and the test checks that box for overlap with
                // the rectangle.
                int ax = actors[actorIdx].stateData[2] - 4;
                int ay = actors[actorIdx].stateData[3] - 3;
                int left = parseHex(currScriptLine, 3, 4) * tileW;
                int top = parseHex(currScriptLine, 5, 6) * tileW;
                int right = parseHex(currScriptLine, 7, 8) * tileW + tileW;
                int bottom = parseHex(currScriptLine, 9, 10) * tileH + tileH;
                currScriptLine = currScriptLine.substring(11, currScriptLine.length());
                if (ax <= right && ax + 8 >= left && ay <= bottom && ay + 3 >= top)
                    condition = true;
                else
                    condition = false;
                continue;
            }
            // 'N' holds while eventType differs from its one-digit value, for example to wait
            // until an overlay mode ends.
            if (curChar == 'N')
            {
                int value = parseHex(currScriptLine, 1, 1);
                if (eventType != value)
                    condition = true;
                else
                    condition = false;
                currScriptLine = currScriptLine.substring(2, currScriptLine.length());
                continue;
            }
            // 'H' sets selection and counter for later commands and leaves condition as it was.
            if (curChar == 'H')
            {
                selection = parseHex(currScriptLine, 1, 1);
                counter = parseHex(currScriptLine, 2, 4);
                currScriptLine = currScriptLine.substring(5, currScriptLine.length());
            }
        }
        // Reaching '@' returns the last term's result, which may have been carried over from an
        // earlier line.
        return condition;
    }

    /**
     * One frame of game logic for the current screen. Whenever the screen changes during a pass,
     * the new screen runs in the same frame, so a run of instant changes, for example map to
     * script to animation, costs a single frame.
     */
    private void update()
    {
        updating = true;
        idleCount++;
        // A key not held for more than one frame stops being reported, so a tap is seen only
        // briefly.
        if (!keyHeld && idleCount > 1)
            keyCode = 0;
        for (boolean changed = true; changed;)
        {
            changed = false;
            prevScreen = screen;
            switch (screen)
            {
                // The splash holds the game thread for 1.5 seconds. The frame timer is reset
                // afterwards so that pause is not counted against the next frame.
                case 0:
                    try
                    {
                        Thread.sleep(1500L);
                    }
                    catch (Exception exception) { }
                    splash = null;
                    setScreen(9);
                    lastFrameMs = System.currentTimeMillis();
                    break;

                case 2:
                    // Scripts take priority: actors and the camera only move on frames when no
                    // script line took over the screen.
                    findScript();
                    if (screen == 2)
                    {
                        frameCount++;
                        for (int ai = 0; ai < actors.length; ai++)
                        {
                            if (actors[ai] != null)
                                actors[ai].updateState(keyCode, tileW, tileH);
                        }

                        // Every 100 map frames the player gets regenMp(1).
                        if (actors[0] != null && frameCount % 100L == 0L)
                            actors[0].regenMp(1);
                        updateCamera();
                        moveCamera(cameraX, cameraY);
                        // The contact check covers the player's tile and its eight neighbours.
                        // Cells >= -2 are empty, sprites or actor 0 itself, and -128 is a cleared
                        // marker. An actor whose tileKinds entry is 2 starts a battle and leaves
                        // the map.
                        int playerTileX = actors[0].stateData[2] / tileW;
                        // With 16-pixel tiles, a player at (40, 70) is on tile (2, 4), and tiles 1
                        // to 3 across and 3 to 5 down are checked.
                        int playerTileY = actors[0].stateData[3] / tileH;
                        // touching an enemy on a neighbouring tile starts a battle
                        for (int dCol = -1; dCol < 2 && screen == 2; dCol++)
                        {
                            for (int dRow = -1; dRow < 2; dRow++)
                            {
                                int checkCol = playerTileX + dCol;
                                int checkRow = playerTileY + dRow;
                                if (checkCol < 0 || checkCol > mapCols - 1 || checkRow < 0 || checkRow > mapRows - 1 || objectLayer[checkRow][checkCol] >= -2 || objectLayer[checkRow][checkCol] == -128 || tileKinds[actors[-objectLayer[checkRow][checkCol] - 2].stateData[0]] != 2)
                                    continue;
                                // Example: a cell of -5 refers to actors[3]; that slot is cleared
                                // and the cell becomes -1, or -128 in chapter 12.
                                actors[-objectLayer[checkRow][checkCol] - 2] = null;
                                if (chapter == 12)
                                    objectLayer[checkRow][checkCol] = -128;
                                else
                                    objectLayer[checkRow][checkCol] = -1;
                                // 255 selects the enemyType/enemyLevel enemy in startBattle and is
                                // the only case where fleeing can succeed.
                                encounter = 255;
                                actionType = 1;
                                setScreen(11);
                                break;
                            }

                        }

                    }
                    break;

                case 4:
                    if (panDone)
                    {
                        screen = 6;
                        break;
                    }
                    moveCamera(cameraX, cameraY);
                    // Screen 4 holds until the camera reaches goalX/goalY; the next update then
                    // returns to screen 6.
                    if (cameraX == goalX && cameraY == goalY)
                        panDone = true;
                    break;

                case 5:
                    executeScript();
                    break;

                case 6:
                    if (runAniScript())
                        screen = 5;
                    break;

                case 8:
                    updateBattle();
                    break;

                case 11:
                    updateAction();
                    break;

                case 12:
                    // A new game runs at 75 ms per frame and goes straight to the map, where the
                    // chapter range picks the opening scripts.
                    frameDelay = 75;
                    newGame();
                    setScreen(2);
                    break;

                case 15:
                    // Down and up scroll the help text 3 pixels a frame, from 0 down to 100 pixels
                    // short of the full text height.
                    if (keyCode == 4)
                    {
                        if (guangMing.scrollOffset < guangMing.lineOffsets.size() * guangMing.lineHeight - 100)
                            guangMing.scrollOffset += 3;
                    } else
                    if (keyCode == 3)
                    {
                        if (guangMing.scrollOffset > 0)
                            guangMing.scrollOffset -= 3;
                    } else
                    if (keyCode == 6)
                        setScreen(9);
                    guangMing.scrollIndex = guangMing.scrollOffset / guangMing.lineHeight;
                    break;

                case 16:
                    if (keyCode == 6)
                    {
                        credits = null;
                        setScreen(9);
                    }
                    break;

                // Sends control back to the animation script; because update repeats on a screen
                // change, this happens in the same frame as the 'M' command that set 10000.
                case 10000:
                    setScreen(6);
                    break;

                default:
                    break;
            }
            if (prevScreen != screen)
                changed = true;
        }

        updating = false;
    }

    /**
     * Points the camera target at the actor chosen by playerIndex; moveCamera then moves towards
     * it step by step.
     */
    private static void updateCamera()
    {
        goalX = actors[playerIndex].stateData[2];
        goalY = actors[playerIndex].stateData[3];
        setCameraTarget(goalX, goalY);
    }

    /**
     * Advances the screen-11 transition chosen by actionType by one frame and leaves the screen
     * when it ends.
     */
    private void updateAction()
    {
        if (actionType == 0)
        {
            screen = 6;
            return;
        }
        // The iris closes 3 degrees a frame from 6; after 11 frames selection reaches 39 and the
        // battle starts.
        if (actionType == 1)
        {
            selection += 3;
            if (selection > 36)
                setScreen(8);
        } else
        if (actionType == 2)
        {
            // The iris opens from 30, 3 degrees a frame, for 10 frames. A battle from touching an
            // enemy returns to the map, and a scripted one returns to its animation script.
            selection -= 3;
            if (selection < 1)
            {
                // 255 marks a battle from touching an enemy; any other value came from an 'F'
                // animation command, which is waiting on screen 6.
                if (encounter == 255)
                    setScreen(2);
                else
                    setScreen(6);
            }
        } else
        if (actionType == 3 || actionType == 5)
        {
            // Actors move with no key input for counter frames, so scripted movement can finish;
            // mode 5 also moves the camera after them.
            for (int i = 0; i < actors.length; i++)
            {
                if (actors[i] != null)
                    actors[i].updateState(0, tileW, tileH);
            }

            if (actionType == 5)
            {
                updateCamera();
                moveCamera(cameraX, cameraY);
            }
            // Ends once selection passes counter, so counter 10 lasts 11 frames.
            selection++;
            if (selection > counter)
                setScreen(6);
        } else
        if (actionType == 4)
        {
            // The white fade lasts counter + 1 frames, and paint turns selection into alpha.
            selection++;
            if (selection > counter)
                setScreen(6);
        } else
        if (actionType == 6)
        {
            // The story scrolls 3 pixels a frame. The intro (counter 0) can be skipped with any
            // key, and every story ends after its last line has scrolled past.
            guangMing.scrollOffset += 3;
            guangMing.scrollIndex = guangMing.scrollOffset / guangMing.lineHeight;
            // When it ends, screen becomes selection, which setScreen set to 12 (new game) for the
            // intro and 6 for in-game stories.
            if ((counter == 0 && keyCode != 0) || guangMing.scrollIndex > guangMing.lineOffsets.size())
            {
                screen = selection;
                storyText = null;
            }
        }
    }

    /**
     * Sets up both fighters and the battle menu. updateBattle calls it on the first frame of state
     * 0, when selection is still the 30 that setScreen(8) set.
     */
    private void startBattle()
    {
        actors[0].setState(6, -1);
        // On a 128-pixel screen the player stands at (79, 74) and the enemy at (27, 44), up and to
        // the left.
        actors[0].setOffset(15 + (screenWidth >>> 1), 10 + (screenHeight >>> 1));
        // Chapter 4 fights with player kind 0; the state-13 exit and loadGame set kind 1 again.
        if (chapter == 4)
            actors[0].stateData[0] = 0;
        // A battle from touching an enemy uses the kind and level from the last 'B' command; a
        // scripted one reads its row from encounterTable.
        if (encounter == 255)
        {
            enemy = new Actor();
            enemy.setKindAndState(enemyType, 6);
            enemy.initStats(enemyLevel, 0);
        } else
        {
            enemy = new Actor();
            enemy.setKindAndState(encounterTable[encounter][0], 6);
            enemy.initStats(encounterTable[encounter][1], 0);
        }
        enemy.setOffset(-37 + (screenWidth >>> 1), -20 + (screenHeight >>> 1));
        battleMenu = new OptionMenu("\u6218\u6597\u83DC\u5355", battleCommands, null, 2);
        battleMenu.setBounds(10, screenHeight, screenWidth - 20, 40);
        // The picker uses right and left (codes 2 and 1) to move, 5 to pick and 6 to cancel.
        battleMenu.setKeys(2, 1, 5, 6);
    }

    // Advances both speed gauges until one of them fills: 1 = player turn, 2 = enemy turn
    private int rollTurn()
    {
        do
        {
            // Both gauges fill by speed; the player is checked first, so when both reach 500 in
            // the same round the player acts. Example: speeds 60 and 40 take 9 rounds, the player
            // reaching 540 while the enemy has 360 kept for later.
            actors[0].stats[12] += actors[0].stats[6];
            enemy.stats[14] += enemy.stats[6];
            if (actors[0].stats[12] >= 500)
            {
                actors[0].stats[12] = 0;
                return 1;
            }
        } while (enemy.stats[14] < 500);
        // Only the gauge that filled is emptied; the other keeps its progress into the next roll.
        enemy.stats[14] = 0;
        return 2;
    }

    /**
     * Advances the battle one frame. If the state changes it runs the new state at once, so the
     * effects of setBattleState happen in the frame they were triggered.
     */
    private void updateBattle()
    {
        boolean moveAfter = true;
        // The loop ends on a pass that leaves state unchanged.
        while (moveAfter)
        {
            int stateBeforeMove = state;
            // State 0 is the iris opening on the first turn and a short pause on later ones;
            // selection counts down 3 per frame and then a turn is rolled.
            if (state == 0)
            {
                // 30 only appears on the first frame of a new battle, so startBattle runs once per
                // battle.
                if (selection == 30)
                    startBattle();
                selection -= 3;
                // After a turn, setBattleState(0) sets selection to -1, so the next frame rolls at
                // once; a new battle instead opens its iris over 10 frames.
                if (selection < 1)
                {
                    attackResult = rollTurn();
                    if (attackResult == 1)
                    {
                        state = 1;
                    } else
                    {
                        state = 2;
                        selection = 0;
                    }
                }
            } else
            if (state == 3)
            {
                playerAttackEnemy();
                if (actors[0].stateData[1] == 6 && enemy.stateData[1] == 6)
                    setBattleState(0);
            } else
            if (state == 5)
            {
                // The enemy's swing frame comes from enemyHitFrames, indexed by the enemy kind's
                // tileKinds value and battleIndex, which setBattleState(5) set to 0.
                byte hitFrame = Actor.enemyHitFrames[tileKinds[enemy.stateData[0]]][battleIndex / 100][battleIndex % 100];
                if (enemy.frame == hitFrame - 1)
                {
                    actors[0].setState(8, -1);
                    int rawHit;
                    // Damage is the enemy's attack minus the player's defence, at least 1: attack
                    // 12 against defence 15 deals 1.
                    if ((rawHit = enemy.stats[4] - actors[0].getDefense()) <= 0)
                        rawHit = 1;
                    actors[0].takeDamage(rawHit);
                }
                if (actors[0].stateData[1] == 6 && enemy.stateData[1] == 6)
                    setBattleState(0);
            } else
            if (state == 2)
            {
                // The enemy turn waits one frame, with selection going from 0 to 1, before the
                // attack starts.
                if (selection != 0)
                    setBattleState(5);
                else
                    selection = 1;
            } else
            if (state == 9)
            {
                // The flee-failed message stays for 20 frames unless a key returns to state 0
                // sooner.
                counter++;
                if (counter == 20)
                    setBattleState(0);
            } else
            if (state == 13)
            {
                // The iris closes for 11 frames and then hands over to screen 11 with actionType
                // 2, which opens it again on the map.
                selection += 3;
                if (selection > 36)
                {
                    actors[0].setState(0, -1);
                    if (chapter == 4)
                        actors[0].stateData[0] = 1;
                    actionType = 2;
                    enemy = null;
                    setScreen(11);
                }
            } else
            if (state == 12 && actors[0].stateData[1] == 6)
                setBattleState(0);
            // A state set during this pass runs in the same frame; otherwise the frame ends.
            if (state == stateBeforeMove)
                moveAfter = false;
        }
    }

    /**
     * Damage applies once, on the swing frame taken from playerHitFrames; enemy state 8 (already
     * hit) blocks repeats. Damage is getAttack() minus stats[5], but at least 1. Skills scale it by
     * skillTable column 2 as a percentage, so a base of 20 with "250" gives 50.
     */
    private void playerAttackEnemy()
    {
        // Enemy states 14 and above follow death, so a dead enemy takes no more damage.
        if (actors[0].frame == Actor.playerHitFrames[0][battleIndex / 100][battleIndex % 100] && enemy.stateData[1] != 8 && enemy.stateData[1] < 14)
        {
            enemy.setState(8, -1);
            int rawDmg;
            if ((rawDmg = actors[0].getAttack() - enemy.stats[5]) <= 0)
                rawDmg = 1;
            if (battleIndex / 100 == 1)
            {
                // Skill percentages are decimal, unlike the hex cost in column 1.
                int damagePercent = Integer.parseInt(skillTable[0][battleIndex % 100][2]);
                rawDmg = rawDmg * damagePercent / 100;
            }
            enemy.takeDamage(rawDmg);
        }
    }

    // Runs the animation script commands up to the closing '#'
    private boolean runAniScript()
    {
        // executed counts commands run in this call; after the first one only '&' lets another run
        // in the same frame.
        int executed = 0;
        int length = 0;
        boolean chained = false;
        // An empty script, just '#', is already finished.
        if (aniScript.charAt(0) == '#')
            return true;
        while (aniScript.charAt(0) != '#')
        {
            char command = aniScript.charAt(0);
            // A command not joined by '&' waits for the next frame, so "D01&B0305" runs both now,
            // but "D01B0305" runs B only after the dialog.
            if (executed != 0 && command != '&' && !chained)
                return false;
            chained = false;
            switch (command)
            {
                case '&':
                    length = 1;
                    chained = true;
                    break;

                // 'A' places actor slot xx. An empty slot gets a new actor from the 10-character
                // command, and an existing one is moved with the same fields.
                case 'A':
                {
                    int actorIdx = parseHex(aniScript, 1, 2);
                    if (actors[actorIdx] == null)
                    {
                        int actorData[] = new int[7];
                        actorData[0] = parseHex(aniScript, 8, 9);
                        actorData[1] = 0;
                        // For a new actor, digits 1-2 give the slot, 3-4 the tile column, 5-6 the
                        // tile row, 7 goes to actorData[4], and 8-9 give the kind. Tiles are taken
                        // as 16 px, so pixel = tile * 16 + 8 and tile 3 becomes 56. An existing
                        // actor gets the same fields through applyPlacement.
                        actorData[2] = (parseHex(aniScript, 3, 4) << 4) + 8;
                        actorData[3] = (parseHex(aniScript, 5, 6) << 4) + 8;
                        actorData[4] = parseHex(aniScript, 7, 7);
                        actorData[5] = actorIdx;
                        actorData[6] = 0;
                        actors[actorIdx] = new Actor();
                        actors[actorIdx].initFromData(actorData, 0);
                        // A new player in slot 0 gets stats for level 10.
                        if (actorIdx == 0)
                            actors[actorIdx].initStats(10, 0);
                    } else
                    {
                        int moveData[] = new int[5];
                        moveData[0] = parseHex(aniScript, 3, 4);
                        moveData[1] = parseHex(aniScript, 5, 6);
                        moveData[2] = parseHex(aniScript, 7, 7);
                        moveData[3] = parseHex(aniScript, 8, 9);
                        moveData[4] = parseHex(aniScript, 1, 2);
                        actors[actorIdx].applyPlacement(moveData);
                    }
                    length = 10;
                    break;
                }

                // 'B' sets the enemy kind and level for the next battle started by touching an
                // enemy; 5 characters.
                case 'B':
                    enemyType = parseHex(aniScript, 1, 2);
                    enemyLevel = parseHex(aniScript, 3, 4);
                    length = 5;
                    break;

                // 'D' loads the dialog with the given id and opens screen 3 at its first page.
                case 'D':
                    dialogId = parseHex(aniScript, 1, 2);
                    length = 3;
                    loadDialog(dialogId);
                    textOffset = 0;
                    pageIndex = 0;
                    // The key that led here is cleared so it does not skip the first page.
                    keyCode = 0;
                    screen = 3;
                    break;

                // 'E' removes an actor from the object layer at its current cell. Slots 0 to 2
                // stay filled; other slots are emptied.
                case 'E':
                {
                    int actorIdx = parseHex(aniScript, 1, 2);
                    objectLayer[actors[actorIdx].stateData[3] / tileH][actors[actorIdx].stateData[2] / tileW] = -1;
                    if (actorIdx > 2)
                        actors[actorIdx] = null;
                    length = 3;
                    break;
                }

                // 'F' starts a scripted battle using encounterTable row xx, through the iris
                // transition.
                case 'F':
                    encounter = parseHex(aniScript, 1, 2);
                    actionType = 1;
                    setScreen(11);
                    length = 3;
                    break;

                // 'H' makes the camera follow another actor slot.
                case 'H':
                    playerIndex = parseHex(aniScript, 1, 2);
                    length = 3;
                    break;

                // 'I' sets the map overlay mode, one hex digit; for example 6 starts the
                // letterbox.
                case 'I':
                    eventType = parseHex(aniScript, 1, 1);
                    length = 2;
                    break;

                // 'M' sets a walk target for an actor and puts it in state 3; 8 characters.
                case 'M':
                    slotType = parseHex(aniScript, 1, 1);
                    slotIndex = parseHex(aniScript, 2, 3);
                    // Mode 1 is relative: +dx tiles across and dy tiles up, so an actor on tile
                    // (4, 6) with "0302" targets (7, 4).
                    if (slotType == 1)
                    {
                        actors[slotIndex].stateData[5] = actors[slotIndex].stateData[2] / tileW + parseHex(aniScript, 4, 5);
                        actors[slotIndex].stateData[6] = actors[slotIndex].stateData[3] / tileH - parseHex(aniScript, 6, 7);
                    } else
                    if (slotType == 0)
                    {
                        actors[slotIndex].stateData[5] = parseHex(aniScript, 4, 5);
                        actors[slotIndex].stateData[6] = parseHex(aniScript, 6, 7);
                        // In absolute mode, a row of ff (255) is stored as -1.
                        if (actors[slotIndex].stateData[6] == 255)
                            actors[slotIndex].stateData[6] = -1;
                    }
                    actors[slotIndex].setState(3, -1);
                    // Screen 10000 makes update return to screen 6 in the same frame, so commands
                    // joined to the move keep running.
                    screen = 10000;
                    length = 8;
                    break;

                // 'P' pans the camera: mode 0 reads a target tile and aims at its centre, and mode
                // 1 reuses the last goal.
                case 'P':
                    selection = parseHex(aniScript, 1, 1);
                    if (selection == 0)
                    {
                        goalX = parseHex(aniScript, 2, 3) * tileW + (tileW >>> 1);
                        goalY = parseHex(aniScript, 4, 5) * tileH + (tileH >>> 1);
                        length = 6;
                    } else
                    if (selection == 1)
                    {
                        length = 4;
                    }
                    // The camera pans to the goal, which never drops below 64 px, the same floor
                    // cameraMinX and cameraMinY use. selection 1 keeps the previous goal and
                    // consumes 4 chars.
                    if (goalX < 64)
                        goalX = 64;
                    if (goalY < 64)
                        goalY = 64;
                    setCameraTarget(goalX, goalY);
                    setScreen(4);
                    panDone = false;
                    break;

                case 'R':
                    chapter = parseHex(aniScript, 1, 2);
                    length = 3;
                    loadLevel();
                    scriptStart = scriptBounds[chapter] + 1;
                    scriptEnd = scriptBounds[chapter + 1];
                    scriptPos = scriptStart;
                    break;

                // 'S' places the camera over a tile at once, taking 16-pixel tiles: tile (5, 3)
                // becomes pixel (88, 56).
                case 'S':
                {
                    int col = parseHex(aniScript, 1, 2);
                    int row = parseHex(aniScript, 3, 4);
                    goalX = mapX = (col << 4) + 8;
                    goalY = mapY = (row << 4) + 8;
                    moveCamera(mapX, mapY);
                    length = 5;
                    break;
                }

                // 'U' opens the shop, which returns to the map on the back key.
                case 'U':
                    setScreen(17);
                    length = 3;
                    break;

                // 'Y' starts a screen-11 transition of type xx lasting counter frames; type 7 goes
                // to the main menu instead.
                case 'Y':
                    actionType = parseHex(aniScript, 1, 2);
                    if (actionType == 7)
                    {
                        setScreen(9);
                        break;
                    }
                    counter = parseHex(aniScript, 3, 4);
                    selection = 0;
                    // Story page 1 returns to screen 6 when it ends; setScreen gives page 0 the
                    // value 12, a new game.
                    if (actionType == 6 && counter == 1)
                        selection = 6;
                    length = 5;
                    setScreen(11);
                    break;

                // 'Z' writes stats[yy] of actor xx; a value of ff is stored as -1.
                case 'Z':
                {
                    int actorIdx = parseHex(aniScript, 1, 2);
                    slotType = parseHex(aniScript, 3, 4);
                    actors[actorIdx].stats[slotType] = parseHex(aniScript, 5, 6);
                    if (actors[actorIdx].stats[slotType] == 255)
                        actors[actorIdx].stats[slotType] = -1;
                    length = 7;
                    break;
                }

                default:
                    return false;
            }
            // Drops the command just run; length is the number of characters it uses.
            aniScript = aniScript.substring(length, aniScript.length());
            executed++;
        }
        // The script is finished only if '#' was reached and no command moved to another screen;
        // otherwise screen 6 resumes it later.
        if (aniScript.charAt(0) == '#' && screen == 6)
            return true;
        return false;
    }

    // Reads hexadecimal digits from offset to length (inclusive)
    private static int parseHex(String s, int offset, int length)
    {
        // Lowercase digits only; each digit is shifted by 4 times its distance from the last
        // index, so parseHex("11e", 1, 2) gives 1 << 4 plus 14 = 30.
        int res = 0;
        for (int i = offset; i < length + 1; i++)
        {
            int j = s.charAt(i) - '0';
            if (j > 16)
                j = (s.charAt(i) - 'a') + 10;
            if (i != length)
                j <<= 4 * (length - i);
            res += j;
        }

        return res;
    }

    /**
     * Acts on a main-menu choice; any pick clears keyCode so the same press does nothing on the
     * next screen.
     */
    private void handleMainMenu()
    {
        menuResult = mainMenu.onKey(keyCode);
        if (menuResult != 0)
            keyCode = 0;
        // New game starts with the intro scroll at 50 ms per frame; counter 0 makes it skippable
        // and leads into screen 12.
        if (menuResult == 1)
        {
            splash = null;
            frameDelay = 50;
            counter = 0;
            actionType = 6;
            setScreen(11);
        } else
        if (menuResult == 2)
        {
            // A failed load shows the no-save notice over the menu.
            if (loadGame())
                splash = null;
            else
                screen = 4587;
        } else
        if (menuResult == 3)
            setScreen(15);
        else
        if (menuResult == 4)
            setScreen(16);
        else
        if (menuResult == 5)
            running = false;
    }

    /**
     * Acts on a battle command; any pick clears keyCode so the press does not also act in the next
     * state.
     */
    private void handleBattleMenu()
    {
        menuResult = battleMenu.onKey(keyCode);
        if (menuResult != 0)
            keyCode = 0;
        if (menuResult == 1)
        {
            battleIndex = 0;
            setBattleState(3);
        } else
        if (menuResult == 2)
        {
            // Fleeing works half the time, and only in battles started by touching an enemy;
            // scripted battles always show the failure message.
            if ((random.nextInt() & 1) == 1 && encounter == 255)
                setBattleState(13);
            else
            {
                setBattleState(9);
                counter = 0;
            }
        } else
        if (menuResult == 3)
            setBattleState(8);
        else
        if (menuResult == 4)
            setBattleState(11);
    }

    /**
     * Uses the chosen item if one is in stock and the player is hurt; back returns to the command
     * menu.
     */
    private void handleItemMenu()
    {
        int itemResult;
        // codes maps each menu row to a 1-based item number, because the menu lists only items in
        // stock.
        if ((itemResult = mainMenu.onKey(keyCode)) != 0 && Actor.itemCounts[mainMenu.codes[itemResult - 1] - 1] > 0 && actors[0].stats[0] < actors[0].stats[1])
        {
            Actor.itemCounts[mainMenu.codes[itemResult - 1] - 1]--;
            // Healing is code squared times 20 plus 20: item 1 heals 40, item 2 heals 100 and item
            // 3 heals 200.
            actors[0].regenHp(mainMenu.codes[itemResult - 1] * mainMenu.codes[itemResult - 1] * 20 + 20);
            setBattleState(12);
        }
        if (keyCode == 6)
            setBattleState(1);
    }

    /**
     * Picks a skill; if the player has enough MP the attack starts, otherwise the not-enough-MP
     * message shows.
     */
    private void handleSkillMenu()
    {
        int skIndex;
        if ((skIndex = mainMenu.onKey(keyCode)) != 0)
        {
            // Row r of the menu becomes battleIndex 100 + r - 1, which selects skillTable row r -
            // 1.
            battleIndex = 100 + skIndex - 1;
            int mpCost = parseHex(skillTable[0][battleIndex % 100][1], 1, 2);
            if (mpCost > actors[0].stats[2])
                setBattleState(10);
            else
                setBattleState(3);
        }
        if (keyCode == 6)
            setBattleState(1);
    }

    /**
     * Runs on the event thread for each mapped key and applies menu and dialog input for the
     * current screen at once.
     */
    private void handleScreenKey()
    {
        if (showPrompt)
            return;
        switch (screen)
        {
            case 2:
                // Confirm opens the pause menu on the map except while the letterbox (overlay 5 or
                // 6) is up.
                if (keyCode == 5 && (eventType <= 4 || eventType > 6))
                {
                    setScreen(10);
                    return;
                }
                break;

            case 3:
                if (keyCode == 5)
                {
                    // textEnd is set by the last paint, so a confirm acts on the page the player
                    // sees: it either moves to the next line or continues the current one.
                    if (textEnd >= dialogLines[pageIndex].length())
                    {
                        pageIndex++;
                        textOffset = 0;
                        if (pageIndex >= dialogLines.length)
                        {
                            screen = 6;
                            keyCode = 0;
                            return;
                        }
                        break;
                    }
                    // The rest of the line starts on the next page, at the first character not
                    // drawn yet.
                    textOffset = textEnd;
                    return;
                }
                break;

            case 8:
                switch (state)
                {
                    case 1:
                        handleBattleMenu();
                        break;

                    case 6:
                        setBattleState(13);
                        break;

                    case 7:
                        // Any key after a defeat frees the battle images and returns to the main
                        // menu.
                        if (keyCode != 0)
                        {
                            for (int i = 0; i < specialImages.length; i++)
                            {
                                if (specialImages[i] != null)
                                    specialImages[i] = null;
                            }
                            setScreen(9);
                        }
                        break;

                    case 8:
                        handleSkillMenu();
                        break;

                    // A key ends the flee-failed message early and runs a frame at once, so the
                    // next turn is rolled without waiting for the loop.
                    case 9:
                        setBattleState(0);
                        step();
                        break;

                    case 10:
                        if (keyCode != 0)
                            setBattleState(1);
                        break;

                    case 11:
                        handleItemMenu();
                        break;

                    default:
                        break;
                }
                return;

            case 9:
                handleMainMenu();
                return;

            case 10:
            {
                // The menu sees every key, even back; back returns to the map, and a choice in the
                // same call can replace that.
                int choice = mainMenu.onKey(keyCode);
                if (keyCode == 6)
                    setScreen(2);
                if (choice == 1)
                {
                    screen = 36;
                    return;
                }
                if (choice == 2)
                {
                    selection = 0;
                    screen = 37;
                    return;
                }
                if (choice == 3)
                {
                    // Saves at once on the key thread, then shows the done notice over the pause
                    // menu.
                    saveGame();
                    setScreen(5656);
                    return;
                }
                if (choice == 4)
                {
                    setScreen(9);
                    return;
                }
                break;
            }

            case 13:
            case 20:
                if (keyCode != 0)
                    setScreen(5);
                break;

            case 17:
                if (keyCode == 6)
                    setScreen(2);
                else
                if (keyCode == 5)
                {
                    // The first confirm after a refusal only clears the notice.
                    if (counter == 1)
                    {
                        counter = 0;
                    } else
                    {
                        // Item n (from 0) costs 100 times (n + 1). Gold must be more than the
                        // price, so 300 gold cannot buy a 300 item, and at most 100 of each can be
                        // held.
                        int itemCost = 100 * (selection + 1);
                        if (itemCost < gold && Actor.itemCounts[selection] < 100)
                        {
                            gold -= itemCost;
                            Actor.itemCounts[selection]++;
                        } else
                        {
                            counter = 1;
                        }
                    }
                }
                // The cursor stays on rows 0 to 2.
                if (keyCode == 4 && selection < 2)
                    selection++;
                if (keyCode == 3 && selection > 0)
                {
                    selection--;
                    return;
                }
                break;

            case 36:
            case 37:
                if (keyCode == 6)
                    screen = 10;
                if (keyCode == 4 && selection < 2)
                    selection++;
                if (keyCode == 3 && selection > 0)
                    selection--;
                // Using an item from the pause menu heals the same amounts as in battle: (n + 1)
                // squared times 20 plus 20.
                if (keyCode == 5 && screen == 37 && actors[0].stats[0] < actors[0].stats[1] && Actor.itemCounts[selection] > 0)
                {
                    Actor.itemCounts[selection]--;
                    actors[0].regenHp((selection + 1) * (selection + 1) * 20 + 20);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads dialog dialogId from /dialog.txt into dialogLines and dialogTypes. Dialogs are
     * separated by '|', and within a dialog each line begins with its two-digit speaker id.
     */
    private void loadDialog(int dialogId)
    {
        // Counting starts at -1, so dialog 0 follows the first '|' and dialog n the (n + 1)th.
        InputStream input = "/dialog.txt".getClass().getResourceAsStream("/dialog.txt");
        int curDialogId = -1;
        byte peekByte[] = new byte[2];
        Vector textList = new Vector();
        Vector typeList = new Vector();
        try
        {
            // skip to the requested '|'-separated dialog
            do
            {
                byte b;
                if ((b = (byte)input.read()) == '|')
                    curDialogId++;
            } while (curDialogId != dialogId);
            // readPair is true only for the first line; for later lines the scan below has already
            // read the first digit of the id.
            boolean reading = true;
            boolean readPair = true;
            while (reading)
            {
                // each line starts with a two-digit speaker id
                if (readPair)
                {
                    input.read(peekByte);
                } else
                {
                    int val = input.read();
                    peekByte[1] = (byte)val;
                }
                String typeStr = new String(peekByte);
                // The id is read as hex, so "0a" gives speaker 10.
                int typeId = parseHex(typeStr, 0, 1);
                typeList.addElement(new Integer(typeId));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                do
                {
                    byte b = (byte)input.read();
                    // Any ASCII digit ends the text and starts the next line's id, so dialog text
                    // cannot contain ASCII digits.
                    if (b >= '0' && b <= '9')
                    {
                        readPair = false;
                        peekByte[0] = b;
                        break;
                    }
                    // A '|' ends both the line and the dialog.
                    if (b == '|')
                    {
                        reading = false;
                        break;
                    }
                    bos.write(b);
                } while (true);
                byte textBytes[] = bos.toByteArray();
                bos.close();
                // Text bytes are decoded as UTF-8, so the file can hold non-ASCII text between the
                // ASCII markers.
                String textLine = new String(textBytes, "UTF-8");
                textList.addElement(nameList[typeId] + "\uFF1A" + textLine);
            }

            input.close();
        }
        catch (Exception exception) { }
        try
        {
            dialogLines = new String[textList.size()];
            for (int idx = 0; idx < dialogLines.length; idx++)
                dialogLines[idx] = (String)textList.elementAt(idx);

        }
        catch (Exception exception) { }
        // The types array is built even if reading stopped early, and keeps the same length as the
        // lines gathered.
        dialogTypes = new byte[typeList.size()];
        for (int idx = 0; idx < dialogTypes.length; idx++)
            dialogTypes[idx] = (byte)((Integer)typeList.elementAt(idx)).intValue();

    }

    /**
     * Changes the screen and makes the setup the new screen needs: menus, images, text layouts and
     * counters.
     */
    private void setScreen(int newScreen)
    {
        screen = newScreen;
        // The main menu loads splash image 19 and builds a fresh five-item menu.
        if (screen == 9)
        {
            splash = loadImage(19);
            mainMenu = new OptionMenu("\u4E3B\u83DC\u5355", mainMenuItems, null, 1);
            mainMenu.setBounds(60, 46, 57, 20);
            mainMenu.setKeys(3, 4, 5, 6);
            return;
        }
        // Splits the help text into lines: a break at each "/r", which is skipped, and before any
        // character that would make the line wider than screenWidth - 50 (78 pixels on a 128-pixel
        // screen).
        if (screen == 15)
        {
            frameDelay = 15;
            guangMing.scrollOffset = 0;
            guangMing.lineOffsets = new Vector();
            guangMing.lineOffsets.addElement(new Integer(0));
            int lineStart = 0;
            for (int ci = 0; ci < helpText.length(); ci++)
            {
                if (ci < helpText.length() - 1 && helpText.charAt(ci) == '/' && helpText.charAt(ci + 1) == 'r')
                {
                    guangMing.lineOffsets.addElement(new Integer(ci + 2));
                    lineStart = ++ci + 1;
                    continue;
                }
                // Each line start is stored as a character offset, so drawing and scrolling need
                // only the line index.
                if (guangMing.font.stringWidth(helpText.substring(lineStart, ci)) <= screenWidth - 50)
                    continue;
                guangMing.lineOffsets.addElement(new Integer(ci));
                lineStart = ci;
            }

            guangMing.scrollIndex = 0;
            return;
        }
        if (screen == 14)
        {
            selection = 0;
            return;
        }
        // Entering a battle: the background is taken while the map images still exist, and then
        // the iris starts closing from 6 degrees.
        if (screen == 11 && actionType == 1)
        {
            loadBattleBackground();
            selection = 6;
            return;
        }
        // Leaving a battle: the tile images freed for the battle are cut again, and the iris opens
        // from 30.
        if (screen == 11 && actionType == 2)
        {
            loadImages();
            selection = 30;
            return;
        }
        if (screen == 11 && actionType == 3)
            return;
        // Story scroll: 12 is the screen after the intro (new game), 6 after an in-game story; the
        // text starts a screen's height below the top so it scrolls into view.
        if (screen == 11 && actionType == 6)
        {
            if (counter == 0)
                selection = 12;
            else
                selection = 6;
            storyText = new String[] {
                "   20\u5E74\u524D\uFF0C\u5927\u9646\u4E0A\u6700\u5F3A\u5927\u7684\u4EBA\u7C7B\u5E1D\u56FD-\u5149\u660E\u738B\u671D\u5728\u4E00\u591C\u4E4B\u95F4\u5206\u5D29\u79BB\u6790\u3002\u6574\u4E2A\u5927\u9646\u4E5F\u9677\u5165\u4E00\u7247\u6DF7\u4E71\u4E4B\u4E2D\u3002\u5BF9\u4EBA\u7C7B\u4E16\u754C\u7AA5\u89C6\u5DF2\u4E45\u7684\u9B54\u65CF\u608D\u7136\u53D1\u52A8\u4E86\u5BF9\u4EBA\u7C7B\u7684\u8FDB\u653B\u3002\u5728\u8FD9\u5371\u6025\u7684\u65F6\u523B\uFF0C\u5149\u660E\u738B\u671D\u7684\u6700\u540E\u4E00\u4F4D\u7687\u65CF\u9057\u5B64\u2014\u963F\u5170\u65AF\uFF0C\u9762\u5BF9\u7740\u65E0\u6570\u7684\u56F0\u96BE\u4E0E\u5371\u9669\uFF0C\u8E0F\u4E0A\u5BFB\u627E\u81EA\u5DF1\u8EAB\u4E16\u4E4B\u8C1C\u4E0E\u62EF\u6551\u4EBA\u7C7B\u4E16\u754C\u7684\u5F81\u7A0B\u3002/r", "   \u5149\u660E\u5E1D\u56FD\u5386776\u5E7411\u67088\u65E5\u591C\u3002\u5E1D\u56FD\u5DE6\u9A91\u62A4\u536B\u519B\u5168\u4F53\u54D7\u53D8\uFF0C\u5DE6\u9A91\u7EDF\u9886\u5C06\u519B\u54E5\u8FBE\u672C\u7387\u519B\u653B\u5165\u5185\u57CE\uFF01\u8840\u6D17\u738B\u5BAB\uFF01\u7B2C\u5341\u4E94\u4EFB\u5149\u660E\u738B\u6781\u5176\u540E\u5BAB\u8BF8\u5983\uFF0C\u738B\u5B50\uFF0C\u516C\u4E3B\u5168\u90E8\u9047\u96BE\uFF01\u5149\u660E\u5E1D\u56FD\u5386776\u5E7411\u670812\u65E5\u3002\u5E1D\u56FD\u4E2D\u592E\u519B\u5927\u5C06\u519B\u65AF\u6797\u7279\u7387\u519B\u56DE\u4EAC\u52E4\u738B\uFF0C\u4E0E\u5E1D\u90FD\u57CE\u4E0B\u5C06\u54E5\u8FBE\u672C\u51FB\u7834\uFF01\u5149\u660E\u5E1D\u56FD\u5386776\u5E7411\u670830\u65E5\uFF0C\u5E1D\u56FD\u539F\u53F3\u76F8\u5361\u897F\u987F\u62C5\u4EFB\u5E1D\u56FD\u6267\u653F\u5B98\u3002\u3002\u3002\u3002\u3002\u3002\u3002"
            };
            String sourceText = storyText[counter];
            frameDelay = 100;
            // A negative start offset keeps the first line below the screen, so the text scrolls
            // in from the bottom.
            guangMing.scrollOffset = -screenHeight;
            guangMing.lineOffsets = new Vector();
            guangMing.lineOffsets.addElement(new Integer(0));
            int lineStart = 0;
            for (int ci = 0; ci < sourceText.length(); ci++)
            {
                if (sourceText.charAt(ci) == '/' && sourceText.charAt(ci + 1) == 'r')
                {
                    guangMing.lineOffsets.addElement(new Integer(ci + 2));
                    lineStart = ++ci + 1;
                    continue;
                }
                if (guangMing.font.stringWidth(sourceText.substring(lineStart, ci)) <= screenWidth - 50)
                    continue;
                guangMing.lineOffsets.addElement(new Integer(ci));
                lineStart = ci;
            }

            guangMing.scrollIndex = 0;
            return;
        }
        // A battle starts in state 0 with selection 30, which makes updateBattle call startBattle
        // on its first frame.
        if (screen == 8)
        {
            state = 0;
            selection = 30;
            return;
        }
        // The pause menu uses the shared mainMenu, so it is rebuilt each time it opens.
        if (screen == 10)
        {
            mainMenu = new OptionMenu("\u4E3B\u83DC\u5355", pauseMenuItems, null, 1);
            mainMenu.setBounds(28, 16, 57, 20);
            mainMenu.setKeys(3, 4, 5, 6);
            return;
        }
        // The shop opens with the cursor on item 0 and no refusal notice.
        if (screen == 17)
        {
            selection = 0;
            counter = 0;
        }
    }

    /**
     * Enters battle state newState and does its one-time setup: results, attack preparation, menus
     * and payouts.
     */
    private void setBattleState(int newState)
    {
        state = newState;
        // State 0 settles the previous turn: each fighter goes to 14 if its HP is gone, or 6
        // otherwise, and the battle moves to defeat (7) or victory (6) when someone died.
        if (state == 0)
        {
            if (actors[0].stats[0] <= 0)
                actors[0].setState(14, -1);
            else
                actors[0].setState(6, -1);
            // The player is checked first, so if both die in one exchange the defeat is set up,
            // and the victory check after it then replaces the state with 6.
            if (actors[0].stateData[1] > 13)
                setBattleState(7);
            if (enemy.stats[0] <= 0)
                enemy.setState(14, -1);
            else
                enemy.setState(6, -1);
            if (enemy.stateData[1] > 13)
                setBattleState(6);
            // -1 lets the next state-0 update roll a turn at once. The nested call above has
            // already applied the effects of state 6 or 7, so they must not run again here.
            selection = -1;
            return;
        }
        // The player's attack animation starts. A skill first pays its MP cost and copies columns
        // 3 and 4 into selection and counter; a plain attack uses 5 and 2.
        if (state == 3)
        {
            actors[0].setState(7, -1);
            if (battleIndex / 100 == 1)
            {
                int mpCost = parseHex(skillTable[0][battleIndex % 100][1], 1, 2);
                actors[0].drainMp(mpCost);
                selection = Integer.parseInt(skillTable[0][battleIndex % 100][3]);
                counter = Integer.parseInt(skillTable[0][battleIndex % 100][4]);
            } else
            {
                selection = 5;
                counter = 2;
            }
        }
        // The enemy attacks with battleIndex 0, which also picks the hit frame in updateBattle.
        if (state == 5)
        {
            enemy.setState(7, -1);
            battleIndex = 0;
            selection = 1;
            counter = 12;
        }
        // Victory pays out: gold on an 80 percent roll, a random potion, and experience if the
        // player is alive.
        if (state == 6)
        {
            rewards = new int[3];
            if (Actor.rollPercent(80))
            {
                rewards[1] = enemy.stats[11];
                gold += rewards[1];
            }
            if (Actor.rollPercent(100))
            {
                int potionType;
                // nextInt can be negative, so the remainder is made positive, giving 0 to 2.
                if ((potionType = random.nextInt() % 3) < 0)
                    potionType = -potionType;
                rewards[2] = potionType;
                if (Actor.itemCounts[potionType] < 100)
                    Actor.itemCounts[potionType]++;
            } else
            {
                rewards[2] = -1;
            }
            rewards[0] = enemy.stats[9];
            // Experience is only added to a living player, followed by a level-up check.
            if (actors[0].stateData[1] < 14)
            {
                actors[0].stats[9] += rewards[0];
                actors[0].checkLevelUp();
            }
        } else
        if (state == 13)
            selection = 6;
        // Only skills whose column-5 hex threshold is below the player's stats[14] are listed, in
        // table order.
        if (state == 8)
        {
            Vector availableSkills = new Vector();
            for (int s = 0; s < skillTable[0].length; s++)
            {
                int level = parseHex(skillTable[0][s][5], 0, 1);
                if (level >= actors[0].stats[14])
                    continue;
                availableSkills.addElement(skillTable[0][s][0]);
            }

            String skillNames[] = new String[availableSkills.size()];
            for (int s = 0; s < skillNames.length; s++)
                skillNames[s] = (String)availableSkills.elementAt(s);

            mainMenu = new OptionMenu("\u6CD5", skillNames, null, 0);
            mainMenu.setKeys(3, 4, 5, 6);
            mainMenu.setVisibleRows();
            return;
        }

        // Lists only items in stock and keeps their 1-based numbers in codes so handleItemMenu can
        // find the stock entry.
        if (state == 11)
        {
            int itemCount = 0;
            for (int i = 0; i < Actor.itemCounts.length; i++)
            {
                if (Actor.itemCounts[i] > 0)
                    itemCount++;
            }

            String itemNames[] = new String[itemCount];
            int itemCodes[] = new int[itemCount];
            int idx = 0;
            for (int i = 0; i < Actor.itemCounts.length; i++)
            {
                if (Actor.itemCounts[i] > 0)
                {
                    itemCodes[idx] = i + 1;
                    itemNames[idx] = Actor.potionNames[i];
                    idx++;
                }
            }

            mainMenu = new OptionMenu("\u7269", itemNames, null, 0);
            mainMenu.setKeys(3, 4, 5, 6);
            mainMenu.codes = itemCodes;
            mainMenu.setVisibleRows();
            return;
        }

        if (state == 12)
            actors[0].setState(12, -1);
    }

    /**
     * Draws the about screen: a back label in the lower right and the credit lines, centred, 17
     * pixels apart from y 35.
     */
    private static void drawCredits(Graphics g)
    {
        int y = 35;
        credits = new String[] {
            "\u793A\u4F8B\u516C\u53F8", "\u4E2D\u56FD\u5730\u533A\u53D1\u884C\u5546", "www.publisher.example", "010-00000000-000", "support@publisher.example"
        };
        g.setFont(guangMing.font);
        g.setColor(0xffffff);
        g.drawString("\u8FD4\u56DE", screenWidth - guangMing.font.stringWidth("\u8FD4\u56DE") - 3, screenHeight - guangMing.font.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < credits.length; i++)
        {
            g.drawString(credits[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.BASELINE);
            y += 17;
        }

    }

    /**
     * Loads the current chapter's map, creates its actors, and works out map size, camera limits
     * and how many tiles fit on screen.
     */
    private static void loadLevel()
    {
        loadMapData();
        placeObjects();
        // A 30 x 20 map of 16-pixel tiles is 480 x 320 pixels, and the camera centre then ranges
        // from 64 to 416 across.
        mapPixelW = mapCols * tileW;
        mapPixelH = mapRows * tileH;
        cameraMinX = 64;
        cameraMinY = 64;
        cameraMaxX = mapPixelW - 64;
        cameraMaxY = mapPixelH - 64;
        // Partial tiles round up: with 16-pixel tiles 128 / 16 = 8 columns, and viewColsPlus adds
        // one for the column split by scrolling.
        viewCols = screenWidth / tileW;
        viewRows = screenHeight / tileH;
        if (screenWidth % tileW != 0)
            viewCols++;
        if (screenHeight % tileH != 0)
            viewRows++;
        viewColsPlus = viewCols + 1;
        viewRowsPlus = viewRows + 1;
    }

    /**
     * Frees the previous level's tables and images before a new level is read.
     */
    private static void clearMapBuffers()
    {
        imageIds = null;
        imageInfo = null;
        spriteFrames = null;
        animFrames = null;
        if (tileImages != null)
        {
            for (int i = 0; i < tileImages.length; i++)
            {
                if (tileImages[i] != null)
                    tileImages[i] = null;
            }
        }
        tileLayer = null;
        objectLayer = null;
    }

    private static void setCameraTarget(int targetX, int targetY)
    {
        cameraTargetX = targetX;
        cameraTargetY = targetY;
    }

    // Moves the camera 5 pixels towards its target, x first, clamped to the map
    private static void moveCamera(int oldX, int oldY)
    {
        // Moves at most 5 pixels per axis each call. Y only moves on calls where x did not change,
        // so a diagonal pan goes across first and then down.
        cameraX = oldX;
        cameraY = oldY;
        if (cameraX < cameraTargetX)
        {
            cameraX += 5;
            if (cameraX > cameraTargetX)
                cameraX = cameraTargetX;
        } else
        if (cameraX > cameraTargetX)
        {
            cameraX -= 5;
            if (cameraX < cameraTargetX)
                cameraX = cameraTargetX;
        }
        if (cameraX < cameraMinX)
        {
            cameraX = cameraMinX;
        } else
        if (cameraX > cameraMaxX)
        {
            cameraX = cameraMaxX;
        }
        // Example: from (100, 100) to (120, 150), x takes four steps to 120, and only then does y
        // move to 150.
        if (oldX == cameraX)
            if (cameraY < cameraTargetY)
            {
                cameraY += 5;
                if (cameraY > cameraTargetY)
                    cameraY = cameraTargetY;
            } else
            if (cameraY > cameraTargetY)
            {
                cameraY -= 5;
                if (cameraY < cameraTargetY)
                    cameraY = cameraTargetY;
            }
        if (cameraY < cameraMinY)
        {
            cameraY = cameraMinY;
        } else
        if (cameraY > cameraMaxY)
        {
            cameraY = cameraMaxY;
        }
        // A map 128 pixels or narrower is centred instead of scrolled.
        if (mapPixelW <= 128)
            cameraX = mapPixelW >>> 1;
        if (mapPixelH <= 128)
            cameraY = mapPixelH >>> 1;
    }

    /**
     * Draws the 128 x 128 view centred on (cx, cy): first the ground tiles, then objects in a
     * 5-tile border around the view so sprites larger than one tile at the edge are still drawn.
     */
    private static void drawMap(Graphics g, int cx, int cy)
    {
        // The top-left pixel of the view is 64 pixels left of and above the centre.
        int topY = cy - 64;
        int leftX = cx - 64;
        // These adjusted centres reach only the actor calls; the tile position above was already
        // worked out from the original values.
        if (mapPixelW <= 128)
            cx = mapPixelW >>> 1;
        if (mapPixelH <= 128)
            cy = mapPixelH >>> 1;
        // Example: topY 70 with 16-pixel tiles starts at row 4, shifted up by 6 pixels.
        int startRow = topY / 16;
        int offsetY = topY % tileH;
        int startCol = leftX / 16;
        int offsetX = leftX % tileW;
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        int drawY = 0;
        // Ground tiles stop at the last map row or once they leave the view.
        for (int row = startRow; row < startRow + viewRowsPlus; row++)
        {
            if (row < 0)
            {
                drawY += tileH;
                continue;
            }
            if (row >= mapRows || drawY - offsetY > 127 || drawY - offsetY < -31)
                break;
            int drawX = 0;
            for (int col = startCol; col < startCol + viewColsPlus; col++)
            {
                if (col < 0)
                {
                    drawX += tileW;
                    continue;
                }
                if (col >= mapCols || drawX - offsetX > 127)
                    break;
                if (tileLayer[row][col] != -1)
                {
                    byte tile = tileLayer[row][col];
                    g.drawImage(tileImages[tile], drawX - offsetX, drawY - offsetY, 0);
                }
                drawX += tileW;
            }

            drawY += tileH;
        }

        // The object pass starts 5 tiles above and left of the view.
        drawY = -5 * tileH;
        for (int row = startRow - 5; row < startRow + viewRowsPlus + 5; row++)
        {
            if (row < 0)
            {
                drawY += tileH;
                continue;
            }
            if (row >= mapRows)
                return;
            int drawX = -5 * tileW;
            for (int col = startCol - 5; col < startCol + viewColsPlus + 5; col++)
            {
                if (col < 0)
                {
                    drawX += tileW;
                    continue;
                }
                if (col >= mapCols)
                    break;
                // Actors draw themselves given the camera centre and are left out while mapDrawing
                // is set, so the battle snapshot shows no actors.
                if (objectLayer[row][col] < -1 && objectLayer[row][col] != -128 && screen != 8 && objectLayer[row][col] <= -1 && mapDrawing == 0)
                    actors[-objectLayer[row][col] - 2].draw(g, cx, cy);
                // Sprites are drawn centred in their cell.
                if (objectLayer[row][col] > -1)
                    drawTileSprite(g, tileImages, drawX - offsetX + (tileW >>> 1), drawY - offsetY + (tileH >>> 1), objectLayer[row][col], 0, spriteFrames);
                drawX += tileW;
            }

            drawY += tileH;
        }

    }

    /**
     * Draws one frame of a map sprite by placing each piece centred on (x, y) plus its offset.
     */
    private static void drawTileSprite(Graphics g, Image imgs[], int x, int y, int spriteIndex, int frame, short sprites[][][])
    {
        // Frames hold triples of (image index, dx, dy), so a frame of 9 shorts draws 3 pieces.
        int imgNum = sprites[spriteIndex][frame].length / 3;
        for (int i = 0; i < imgNum; i++)
            g.drawImage(imgs[sprites[spriteIndex][frame][i * 3]], x + sprites[spriteIndex][frame][i * 3 + 1] - imageInfo[sprites[spriteIndex][frame][i * 3]][3] / 2, y + sprites[spriteIndex][frame][i * 3 + 2] - imageInfo[sprites[spriteIndex][frame][i * 3]][4] / 2, 0);

    }

    /**
     * Draws one animation frame like drawTileSprite, but pieces whose source id is a special image
     * are cut from specialImages at draw time with their transform.
     */
    public static void drawAnimFrame(Graphics g, Image imgs[], int x, int y, int kind, int row, int frame, short animFrame[][][][])
    {
        int imgNum = animFrame[kind][row][frame].length / 3;
        for (int i = 0; i < imgNum; i++)
        {
            int imgIndex = animFrame[kind][row][frame][i * 3];
            int offx = animFrame[kind][row][frame][i * 3 + 1];
            int offy = animFrame[kind][row][frame][i * 3 + 2];
            int special;
            // The search finds the piece's source id in specialImageIds; if it reaches the end,
            // the piece is an ordinary pre-cut tile image.
            for (special = 0; special < specialImageIds.length && imageInfo[imgIndex][0] != specialImageIds[special]; special++);
            if (special == specialImageIds.length)
            {
                g.drawImage(imgs[imgIndex], x + offx - imageInfo[imgIndex][3] / 2, y + offy - imageInfo[imgIndex][4] / 2, 0);
            } else
            {
                // Special pieces are cut using the region and transform from imageInfo, and
                // centred the same way as ordinary pieces.
                drawImageTransformed(g, specialImages[special], imageInfo[imgIndex][1], imageInfo[imgIndex][2], imageInfo[imgIndex][3], imageInfo[imgIndex][4], x + offx - imageInfo[imgIndex][3] / 2, y + offy - imageInfo[imgIndex][4] / 2, 0, imageInfo[imgIndex][5]);
            }
        }

    }

    /**
     * Copies region (bx, by, bw, bh) of image to (x, y) by clipping to the destination and
     * drawing the whole image shifted. transform 0 means no transform, 1 to 3 rotate by 90, 180
     * and 270 degrees through DirectGraphics, 4 flips horizontally and 5 flips vertically.
     * Rotations move the source corner: at 180 degrees, with width 64, bx 8 and bw 16, the x used
     * is 40. The clip is reset afterwards, so callers cannot rely on an earlier clip.
     */
    private static void drawImageTransformed(Graphics g, Image image, int bx, int by, int bw, int bh, int x, int y, int anchor, int transform)
    {
        if (transform == 0)
        {
            g.setClip(x, y, bw, bh);
            g.drawImage(image, x - bx, y - by, anchor);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        if (transform == 1)
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x, y, bw, bh);
            // The rotated source region's top-left corner is at (by, width - bx - bw), so with
            // width 64, bx 8 and bw 16 the image is shifted 40 pixels up.
            dg.drawImage(image, x - by, y - (image.getWidth() - bx - bw), anchor, 90);
            g.setClip(0, 0, 128, 128);
            return;
        }
        if (transform == 2)
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x, y, bw, bh);
            dg.drawImage(image, x - (image.getWidth() - bx - bw), y - (image.getHeight() - by - bh), anchor, 180);
            g.setClip(0, 0, 128, 128);
            return;
        }
        if (transform == 3)
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x, y, bw, bh);
            dg.drawImage(image, x - (image.getHeight() - by - bh), y - bx, anchor, 270);
            g.setClip(0, 0, 128, 128);
            return;
        }
        if (transform == 4)
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x, y, bw, bh);
            dg.drawImage(image, x - (image.getWidth() - bx - bw), y - by, anchor, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, 128, 128);
            return;
        }
        if (transform == 5)
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(x, y, bw, bh);
            dg.drawImage(image, x - bx, y - (image.getHeight() - by - bh), anchor, DirectGraphics.FLIP_VERTICAL);
            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Reads the chapter's section of /e.map and builds the level's images. The read order must
     * match the section order in the file.
     */
    private static void loadMapData()
    {
        clearMapBuffers();
        try
        {
            InputStream input = "".getClass().getResourceAsStream("/e.map");
            // levelOffsets gives each chapter's start byte, so chapter 2 begins 9316 bytes in.
            input.skip(levelOffsets[chapter]);
            readImageIds(input);
            readImageInfo(input);
            readSpriteFrames(input);
            readAnimFrames(input);
            readTileKinds(input);
            readTileLayers(input);
            input.close();
            // Images are cut only after imageIds and imageInfo have been read.
            loadImages();
        }
        catch (Exception exception) { }
    }

    /**
     * A one-byte count, then one big-endian short per actor kind.
     */
    private static void readTileKinds(InputStream input)
    {
        try
        {
            // read returns 0 to 255 here, so there are at most 255 kinds.
            tileKinds = new short[input.read()];
            for (int i = 0; i < tileKinds.length; i++)
                tileKinds[i] = readShort(input);

        }
        catch (IOException iOException) { }
    }

    /**
     * Header of four bytes: rows, columns, tile width and tile height. Then one signed byte per
     * cell, first the ground layer and then the object layer, row by row.
     */
    private static void readTileLayers(InputStream input)
    {
        try
        {
            mapRows = input.read();
            int storedRows = mapRows;
            mapCols = input.read();
            tileW = input.read();
            tileH = input.read();
            // chapter 4 repeats its map vertically three times
            if (chapter == 4)
                mapRows *= 3;
            // Both layers share the stretched row count, so actor placement also repeats on the
            // stretched map.
            tileLayer = new byte[mapRows][mapCols];
            objectLayer = new byte[mapRows][mapCols];
            for (int i = 0; i < tileLayer.length; i++)
            {
                // Rows past the stored ones copy row i % storedRows: 10 rows become 30, and row 23
                // copies row 3.
                if (i < storedRows)
                    new DataInputStream(input).readFully(tileLayer[i]);
                else
                for (int k = 0; k < mapCols; k++)
                    tileLayer[i][k] = tileLayer[i % storedRows][k];

            }

            for (int i = 0; i < tileLayer.length; i++)
            {
                // Object rows are read after all ground rows, so the file must hold the layers one
                // after the other.
                if (i < storedRows)
                    new DataInputStream(input).readFully(objectLayer[i]);
                else
                for (int k = 0; k < mapCols; k++)
                    objectLayer[i][k] = objectLayer[i % storedRows][k];

            }

        }
        catch (Exception exception) { }
    }

    /**
     * A one-byte count followed by one byte per source image id.
     */
    private static void readImageIds(InputStream input)
    {
        try
        {
            imageIds = new int[input.read()];
            for (int i = 0; i < imageIds.length; i++)
                imageIds[i] = input.read();

        }
        catch (Exception exception) { }
    }

    /**
     * The count is a short, then six shorts per image in imageInfo order.
     */
    private static void readImageInfo(InputStream input)
    {
        try
        {
            imageInfo = new short[readShort(input)][6];
            for (int i = 0; i < imageInfo.length; i++)
            {
                for (int j = 0; j < 6; j++)
                    imageInfo[i][j] = readShort(input);

            }

        }
        catch (Exception exception) { }
    }

    /**
     * Three levels of one-byte counts: sprites, then frames per sprite, then shorts per frame.
     */
    private static void readSpriteFrames(InputStream input)
    {
        try
        {
            spriteFrames = new short[input.read()][][];
            for (int i = 0; i < spriteFrames.length; i++)
            {
                spriteFrames[i] = new short[input.read()][];
                for (int j = 0; j < spriteFrames[i].length; j++)
                {
                    // Each frame's shorts come right after its count, read as big-endian pairs.
                    spriteFrames[i][j] = new short[input.read()];
                    for (int k = 0; k < spriteFrames[i][j].length; k++)
                        spriteFrames[i][j][k] = readShort(input);

                }

            }

        }
        catch (Exception exception) { }
    }

    /**
     * Four levels of one-byte counts (kind, row, frame, shorts) laid out like the sprite table.
     */
    private static void readAnimFrames(InputStream input)
    {
        try
        {
            animFrames = new short[input.read()][][][];
            for (int i = 0; i < animFrames.length; i++)
            {
                animFrames[i] = new short[input.read()][][];
                for (int j = 0; j < animFrames[i].length; j++)
                {
                    animFrames[i][j] = new short[input.read()][];
                    for (int k = 0; k < animFrames[i][j].length; k++)
                    {
                        animFrames[i][j][k] = new short[input.read()];
                        for (int l = 0; l < animFrames[i][j][k].length; l++)
                            animFrames[i][j][k][l] = readShort(input);

                    }

                }

            }

        }
        catch (Exception exception) { }
    }

    /**
     * Creates an actor for each actor cell in the object layer and rewrites the cell to point at
     * its slot. Slot 0, the player, is left as it is.
     */
    private static void placeObjects()
    {
        // Slots 1 and up are always rebuilt for the new level, so actors from an earlier level are
        // dropped.
        for (int i = 1; i < actors.length; i++)
            actors[i] = null;

        int actorIdx = 1;
        for (int row = 0; row < objectLayer.length; row++)
        {
            for (int col = 0; col < objectLayer[0].length; col++)
            {
                byte cell = objectLayer[row][col];
                // Cells below -1, other than -128, hold -(kind + 2): -5 means kind 3.
                if (cell < -1 && cell != -128)
                {
                    int actorData[] = new int[7];
                    actorData[0] = -cell - 2;
                    actorData[1] = 0;
                    actorData[2] = col * tileW + tileW / 2;
                    actorData[3] = row * tileH + tileH / 2;
                    actorData[4] = 0;
                    actorData[5] = 0;
                    actorData[6] = 0;
                    actors[actorIdx] = new Actor();
                    actors[actorIdx].initFromData(actorData, 1);
                    // The cell then holds -(slot + 2), so the first actor found, in row-major
                    // order, goes to slot 1 and its cell becomes -3.
                    objectLayer[row][col] = (byte)(-actorIdx - 2);
                    actorIdx++;
                }
            }

        }

    }

    /**
     * Frees the battle images and cuts every non-special source image into one pre-rendered image
     * per imageInfo row.
     */
    private static void loadImages()
    {
        battleBackground = null;
        if (specialImages != null)
        {
            for (int i = 0; i < specialImages.length; i++)
            {
                if (specialImages[i] != null)
                    specialImages[i] = null;
            }

        }
        // Indices match imageInfo, so tileLayer and sprite tables can use an imageInfo index
        // directly.
        tileImages = new Image[imageInfo.length];

        for (int i = 0; i < imageIds.length; i++)
        {
            int j;
            // Special sources are skipped here; they stay null and are drawn from specialImages
            // instead.
            for (j = 0; j < specialImageIds.length && specialImageIds[j] != imageIds[i]; j++);
            if (j == specialImageIds.length)
            {
                Image source = loadImage(imageIds[i]);
                for (int k = 0; k < tileImages.length; k++)
                {
                    // For sources 1 and 16, only regions at x 0 are pre-cut.
                    if (imageInfo[k][0] == imageIds[i] && (imageIds[i] != 1 || imageInfo[k][1] == 0) && (imageIds[i] != 16 || imageInfo[k][1] == 0))
                    {
                        short transform;
                        if (imageInfo[k].length == 6)
                            transform = imageInfo[k][5];
                        else
                            transform = 0;
                        short width = imageInfo[k][3];
                        short height = imageInfo[k][4];
                        // Each cut image is created at the region's size and the region is drawn
                        // into it with its transform, so later drawing needs no clipping.
                        tileImages[k] = DirectUtils.createImage(width, height, 0x0ff00000);
                        Graphics g = tileImages[k].getGraphics();
                        drawImageTransformed(g, source, imageInfo[k][1], imageInfo[k][2], width, height, 0, 0, 0, transform);
                    }
                }

            }
        }
    }

    /**
     * Snapshots a 128 x 88 region of the map around the battleCentres tile for the current chapter;
     * chapter 4 tiles image 11 instead. It then frees every tile image and loads only the special
     * ones for the battle.
     */
    private static void loadBattleBackground()
    {
        specialImages = new Image[specialImageIds.length];
        battleBackground = Image.createImage(128, 88);
        Graphics g = battleBackground.getGraphics();
        // Set so drawMap leaves actors out of the backdrop.
        mapDrawing = 1;
        if (chapter != 4)
        {
            // The tile centre is taken at 16 pixels per tile: chapter 1's {4, 8} centres the view
            // on (64, 128).
            drawMap(g, battleCentres[chapter][0] * 16, battleCentres[chapter][1] * 16);
        } else
        {
            for (int i = 0; i < 128; i += 16)
            {
                for (int j = 0; j < 88; j += 16)
                    g.drawImage(tileImages[11], i, j, 0);

            }

        }
        mapDrawing = 0;
        // The tile images are freed to make room for the battle images; leaving the battle through
        // actionType 2 cuts them again.
        for (int i = 0; i < tileImages.length; i++)
        {
            if (tileImages[i] != null)
                tileImages[i] = null;
        }

        tileImages = null;
        System.gc();
        // Only the special images the level uses are loaded; the others stay null.
        for (int i = 0; i < imageIds.length; i++)
        {
            for (int j = 0; j < specialImageIds.length; j++)
            {
                if (imageIds[i] != specialImageIds[j])
                    continue;
                specialImages[j] = loadImage(imageIds[i]);
                break;
            }

        }

    }

    /**
     * Reads resource id from /1.txt and decodes it into an image.
     */
    private static Image loadImage(int id)
    {
        InputStream input = "/1.txt".getClass().getResourceAsStream("/1.txt");
        // The range is inclusive: id 17 covers bytes 13887 to 15187, 1301 bytes.
        byte b[] = new byte[resourceRanges[id][1] - resourceRanges[id][0] + 1];
        try
        {
            input.skip(resourceRanges[id][0]);
            new DataInputStream(input).readFully(b);
            input.close();
        }
        catch (Exception exception) { }
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Reads a big-endian short from two bytes: 0x01 then 0x2c gives 300.
     */
    private static short readShort(InputStream input)
    {
        try
        {
            // The first byte is the high one; the cast keeps the low 16 bits, so values above
            // 0x7fff become negative.
            return (short)(input.read() << 8 | input.read());
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

}
