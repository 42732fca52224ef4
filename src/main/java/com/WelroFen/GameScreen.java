/*
 * Runs the game's screen. A game thread steps a state machine every 50 ms and then repaints, while
 * the key and pointer callbacks store input in pending fields that the thread latches at the start
 * of each step. updateGame and render both switch on the static state; enterState sets up each
 * state's labels, sounds, command queue and touch regions. State 0 reads the resource map, and
 * state 14 then loads packs, text and fonts one script step per frame before the splash states
 * begin. Images are decoded into frame slots, with paletted data rebuilt as an in-memory PNG, and
 * bitmap fonts draw their glyphs as frames of those slots. Menus, five media player slots, touch
 * buttons, high scores and record-store saves are kept mostly in static fields reached through the
 * single instance.
 */
package com.WelroFen;

import gfx.Graphics;
import gfx.Image;
import gfx.Font;
import media.Manager;
import media.Player;
import media.PlayerListener;
import storage.RecordEnumeration;
import storage.RecordStore;
import view.SpriteBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * One instance is created and stored in instance. Static helpers such as clearInputState and
 * checkKeyFlag go through it, so they need the constructor to have run first.
 */
public class GameScreen extends SpriteBase implements PlayerListener, Runnable
{
    /**
     * Text entries loaded by loadTextData, indexed by string id. Each holds the raw entry bytes
     * that readString and wrapLines decode; entries of type 0 stay null.
     */
    public static byte[][] dataBlocks;
    public static long timerBase;
    /**
     * Wall-clock time at which run switches vibration off; 0 means no timed vibration is pending.
     */
    public static long vibrateUntil;
    /**
     * Current screen state read by updateGame, render and setupTouchRegions. Bit 0x10000000 marks
     * states that setState hands to a separate thread, which calls onExit.
     */
    public static int state;
    public static int prevState;
    /**
     * Keys pressed during the last 50 ms step, copied from newKeyPresses by run; each press is
     * visible for one step only.
     */
    public static int pressedKeys;
    /**
     * Keys held in the current step: newKeyHolds plus this step's presses, so a tap that is
     * released before the step still reads as held once.
     */
    public static int heldKeys;
    public static boolean pointerPressed;
    public static boolean pointerHeld;
    public static int pointerX;
    public static int pointerY;
    /**
     * Up to 16 touch regions of five ints each: left, top, right and bottom (all inclusive), then
     * the key mask sent on touch. A key of 0 marks the region free.
     */
    public static int[] touchRegions;
    /**
     * Bit i is set when region i was touched during the last step; regionsHeld is the held
     * counterpart that drawEffects uses.
     */
    public static long regionsPressed;
    public static int canvasWidth;
    public static int screenHeight;
    public static int screenWidth;
    public static int leftPanelImage;
    public static int menuFontAlt;
    public static int textFont;
    public static int textFontAlt;
    public static int rowHeight;
    public static int colWidth;
    public static boolean vibrationEnabled;
    /**
     * Media id that resumeMusic plays, together with soundVolume and soundLoops. It is -1 after
     * stopSound or cancelMusic, and playSound then plays nothing.
     */
    public static int soundId;
    public static int soundVolume;
    public static int soundLoops;
    public static boolean introShown;
    public static boolean exitRequested;
    public static byte musicLevel;
    public static byte lastSlot;
    public static boolean paused;
    public static int totalScore;
    public static long regionsHeld;
    /**
     * setState clears every bit, so a matched key sequence stays reported until the next state
     * change.
     */
    public static int cheatFlags;
    public static String[] labels;
    public static String topLabel;
    public static String bottomLabel;
    public static Thread gameThread;
    /**
     * Start of the current 50 ms step window. run moves it forward by 50 for each step, or resets
     * it to the current time after falling behind.
     */
    public static long frameStart;
    /**
     * Time up to which run has accounted for elapsed milliseconds.
     */
    public static long lastFrameTime;
    public static int pendingKeys;
    /**
     * Presses collected by the input callbacks since the last step; run moves them to pressedKeys
     * and then clears them.
     */
    public static int newKeyPresses;
    /**
     * Keys currently held as reported by the callbacks. A release clears its bits, but run does
     * not clear this field.
     */
    public static int newKeyHolds;
    public static boolean newPointerPress;
    public static boolean newPointerHold;
    public static long newRegionPresses;
    public static long newRegionHolds;
    /**
     * The newest digit sits in the low four bits and the int holds eight digits, so older presses
     * shift out; setState resets it to 0.
     */
    public static int keyHistory;
    /**
     * Pairs of (mask, sequence), built on the first key press. An unused pair holds sequence -1
     * and keeps mask 0, so it can never match.
     */
    public static int[] cheatCodes;
    public static String prefix;
    public static String suffix;
    public static HttpFetcher mediaHandler;
    public static GameScreen instance;
    public static int canvasHeight;
    public static int scoreIndex;
    public static int nameOffset;
    public static int selectedFlag;
    public static int mode;
    /**
     * Four ints per touch region: the image slot shown normally, the image slot shown while held,
     * and the draw x and y. A slot value of 0 means no image.
     */
    public static int[] spriteEffects;
    public static String loadingText;
    public static boolean needsRelayout;
    public static long randomSeed;
    public static int pendingCount;
    public static int pendingDelay;
    /**
     * Nine bytes per resource id: the pack index entry (or -1 for a standalone file), then the
     * big-endian offset within the pack and the size.
     */
    public static byte[] resHeader;
    /**
     * Nine bytes per pack entry: the pack number (or -1), then the big-endian file offset of the
     * entry and its size.
     */
    public static byte[] resIndex;
    /**
     * Loaded pack files, indexed by pack number; null until loadResourcePack reads one.
     */
    public static byte[][] resCache;
    /**
     * Per-pack load count, raised by loadResourcePack and lowered by releaseResourcePack.
     */
    public static byte[] resRefCount;
    public static byte[][] resRaw;
    public static String[] resNames;
    public static byte[] languageCode;
    /**
     * Pairs of platform key code and key mask, read from the resource map; findMapped searches it
     * linearly.
     */
    public static int[] idMap;
    public static Class ownerClass;
    public static int[] crcTable;
    /**
     * Maps a sprite transform index 0-7 to the orientation value passed to drawRegion; built on
     * first use in drawFrame.
     */
    public static short[] frameOrder;
    /**
     * Four font slots. A non-null entry uses a platform Font; otherwise glyphData and glyphMetric
     * describe a bitmap font.
     */
    public static Font[] glyphSets = new Font[4];
    /**
     * Colour set on the Graphics before drawing text with a platform font slot.
     */
    public static int[] glyphBase = new int[4];
    /**
     * Image slot that holds the glyph frames of each bitmap font slot.
     */
    public static int[] glyphMetric = new int[4];
    /**
     * Glyph table per font slot: [0] is the glyph count, [1] holds the space width in its low byte
     * and a signed extra advance in its high byte, and then comes one char code per glyph, whose
     * position is its frame number.
     */
    public static short[][] glyphData = new short[4][];
    /**
     * Font slot used by drawText and getFontHeight, set by drawGlyphSet; -1 until one is selected.
     */
    public static int currentFontSlot = -1;
    /**
     * Bit 0x1 means paused, and run skips updates while it is set. It starts set, so nothing runs
     * before resumeGame clears it.
     */
    public static int frameFlags = 1;
    public static int currentKey = -1;
    public static boolean soundEnabled = true;
    /**
     * Four chars per high-score entry for 65 entries, parallel to highScores.
     */
    public static char[] highScoreNames = new char[260];
    /**
     * Thirteen slots of five scores each, highest first; isHighScore and addHighScore work on one
     * slot at a time.
     */
    public static int[] highScores = new int[65];
    /**
     * A 32 by 32 pixel block (1024 ints) that render tiles over the splash image. updateGame and
     * advanceScript refill it through GameUtil.fillPixels while the splash fades.
     */
    public static int[] fadeTable = new int[1024];
    public static boolean cacheEnabled = true;
    public GameApp loader;
    public Image backgroundImage;
    public long stateStartTime;
    public int pendingState;
    public String statusText;
    /**
     * The open menu, one element of menuTable. [0] is the item count and [1] the link back to the
     * parent as menu id << 16 | index. Items start at offset 3, and the low byte of each item's
     * first int is the item's length in ints.
     */
    public int[] currentMenu;
    public int currentMenuId;
    public int selectedIndex;
    /**
     * Menus read from the resource map; insertMenuItem and removeMenuItem replace an entry with a
     * resized copy.
     */
    public int[][] menuTable;
    public String storeName = "BRRS";
    /**
     * Buffers for the record stores named storeName plus an index; loadBytesIntoSlot and
     * loadRecord use index slot + 1.
     */
    public byte[][] recordBuffers = new byte[4][];
    /**
     * Two ints per image slot, the resource id and the palette id; loadImage uses this pair as the
     * key to reuse a loaded slot.
     */
    public int[] frameResources = new int[128];
    /**
     * Two ints per image slot: the full image width and height.
     */
    public int[] frameSizes = new int[128];
    /**
     * Decoded images per slot: one sheet, or one image per frame when frameIsSplit is set. A null
     * entry marks the slot free.
     */
    public Image[][] frames = new Image[64][];
    /**
     * Optional layout per slot: columns and rows as shorts, then eight bytes per frame holding x,
     * y, width and height.
     */
    public byte[][] frameLayouts = new byte[64][];
    /**
     * True when each frame of the slot was cut into its own Image, which changes the source that
     * drawFrame draws from.
     */
    public boolean[] frameIsSplit = new boolean[64];
    public int defaultDuration = 100;
    public int[] magicNumbers = {589381965, -1, 1297377380, -1, 1380533830, -1, 1667327590, -1, 1447118704, -1, 1296911684, -1};
    public String[] mimeTypes = {"audio/amr", "audio/midi", "audio/x-wav", "audio/x-caf", "audio/x-vag", "application/vnd.smaf", "audio/mpeg"};
    public byte[][] streamBuffers = new byte[5][];
    public InputStream[] inputStreams = null;
    /**
     * Media id per player slot; -1 after releaseById.
     */
    public int[] mediaIds = new int[5];
    public Player[] players = new Player[5];
    /**
     * Remaining plays per player slot, with -1 for endless looping; playerUpdate releases the
     * player when the count runs out.
     */
    public int[] playCounts = new int[5];
    /**
     * Priority per slot, compared by playSound and openPlayer when choosing which player to stop.
     */
    public int[] playPriorities = new int[5];
    public final int frameLimit;
    /**
     * Index of the next loading step run by advanceScript during state 14; -1 marks a failed
     * CommandQueue load.
     */
    public int scriptStep;
    /**
     * Set by the key with code -5. checkKeyFlag(1048576) then reports one press and clears this
     * flag.
     */
    public boolean keyGuardA;
    public boolean keyGuardB;
    /**
     * Set by key code -6; the splash states go to exit state 7 when it is set.
     */
    public boolean exitKeyPressed;
    public boolean resetFlag;
    /**
     * drawSoftkeys reads this flag and the flags below to decide which touch buttons to add.
     */
    public boolean softkeysVisible;
    public boolean extraButtonVisible;
    public boolean hintVisible;
    public boolean bottomBarVisible;
    public boolean topBarVisible;
    public boolean fullscreenMode;
    public boolean skipFlag;
    public boolean controlsEnabled;
    public boolean cutsceneActive;

    /**
     * Requests full-screen mode and publishes this object as instance. The button flags set here
     * are the values that drawSoftkeys first sees.
     */
    public GameScreen() {
        super(false);
        frameLimit = 100;
        scriptStep = 0;
        keyGuardA = false;
        keyGuardB = false;
        exitKeyPressed = false;
        resetFlag = false;
        softkeysVisible = true;
        extraButtonVisible = true;
        hintVisible = false;
        bottomBarVisible = false;
        topBarVisible = false;
        fullscreenMode = false;
        skipFlag = false;
        controlsEnabled = true;
        setFullScreenMode(true);
        instance = this;
    }

    /**
     * True for states 3, 5 and 13, and for gameplay state 6 while GameLoop is in mode 3, 4 or 5.
     * updateGame restarts music in these states after the screen is shown again.
     */
    public static boolean isBusyState() {
        return state == 3 || state == 13 || state == 5
                || state == 6 && (GameLoop.getMode() == 5 || GameLoop.getMode() == 4 || GameLoop.getMode() == 3);
    }

    /**
     * Treats player state values 300 and 400 as active. playSound and openPlayer count only such
     * players when they limit how many sounds are active.
     */
    public static boolean isPlayerActive(int playerState) {
        return playerState == 300 || playerState == 400;
    }

    public static void setMode(int mode) {
        GameScreen.mode = mode;
    }

    /**
     * Reports whether a key mask was pressed this step. For mask 0x100000, a pending keyGuardA
     * press from key -5 also counts; consuming it clears all input, so that press is seen only
     * once.
     */
    public static boolean checkKeyFlag(int flag) {
        boolean result;
        if (flag == 1048576 && getInstance().keyGuardA) {
            clearInputState();
            getInstance().keyGuardA = false;
            result = true;
        } else {
            result = (pressedKeys & flag) != 0;
        }
        return result;
    }

    public static boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Tests bit cheat of cheatFlags. For cheat 2 a set bit is also cleared, so that cheat reports
     * a match only once.
     */
    public static boolean checkAndClearFlag(int cheat) {
        boolean result;
        if (cheat == 2 && (cheatFlags & 1 << cheat) == 1 << cheat) {
            cheatFlags &= ~(1 << cheat);
            result = true;
        } else {
            result = (cheatFlags & 1 << cheat) == 1 << cheat;
        }
        return result;
    }

    /**
     * Converts an integer to the 10-bit fixed-point form used by the other fixed-point helpers: 3
     * becomes 3072.
     */
    public static int toFixed10(int value) {
        return value << 10;
    }

    /**
     * Writes value as four big-endian bytes and returns the offset after them, so calls can nest
     * to write consecutive fields.
     */
    public static int writeBigEndianInt(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value >> 24);
        buf[offset++] = (byte) (value >> 16);
        buf[offset++] = (byte) (value >> 8);
        buf[offset++] = (byte) value;
        return offset;
    }

    // Adler-32 over the stored deflate blocks, skipping the 5-byte block headers.
    public static int adler32(byte[] data, int end, int length, int blockSize) {
        int s1 = 1;
        int blockLeft = blockSize;
        int s2 = 0;
        for (int pos = end - length; pos < end; pos++) {
            s1 = (s1 + (data[pos] & 0xff)) % 65521;
            s2 = (s2 + s1) % 65521;
            // After each full run of blockSize data bytes, the loop steps over the five header
            // bytes of the next stored block. The caller starts the range just after the first
            // header.
            if (--blockLeft == 0) {
                pos += 5;
                blockLeft = blockSize;
            }
        }
        // Packs s2 into the high 16 bits and s1 into the low 16. Both sums stay below 65521, so
        // the shift cannot spill.
        return (s2 << 16) + s1;
    }

    /**
     * Multiplies two 10-bit fixed-point values in 64 bits and shifts back. The arithmetic shift
     * rounds toward negative infinity, so -1 times 1 gives -1.
     */
    public static long mulFixed(int a, int b) {
        return (long) a * b >> 10;
    }

    /**
     * Draws img onto a new blank image of the same size, at 0,0 with anchor 20, and returns that
     * copy; encodeImage uses it for fully opaque palettes.
     */
    public static Image copyImage(Image img) {
        Image destImage = Image.createImage(img.getWidth(), img.getHeight());
        destImage.getGraphics().drawImage(img, 0, 0, 20);
        return destImage;
    }

    /**
     * Replaces the first occurrence only. When the match ends the string no tail is appended, so
     * replaceFirst("ab-", "-", "+") gives "ab+"; a missing pattern returns source unchanged.
     */
    public static String replaceFirst(String source, String pattern, String newValue) {
        int index = source.indexOf(pattern);
        String result;
        if (index == -1) {
            result = source;
        } else {
            String head = source.substring(0, index) + newValue;
            result = index != source.length() - pattern.length() ? head + source.substring(index + pattern.length()) : head;
        }
        return result;
    }

    /**
     * Returns each static field to its declared starting value and recreates the font, score and
     * fadeTable arrays; instance fields are left alone. A static field added to the class needs a
     * line here too. instance becomes null, so getInstance returns null until a new screen is
     * built.
     */
    public static void resetStatics() {
        canvasWidth = 0;
        canvasHeight = 0;
        randomSeed = 0L;
        pendingCount = 0;
        pendingDelay = 0;
        resHeader = null;
        resIndex = null;
        resCache = null;
        resRefCount = null;
        resRaw = null;
        resNames = null;
        languageCode = null;
        idMap = null;
        ownerClass = null;
        crcTable = null;
        frameOrder = null;
        glyphSets = new Font[4];
        glyphBase = new int[4];
        glyphMetric = new int[4];
        glyphData = new short[4][];
        currentFontSlot = -1;
        dataBlocks = null;
        timerBase = 0L;
        vibrateUntil = 0L;
        state = 0;
        prevState = 0;
        pressedKeys = 0;
        heldKeys = 0;
        pointerPressed = false;
        pointerHeld = false;
        pointerX = 0;
        pointerY = 0;
        touchRegions = null;
        regionsPressed = 0L;
        regionsHeld = 0L;
        cheatFlags = 0;
        frameFlags = 1;
        labels = null;
        topLabel = null;
        bottomLabel = null;
        gameThread = null;
        frameStart = 0L;
        lastFrameTime = 0L;
        pendingKeys = 0;
        newKeyPresses = 0;
        newKeyHolds = 0;
        newPointerPress = false;
        newPointerHold = false;
        newRegionPresses = 0L;
        newRegionHolds = 0L;
        keyHistory = 0;
        cheatCodes = null;
        prefix = null;
        suffix = null;
        mediaHandler = null;
        instance = null;
        currentKey = -1;
        screenHeight = 0;
        screenWidth = 0;
        leftPanelImage = 0;
        menuFontAlt = 0;
        textFont = 0;
        textFontAlt = 0;
        rowHeight = 0;
        colWidth = 0;
        soundEnabled = true;
        vibrationEnabled = false;
        soundId = 0;
        soundVolume = 0;
        soundLoops = 0;
        introShown = false;
        exitRequested = false;
        musicLevel = 0;
        lastSlot = 0;
        paused = false;
        highScoreNames = new char[260];
        highScores = new int[65];
        totalScore = 0;
        scoreIndex = 0;
        nameOffset = 0;
        selectedFlag = 0;
        mode = 0;
        spriteEffects = null;
        fadeTable = new int[1024];
        loadingText = null;
        needsRelayout = false;
        cacheEnabled = true;
    }

    public static void setRandomSeed(long seed) {
        randomSeed = seed;
    }

    /**
     * Seeds nextRandom from the current time; updateGame also reseeds when the loading script
     * finishes.
     */
    public static void prepareRandom() {
        setRandomSeed(System.currentTimeMillis());
    }

    /**
     * Converts 10-bit fixed point to an int by dropping the fraction toward zero: 1536 gives 1 and
     * -1536 gives -1.
     */
    public static int fixedToIntFloor(int value) {
        return value < 0 ? -(-value >> 10) : value >> 10;
    }

    /**
     * Multiplies the magnitudes and restores the sign, so the result truncates toward zero instead
     * of rounding down: -1 times 1 gives 0, where mulFixed gives -1.
     */
    public static int mulFixedInt(int a, int b) {
        return a < 0 ? b < 0 ? mulFixedInt(-a, -b) : -mulFixedInt(-a, b) : b < 0 ? -mulFixedInt(a, -b) : (int) mulFixed(a, b);
    }

    /**
     * Computes CRC-32 over the length bytes that end at end, building the table on first use. The
     * all-ones start and the final inversion match the CRC used in PNG chunks.
     */
    public static int crc32(byte[] data, int end, int length) {
        if (crcTable == null) {
            initCrcTable();
        }
        int crc = -1;
        for (int pos = end - length; pos < end; pos++) {
            crc = crc >>> 8 ^ crcTable[(data[pos] ^ crc) & 0xff];
        }
        return ~crc;
    }

    /**
     * Returns a sign-extended short, so bytes 0xff 0xfe read as -2; callers that need an unsigned
     * value must mask it.
     */
    public static short readBigEndianShort(byte[] buf, int offset) {
        return (short) ((buf[offset] & 0xff) << 8 | buf[offset + 1] & 0xff);
    }

    /**
     * Rounds 10-bit fixed point to the nearest int, with halves going away from zero: 512 gives 1
     * and -512 gives -1.
     */
    public static int fixedToIntRound(int value) {
        return value < 0 ? -(-value + 512 >> 10) : value + 512 >> 10;
    }

    /**
     * Reads four bytes as a big-endian int; the counterpart of writeBigEndianInt.
     */
    public static int readBigEndianInt(byte[] buf, int offset) {
        return (buf[offset] & 0xff) << 24 | (buf[offset + 1] & 0xff) << 16 | (buf[offset + 2] & 0xff) << 8 | buf[offset + 3] & 0xff;
    }

    /**
     * Turns every U+00AC and U+00A0 into a plain space. wrapLines treats both as spaces that never
     * break a line and calls this once the lines are cut.
     */
    public static String replaceSpecialSpaces(String text) {
        String result;
        for (result = text; result.indexOf(172) != -1; result = replaceFirst(result, "\u00ac", " ")) {}
        for (; result.indexOf(160) != -1; result = replaceFirst(result, "\u00a0", " ")) {}
        return result;
    }

    /**
     * Fixed-point sine with 1024 as 1.0. The angle is brought into one period of 6434 centred on
     * zero, and the outer ranges are folded onto cosFixed or a mirrored sinFixed, so only angles
     * within about 804 of zero are computed directly.
     */
    public static int sinFixed(int angle) {
        for (; angle > 3217; angle -= 6434) {}
        for (; angle < -3217; angle += 6434) {}
        int result;
        if (angle > 2412) {
            result = sinFixed(3217 - angle);
        } else if (angle > 804) {
            result = cosFixed(angle - 1608);
        } else if (angle < -2412) {
            angle += 3217;
            result = -sinFixed(angle);
        } else if (angle < -804) {
            angle += 1608;
            result = -cosFixed(angle);
        } else {
            // The first three terms of the sine series in fixed point: cube is x cubed over 6, and
            // the next term is x to the fifth over 120. Within ±804 these products stay inside int
            // range; 804 cubed is about 5.2e8.
            int cube = angle * angle * angle / 3 >> 21;
            result = (angle * (cube * angle) / 5 >> 22) + (0 + angle - cube);
        }
        return result;
    }

    /**
     * Fixed-point cosine, folded the same way as sinFixed. Each fold lands within about ±804, so
     * the mutual recursion ends after one more call.
     */
    public static int cosFixed(int angle) {
        for (; angle > 3217; angle -= 6434) {}
        for (; angle < -3217; angle += 6434) {}
        int result;
        if (angle > 2412) {
            result = -cosFixed(3217 - angle);
        } else if (angle > 804) {
            result = sinFixed(1608 - angle);
        } else if (angle < -2412) {
            angle += 3217;
            result = -cosFixed(angle);
        } else if (angle < -804) {
            angle += 1608;
            result = sinFixed(angle);
        } else {
            // square is x squared over 2, and the added term is x to the fourth over 24, giving 1
            // - x^2/2 + x^4/24 scaled by 1024.
            int square = angle * angle >> 11;
            result = (angle * (square * angle) / 3 >> 22) + (1024 - square);
        }
        return result;
    }

    /**
     * Fills the 256-entry lookup table for the reflected CRC-32 polynomial 0xedb88320, one entry
     * per byte value.
     */
    public static void initCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ 0xedb88320;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[i] = value;
        }
    }

    /**
     * A 48-bit linear congruential step. Its top 31 bits form a non-negative result, which is
     * reduced modulo bound; bound 0 returns 0 instead of dividing by zero.
     */
    public static int nextRandom(int bound) {
        int result = (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 17);
        return bound == 0 ? 0 : result % bound;
    }

    /**
     * Builds a text file name from the two-byte language code, stopping at the first zero byte, so
     * the name has one or two characters. languageCode holds two bytes, so only index 0 stays
     * inside it.
     */
    public static String getTextFileName(int index) {
        int length = 0;
        int start = index * 2;
        for (; length < 2 && languageCode[start + length] != 0; length++) {}
        return new String(languageCode, start, length);
    }

    public static int getMode() {
        return mode;
    }

    public static GameScreen getInstance() {
        return instance;
    }

    /**
     * Forgets the current key and clears all latched and pending input through the instance.
     */
    public static void clearInputState() {
        currentKey = -1;
        instance.resetInputState();
    }

    /**
     * Turning sound on restarts the stored music, unless gameplay is in GameLoop mode 1; turning
     * it off stops all players.
     */
    public static void toggleSoundEnabled() {
        soundEnabled = !soundEnabled;
        if (soundEnabled && (state != 6 || GameLoop.getMode() != 1)) {
            getInstance().resumeMusic();
        } else {
            getInstance().stopMusic();
        }
    }

    public static void toggleVibration() {
        vibrationEnabled = !vibrationEnabled;
    }

    /**
     * Adds the touch buttons for the current screen. The first matching case wins: state 8, then
     * topBarVisible, then fullscreenMode, then bottomBarVisible. Otherwise the gameplay pad, hint,
     * extra and corner buttons are added. Their images are drawn later by drawEffects.
     */
    public void drawSoftkeys() {
        if (getState() == 8) {
            addKeyRegion(screenWidth - 100, screenHeight - rowHeight - 20, 100, rowHeight + 20, 33554432);
            // In state 8, everything above the bottom row acts as key 0x100000 and the
            // bottom-right corner as key 0x2000000.
            addKeyRegion(0, 0, screenWidth, canvasHeight - rowHeight - 20, 1048576);
        } else if (topBarVisible) {
            addKeyRegion(2, screenHeight - rowHeight * 2, 100, rowHeight * 2, 16777216);
            addKeyRegion(screenWidth - 100, screenHeight - rowHeight * 2, 100, rowHeight * 2, 33554432);
        } else if (fullscreenMode) {
            addKeyRegion(0, 0, screenWidth, canvasHeight, 1048576);
        } else if (bottomBarVisible) {
            addKeyRegion(2, screenHeight - rowHeight * 2, 100, rowHeight * 2, 16777216);
            addKeyRegion(screenWidth - 100, screenHeight - rowHeight * 2, 100, rowHeight * 2, 33554432);
            // Buttons with images come from addTouchRegionWithIdsAndOffsets, which widens each one
            // 10 pixels to the left of x.
            addTouchRegionWithIdsAndOffsets(screenWidth - 50 - 20, 0, 20 + 50, 20 + 50, 33554432, 14, 15);
        } else {
            // With the extra button shown, the hint button is suppressed, since both use the same
            // rectangle above the bottom row.
            if (extraButtonVisible) {
                hintVisible = false;
            }
            addKeyRegion((screenWidth - 50) / 2, screenHeight - rowHeight * 2, 55, rowHeight * 2, 16777216);
            if (softkeysVisible) {
                if (GameLoop.getMode() != 4) {
                    // Pad buttons sit in two rows of 50-pixel cells above the label row. With
                    // screenHeight 320 and rowHeight 20, the upper row starts at y 205 and the
                    // lower at y 260. The upper row's left and right cells (masks 2 and 8) are
                    // left out in GameLoop mode 4.
                    addTouchRegionLinked(0, screenHeight - rowHeight - 50 * 2 + 5, 50, 50 + 5, 2, 16, 17, false);
                    addTouchRegionLinked(50 * 2 + 10, screenHeight - rowHeight - 50 * 2 + 5, 50, 50 + 5, 8, 18, 19, false);
                }
                addTouchRegionLinked(50 * 1, screenHeight - rowHeight - 50 * 2 + 5, 50 + 10, 50 + 5, 4, 10, 11, false);
                addTouchRegionLinked(50 * 1, screenHeight - rowHeight - 50 + 10, 50 + 5, 50 + 10, 256, 12, 13, false);
                addTouchRegionLinked(-10, screenHeight - rowHeight - 50 + 10, 50, 50 + 10, 16, 6, 7, false);
                addTouchRegionLinked(50 * 2 + 5, screenHeight - rowHeight - 50 + 10, 50 + 10, 50 + 10, 64, 8, 9, false);
            }
            // The hint button needs hintVisible and an active player whose layer is neither 4 nor
            // 9.
            if (Level.getPlayers() != null && Level.getActivePlayer() != null && Level.getActivePlayer().getLayer() != 4 && Level.getActivePlayer().getLayer() != 9 && hintVisible) {
                addTouchRegionWithIdsAndOffsets(screenWidth - 50 - 20, screenHeight - rowHeight - 100 - 20, 20 + 50, 20 + 50, 1048576, 2, 3);
            }
            if (extraButtonVisible) {
                addTouchRegionWithIdsAndOffsets(screenWidth - 50 - 20, screenHeight - rowHeight - 100 - 20, 20 + 50, 20 + 50, 1048576, 4, 5);
            }
            // The top-right corner button is left out in GameLoop modes 3 and 4, and while menu 6
            // is open.
            if (GameLoop.getMode() != 4 && GameLoop.getMode() != 3 && currentMenuId != 6) {
                addTouchRegionWithIdsAndOffsets(screenWidth - 50 - 20, 0, 20 + 50, 20 + 50, 33554432, 14, 15);
            }
        }
    }

    /**
     * Stops every slot that is loaded with the given media id.
     */
    public void stopPlayerById(int id) {
        for (int i = 0; i < 5; i++) {
            if (players[i] != null && mediaIds[i] == id) {
                stopPlayer(i);
            }
        }
    }

    /**
     * Zeroes the play count and ignores stop failures, then closes the player and frees the slot.
     */
    public void stopPlayer(int slot) {
        if (players[slot] != null) {
            try {
                playCounts[slot] = 0;
                players[slot].stop();
            } catch (Exception e) {
            }
            releasePlayer(slot);
        }
    }

    @Override
    public void onShow() {
        // Called when the canvas becomes visible. It resumes the game thread and sets
        // needsRelayout, so the next update runs its after-show handling.
        resumeGame();
        needsRelayout = true;
    }

    /**
     * Closes and forgets the player in a slot. mediaIds keeps its value, but findPlayerSlot
     * matches ids only for open players.
     */
    public void releasePlayer(int slot) {
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    @Override
    public void onHide() {
        // Pausing also ends the game thread loop. The GameUtil timer started here is stopped by
        // updateGame after the next show, outside gameplay.
        pauseGame();
        GameUtil.startTimer();
    }

    /**
     * Creates a player for resource /ur plus the slot's media id when the slot is empty. A player
     * that is not already active is prefetched only if no other player is active, or after
     * stopping the active one with the lowest priority; otherwise it is closed again. Creation and
     * prefetch errors are swallowed.
     */
    public void openPlayer(int slot) {
        if (players[slot] == null) {
            if (0 == -1) {
                int lastFormat = mimeTypes.length - 1;
            }
            try {
                players[slot] = Manager.createPlayer("/ur" + mediaIds[slot]);
                players[slot].addPlayerListener(this);
                if (!isPlayerActive(players[slot].getState())) {
                    int activeCount = 0;
                    int lowestSlot = -1;
                    int lowestPriority = Integer.MAX_VALUE;
                    for (int i = 0; i < 5; i++) {
                        if (players[i] != null && isPlayerActive(players[i].getState())) {
                            activeCount++;
                            if (lowestPriority > playPriorities[i]) {
                                lowestPriority = playPriorities[i];
                                lowestSlot = i;
                            }
                        }
                    }
                    boolean canPrefetch;
                    if (activeCount < 1 && activeCount < 1) {
                        canPrefetch = true;
                    } else if (lowestSlot != -1) {
                        stopPlayer(lowestSlot);
                        releasePlayer(lowestSlot);
                        canPrefetch = true;
                    } else {
                        canPrefetch = false;
                    }
                    if (canPrefetch) {
                        players[slot].prefetch();
                    } else {
                        releasePlayer(slot);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records the previous state and clears the key history and cheat flags. A change is ignored
     * only when both the current and the new state carry bit 0x10000000. Entering such a state
     * starts a helper thread whose run calls onExit and then clears the bit.
     */
    public void setState(int newState) {
        if ((state & 0x10000000) == 0 || (newState & 0x10000000) == 0) {
            prevState = state;
            state = newState;
            keyHistory = 0;
            cheatFlags = 0;
            if ((state & 0x10000000) != 0) {
                Thread thread = new Thread(this);
                thread.setPriority(5);
                thread.start();
            }
        }
    }

    /**
     * Sleeps for the given time, or only yields when the time is zero or negative; interruptions
     * are ignored.
     */
    public void sleepMs(int delayMs) {
        try {
            if (delayMs <= 0) {
                Thread.yield();
            } else {
                Thread.sleep(delayMs);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up a platform key code in idMap and returns its key mask, or -1, which updateKeyFlags
     * ignores.
     */
    public int findMapped(int code) {
        if (idMap != null) {
            for (int i = 0; i < idMap.length; i += 2) {
                if (code == idMap[i]) {
                    return idMap[i + 1];
                }
            }
        }
        return -1;
    }

    public void pressMapped(int code) {
        updateKeyFlags(findMapped(code), true);
    }

    public void releaseMapped(int code) {
        updateKeyFlags(findMapped(code), false);
    }

    /**
     * Marks region id free by zeroing its key. The old rectangle is kept, and a touch on it passes
     * key 0 to updateKeyFlags, which changes no key bits.
     */
    public void clearRegion(int id) {
        touchRegions[id * 5 + 4] = 0;
    }

    /**
     * Returns the array offset of item number item in the open menu.
     */
    public int getMenuItemOffset(int item) {
        return findMenuItem(currentMenuId, item);
    }

    public void setPendingState(int pendingState) {
        this.pendingState = pendingState;
    }

    /**
     * Switches state, clears both key guards and resets screenHeight to the canvas height. It then
     * runs the new state's setup and finally rebuilds the touch regions for that state.
     */
    public void enterState(int newState) {
        setState(newState);
        keyGuardA = false;
        keyGuardB = false;
        screenHeight = canvasHeight;
        switch (state) {
            case 1:
            case 2:
            case 11:
                stateStartTime = GameUtil.elapsedTime();
                break;
            case 3:
                clearInputState();
                resumeMusic();
                setLabels(getString(40), null);
                // Cutscene state 3 queues command list 5 and starts the queue; updateGame then
                // ticks GameMenu until key 4096 leads to exit.
                CommandQueue.enqueue(CommandQueue.getCommandsFor(5));
                CommandQueue.start();
                break;
            case 4:
                setLabels(null, null);
                CommandQueue.start();
                break;
            case 5:
                clearInputState();
                // The first entry into state 5 only marks the intro as shown; later entries set
                // music id 21 and start it.
                if (!introShown) {
                    introShown = true;
                } else {
                    setSoundParams(21, 0, 0);
                    resumeMusic();
                }
                GameMenu.loadResources();
                GameMenu.openScreen(6, 3840);
                break;
            case 6:
                clearInputState();
                resumeMusic();
                setLabels(" ", " ");
                break;
            case 8: {
                clearInputState();
                // The level number comes from lastSlot in mode 0 and from selectedFlag otherwise.
                // It is 1-based, since the command list requested is level - 1.
                int level = mode == 0 ? lastSlot : selectedFlag;
                setLabels(null, null);
                CommandQueue.enqueue(CommandQueue.getCommandsFor(6));
                CommandQueue.enqueue(CommandQueue.getCommands(6, level - 1));
                CommandQueue.start();
                break;
            }
            case 10:
                clearInputState();
                // The title state sets music id 20 and opens that player slot, which prefetches
                // it, without starting playback here.
                GameMenu.init();
                setSoundParams(20, 0, 0);
                openPlayer(0);
                GameMenu.openScreen(15, 3840);
                break;
            case 12:
                setLabels(null, null);
                // The text screen wraps string 46 in font slot leftPanelImage to the screen width
                // less 4 pixels; render centres the lines vertically.
                GameMenu.lines = wrapText(getString(46), leftPanelImage, screenWidth - 4);
                break;
            case 13:
                clearInputState();
                setLabels(null, null);
                CommandQueue.enqueue(CommandQueue.getCommandsFor(5));
                CommandQueue.start();
                break;
            default:
                break;
        }
        setupTouchRegions(state);
    }

    @Override
    public void onKeyPressed(int keyCode) {
        // Key -6 always sets exitKeyPressed. Codes -1 to -5 are ignored during gameplay in
        // GameLoop mode 0. Otherwise -5 only arms the key guards, and codes -1 to -4 and -6 are
        // translated through idMap into key bits.
        if (keyCode == -6) {
            exitKeyPressed = true;
        }
        if (keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2 && keyCode != -5 || state != 6 || GameLoop.getMode() != 0) {
            if (keyCode == -5) {
                keyGuardA = true;
                keyGuardB = true;
            } else {
                // With debug bit 0x80 set, the raw key code is shown as statusText.
                if ((DebugOverlay.debugFlags & 0x80) != 0) {
                    statusText = String.valueOf(keyCode);
                }
                if (keyCode <= -1 && keyCode >= -6) {
                    currentKey = keyCode;
                    pressMapped(keyCode);
                }
            }
        }
    }

    @Override
    public void onKeyReleased(int keyCode) {
        // Any release forgets currentKey, even while another key is still down.
        currentKey = -1;
        releaseMapped(keyCode);
        if ((DebugOverlay.debugFlags & 0x80) != 0) {
            statusText = null;
        }
    }

    /**
     * Loads or reuses an image slot with the default palette id resId + 1, no variant and no
     * splitting.
     */
    public int loadImageById(int resId) {
        return loadImage(resId, -1, -1, false);
    }

    public void stopSound(int id) {
        releaseById(id);
        soundId = -1;
    }

    /**
     * Does nothing while vibration is disabled. Duration 0 stops vibration, which is how run and
     * pauseGame use it.
     */
    public void vibrate(int duration) {
        if (vibrationEnabled) {
            if ((DebugOverlay.debugFlags & 0x100) != 0) {
                DebugOverlay.setMessage(0, duration > 0 ? "Vib: " + duration : null);
            }
            startVibration(duration);
        }
    }

    /**
     * Clears all regions and adds those for the given state. Splash states get a whole-screen key
     * 0x100000. Cutscenes get a bottom-right 0x2000000 corner plus the area above it. States 5 and
     * 10 get two bottom corners, and gameplay state 6 gets the layout from drawSoftkeys.
     */
    public void setupTouchRegions(int gameState) {
        clearTouchRegions();
        switch (gameState) {
            case 1:
            case 2:
            case 11:
                addKeyRegion(0, 0, screenWidth, canvasHeight, 1048576);
                break;
            case 3:
            case 8:
            case 13:
                addKeyRegion(screenWidth - 100, screenHeight - rowHeight - 20, 100, rowHeight + 20, 33554432);
                addKeyRegion(0, 0, screenWidth, canvasHeight - rowHeight - 20, 1048576);
                break;
            case 5:
                clearTouchRegions();
                addKeyRegion(0, screenHeight - rowHeight - 20, 100, rowHeight + 20, 16777216);
                addKeyRegion(screenWidth - 100, screenHeight - rowHeight - 20, 100, rowHeight + 20, 33554432);
                GameMenu.updateSoftKeys();
                break;
            case 6:
                // Gameplay always starts with the pad and hint shown and the extra button hidden.
                getInstance().softkeysVisible = true;
                getInstance().extraButtonVisible = false;
                getInstance().hintVisible = true;
                drawSoftkeys();
                break;
            case 10:
                addKeyRegion(0, screenHeight - rowHeight - 20, 100, rowHeight + 20, 16777216);
                addKeyRegion(screenWidth - 100, screenHeight - rowHeight - 20, 100, rowHeight + 20, 33554432);
                break;
            default:
                break;
        }
    }

    /**
     * Searches linearly for code among the glyph char codes stored after the two header shorts. It
     * returns the glyph index, which is also its frame number, or -1.
     */
    public int findGlyph(int fontSlot, char code) {
        int i = 0;
        if (glyphData[fontSlot] != null) {
            short count = glyphData[fontSlot][0];
            for (; i < count; i++) {
                if (glyphData[fontSlot][i + 2] == code) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Fields: 0-1 image size, 2-3 grid size, 4-5 cell size, 6-7 frame size, 8-9 frame source offset.
    public int getFrameMetric(int slot, int frame, int transform, int field) {
        int result;
        switch (field) {
            case 0:
            case 1:
                // An odd transform swaps the axes: field 0 with transform 1 reads the height.
                result = frameSizes[(slot << 1) + (field + transform & 1)];
                break;
            case 2:
            case 3:
                // Columns come from byte 0 and rows from byte 2 of the layout; a slot without a
                // layout is a single cell.
                result = frameLayouts[slot] != null ? (int) readBigEndianShort(frameLayouts[slot], (field & 1) << 1) : 1;
                break;
            default: {
                short columns;
                short rows;
                if (frameLayouts[slot] != null) {
                    columns = readBigEndianShort(frameLayouts[slot], 0);
                    rows = readBigEndianShort(frameLayouts[slot], 2);
                } else {
                    rows = 1;
                    columns = 1;
                }
                switch (field) {
                    case 4:
                    case 5:
                        // Cell size is the image size divided by the grid: with 4 columns, a sheet
                        // 128 pixels wide gives cells 32 wide.
                        result = (field + transform & 1) == 0 ? frameSizes[slot << 1] / columns : frameSizes[(slot << 1) + 1] / rows;
                        break;
                    case 6:
                    case 7:
                        // Reads the frame's width or height from its layout entry at 8 * frame + 8
                        // (or + 10), swapped on odd transforms. Without a layout, the whole image
                        // is the frame.
                        result = frameLayouts[slot] != null
                                ? (int) readBigEndianShort(frameLayouts[slot], frame * 8 + 8 + ((field + transform & 1) << 1))
                                : frameSizes[(slot << 1) + (field + transform & 1)];
                        break;
                    case 8:
                    case 9:
                        if (frameLayouts[slot] != null) {
                            // side picks the edge the offset is measured from: 0 is the stored y,
                            // 1 the stored x, 2 the gap below the frame and 3 the gap to its
                            // right. Transform 0 gives field 8 side 1 and field 9 side 0, while
                            // transform 1 gives field 8 side 2. Transforms above 3 turn field 8 by
                            // two more sides.
                            int side = transform + 1 - (field & 1) & 3;
                            if (field == 8 && transform > 3) {
                                side += 2;
                                side &= 3;
                            }
                            result = side == 0 ? (int) readBigEndianShort(frameLayouts[slot], frame * 8 + 6)
                                    : side == 1 ? (int) readBigEndianShort(frameLayouts[slot], frame * 8 + 4)
                                    : side == 2 ? frameSizes[(slot << 1) + 1] - readBigEndianShort(frameLayouts[slot], frame * 8 + 6) - readBigEndianShort(frameLayouts[slot], frame * 8 + 10)
                                    : frameSizes[slot << 1] - readBigEndianShort(frameLayouts[slot], frame * 8 + 4) - readBigEndianShort(frameLayouts[slot], frame * 8 + 8);
                            break;
                        }
                        // Without a layout, a frame starts at the image origin.
                        result = 0;
                        break;
                    default:
                        result = -1;
                        break;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Stores the rectangle in the first free of the 16 five-int slots and returns the region
     * number, or -1 when all 16 are taken. Width and height become inclusive right and bottom
     * edges: x 10 with width 50 stores left 10 and right 59.
     */
    public int addTouchRegion(int x, int y, int width, int height, int key) {
        if (touchRegions == null) {
            touchRegions = new int[80];
        }
        for (int i = 0; i < 80; i += 5) {
            if (touchRegions[i + 4] == 0) {
                touchRegions[i + 0] = x;
                touchRegions[i + 1] = y;
                touchRegions[i + 2] = x + width - 1;
                touchRegions[i + 3] = y + height - 1;
                touchRegions[i + 4] = key;
                return i / 5;
            }
        }
        return -1;
    }

    public int addTouchRegionWithIds(int x, int y, int width, int height, int key, int image) {
        return addTouchRegionWithIdsAndOffsets(x, y, width, height, key, image, -1);
    }

    /**
     * Adds a region shifted and widened 10 pixels to the left, loads the normal and pressed images
     * into that region's spriteEffects entry, and records the shifted position for drawing. It
     * needs spriteEffects, which advanceScript allocates at step 17.
     */
    public int addTouchRegionWithIdsAndOffsets(int x, int y, int width, int height, int key, int image, int pressedImage) {
        int left = x - 10;
        int region = addTouchRegion(left, y, width + 10, height, key);
        if (image != -1) {
            spriteEffects[region * 4] = loadImageById(image);
        }
        if (pressedImage != -1) {
            spriteEffects[region * 4 + 1] = loadImageById(pressedImage);
        }
        spriteEffects[region * 4 + 2] = left;
        spriteEffects[region * 4 + 3] = y;
        return region;
    }

    /**
     * Works like addTouchRegionWithIdsAndOffsets but without the 10-pixel widening.
     */
    public int addTouchRegionLinked(int x, int y, int width, int height, int key, int image, int pressedImage, boolean isLinked) {
        int region = addTouchRegion(x, y, width, height, key);
        if (image != -1) {
            spriteEffects[region * 4] = loadImageById(image);
        }
        if (pressedImage != -1) {
            spriteEffects[region * 4 + 1] = loadImageById(pressedImage);
        }
        spriteEffects[region * 4 + 2] = x;
        spriteEffects[region * 4 + 3] = y;
        return region;
    }

    /**
     * Returns an image slot for the pair (resId, paletteId), reusing a loaded one; a paletteId of
     * -1 means resId + 1. Otherwise it claims the first free slot, reads the resource and decodes
     * it. Flag bit 0x80 adds a frame layout, and the low two bits pick platform decoding (0),
     * pre-deflated palette pixels wrapped as PNG (1), or packed pixels that are unpacked and
     * encoded (other values).
     */
    public int loadImage(int resId, int paletteId, int variant, boolean split) {
        int slot = -1;
        if (paletteId == -1) {
            paletteId = resId + 1;
        }
        int i;
        for (i = 0; i < 64; i++) {
            if (frames[i] != null && frameResources[i << 1] == resId && frameResources[(i << 1) + 1] == paletteId) {
                return i;
            }
        }
        if (-1 == -1) {
            for (int j = 0; j < 64; j++) {
                if (frames[j] == null) {
                    frameResources[j << 1] = resId;
                    frameResources[(j << 1) + 1] = paletteId;
                    frameIsSplit[j] = split;
                    slot = j;
                    // Setting j to 64 ends the search at the first free slot.
                    j = 64;
                }
            }
        }
        byte[] data = loadResourceBytes(resId);
        if (data != null) {
            byte flags;
            int pos;
            // Data that starts with the PNG signature bytes has no header; otherwise its first
            // byte holds the flags.
            if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                flags = 0;
                pos = 0;
            } else {
                flags = data[0];
                pos = 1;
            }
            // Any non-zero flags mean that a width and height pair follows.
            if (flags != 0) {
                frameSizes[slot << 1] = readBigEndianShort(data, pos);
                frameSizes[(slot << 1) + 1] = readBigEndianShort(data, pos + 2);
                pos += 4;
            }
            if ((flags & 0x80) != 0) {
                short columns = readBigEndianShort(data, pos);
                short rows = readBigEndianShort(data, pos + 2);
                // The layout keeps its four-byte grid header plus eight bytes per cell: 4 columns
                // by 2 rows take 68 bytes.
                frameLayouts[slot] = new byte[columns * rows * 8 + 4];
                System.arraycopy(data, pos, frameLayouts[slot], 0, frameLayouts[slot].length);
                pos += frameLayouts[slot].length;
            }
            if ((flags & 3) == 0) {
                frames[slot] = new Image[1];
                try {
                    // A decode failure leaves the slot's single image null.
                    frames[slot][0] = Image.createImage(data, pos, data.length - pos);
                    frameSizes[slot << 1] = frames[slot][0].getWidth();
                    frameSizes[(slot << 1) + 1] = frames[slot][0].getHeight();
                } catch (Exception e) {
                }
            } else {
                byte[] palette = loadResourceBytes(paletteId);
                if ((flags & 3) == 1) {
                    frames[slot] = new Image[1];
                    byte[] pixels = new byte[data.length - pos];
                    System.arraycopy(data, pos, pixels, 0, pixels.length);
                    frames[slot][0] = encodeImage(frameSizes[slot << 1], frameSizes[(slot << 1) + 1], 8, palette, pixels, true);
                } else if (palette != null) {
                    // The bit depth used for unpacking follows the palette size, at four bytes per
                    // colour.
                    loadAnimFrames(slot, unpackPixels(data, pos, frameSizes[slot << 1], frameSizes[(slot << 1) + 1], palette.length >> 2),
                            palette, frameSizes[slot << 1], frameSizes[(slot << 1) + 1], variant, split);
                }
            }
        }
        return slot;
    }

    /**
     * Sums glyphAdvance over every character of text.
     */
    public int measureText(int fontSlot, String text) {
        int length = text.length();
        int result = 0;
        for (int i = 0; i < length; i++) {
            result += glyphAdvance(fontSlot, text.charAt(i));
        }
        return result;
    }

    /**
     * Returns the offset of the first label entry (top byte of its first int is zero) whose flag
     * is 1 when right is true and 0 otherwise, or -1 if there is none.
     */
    public int findMenuByFlag(boolean right) {
        for (int i = 3; i < currentMenu.length; i += currentMenu[i + 0] & 0xff) {
            if ((currentMenu[i + 0] & ~0xffffff) == 0 && currentMenu[i + 2] == (right ? 1 : 0)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads a one-off image with variant bit 1 << frame, returns that frame and frees the slot
     * again, so only the caller keeps the Image and the slot can be reused.
     */
    public Image getFrame(int resId, int paletteId, int frame) {
        int slot = loadImage(resId, paletteId, 1 << frame, false);
        Image image = frames[slot][frame];
        clearFrame(slot);
        return image;
    }

    // Builds an indexed PNG (IHDR, PLTE, tRNS, IDAT, IEND) in memory and decodes it.
    public Image encodeImage(int width, int height, int bitDepth, byte[] palette, byte[] pixels, boolean deflated) {
        // rowBytes rounds the bits of one row up to whole bytes: width 10 gives 10 bytes at depth
        // 8 and 2 bytes at depth 1.
        int rowBytes = width * bitDepth + 7 >> 3;
        int dataLength;
        if (deflated) {
            dataLength = pixels.length;
        } else {
            dataLength = (rowBytes + 1) * height;
        }
        // blockSize is the largest multiple of a filtered row (rowBytes + 1) that does not exceed
        // 64000, so each stored block holds whole rows and its length fits in 16 bits. A 99-byte
        // row gives exactly 64000.
        int blockSize = 64000 / (rowBytes + 1) * (rowBytes + 1);
        int colorCount = palette.length >> 2;
        // The fixed 87 bytes are 8 for the signature, 25 for IHDR, 12 of overhead each for PLTE,
        // tRNS, IDAT and IEND, and 6 for the zlib header and checksum. PLTE and tRNS add 4 bytes
        // per colour, and each stored block adds 5.
        byte[] png = new byte[colorCount * 4 + 87 + (dataLength + blockSize - 1) / blockSize * 5 + dataLength];
        // The nested writes fill the first 24 bytes with the eight signature bytes, the IHDR
        // length 13 and its chunk type, then width and height.
        int pos = writeBigEndianInt(png, writeBigEndianInt(png, writeBigEndianInt(png, writeBigEndianInt(png,
                writeBigEndianInt(png, writeBigEndianInt(png, 0, -1991225785), 218765834), 13), 1229472850), width), height);
        png[pos] = (byte) bitDepth;
        // The bit depth byte and four more bytes complete the 13 IHDR data bytes. The CRC then
        // covers the 17 bytes of type and data that end at headerEnd.
        int headerEnd = writeBigEndianInt(png, pos + 1, 50331648);
        // After the IHDR CRC come the PLTE length (3 bytes per colour) and its type. The palette
        // stores alpha first, so bytes 1 to 3 of each entry go into PLTE.
        pos = writeBigEndianInt(png, writeBigEndianInt(png, writeBigEndianInt(png, headerEnd, crc32(png, headerEnd, 17)), colorCount * 3), 1347179589);
        for (int i = 0; i < colorCount; i++) {
            png[pos++] = palette[(i << 2) + 1];
            png[pos++] = palette[(i << 2) + 2];
            png[pos++] = palette[(i << 2) + 3];
        }
        // tRNS then takes byte 0 of each entry as that colour's alpha.
        pos = writeBigEndianInt(png, writeBigEndianInt(png, writeBigEndianInt(png, pos, crc32(png, pos, colorCount * 3 + 4)), colorCount), 1951551059);
        for (int i = 0; i < colorCount; i++) {
            png[pos++] = palette[i << 2];
        }
        // colorCount now counts the 4 type bytes plus the alpha bytes, which is the span the tRNS
        // CRC covers.
        colorCount += 4;
        pos = writeBigEndianInt(png, pos, crc32(png, pos, colorCount));
        int end;
        if (deflated) {
            // Pre-deflated data is copied whole into a single IDAT chunk.
            int dataStart = writeBigEndianInt(png, writeBigEndianInt(png, pos, pixels.length), 1229209940);
            System.arraycopy(pixels, 0, png, dataStart, pixels.length);
            int dataEnd = dataStart + pixels.length;
            end = writeBigEndianInt(png, dataEnd, crc32(png, dataEnd, pixels.length + 4));
        } else {
            // The IDAT length covers the 2-byte zlib header, a 5-byte header per stored block, the
            // data and the 4-byte Adler-32.
            int dataStart = writeBigEndianInt(png, writeBigEndianInt(png, pos, dataLength + 6 + (dataLength + blockSize - 1) / blockSize * 5), 1229209940);
            // Two zlib header bytes come before the stored blocks.
            png[dataStart] = 120;
            png[dataStart + 1] = -38;
            int out = dataStart + 2;
            // Uncompressed deflate blocks, each row prefixed with filter type 0.
            for (int offset = 0; offset < dataLength; offset += blockSize) {
                int blockLength = dataLength - offset;
                if (blockLength > blockSize) {
                    blockLength = blockSize;
                }
                // Each block header holds the final flag (set only on the last block), then the
                // length and its complement, each little-endian.
                png[out++] = (byte) (blockLength + offset == dataLength ? 1 : 0);
                png[out++] = (byte) blockLength;
                png[out++] = (byte) (blockLength >> 8);
                png[out++] = (byte) ~blockLength;
                png[out++] = (byte) (~blockLength >> 8);
                // Rows are copied whole, so dataLength must equal (rowBytes + 1) * height, and
                // each row gets filter byte 0.
                for (int row = offset / (rowBytes + 1); row < (offset + blockLength) / (rowBytes + 1); row++) {
                    png[out++] = 0;
                    System.arraycopy(pixels, row * rowBytes, png, out, rowBytes);
                    out += rowBytes;
                }
            }
            // (dataLength - 1) / blockSize counts the block headers after the first, so data that
            // fills two blocks adds 5 bytes to the Adler range. The CRC span adds 15 more for the
            // chunk type, the zlib header, the first block header and the Adler-32.
            int adlerEnd = writeBigEndianInt(png, out, adler32(png, out, (dataLength - 1) / blockSize * 5 + dataLength, blockSize));
            end = writeBigEndianInt(png, adlerEnd, crc32(png, adlerEnd, (dataLength - 1) / blockSize * 5 + (dataLength + 15)));
        }
        // IEND is a zero-length chunk followed by its fixed CRC.
        writeBigEndianInt(png, writeBigEndianInt(png, writeBigEndianInt(png, end, 0), 1229278788), -1371381630);
        Image image = Image.createImage(png, 0, png.length);
        boolean hasAlpha = false;
        // Palette byte 0 of each entry is the alpha written to tRNS. When every alpha is -1
        // (0xff), the decoded image is replaced by a copy drawn onto a new blank image; otherwise
        // it is returned as decoded.
        for (int i = 0; i < palette.length; i += 4) {
            if (palette[i] != -1) {
                hasAlpha = true;
            }
        }
        return !hasAlpha ? copyImage(image) : image;
    }

    /**
     * Opens a resource by absolute path through xyzApplication.getRawStream, adding the leading
     * slash.
     */
    public DataInputStream openResource(String name) {
        if (ownerClass == null) {
            ownerClass = getClass();
        }
        return new DataInputStream(xyzApplication.getRawStream("/" + name));
    }

    /**
     * Adds prefix before or suffix after a non-empty name. Null or empty names, and unset affixes,
     * pass through unchanged.
     */
    public String prefixName(String name, boolean before) {
        if (name != null && name.length() > 0) {
            String affix;
            if (before) {
                affix = prefix;
            } else {
                affix = suffix;
            }
            if (affix != null) {
                return before ? affix + name : name + affix;
            }
        }
        return name;
    }

    /**
     * Text entry layout: byte 0 holds flags, where bit 4 means a two-byte hyphen count follows the
     * length, and low bits of 1 mean one byte per char (any other value means two-byte big-endian
     * chars). Bytes 1-2 hold the length, and the characters start at offset 3 or 5.
     */
    public String readString(byte[] data) {
        short length = readBigEndianShort(data, 1);
        int start;
        if ((data[0] & 4) != 0) {
            start = 5;
        } else {
            start = 3;
        }
        char[] text = new char[length];
        if ((data[0] & 3) == 1) {
            for (int i = 0; i < length; i++) {
                text[i] = (char) (data[start + i] & 0xff);
            }
        } else {
            for (int i = 0; i < length; i++) {
                text[i] = (char) readBigEndianShort(data, (i << 1) + start);
            }
        }
        return new String(text);
    }

    /**
     * Sets the pending pointer flags and coordinates. Then, for every region that contains the
     * point, it sets or clears that region's pending bits and sends its key down or up, so
     * overlapping regions all fire.
     */
    public void handlePointer(int x, int y, boolean down) {
        if (down) {
            newPointerPress = true;
            newPointerHold = true;
        } else {
            newPointerHold = false;
        }
        pointerX = x;
        pointerY = y;
        if (touchRegions != null) {
            for (int i = 0; i < 16; i++) {
                int index = i * 5;
                if (x >= touchRegions[index + 0] && x <= touchRegions[index + 2] && y >= touchRegions[index + 1] && y <= touchRegions[index + 3]) {
                    if (down) {
                        // 1 << i is an int shift, which is enough here because i stays below 16.
                        newRegionPresses |= 1 << i;
                        newRegionHolds |= 1 << i;
                    } else {
                        newRegionHolds &= ~(1 << i);
                    }
                    updateKeyFlags(touchRegions[index + 4], down);
                }
            }
        }
    }

    /**
     * Inserts item as entry number position in menu menuId and rebuilds the array. The item's own
     * length is ORed into its first int, so that int must have a zero low byte. A position equal
     * to the old count appends the item at the end.
     */
    public void insertMenuItem(int menuId, int position, int[] item) {
        int[] old = menuTable[menuId];
        item[0] |= item.length;
        menuTable[menuId] = new int[old.length + item.length];
        System.arraycopy(old, 0, menuTable[menuId], 0, 3);
        menuTable[menuId][0]++;
        int dst = 3;
        int src = 3;
        for (int i = 0; i < menuTable[menuId][0]; i++) {
            if (i != position) {
                int size = old[src + 0] & 0xff;
                for (int k = 0; k < size; k++) {
                    menuTable[menuId][dst++] = old[src++];
                }
            } else {
                for (int k = 0; k < item.length; k++) {
                    menuTable[menuId][dst++] = item[k];
                }
            }
        }
    }

    /**
     * Applies a key mask from a key or touch event to the pending press and hold bits; mask 8192
     * instead calls onHide on press. A press with bit 0x2000000 needs topLabel, and one with bit
     * 0x1000000 needs bottomLabel, so hidden soft labels ignore their keys. Releases always clear
     * the hold bits.
     */
    public void updateKeyFlags(int key, boolean down) {
        if (key != -1) {
            if (key == 8192) {
                if (down) {
                    onHide();
                }
            } else if (down) {
                if (((0x2000000 & key) == 0 || topLabel != null) && ((0x1000000 & key) == 0 || bottomLabel != null)) {
                    newKeyPresses |= key;
                    newKeyHolds |= key;
                    if ((0xffff & key) != 0) {
                        // The lowest set bit within the low 16 bits becomes the recorded digit:
                        // mask 0x10 records 4.
                        int bit = 0;
                        while ((key & 1) == 0) {
                            key >>= 1;
                            bit++;
                        }
                        // Recent key presses, one hex digit each, matched against the cheat sequences.
                        keyHistory = bit | keyHistory << 4;
                        if (cheatCodes == null) {
                            cheatCodes = new int[]{0, 4919, 0, 496405, 0, 79765, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1};
                            for (int i = 0; i < cheatCodes.length; i += 2) {
                                int code = cheatCodes[i + 1];
                                if (code != -1) {
                                    int digits = 0;
                                    // Counts the sequence's hex digits to build its mask: three
                                    // digits give 0xfff.
                                    while (code != 0) {
                                        code = code >> 4 & 0xfffffff;
                                        digits++;
                                    }
                                    cheatCodes[i] = (1 << (digits << 2)) - 1;
                                }
                            }
                        }
                        for (int i = 0; i < cheatCodes.length; i += 2) {
                            if ((keyHistory & cheatCodes[i]) == cheatCodes[i + 1]) {
                                // A match on pair n sets bit n of cheatFlags, which checkAndClearFlag
                                // reads.
                                cheatFlags |= 1 << (i >> 1);
                            }
                        }
                    }
                }
            } else {
                // A release clears only the held bits, so newKeyPresses keeps a press that run has
                // not latched yet.
                newKeyHolds &= ~key;
            }
        }
    }

    /**
     * Split images get one Image per grid cell, copied row by row from the unpacked pixels at each
     * frame's source offset; cells with width 0 stay null. Unsplit images become a single sheet.
     */
    public void loadAnimFrames(int slot, byte[] pixels, byte[] palette, int width, int height, int variant, boolean split) {
        if (split) {
            int count = getFrameMetric(slot, 0, 0, 2) * getFrameMetric(slot, 0, 0, 3);
            frames[slot] = new Image[count];
            for (int i = 0; i < count; i++) {
                int frameWidth = getFrameMetric(slot, i, 0, 6);
                int frameHeight = getFrameMetric(slot, i, 0, 7);
                if (frameWidth != 0) {
                    int srcX = getFrameMetric(slot, i, 0, 8);
                    int srcY = getFrameMetric(slot, i, 0, 9);
                    byte[] framePixels = new byte[frameWidth * frameHeight];
                    for (int row = 0; row < frameHeight; row++) {
                        System.arraycopy(pixels, (srcY + row) * width + srcX, framePixels, row * frameWidth, frameWidth);
                    }
                    frames[slot][i] = encodeImage(frameWidth, frameHeight, 8, palette, framePixels, false);
                }
            }
        } else {
            frames[slot] = new Image[1];
            frames[slot][0] = encodeImage(width, height, 8, palette, pixels, false);
        }
    }

    @Override
    public void paint(Graphics g) {
        render(g);
    }

    /**
     * Selects the font slot for drawText; a platform font is also set on g.
     */
    public void drawGlyphSet(Graphics g, int fontSlot) {
        if (glyphSets[fontSlot] != null) {
            g.setFont(glyphSets[fontSlot]);
        }
        currentFontSlot = fontSlot;
    }

    /**
     * Draws frame of slot with its cell anchored at x, y: bit 1 centres and bit 8 right-aligns
     * horizontally, while bit 2 centres and 0x20 bottom-aligns vertically. The frame's x and y
     * within its cell are then added, so trimmed frames keep their place in the cell.
     */
    public void drawFrameAt(Graphics g, int slot, int frame, int x, int y, int anchor) {
        short columns = 1;
        short rows;
        if (frameLayouts[slot] != null) {
            columns = readBigEndianShort(frameLayouts[slot], 0);
            rows = readBigEndianShort(frameLayouts[slot], 2);
        } else {
            rows = 1;
        }
        int cellWidth = frameSizes[slot << 1] / columns;
        int cellHeight = frameSizes[(slot << 1) + 1] / rows;
        if ((anchor & 1) != 0) {
            x -= cellWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= cellWidth;
        }
        if ((anchor & 2) != 0) {
            y -= cellHeight >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= cellHeight;
        }
        if (frameLayouts[slot] != null) {
            x = readBigEndianShort(frameLayouts[slot], frame * 8 + 4) % cellWidth + x;
            y = readBigEndianShort(frameLayouts[slot], frame * 8 + 6) % cellHeight + y;
        }
        drawFrame(g, slot, frame, 0, x, y);
    }

    /**
     * Works like drawFrameAt but measures the cell and the offset through getFrameMetric for the
     * given transform, so rotated cells swap width and height.
     */
    public void drawSpriteTransformed(Graphics g, int slot, int frame, int transform, int x, int y, int anchor) {
        int cellWidth = getFrameMetric(slot, frame, transform, 4);
        int cellHeight = getFrameMetric(slot, frame, transform, 5);
        if ((anchor & 1) != 0) {
            x -= cellWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= cellWidth;
        }
        if ((anchor & 2) != 0) {
            y -= cellHeight >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= cellHeight;
        }
        if (frameLayouts[slot] != null) {
            x = getFrameMetric(slot, frame, transform, 8) % cellWidth + x;
            y = getFrameMetric(slot, frame, transform, 9) % cellHeight + y;
        }
        drawFrame(g, slot, frame, transform, x, y);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor, int spacing) {
        drawText(g, text, null, 0, text.length(), x, y, anchor, spacing);
    }

    public void drawText(Graphics g, String text, char[] chars, int offset, int length, int x, int y, int anchor, int spacing) {
        // Lines more than a quarter of the canvas height above or below the canvas are skipped.
        if (y >= -(canvasHeight >> 2) && y <= canvasHeight * 5 >> 2) {
            int align;
            // Vertical centre and bottom anchors become a top anchor by moving y up by half or all
            // of the font height.
            if ((anchor & 0x22) != 0) {
                int fontHeight = getFontHeight(currentFontSlot);
                align = anchor & ~0x22 | 0x10;
                y = (anchor & 2) != 0 ? y - (fontHeight >> 1) : (anchor & 0x20) != 0 ? y - fontHeight : y;
            } else {
                align = anchor;
            }
            // Bitmap font path: horizontal centre or right alignment needs the text width first,
            // measured glyph by glyph or as length * spacing.
            if (glyphSets[currentFontSlot] == null) {
                int spaceWidth = spacing == -1 ? glyphAdvance(currentFontSlot, ' ') : spacing;
                int imageSlot = glyphMetric[currentFontSlot];
                int cellWidth = getFrameMetric(imageSlot, 0, 0, 4);
                if ((align & 9) != 0) {
                    int textWidth;
                    if (spacing == -1) {
                        textWidth = 0;
                        for (int i = 0; i < length; i++) {
                            textWidth += glyphAdvance(currentFontSlot, text != null ? text.charAt(offset + i) : chars[offset + i]);
                        }
                    } else {
                        textWidth = length * spacing;
                    }
                    if ((align & 1) != 0) {
                        x -= textWidth >> 1;
                    } else if ((align & 8) != 0) {
                        x -= textWidth;
                    }
                }
                for (int i = 0; i < length; i++) {
                    char character;
                    if (text != null) {
                        character = text.charAt(offset + i);
                    } else {
                        character = chars[offset + i];
                    }
                    // A space only advances the pen; characters with no glyph are skipped without
                    // advancing.
                    if (character == ' ') {
                        x += spaceWidth;
                    } else {
                        int glyph = findGlyph(currentFontSlot, character);
                        if (glyph != -1) {
                            // Subtracts the glyph's left offset within its cell, because
                            // drawFrameAt adds it back.
                            drawFrameAt(g, imageSlot, glyph, x - getFrameMetric(imageSlot, glyph, 0, 8) % cellWidth, y, 20);
                            x = spacing == -1 ? glyphAdvance(currentFontSlot, character) + x : x + spacing;
                        }
                    }
                }
            } else {
                // Platform font path: with fixed spacing, each char is drawn top-left at its own
                // x; otherwise the whole string is drawn with the remaining anchor.
                g.setColor(glyphBase[currentFontSlot]);
                int drawX = x + 0;
                y += 0;
                if (spacing != -1) {
                    if ((align & 9) != 0) {
                        int textWidth = length * spacing;
                        if ((align & 1) != 0) {
                            drawX -= textWidth >> 1;
                        } else if ((align & 8) != 0) {
                            drawX -= textWidth;
                        }
                    }
                    int i = 0;
                    while (i < length) {
                        g.drawChar(text != null ? text.charAt(offset + i) : chars[offset + i], drawX, y, 20);
                        i++;
                        drawX += spacing;
                    }
                } else if (text != null) {
                    g.drawString(text, drawX, y, align);
                } else {
                    g.drawChars(chars, offset, length, drawX, y, align);
                }
            }
        }
    }

    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor, int spacing) {
        drawText(g, null, chars, offset, length, x, y, anchor, spacing);
    }

    /**
     * Draws the 32 by 32 block of rgb, with alpha, in a grid covering width by height; the last
     * column and row may extend past the edge.
     */
    public void drawTiledRgb(Graphics g, int[] rgb, int width, int height) {
        for (int y = 0; y < height; y += 32) {
            for (int x = 0; x < width; x += 32) {
                g.drawRGB(rgb, 0, 32, x, y, 32, 32, true);
            }
        }
    }

    /**
     * Draws each line lineHeight apart. Vertical centre or bottom anchors shift the whole block,
     * and each line is drawn top-aligned with its horizontal bits kept.
     */
    public void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int lineHeight) {
        int count = lines.length;
        if ((anchor & 2) != 0) {
            y -= lineHeight * count >> 1;
        }
        int top = (anchor & 0x20) != 0 ? y - lineHeight * count : y;
        int align = anchor & 0xd | 0x10;
        for (int i = 0; i < count; i++) {
            drawText(g, lines[i], x, top + lineHeight * i, align, -1);
        }
    }

    @Override
    public void playerUpdate(Player player, String event, Object data) {
        // On stop, device-unavailable, close or end-of-media events for a slot's player,
        // decrements playCounts and releases the player once the count reaches 0 or below.
        // End-of-media is ignored for an endless count of -1.
        for (int i = 0; i < 5; i++) {
            if (players[i] == player && (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable")
                    || event.equals("closed")) && (!event.equals("endOfMedia") || playCounts[i] != -1) && --playCounts[i] <= 0) {
                releasePlayer(i);
                return;
            }
        }
    }

    /**
     * Updates both soft labels together, but only when either text differs, comparing by reference
     * first and then by content. right gets the prefix and left the suffix.
     */
    public void setLabels(String right, String left) {
        String newTop = prefixName(right, true);
        String newBottom = prefixName(left, false);
        if (newTop != topLabel && (newTop == null || !newTop.equals(topLabel))
                || newBottom != bottomLabel && (newBottom == null || !newBottom.equals(bottomLabel))) {
            topLabel = newTop;
            bottomLabel = newBottom;
        }
    }

    /**
     * Calls isHighScore to find where score belongs in the slot (mode 1 uses selectedFlag), then
     * shifts the lower entries and writes the four chars from name. A tie goes above the existing
     * equal score.
     */
    public boolean addHighScore(int score, char[] name, int slot) {
        boolean result;
        if (!isHighScore(score, slot)) {
            result = false;
        } else {
            // Shifts the lower entries down one place, dropping the last, before writing at
            // scoreIndex. Example: slot 2 covers entries 10 to 14 and chars 40 to 59.
            for (int i = (mode == 1 ? selectedFlag : slot) * 5 + 5 - 1; i > scoreIndex; i--) {
                highScores[i] = highScores[i - 1];
                System.arraycopy(highScoreNames, i * 4 - 4, highScoreNames, i * 4, 4);
            }
            highScores[scoreIndex] = score;
            System.arraycopy(name, 0, highScoreNames, nameOffset, 4);
            result = true;
        }
        return result;
    }

    /**
     * Stores data as the buffer for record store slot + 1 and writes it at once.
     */
    public boolean loadBytesIntoSlot(byte[] data, int slot) {
        recordBuffers[slot + 1] = data;
        return writeRecord(slot + 1);
    }

    /**
     * Reads a named resource: size -1 reads byte by byte until the end of the stream, any other
     * size reads exactly that many bytes. Errors are swallowed.
     */
    public byte[] readResource(String name, int size) {
        byte[] data = null;
        DataInputStream dis = openResource(name);
        try {
            if (dis != null) {
                if (size == -1) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (true) {
                        int value = dis.read();
                        if (value == -1) {
                            break;
                        }
                        baos.write(value);
                    }
                    data = baos.toByteArray();
                    baos.close();
                } else {
                    data = new byte[size];
                    dis.readFully(data);
                }
                dis.close();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Expands pixel data at offset into one byte per pixel. Bits per pixel follow the colour
     * count: up to 2 colours use 1 bit, up to 4 use 2, up to 16 use 4, and more use 8. The first
     * byte selects run-length encoding (0) or packed encoding (any other value).
     */
    public byte[] unpackPixels(byte[] data, int offset, int width, int height, int colorCount) {
        int bits = 8;
        if (colorCount <= 2) {
            bits = 1;
        } else if (colorCount <= 4) {
            bits = 2;
        } else if (colorCount <= 16) {
            bits = 4;
        }
        int total = width * height;
        int pos = offset + 1;
        byte encoding = data[offset];
        byte[] buffer = new byte[total];
        if (encoding == 0) {
            // Run-length encoded: value and run length per entry.
            int out = 0;
            // The encoded runs are expected to cover exactly width * height pixels.
            while (out < total) {
                byte value;
                int repeat;
                if (bits == 8) {
                    value = data[pos++];
                    repeat = (data[pos++] & 0xff) + 1;
                } else {
                    // Below 8 bits, one byte holds the value in its top bits and the run length
                    // minus one in the rest: at 4 bits, 0x3a gives value 3 repeated 11 times.
                    value = (byte) ((data[pos] & 0xff) >> 8 - bits);
                    repeat = (data[pos] & (1 << 8 - bits) - 1) + 1;
                    pos++;
                }
                for (int i = 0; i < repeat; i++) {
                    buffer[out++] = value;
                }
            }
        } else {
            // Packed pixels fill each byte from its low bits: at 2 bits, pixel 5 is bits 2-3 of
            // the second byte.
            int unpackMask = (1 << bits) - 1;
            for (int i = 0; i < total; i++) {
                buffer[i] = (byte) (data[(i * bits >> 3) + pos] >> (i * bits & 7) & unpackMask);
            }
        }
        return buffer;
    }

    /**
     * Wraps a plain string by first encoding it as a text entry with two bytes per char.
     */
    public String[] wrapText(String text, int fontSlot, int maxWidth) {
        return wrapLines(encodeString(text), fontSlot, maxWidth);
    }

    /**
     * Bitmap fonts advance by the glyph frame width, or by the stored space width for ' ', plus
     * the signed extra spacing in the high byte of glyphData[1]. Platform fonts use charWidth.
     */
    public int glyphAdvance(int fontSlot, char code) {
        return glyphSets[fontSlot] == null
                ? code == ' ' ? (glyphData[fontSlot][1] & 0xff) + (byte) (glyphData[fontSlot][1] >> 8)
                : getFrameMetric(glyphMetric[fontSlot], findGlyph(fontSlot, code), 0, 6) + (byte) (glyphData[fontSlot][1] >> 8)
                : glyphSets[fontSlot].charWidth(code);
    }

    /**
     * Adds a touch region with no images, widened 10 pixels to the left like the image buttons.
     */
    public int addKeyRegion(int x, int y, int width, int height, int key) {
        return addTouchRegionWithIds(x, y, width, height, key, -1);
    }

    /**
     * render and updateGame are both synchronized on this object, so a paint cannot run in the
     * middle of an update.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Plays media id while allowing only one active player. If one is playing, it is stopped only
     * when its priority is not above priority; otherwise the new sound is not started. The slot is
     * then found or opened by id, the loop count set (loops 0 becomes -1, endless) and playback
     * restarted from the beginning.
     */
    public void playSound(int id, int priority, int loops) {
        if (id >= 0) {
            int activeCount = 0;
            int lowestSlot = -1;
            // Starting at priority + 1 means only active players at or below the requested
            // priority can be displaced: a request at 2 stops a player at 2 but not one at 3.
            int lowestPriority = priority + 1;
            for (int i = 0; i < 5; i++) {
                if (players[i] != null && isPlayerActive(players[i].getState())) {
                    activeCount++;
                    if (lowestPriority > playPriorities[i]) {
                        lowestPriority = playPriorities[i];
                        lowestSlot = i;
                    }
                }
            }
            int slot = findPlayerSlot(id);
            if (slot != -1) {
                boolean canPlay;
                if (activeCount >= 1) {
                    if (lowestSlot != -1) {
                        stopPlayer(lowestSlot);
                        canPlay = true;
                    } else {
                        canPlay = false;
                    }
                } else {
                    canPlay = true;
                }
                openPlayer(slot);
                if (canPlay) {
                    playCounts[slot] = loops == 0 ? -1 : loops;
                    try {
                        // A running player is stopped first so the loop count can be set; errors
                        // from setting the media time are ignored.
                        if (players[slot].getState() == 400) {
                            players[slot].stop();
                        }
                        players[slot].setLoopCount(playCounts[slot]);
                        try {
                            players[slot].setMediaTime(0L);
                        } catch (Exception e) {
                        }
                        players[slot].start();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Opens menu menuId. When it differs from the current menu, the old id and selection are saved
     * in the new menu's link slot for returnToParentMenu. The selection is the first non-label
     * entry whose flags match mask, or 0, and label entries count in that index. Label entries
     * also supply the soft labels: flag 0 gives topLabel and flag 1 gives bottomLabel.
     */
    public void selectMenu(int menuId, int mask, boolean updateLabels) {
        currentMenu = menuTable[menuId];
        if (currentMenuId != menuId) {
            currentMenu[1] = currentMenuId << 16 | selectedIndex;
        }
        currentMenuId = menuId;
        selectedIndex = -1;
        int item = 0;
        int secondLabelId = -1;
        int firstLabelId = -1;
        for (int i = 3; i < currentMenu.length; i += currentMenu[i + 0] & 0xff) {
            if ((currentMenu[i + 0] & ~0xffffff) == 0) {
                if (currentMenu[i + 2] == 0) {
                    firstLabelId = currentMenu[i + 1];
                } else {
                    secondLabelId = currentMenu[i + 1];
                }
            } else if ((currentMenu[i + 0] & mask) != 0 && selectedIndex == -1) {
                selectedIndex = item;
            }
            item++;
        }
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        if (updateLabels) {
            setLabels(firstLabelId != -1 ? getString(firstLabelId) : null, secondLabelId != -1 ? getString(secondLabelId) : null);
        }
    }

    /**
     * Draws the current state. Effects and the debug overlay are drawn over every state. Any
     * exception switches to error state 9, with the state and the message in statusText.
     */
    public synchronized void render(Graphics g) {
        try {
            switch (state) {
                case 1:
                case 2:
                case 11:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Splash states centre the background image and tile fadeTable over it.
                    g.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, screenHeight - backgroundImage.getHeight() >> 1, 20);
                    drawTiledRgb(g, fadeTable, screenWidth, screenHeight);
                    break;
                case 3:
                case 8:
                case 13:
                    GameMenu.drawCutscene(g);
                    drawLabels(g);
                    break;
                case 4:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    GameMenu.drawProgressBar(g, CommandQueue.getProgress());
                    break;
                case 5:
                    GameMenu.drawOverlay(g);
                    drawLabels(g);
                    break;
                case 6:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    DebugOverlay.beginTiming("Game.render");
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameLoop.render(g);
                    DebugOverlay.endTiming();
                    break;
                case 9:
                    g.setColor(16711680);
                    g.drawString(statusText, 0, 0, 0);
                    break;
                case 10:
                    GameMenu.drawOverlay(g);
                    drawLabels(g);
                    break;
                case 12:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawGlyphSet(g, textFont);
                    if (GameMenu.lines != null) {
                        int top = screenHeight - GameMenu.lines.length * rowHeight >> 1;
                        drawLines(g, GameMenu.lines, screenWidth >> 1, top, 17, rowHeight);
                    }
                    break;
                case 14:
                    g.setColor(0);
                    // The loading screen uses fixed 480 by 320 coordinates.
                    g.fillRect(0, 0, 480, 320);
                    g.setColor(16777215);
                    g.drawString(loadingText, 480 >> 1, (320 >> 1) - (g.getFont().getHeight() >> 1), 17);
                    break;
                default:
                    break;
            }
            drawEffects(g);
            DebugOverlay.render(g);
        } catch (Exception e) {
            statusText = "state: " + state + " " + e.getMessage();
            state = 9;
            e.printStackTrace();
        }
    }

    /**
     * Non-split slots draw the frame's rectangle from the single sheet, and split slots draw the
     * frame's own image from its origin. The transform index goes through frameOrder before
     * drawRegion.
     */
    public void drawFrame(Graphics g, int slot, int frame, int transform, int x, int y) {
        if (frameOrder == null) {
            frameOrder = new short[]{0, 5, 3, 6, 2, 4, 1, 7};
        }
        short orientation = frameOrder[transform];
        if (!frameIsSplit[slot]) {
            g.drawRegion(frames[slot][0], getFrameMetric(slot, frame, 0, 8), getFrameMetric(slot, frame, 0, 9),
                    getFrameMetric(slot, frame, 0, 6), getFrameMetric(slot, frame, 0, 7), orientation, x, y, 20);
        } else {
            g.drawRegion(frames[slot][frame], 0, 0, getFrameMetric(slot, frame, 0, 6), getFrameMetric(slot, frame, 0, 7), orientation, x, y, 20);
        }
    }

    /**
     * Encodes text as a type-2 text entry: a three-byte header with the length, then two-byte
     * big-endian chars, as readString and wrapLines expect.
     */
    public byte[] encodeString(String text) {
        int length = text.length();
        byte[] result = new byte[(length << 1) + 3];
        result[0] = 2;
        result[1] = (byte) (length >> 8);
        result[2] = (byte) length;
        for (int i = 0; i < length; i++) {
            char character = text.charAt(i);
            result[(i << 1) + 3] = (byte) (character >> 8);
            result[(i << 1) + 4] = (byte) character;
        }
        return result;
    }

    /**
     * Loads glyph image resId + 1 as split frames, then the glyph table from resId into the first
     * font slot that has neither a font nor a table. A slot already bound to that image is reused.
     * With all four slots in use, the image is released and -1 is returned.
     */
    public int loadFont(int resId, int paletteId) {
        int imageSlot = loadImage(resId + 1, paletteId, 1, true);
        for (int i = 0; i < 4; i++) {
            if (glyphData[i] != null && glyphMetric[i] == imageSlot) {
                return i;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (glyphSets[i] == null && glyphData[i] == null) {
                glyphData[i] = readShorts(resId);
                glyphMetric[i] = imageSlot;
                return i;
            }
        }
        clearFrame(imageSlot);
        return -1;
    }

    public void readCanvasSize() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    /**
     * Moves the selection by steps items that match mask, in the direction of the sign of steps,
     * skipping items that do not match. With wrap, the search stops after coming back to the
     * start; without it, the search stops at index 0 or count - 1. If too few matches are found,
     * the selection stays unchanged.
     */
    public void moveSelection(int steps, int mask, boolean wrap) {
        int index = selectedIndex;
        int count = currentMenu[0];
        int step;
        if (steps > 0) {
            step = 1;
        } else {
            step = -1;
        }
        do {
            index = (index + step + count) % count;
            int offset = getMenuItemOffset(index);
            if ((currentMenu[offset + 0] & mask) != 0) {
                steps -= step;
                if (steps == 0) {
                    selectedIndex = index;
                    return;
                }
            }
        } while (wrap && index != selectedIndex || !wrap && index != 0 && index != count - 1);
    }

    /**
     * Draws bottomLabel at the bottom-left and topLabel at the bottom-right, each 4 pixels in from
     * its edge.
     */
    public void drawLabels(Graphics g) {
        if (bottomLabel != null) {
            drawText(g, bottomLabel, 4, screenHeight, 36, -1);
        }
        if (topLabel != null) {
            drawText(g, topLabel, screenWidth - 4, screenHeight, 40, -1);
        }
    }

    /**
     * Builds a selectable item whose top bits 0x3000000 mark it as not a label; insertMenuItem
     * adds its length.
     */
    public int[] makeMenuItem(int labelId, int flags, int value) {
        return new int[]{0x3000000 | flags, labelId, -1, value};
    }

    /**
     * Word-wraps a text entry to maxWidth in fontSlot. Text that fits and has no newline comes
     * back as one line. Otherwise two identical passes walk the characters, the first counting
     * lines and the second filling them. Breaks happen at spaces, newlines and stored hyphen
     * points, and a line broken at a hyphen point gets a trailing hyphen.
     */
    public String[] wrapLines(byte[] data, int fontSlot, int maxWidth) {
        String[] lines;
        if (data == null) {
            lines = null;
        } else {
            short length = readBigEndianShort(data, 1);
            short hyphenCount;
            if ((data[0] & 4) != 0) {
                hyphenCount = readBigEndianShort(data, 3);
            } else {
                hyphenCount = 0;
            }
            int start;
            if (hyphenCount != 0) {
                start = 5;
            } else {
                start = 3;
            }
            int charSize = data[0] & 3;
            char[] text = new char[length + 1];
            int[] widths = new int[length + 1];
            if (charSize == 1) {
                for (int i = 0; i < length; i++) {
                    text[i] = (char) (data[start + i] & 0xff);
                }
            } else {
                for (int i = 0; i < length; i++) {
                    text[i] = (char) readBigEndianShort(data, (i << 1) + start);
                }
            }
            // A trailing newline sentinel makes the loop flush the last word and line.
            text[length] = '\n';
            int totalWidth = 0;
            for (int i = 0; i < length; i++) {
                widths[i] = glyphAdvance(fontSlot, text[i]);
                totalWidth += widths[i];
            }
            if (totalWidth <= maxWidth) {
                boolean hasNewline = false;
                for (int i = 0; i < length; i++) {
                    if (text[i] == '\n') {
                        hasNewline = true;
                    }
                }
                if (!hasNewline) {
                    return new String[]{replaceSpecialSpaces(new String(text, 0, length))};
                }
            }
            int[] hyphenPoints;
            if (hyphenCount != 0) {
                hyphenPoints = new int[hyphenCount];
                // Hyphen points follow the characters, one byte each when the text is shorter than
                // 256 chars and as shorts otherwise.
                if (length < 256) {
                    for (int i = 0; i < hyphenCount; i++) {
                        hyphenPoints[i] = data[length * charSize + start + i] & 0xff;
                    }
                } else {
                    for (int i = 0; i < hyphenCount; i++) {
                        hyphenPoints[i] = readBigEndianShort(data, length * charSize + start + (i << 1));
                    }
                }
            } else {
                hyphenPoints = null;
            }
            int spaceWidth = glyphAdvance(fontSlot, ' ');
            int hyphenWidth = glyphAdvance(fontSlot, '-');
            lines = null;
            // First pass counts the lines, second pass fills them.
            for (int pass = 0; pass < 2; pass++) {
                int lineCount = 0;
                int hyphenIndex = 0;
                int wordWidth = 0;
                int wordLength = 0;
                int lineWidth = 0;
                int lineStart = 0;
                for (int i = 0; i <= length; i++) {
                    char character = text[i];
                    boolean atHyphen;
                    if (hyphenIndex < hyphenCount && i == hyphenPoints[hyphenIndex]) {
                        atHyphen = true;
                    } else {
                        atHyphen = false;
                    }
                    if (character != ' ' && character != '\n' && !atHyphen) {
                        // U+00AC and U+00A0 count as a space width but join words; they become
                        // plain spaces at the end.
                        if (character != '\u00ac' && character != '\u00a0') {
                            wordWidth += widths[i];
                        } else {
                            wordWidth += spaceWidth;
                        }
                        if (!atHyphen) {
                            wordLength++;
                        }
                    } else {
                        int breakPos;
                        // When the line plus the word (plus a hyphen, at a hyphen point) exceeds
                        // maxWidth, the finished line ends where the word begins, minus one
                        // trailing space. Example: with 10-pixel chars and spaces and maxWidth 50,
                        // text 'ab cd ef' reaches the final newline with a line width of 60, and
                        // adding 'ef' exceeds 50, giving the lines 'ab cd' and 'ef'.
                        if (lineWidth + wordWidth + (atHyphen ? hyphenWidth : 0) > maxWidth) {
                            breakPos = i - wordLength;
                            if (lineWidth != 0) {
                                if (pass == 1) {
                                    lines[lineCount] = new String(text, lineStart, breakPos - lineStart - (text[breakPos - 1] == ' ' ? 1 : 0));
                                    if (hyphenCount != 0 && hyphenIndex != 0 && hyphenPoints[hyphenIndex - 1] == breakPos) {
                                        lines[lineCount] = lines[lineCount] + "-";
                                    }
                                }
                                lineCount++;
                            }
                            lineWidth = 0;
                        } else {
                            breakPos = lineStart;
                        }
                        if (character == ' ') {
                            lineWidth += spaceWidth;
                        }
                        lineWidth += wordWidth;
                        // At a hyphen point the current char starts the next word fragment, so it
                        // counts as that fragment's first char.
                        if (atHyphen) {
                            wordLength = 1;
                            wordWidth = widths[i];
                        } else {
                            wordLength = 0;
                            wordWidth = 0;
                        }
                        // A newline ends the line at once, taking the text from the line start to
                        // just before the newline.
                        if (character == '\n') {
                            if (pass == 1) {
                                lines[lineCount] = new String(text, breakPos, i - breakPos);
                            }
                            lineStart = i + 1;
                            lineCount++;
                            lineWidth = 0;
                        } else {
                            lineStart = breakPos;
                        }
                    }
                    if (atHyphen) {
                        hyphenIndex++;
                    }
                }
                if (pass == 0) {
                    lines = new String[lineCount];
                }
            }
            for (int i = 0; i < lines.length; i++) {
                lines[i] = replaceSpecialSpaces(lines[i]);
            }
        }
        return lines;
    }

    /**
     * Records the music to replay later and returns its player slot, opening a free slot for the
     * id if no open player has it. Returns -1 for a negative id or when no slot is free.
     */
    public int setSoundParams(int id, int volume, int loops) {
        soundId = id;
        soundVolume = volume;
        soundLoops = loops;
        return findPlayerSlot(id);
    }

    /**
     * Parses the resource map. It holds the pack and entry counts, the two-byte language code, the
     * nine-byte pack index and resource header tables, optional key mappings (a signed short code
     * and an int mask each), and menus given as an int count followed by that many ints. It also
     * sizes resCache and resRefCount by the pack count.
     */
    public void loadResourceMap() {
        byte[] data = readResource("resmap", -1);
        int packCount = data[0] & 0xff;
        int packEntryCount = data[1] & 0xff;
        int entryCount = readBigEndianInt(data, 2);
        languageCode = new byte[2];
        System.arraycopy(data, 6, languageCode, 0, 2);
        resIndex = new byte[packEntryCount * 9];
        System.arraycopy(data, 8, resIndex, 0, packEntryCount * 9);
        int pos = packEntryCount * 9 + 8;
        resHeader = new byte[entryCount * 9];
        System.arraycopy(data, pos, resHeader, 0, entryCount * 9);
        pos += entryCount * 9;
        int entries = data[pos++] & 0xff;
        if (entries != 0) {
            idMap = new int[entries << 1];
            for (int i = 0; i < entries; i++) {
                // The key code is read as a signed short, so negative platform codes such as -5
                // match.
                idMap[i << 1] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                idMap[(i << 1) + 1] = readBigEndianInt(data, pos + 2);
                pos += 6;
            }
        }
        int menuCount = data[pos++] & 0xff;
        if (menuCount != 0) {
            menuTable = new int[menuCount][];
            for (int i = 0; i < menuCount; i++) {
                int size = readBigEndianInt(data, pos);
                pos += 4;
                if (size != 0) {
                    menuTable[i] = new int[size];
                    for (int j = 0; j < size; j++) {
                        menuTable[i][j] = readBigEndianInt(data, pos);
                        pos += 4;
                    }
                }
            }
        }
        resCache = new byte[packCount][];
        resRefCount = new byte[packCount];
    }

    public void handlePointerDown(int x, int y) {
        handlePointer(x, y, true);
    }

    /**
     * For each region with images, draws the pressed image while the region is held this step, and
     * the normal one otherwise, at the stored position. Slot values of 0 are treated as no image.
     */
    public void drawEffects(Graphics g) {
        if (spriteEffects != null) {
            for (int i = 0; i < spriteEffects.length; i += 4) {
                if (spriteEffects[i + 1] > 0 && (regionsHeld & 1 << (i >> 2)) != 0L) {
                    drawSpriteTransformed(g, spriteEffects[i + 1], 0, 0, spriteEffects[i + 2], spriteEffects[i + 3], 0);
                } else if (spriteEffects[i] > 0) {
                    drawSpriteTransformed(g, spriteEffects[i], 0, 0, spriteEffects[i + 2], spriteEffects[i + 3], 0);
                }
            }
        }
    }

    public void handlePointerUp(int x, int y) {
        handlePointer(x, y, false);
    }

    public void stopAllSounds() {
        for (int i = 0; i < 5; i++) {
            stopPlayer(i);
        }
    }

    @Override
    public void onPointerDragged(int x, int y) {
        // While the pointer is held, sliding into a region presses it and its key, and sliding out
        // releases both; keys already in the matching state are left alone.
        if (newPointerHold) {
            pointerX = x;
            pointerY = y;
            if (touchRegions != null) {
                for (int i = 0; i < 16; i++) {
                    int index = i * 5;
                    int key = touchRegions[index + 4];
                    if (x >= touchRegions[index + 0] && x <= touchRegions[index + 2] && y >= touchRegions[index + 1] && y <= touchRegions[index + 3]) {
                        if ((newRegionHolds & 1 << i) == 0L) {
                            newRegionPresses |= 1 << i;
                            newRegionHolds |= 1 << i;
                        }
                        if ((newKeyHolds & key) == 0) {
                            updateKeyFlags(key, true);
                        }
                        continue;
                    }
                    if ((newRegionHolds & 1 << i) != 0L) {
                        newRegionHolds &= ~(1 << i);
                    }
                    if ((newKeyHolds & key) != 0) {
                        updateKeyFlags(key, false);
                    }
                }
            }
        }
    }

    public void onExit() {}

    public void openMenu(int menuId, int mask) {
        selectMenu(menuId, mask, true);
    }

    /**
     * Reads the buffer saved for the caller's slot from record store slot + 1.
     */
    public byte[] loadRecord(int slot) {
        return readRecord(slot + 1);
    }

    /**
     * Walks the items from offset 3 using each item's length byte and returns the offset of item
     * index, or -1 past the end.
     */
    public int findMenuItem(int menuId, int index) {
        int pos = 3;
        while (pos < menuTable[menuId].length) {
            if (index-- == 0) {
                return pos;
            }
            pos += menuTable[menuId][pos + 0] & 0xff;
        }
        return -1;
    }

    /**
     * Starts the game thread at minimum priority if none is running, and resets the step timing to
     * the current time so the first pass has no backlog.
     */
    public void startGameThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.setPriority(1);
            gameThread.start();
            frameStart = System.currentTimeMillis();
            lastFrameTime = frameStart;
        }
    }

    /**
     * Adds the buffer as a new record and only then deletes the record enumerated first, so a
     * failed add leaves the old data in place. Returns false for a missing buffer or any error,
     * and closes the store whenever it was opened.
     */
    public boolean writeRecord(int slot) {
        String name = storeName + slot;
        boolean result;
        if (recordBuffers[slot] != null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(name, true);
                if (store != null) {
                    RecordEnumeration records;
                    int oldId;
                    if (store.getNumRecords() > 0 && (records = store.enumerateRecords(null, null, false)) != null) {
                        oldId = records.nextRecordId();
                        records.destroy();
                    } else {
                        oldId = -1;
                    }
                    store.addRecord(recordBuffers[slot], 0, recordBuffers[slot].length);
                    if (oldId != -1) {
                        store.deleteRecord(oldId);
                    }
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Nulling gameThread makes the loop in run end after its current pass.
     */
    public void clearGameThread() {
        gameThread = null;
    }

    /**
     * Removes item position from menu menuId, copying the other items into a shorter array and
     * decrementing the count.
     */
    public void removeMenuItem(int menuId, int position) {
        int[] old = menuTable[menuId];
        menuTable[menuId] = new int[old.length - (old[findMenuItem(menuId, position) + 0] & 0xff)];
        System.arraycopy(old, 0, menuTable[menuId], 0, 3);
        menuTable[menuId][0]--;
        int dst = 3;
        int src = 3;
        for (int i = 0; i < old[0]; i++) {
            int size = old[src + 0] & 0xff;
            if (i != position) {
                for (int k = 0; k < size; k++) {
                    menuTable[menuId][dst++] = old[src++];
                }
            } else {
                src += size;
            }
        }
    }

    /**
     * Returns the first record of store storeName + slot, or null when the store is missing or
     * empty; errors also give null.
     */
    public byte[] readRecord(int slot) {
        String name = storeName + slot;
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store != null) {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                if (records != null && records.hasNextElement()) {
                    data = records.nextRecord();
                } else {
                    data = null;
                }
                store.closeRecordStore();
            } else {
                data = null;
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Pauses only once, and never in state 0: it sets flag bits 0x11, ends the game thread, and
     * stops all sounds and vibration.
     */
    public void pauseGame() {
        if (state != 0 && (frameFlags & 1) == 0) {
            frameFlags |= 0x11;
            clearGameThread();
            stopAllSounds();
            vibrate(0);
        }
    }

    /**
     * Loads the pack named by resource index entry id, or counts one more user when the pack is
     * already cached. The file size is the furthest end (offset plus size) among all entries of
     * that pack: entries 0+100 and 100+50 give 150. Entries with pack -1 load nothing.
     */
    public void loadResourcePack(int id) {
        int size = -1;
        byte pack = resIndex[id * 9 + 0];
        if (pack != -1) {
            if (resCache[pack] != null) {
                resRefCount[pack]++;
                return;
            }
            String name = "pk" + pack;
            for (int i = 0; i < resIndex.length; i += 9) {
                if (resIndex[i + 0] == pack) {
                    int end = readBigEndianInt(resIndex, i + 1) + readBigEndianInt(resIndex, i + 5);
                    if (end > size) {
                        size = end;
                    }
                }
            }
            resCache[pack] = readResource(name, size);
            resRefCount[pack] = 1;
        }
        System.gc();
    }

    @Override
    public void onPointerPressed(int x, int y) {
        // A new touch starts from cleared input, so keys held by earlier touches are released.
        clearInputState();
        handlePointerDown(x, y);
    }

    /**
     * Clears the pause bit and all input, and starts the game thread if it is not running.
     */
    public void resumeGame() {
        frameFlags &= ~1;
        resetInputState();
        startGameThread();
    }

    /**
     * Only lowers the count; the cached pack stays in resCache.
     */
    public void releaseResourcePack(int id) {
        byte pack = resIndex[id * 9 + 0];
        if (pack != -1) {
            resRefCount[pack]--;
        }
    }

    @Override
    public void onPointerReleased(int x, int y) {
        // Held input drops, but a press that run has not yet latched still counts once.
        int keys = newKeyPresses;
        boolean pointer = newPointerPress;
        long regions = newRegionPresses;
        clearInputState();
        newKeyPresses = keys;
        newPointerPress = pointer;
        newRegionPresses = regions;
        handlePointerUp(x, y);
    }

    /**
     * Returns the resource's pack index entry, or -1 for a standalone file.
     */
    public int findResourceIndex(int id) {
        return resHeader[id * 9 + 0];
    }

    /**
     * Clears both latched and pending input: keys, pointer and regions alike.
     */
    public void resetInputState() {
        heldKeys = 0;
        pressedKeys = 0;
        newKeyHolds = 0;
        newKeyPresses = 0;
        pointerPressed = false;
        pointerHeld = false;
        regionsPressed = 0L;
        regionsHeld = 0L;
        newPointerPress = false;
        newPointerHold = false;
        newRegionPresses = 0L;
        newRegionHolds = 0L;
    }

    /**
     * Each slot has 5 entries, and the first entry whose stored value is at or below score is the
     * insertion point. Mode 1 uses selectedFlag as the slot. nameOffset gives 4 chars per entry
     * in highScoreNames.
     */
    public boolean isHighScore(int score, int slot) {
        if (mode == 1) {
            slot = selectedFlag;
        }
        for (int rank = 0; rank < 5; rank++) {
            int index = slot * 5 + rank;
            int offset = slot * 20 + rank * 4;
            if (score >= highScores[index]) {
                scoreIndex = index;
                nameOffset = offset;
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the game thread loop, then asks the loader to run its exit handling and quit.
     */
    public void exitGame() {
        clearGameThread();
        loader.onExit(true);
        loader.quit();
    }

    /**
     * Returns a copy of a resource's bytes, taken from its cached pack at the pack entry offset
     * plus the resource offset; null if that pack is not loaded. A standalone resource is read
     * from file ur + id using the stored size.
     */
    public byte[] loadResourceBytes(int id) {
        byte[] data = null;
        int entry = findResourceIndex(id);
        int size = readBigEndianInt(resHeader, id * 9 + 5);
        if (entry != -1) {
            int offset = readBigEndianInt(resHeader, id * 9 + 1);
            byte pack = resIndex[entry * 9 + 0];
            if (resCache[pack] != null) {
                data = new byte[size];
                System.arraycopy(resCache[pack], readBigEndianInt(resIndex, entry * 9 + 1) + offset, data, 0, size);
            }
        } else {
            data = readResource("ur" + id, size);
        }
        return data;
    }

    /**
     * Reopens the parent saved in the current menu's link and restores the selection there.
     * Opening the parent overwrites its link with the child's, so the parent's own link is read
     * first and put back afterwards.
     */
    public void returnToParentMenu() {
        int parentMenu = currentMenu[1] >> 16;
        int parentIndex = currentMenu[1] & 0xffff;
        int parentLink = menuTable[parentMenu][1];
        openMenu(parentMenu, 0);
        selectedIndex = parentIndex;
        currentMenu[1] = parentLink;
    }

    /**
     * Decodes a resource as big-endian two-byte chars; an odd last byte is ignored, and a missing
     * resource gives null.
     */
    public char[] loadChars(int id) {
        char[] result = null;
        byte[] data = loadResourceBytes(id);
        if (data != null) {
            result = new char[data.length >> 1];
            for (int i = 0; i < result.length; i++) {
                result[i] = (char) readBigEndianShort(data, i << 1);
            }
        }
        return result;
    }

    /**
     * Runs one loading step per call and returns true when loading is over: after step 19, or when
     * step 16 fails and sets scriptStep to -1. The steps load packs, text, the splash image, fonts
     * and the command queue; steps 9 and 18 do nothing. updateGame increments scriptStep after
     * each call, so after a failure the count returns to 0 and loading starts over.
     */
    public boolean advanceScript() {
        switch (scriptStep) {
            case 0:
                loadResourcePack(8);
                break;
            case 1:
                loadResourcePack(7);
                break;
            case 2:
                loadResourcePack(3);
                break;
            case 3:
                loadResourcePack(6);
                break;
            case 4:
                loadResourcePack(4);
                break;
            case 5:
                loadResourcePack(0);
                break;
            case 6:
                loadResourcePack(5);
                break;
            case 7:
                loadResourcePack(1);
                break;
            case 8:
                loadTextData(0);
                break;
            case 10:
                screenWidth = 480;
                backgroundImage = loadRichImage(260);
                break;
            case 11:
                GameUtil.fillPixels(fadeTable, 255, 0);
                break;
            case 12:
                leftPanelImage = loadFont(229, -1);
                menuFontAlt = loadFont(235, -1);
                break;
            case 13:
                textFont = loadFont(232, -1);
                textFontAlt = loadFont(238, -1);
                break;
            case 14:
                // Row and column heights come from the two menu fonts loaded at step 12, so this
                // step must run after it.
                rowHeight = getFontHeight(leftPanelImage);
                colWidth = getFontHeight(menuFontAlt);
                GameMenu.itemHeight = rowHeight;
                // Padding is 5 pixels at a width of 240 or more and scales down below that: width
                // 176 gives 3.
                GameMenu.padding = screenWidth >= 240 ? 5 : screenWidth * 5 / 240;
                break;
            case 15:
                CommandQueue.init();
                break;
            case 16:
                if (!CommandQueue.load()) {
                    scriptStep = -1;
                }
                break;
            case 17:
                GameMenu.itemHeight = 30;
                // Allocates spriteEffects, which the image buttons need, and adds the two
                // bottom-corner keys.
                spriteEffects = new int[64];
                addKeyRegion(0, screenHeight - rowHeight, 100, rowHeight, 16777216);
                addKeyRegion(screenWidth - 100, screenHeight - rowHeight, 100, rowHeight, 33554432);
                break;
            default:
                break;
        }
        return scriptStep == 19 || scriptStep == -1;
    }

    public short[] readShorts(int id) {
        short[] result = null;
        byte[] data = loadResourceBytes(id);
        if (data != null) {
            result = new short[data.length >> 1];
            for (int i = 0; i < result.length; i++) {
                result[i] = readBigEndianShort(data, i << 1);
            }
        }
        return result;
    }

    /**
     * Runs one 50 ms logic step for the current state. After a show, it first resumes music in
     * busy states and puts gameplay in GameLoop mode 0 back into GameLoop state 1. Exceptions
     * switch to error state 9, and the frame counter advances in either case.
     */
    public synchronized void updateGame() {
        if (needsRelayout) {
            needsRelayout = false;
            if (isBusyState()) {
                resumeMusic();
            }
            if (state == 6) {
                if (GameLoop.getMode() == 0) {
                    GameLoop.setState(1);
                }
            } else {
                GameUtil.stopTimer();
            }
        }
        try {
            if (state != 0 && state != 14) {
                // Every state except 0 and 14 fixes the logical screen at 480 by 320.
                screenWidth = 480;
                screenHeight = 320;
            }
            switch (state) {
                case 0:
                    loadResourceMap();
                    loadingText = new String(loadResourceBytes(0));
                    enterState(14);
                    break;
                case 1:
                case 2:
                case 11:
                    // A splash lasts 3000 ms, fading in over the first second and out after the
                    // second. Keys 0x100000, 32 and 0x2000000 skip to the next screen, while key
                    // 4096 or exitKeyPressed leads to exit state 7.
                    if (GameUtil.elapsedTime() - stateStartTime < 3000L && !checkKeyFlag(1048576) && !checkKeyFlag(32) && !checkKeyFlag(33554432)) {
                        if (!checkKeyFlag(4096) && !exitKeyPressed) {
                            long deltaMs = GameUtil.elapsedTime() - stateStartTime;
                            if (deltaMs < 1000L) {
                                int alpha = GameUtil.interpolate(255, 0, (int) (deltaMs * GameUtil.tileSize / 1000L));
                                GameUtil.fillPixels(fadeTable, alpha, 0);
                                break;
                            }
                            if (deltaMs > 2000L) {
                                int alpha = GameUtil.interpolate(0, 255, (int) ((deltaMs - 2000L) * GameUtil.tileSize / 1000L));
                                if (state == 11) {
                                    GameUtil.fillPixels(fadeTable, alpha, 0);
                                    break;
                                }
                                GameUtil.fillPixels(fadeTable, alpha, 0);
                            }
                            break;
                        }
                        enterState(7);
                        break;
                    }
                    if (resetFlag) {
                        resetFlag = false;
                    }
                    // The splash states chain 1, 2, 11 and then title state 10; each change loads
                    // the next image and resets fadeTable.
                    if (state == 1) {
                        backgroundImage = loadRichImage(261);
                        GameUtil.fillPixels(fadeTable, 255, 0);
                        enterState(2);
                        break;
                    }
                    if (state == 2) {
                        backgroundImage = loadRichImage(262);
                        GameUtil.fillPixels(fadeTable, 255, 0);
                        enterState(11);
                        break;
                    }
                    enterState(10);
                    break;
                case 3:
                    if (checkKeyFlag(4096)) {
                        enterState(7);
                    }
                    GameMenu.tick();
                    break;
                case 4:
                    // The loading state advances the command queue on each step and enters
                    // pendingState once the queue is idle.
                    if (CommandQueue.isIdle()) {
                        enterState(pendingState);
                        pendingState = -1;
                        break;
                    }
                    CommandQueue.advance();
                    break;
                case 5:
                    GameMenu.update();
                    break;
                case 6:
                    DebugOverlay.beginTiming("Game.update");
                    GameLoop.update();
                    DebugOverlay.endTiming();
                    break;
                case 7:
                    exitGame();
                    break;
                case 8:
                case 13:
                    GameMenu.tick();
                    break;
                case 10:
                    if (checkKeyFlag(4096)) {
                        enterState(7);
                        break;
                    }
                    GameMenu.update();
                    break;
                case 12:
                    if (!checkKeyFlag(1048576) && !checkKeyFlag(4096) && !checkKeyFlag(32)) {
                        break;
                    }
                    enterState(7);
                    break;
                case 14:
                    if (checkKeyFlag(4096)) {
                        enterState(7);
                    } else if (advanceScript() && scriptStep != -1) {
                        screenWidth = 480;
                        screenHeight = 320;
                        enterState(1);
                        setRandomSeed(System.currentTimeMillis());
                    }
                    scriptStep++;
                    break;
                default:
                    break;
            }
            if ((DebugOverlay.debugFlags & 0x200) != 0) {
                DebugOverlay.setMessage(8, "usedMem: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            }
        } catch (Exception e) {
            statusText = "state: " + state + " " + e.getMessage();
            state = 9;
            e.printStackTrace();
        }
        GameUtil.frameCounter += 1L;
    }

    /**
     * Decodes a resource as big-endian ints, ignoring trailing bytes; a missing resource gives
     * null.
     */
    public int[] loadInts(int id) {
        int[] result = null;
        byte[] data = loadResourceBytes(id);
        if (data != null) {
            result = new int[data.length >> 2];
            for (int i = 0; i < result.length; i++) {
                result[i] = readBigEndianInt(data, i << 2);
            }
        }
        return result;
    }

    public int getState() {
        return state;
    }

    public Image loadRichImage(int resId) {
        return getFrame(resId, -1, 0);
    }

    @Override
    public void run() {
        // On the game thread, loops until gameThread is cleared: it pauses while hidden, resumes
        // when shown, and while running performs fixed 50 ms steps and then repaints. Each step
        // first latches input, so this step's presses move out of the pending fields and the held
        // bits include them. Any other thread running this only handles a state with bit
        // 0x10000000, by calling onExit and clearing the bit.
        if (Thread.currentThread() == gameThread) {
            do {
                if (!isShown()) {
                    onHide();
                } else if ((frameFlags & 1) == 0) {
                    long currentTime = System.currentTimeMillis();
                    long deltaMs = currentTime - lastFrameTime;
                    readCanvasSize();
                    int steps = 0;
                    // Fixed 50 ms logic steps, at most two per pass.
                    while (deltaMs > 0L) {
                        // stepMs is the time left until the next step boundary. Example: with
                        // frameStart and lastFrameTime at 1000 and the clock at 1120, two steps
                        // run and end at 1100, carrying 20 ms; the next pass waits until 1150.
                        long stepMs = frameStart + 50L - lastFrameTime;
                        if (deltaMs >= stepMs) {
                            // A third step due in one pass drops the backlog and restarts timing
                            // from the current time.
                            if (++steps > 2) {
                                frameStart = currentTime;
                                deltaMs = 0L;
                                continue;
                            }
                            pressedKeys = newKeyPresses;
                            heldKeys = newKeyHolds | newKeyPresses;
                            newKeyPresses = 0;
                            pointerPressed = newPointerPress;
                            pointerHeld = newPointerHold | newPointerPress;
                            newPointerPress = false;
                            regionsPressed = newRegionPresses;
                            regionsHeld = newRegionHolds | newRegionPresses;
                            newRegionPresses = 0L;
                            updateGame();
                            frameStart += 50L;
                            lastFrameTime += stepMs;
                            deltaMs -= stepMs;
                            continue;
                        }
                        deltaMs = 0L;
                    }
                    lastFrameTime = currentTime;
                    // Ends a timed vibration once its end time has passed.
                    if (vibrateUntil != 0L && vibrateUntil < currentTime) {
                        vibrate(0);
                    }
                    if (state != 0) {
                        refresh();
                    }
                } else if (isShown()) {
                    onShow();
                }
                // Yields rather than sleeps, so the loop polls as often as the scheduler allows.
                sleepMs(0);
            } while (gameThread != null);
        } else if ((state & 0x10000000) != 0) {
            onExit();
            state &= 0xefffffff;
        }
    }

    /**
     * Frees an image slot. frameResources keeps the old ids, but both the cache lookup and the
     * free-slot search check frames, so the slot is reused.
     */
    public void clearFrame(int slot) {
        frames[slot] = null;
        frameLayouts[slot] = null;
    }

    /**
     * Loads text file number textId into dataBlocks. The file holds a count, then the entries. A
     * type byte of 0 is a one-byte empty entry that stays null; any other entry spans charSize *
     * length + 3 bytes plus its hyphen table. One-byte chars with length 10 and two hyphen points
     * take 10 + 3 + 2 + 2 = 17 bytes.
     */
    public void loadTextData(int textId) {
        dataBlocks = null;
        byte[] data = readResource(getTextFileName(textId), -1);
        if (data != null) {
            short count = readBigEndianShort(data, 0);
            dataBlocks = new byte[count][];
            int pos = 2;
            for (int i = 0; i < count; i++) {
                byte type = data[pos];
                if (type != 0) {
                    short hyphenCount;
                    if ((type & 4) != 0) {
                        hyphenCount = readBigEndianShort(data, pos + 3);
                    } else {
                        hyphenCount = 0;
                    }
                    int charSize = type & 3;
                    short length = readBigEndianShort(data, pos + 1);
                    int size = charSize * length + 3 + (hyphenCount != 0 ? hyphenCount * (length > 255 ? 2 : 1) + 2 : 0);
                    dataBlocks[i] = new byte[size];
                    System.arraycopy(data, pos, dataBlocks[i], 0, size);
                    pos += size;
                } else {
                    pos++;
                }
            }
        }
    }

    public byte[] getTextData(int entry) {
        return dataBlocks[entry];
    }

    /**
     * Returns the entry's text, or null for an empty entry.
     */
    public String getString(int entry) {
        byte[] data = getTextData(entry);
        return data != null ? readString(data) : null;
    }

    /**
     * Bitmap fonts use the cell height of the glyph image.
     */
    public int getFontHeight(int fontSlot) {
        return glyphSets[fontSlot] == null ? getFrameMetric(glyphMetric[fontSlot], 0, 0, 5) : glyphSets[fontSlot].getHeight() + 0;
    }

    /**
     * Only when sound is enabled: stops all players and restarts the stored music, passing
     * soundVolume as the priority.
     */
    public void resumeMusic() {
        if (soundEnabled) {
            stopAllSounds();
            playSound(soundId, soundVolume, soundLoops);
        }
    }

    /**
     * Stops the music and forgets it, so a later resumeMusic plays nothing.
     */
    public void cancelMusic() {
        stopMusic();
        soundId = -1;
    }

    /**
     * Starts platform vibration and records when run should stop it; zero or negative durations
     * clear the end time.
     */
    public void startVibration(int duration) {
        GameApp.renderer.vibrate(duration);
        if (duration > 0) {
            vibrateUntil = System.currentTimeMillis() + duration;
        } else {
            vibrateUntil = 0L;
        }
    }

    /**
     * Returns the slot of an open player with this id. Otherwise it claims the first empty slot,
     * stores the id and opens it. Returns -1 for a negative id, or when all five slots hold
     * players.
     */
    public int findPlayerSlot(int id) {
        if (id >= 0) {
            for (int i = 0; i < 5; i++) {
                if (mediaIds[i] == id && players[i] != null) {
                    return i;
                }
            }
            for (int i = 0; i < 5; i++) {
                if (players[i] == null) {
                    mediaIds[i] = id;
                    openPlayer(i);
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public void stopMusic() {
        stopAllSounds();
        stopPlayerById(soundId);
    }

    /**
     * Clears skipFlag. When spriteEffects exists, it also frees all 16 regions and removes their
     * images.
     */
    public void clearTouchRegions() {
        skipFlag = false;
        if (spriteEffects != null) {
            for (int i = 0; i < 16; i++) {
                clearRegion(i);
                spriteEffects[i * 4] = 0;
                spriteEffects[i * 4 + 1] = 0;
            }
        }
    }

    /**
     * Closes every slot that holds id and marks it empty with id -1.
     */
    public void releaseById(int id) {
        for (int i = 0; i < 5; i++) {
            if (mediaIds[i] == id) {
                releasePlayer(i);
                mediaIds[i] = -1;
            }
        }
    }
}
