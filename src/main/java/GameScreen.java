/*
 * Runs a four-answer quiz game on a 240x260 MIDP canvas. It loads packed resource tables, strings,
 * sounds and images, and turns each stored bitmap into an in-memory PNG before passing it to
 * Image.createImage. The constructor creates gameThread, whose run method initialises everything
 * and then loops: tickClock, then processKeys to drain the queue that the key and pointer
 * callbacks fill, then scrolling and sprite input, then tickMenu or tickGame, then requestRedraw
 * so that paint draws the menus, the loading screen or the current game phase. Nearly all state is
 * in static fields shared by the loop thread and the event callbacks, and the canvas monitor
 * guards the key queue. Menus, fonts and inline text are all found by index arithmetic into
 * shortTable, so the tables read at the start of run must be loaded before any menu or text code
 * runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * One instance serves as the canvas, as the Runnable of gameThread and as the CommandListener of
 * the rename TextBox. Static code reaches it through instance, which the GameMidlet constructor
 * sets.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * CRC-32 lookup table for PNG chunks, with one entry per byte value. It is built by updateCrc
     * on first use.
     */
    private static int[] crcTable;
    /**
     * Running CRC register. writeChunk presets it to -1 for each chunk and writes its complement,
     * which is the standard CRC-32 pre- and post-inversion.
     */
    private static int crc;
    // write position and final length of the PNG built in buf
    private static int pngPos;
    private static int pngLength;
    /**
     * True when the image being encoded uses four bytes per pixel. encodePng sets it from palette
     * index 255, and flipBuffer and rotateBuffer read it to choose their stride.
     */
    private static boolean isRgba;
    /**
     * Four-byte PNG chunk type tags that writeChunk copies in front of each chunk's data.
     */
    private static byte[] IHDR = "IHDR".getBytes();
    private static byte[] PLTE = "PLTE".getBytes();
    private static byte[] tRNS = "tRNS".getBytes();
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    // one palette of RGB565 colours per entry
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    // data of the chunk being written
    private static byte[] chunkBuf = new byte[4096];
    /**
     * Shared work area for image decoding. PNG output is written upward from index 0 through
     * pngPos, while decodeImage reads the raw pixels into the tail, ending one byte before 137800.
     */
    private static byte[] buf = new byte[137800];
    /**
     * Palette index read for the current image. 255 selects direct four-byte pixels and any other
     * value selects palettes[paletteIndex] with one byte per pixel.
     */
    private static int paletteIndex;
    /**
     * Set by rotateBuffer so that encodePng writes the width and height swapped. flipBuffer and
     * decodeImage clear it.
     */
    private static boolean transposed;
    private static int bufWidth;
    private static int bufHeight;
    /**
     * Untransformed copy of the current image's pixels. flipBuffer and rotateBuffer read it as
     * their source, so every transformed variant starts from the same original.
     */
    private static byte[] rawPixels = new byte[137800];
    /**
     * Offset in buf where the pixels to encode begin. decodeImage sets it to the tail start, and
     * the transforms write their output there.
     */
    private static int pixelStart;
    /**
     * Decoded images by slot. Each image group owns the slots from shortTable[1410 + group] up to
     * shortTable[1411 + group], and each transformed variant takes the slot after the previous
     * one.
     */
    private static Image images[] = new Image[1237];
    /**
     * For each slot that is followed by a variant, the transform code of that next variant. 15
     * marks the last slot of an image's chain, as findImageIndex expects.
     */
    private static int imagesInd[] = new int[1237];
    private static int idatPos;
    /**
     * Timing of the sound now playing: start tick, priority, length in ms and loop count.
     * playSoundEffect reads them to decide whether a new sound may interrupt it.
     */
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    /**
     * One flag per sound bank. run loads bank 0 once and sets its flag so that later calls skip
     * reading the sound resource.
     */
    private static boolean[] soundsLoaded;
    private static int currentSound;
    /**
     * Raw bytes of each sound, indexed through shortTable[resource + 2655]. Sampled sounds are
     * played through a ByteArrayInputStream, and tone sequences go to a ToneControl.
     */
    private static byte[][] soundData;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player mediaPlayer;
    private static boolean soundInitialized = false;
    private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Cache of the font last set. drawText calls setFont only when the Graphics, the frame count
     * or the font id differs, and paint resets lastFontId on every paint.
     */
    private static int lastFontId = -1;
    private static int lastFontFrame = -1;
    private static Graphics fontGraphics = null;
    /**
     * Mirror of the current clip rectangle, kept by setClipRect. saveClip, clipRect and paintText
     * use it without querying Graphics.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    /**
     * Smoothed milliseconds since startTime, advanced by tickClock. Most animations and timeouts
     * compare against it.
     */
    private static int elapsedTicks;
    /**
     * Game time that advances by frameDelta only while playing. The hint and question timers in
     * phase 6 use it so that time in the pause menu does not count.
     */
    private static int accumulatedTime;
    /**
     * Smoothed length of the last frame in ms. It is never negative and is forced to 10 after a
     * jump of more than a second.
     */
    private static int frameDelta;
    /**
     * Caret or highlight blink state, flipped every 300 ms by tickClock. Key handlers set it true
     * and reset blinkTime so a moved cursor shows at once.
     */
    private static boolean blinkState;
    private static int blinkTime;
    private static boolean flag;
    /**
     * Raw milliseconds since startTime at the latest tick, before smoothing.
     */
    private static int realTime;
    private static int prevTicks;
    private static int sampleCount;
    private static int averageDelta;
    private static int startTime;
    /**
     * The last four raw readings, oldest first. tickClock averages over them to get averageDelta.
     */
    private static int[] timeSamples = new int[4];
    /**
     * Six persisted option bytes stored in record "ropt". options[0] enables sound, options[2]
     * counts correct survival-mode answers, options[3] holds one bit per player whose name is
     * custom, and options[4] and options[5] are set by saveGame and cleared when the saved game
     * ends.
     */
    private static byte[] options;
    /**
     * extraData, shortTable and intTable are the packed tables read from resource "i" at the start
     * of run. Font metrics, menus, string and image ranges and sound descriptions are all found at
     * fixed offsets in them.
     */
    private static byte[] extraData;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean initialized;
    private static boolean resourcesLoaded;
    private static boolean showLoadingBox;
    private static int loadProgress;
    private static int pointerX;
    private static int pointerY;
    private static int pressStartX;
    private static int pressStartY;
    private static boolean pointerChanged;
    private static DataInputStream dataStream;
    /**
     * All text strings. A group g fills the indexes from shortTable[1354 + g] up to
     * shortTable[1355 + g], and loadStrings and clearStrings load and drop whole groups.
     */
    private static String[] strings = new String[2646];
    /**
     * Set by every pointer callback and consumed by processKeys, which turns it into
     * pointerChanged for exactly one pass of the loop.
     */
    private static boolean pointerPending = false;
    private static boolean pointerDragging;
    private static int dragDeltaY;
    /**
     * Queue of input events filled by keyPressed and keyReleased. Codes are stored plus 10, and
     * pendingPressed tells presses from releases.
     */
    private static int[] pendingKeys = new int[20];
    /**
     * Held state per stored code 0..74. The pointer appears as code 57, because pointer callbacks
     * send key 47 and the queue adds 10.
     */
    private static boolean[] keyDownState = new boolean[75];
    private static boolean[] pendingPressed = new boolean[20];
    private static int keyCount = 0;
    private static boolean inputReceived;
    private static Graphics screenGraphics;
    private static boolean paintRequested = false;
    private static boolean paintFinished;
    private static ByteArrayOutputStream bytesOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bytesIn;
    private static DataInputStream dataIn;
    private static boolean inGame;
    private static boolean playing;
    private static boolean suspending;
    public static boolean hidden;
    private static boolean repaintNeeded;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastActivityTime;
    /**
     * Monitor that the loop waits on while idle. keyPressed notifies it so that a key wakes the
     * loop at once.
     */
    private static Object inputLock = new Object();
    /**
     * Set by paintScreen while an ordinary menu is shown. Together with ten seconds without input
     * it lets the loop sleep.
     */
    private static boolean idle;
    private static boolean leaveMenu;
    private static boolean introActive;
    private static boolean confirmOpen;
    private static boolean introStarted;
    private static boolean configLoaded;
    private static int pendingItem;
    private static String confirmText;
    /**
     * Stack of open menu ids and the cursor row saved for each. It holds up to six levels, and
     * menuDepth is -1 when empty.
     */
    private static int[] menuStack = new int[6];
    private static int[] cursorStack = new int[6];
    /**
     * Item ids of the rows shown by the current list menu, filled by refreshMenu with hidden items
     * left out.
     */
    private static int[] itemIds = new int[9];
    private static int menuDepth;
    private static int cursorRow;
    private static int itemCount;
    private static int menuKind;
    private static int menuTitle;
    private static int topRow;
    private static int pendingMenu;
    private static int gameMenu;
    private static int dragLine;
    private static int visibleRows;
    /**
     * Vertical scroll of the list menu in 1/1024 pixel (shifted left by 10). A value of 20 << 10
     * means one 20-pixel row.
     */
    private static int scrollOffset;
    private static int dragStartOffset;
    private static boolean scrollDragging;
    private static int scrollVelocity;
    private static int scrollTimer;
    private static int confirmPage;
    private static int dragStartLine;
    private static boolean sceneReady;
    private static SpriteEntry[] spriteEntries;
    private static int sceneStep;
    private static int leftGap;
    private static int rightGap;
    private static int bottomGap;
    private static int topGap;
    private static int heldKey;
    private static int repeatCount;
    private static int repeatTime;
    private static boolean isDirty;
    private static int sceneLeft;
    private static int sceneRight;
    private static int sceneTop;
    private static int sceneBottom;
    private static int spriteCount;
    /**
     * Sprites of the touch scene and their drawing order. spriteOrder lists slots from bottom to
     * top, so findSpriteAt walks it backward.
     */
    private static Sprite[] sprites;
    private static int[] spriteOrder;
    private static boolean hasSelection;
    private static int hoverIndex;
    /**
     * Slot of the selected sprite, or -1. setSelectedIndex changes it and sends the leave and
     * enter events.
     */
    private static int activeSlot;
    private static boolean actorAlive;
    private static int dragStartIndex;
    private static boolean autoScroll;
    private static boolean useFlatLayout;
    private static boolean actorsActive;
    private static boolean busy;
    private static boolean allowDeselect;
    private static boolean deselectPending;
    private static int pressX;
    private static int pressY;
    private static boolean pointerDown;
    private static int prevX;
    private static int prevY;
    private static int dragIndex;
    private static boolean drawn;
    /**
     * The pan offset animates from panFrom to panTo, starting at panBaseTime over panDuration ms.
     * currentScrollX and currentScrollY interpolate it for drawing and hit tests.
     */
    private static int panToX;
    private static int panToY;
    private static int panFromX;
    private static int panFromY;
    private static int panBaseTime;
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;
    private static boolean dragMoving;
    private static boolean panEnabled;
    private static int viewMargin;
    private static int panDuration;
    private static int panStartX;
    private static int panStartY;
    private static int scoreTableMode;
    /**
     * Loaded high-score table as five columns of ten ints each (score, shown rank, zero, seconds
     * timestamp, zero) and two columns of ten names. scoreTableMode says which mode it belongs to.
     */
    private static int[] highScores;
    private static String[] highScoreNames;
    /**
     * Scroll of the laid-out text in 1/1024 pixel. textScrollY >> 10 is the pixel offset passed to
     * paintText.
     */
    private static int textScrollY;
    /**
     * Scroll animation state. A fling eases from flingBase by flingDistance over flingDuration ms,
     * and flingVelocity is momentum in 1/1024 pixel per 10 ms step.
     */
    private static int flingBase;
    private static int flingDuration;
    private static int flingStart;
    private static int flingDistance;
    private static int flingVelocity;
    private static int flingAccum;
    /**
     * Bit set of text scrolling modes: bit 1 lets the up and down key groups scroll, bit 2 enables
     * touch dragging, bit 4 enables the on-screen arrows. setScrollMode(-1, ...) sets all bits.
     */
    private static int scrollMode;
    private static int savedScrollMode;
    private static int statusScrollMode;
    private static boolean textTouched;
    private static boolean textDragging;
    private static int swipeStart;
    private static int lastDragY;
    private static int dragDelta;
    private static boolean flingPending;
    private static String currentText;
    /**
     * Layout output of layoutText. A text run takes six shorts (start, length, x, y, width, font
     * height). A single negative short is a style change: -(n+1) selects font code n, and
     * -(n+1+16383) selects colour code n.
     */
    private static short[] textRuns = new short[2400];
    /**
     * Y offset of each line's top within the laid-out text. Entry 0 is 0, and lineCount entries
     * are used.
     */
    private static short[] lineBreaks = new short[400];
    /**
     * Inline images from layoutText, four shorts each: image code, x, y and height.
     */
    private static short[] imageRuns = new short[80];
    /**
     * Marked ranges from layoutText, three shorts each: line index, top y and height.
     * hitTestSegment maps a tap to a range number through them.
     */
    private static short[] itemLayout = new short[400];
    private static int runCount;
    private static int imageCount;
    private static int scrollLineCount;
    private static int rangeCount;
    private static int lineCount;
    private static int visibleHeight;
    private static int textHeight;
    private static int currentTag;
    private static int savedTag;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastScrollLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String statusText;
    private static boolean savedCentered;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int contentX;
    private static int contentY;
    private static int maxLineWidth;
    private static int textFont;
    private static int currentLine;
    private static boolean layoutReady;
    private static boolean inputActive = false;
    private static Command okCommand;
    private static Random random;
    private static String roundTitle;
    private static boolean horizontalLayout;
    private static boolean hideAvatars;
    private static boolean clipLeftPanel;
    private static boolean dragged;
    private static boolean hintVisible;
    private static int selectedItem;
    private static int flashUntil;
    private static int answerBoxHeight;
    private static int firstVisibleRow;
    private static int[] itemOrder;
    private static String resultsTitle;
    private static int highlightRow;
    private static boolean showingGameOver;
    private static boolean rankDirty;
    private static boolean showingTrophy;
    private static int answerTimeLeft;
    private static boolean answerRevealed;
    private static boolean timeUp;
    private static boolean bonusReady;
    private static int pendingPoints;
    private static int[] playerAvatars;
    private static String[] playerNames;
    private static int selectedButtonId;
    private static int gameMode;
    private static int slotCount;
    private static int selectedSlot;
    private static int roundNumber;
    private static int roundLimit;
    private static boolean answerCorrect;
    private static boolean answered;
    private static String questionText;
    private static String[] answerTexts;
    private static int correctAnswer;
    private static int timeLeft;
    private static boolean[] unlockedTrophies;
    private static boolean[] newTrophies;
    private static int selectedIndex;
    private static int rowsBottom;
    private static boolean refreshList;
    private static boolean isRenaming;
    private static int clipLeft;
    private static int clipRight;
    private static int introImage;
    private static int introX;
    private static int introStep;
    private static int introStart;
    private static int introStepTime;
    private static int introSpeed;
    private static boolean introNoticeShown;
    /**
     * Per-player state: name, avatar, score and its display text, lives, correct answers, streak
     * and the score before the current results screen.
     */
    private static MenuItem[] slots;
    private static boolean gameOver;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    /**
     * Current game phase: 5 round start, 6 question, 7 answer list, 8 answer feedback, 9 results,
     * 10 round title. tickGame runs the leave and enter actions when nextState is 0 or more.
     */
    private static int phase;
    private static int nextState;
    private static int stateStartTime;
    private static boolean hasSaveData;
    private static int cycleIndex;
    private static int[] backgroundOrder;
    private static int lastRefreshTime;
    private static int completedCount;
    private static int currentTrack;
    private static int trackEndTime;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int currentEntry;
    private static int[] entryOrder;
    private static int orderIndex;
    /**
     * The five string groups (entry group numbers) most recently loaded for quiz entries, oldest
     * first, with -1 for an empty slot. loadedImageGroups does the same for entry images.
     */
    private static int[] loadedStringGroups;
    private static int entryImage;
    private static int[] loadedImageGroups;
    private static byte[] entryImageData;
    /**
     * State of the shift-register generator in advanceRandom. orderSeed records the value from
     * which the current entry order was shuffled, so a saved game can rebuild it.
     */
    private static int randomSeed;
    private static int orderSeed;

    /**
     * Standard reflected CRC-32 with polynomial 0xEDB88320. It folds len bytes of data into the
     * static crc, which the caller must preset.
     */
    private static void updateCrc(byte[] data, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        for (int i = 0; i < len; i++) {
            // Java bytes are signed, but crc ^ data[i] masked with 0xff still gives the right
            // 0..255 table index because only the low 8 bits are used.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * PNG stores integers big-endian. For example, 300 becomes the bytes 00 00 01 2C at
     * chunkBuf[offset..offset+3].
     */
    private static void writeInt(int offset, int val) {
        chunkBuf[offset] = (byte) (val >> 24);
        chunkBuf[offset + 1] = (byte) (val >>> 16);
        chunkBuf[offset + 2] = (byte) (val >>> 8);
        chunkBuf[offset + 3] = (byte) val;
    }

    /**
     * Appends to the PNG being built in buf at pngPos, with no bounds check against the pixel data
     * that sits in buf's tail.
     */
    private static void appendBytes(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            buf[pngPos++] = data[i];
        }
    }

    private static void appendInt(int val) {
        buf[pngPos++] = (byte) (val >> 24);
        buf[pngPos++] = (byte) (val >>> 16);
        buf[pngPos++] = (byte) (val >>> 8);
        buf[pngPos++] = (byte) val;
    }

    /**
     * Writes one PNG chunk: length, type, the first len bytes of chunkBuf, then the CRC of type
     * and data. Callers fill chunkBuf first, and each call overwrites crc.
     */
    private static void writeChunk(byte[] type, int len) {
        crc = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(chunkBuf, len);
        updateCrc(type, 4);
        updateCrc(chunkBuf, len);
        appendInt(~crc);
    }

    /**
     * Builds a complete PNG in buf[0..pngLength) from the pixels starting at buf[src], and returns
     * src moved past the consumed pixels. Pixel data goes into zlib stored blocks with no
     * compression, each block in its own IDAT chunk, and the Adler-32 trailer goes in a final
     * IDAT; PNG decoders join IDAT data, so the split is valid.
     */
    private static int encodePng(int src) {
        // buf is reused for every image, so a new PNG always starts at index 0 and overwrites the
        // previous one, which Image.createImage has already copied.
        pngPos = 0;

        // PNG signature
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);

        // Width and height swap when the pixels were transposed
        int width = transposed ? bufHeight : bufWidth;
        // After rotateBuffer the output has bufHeight columns and bufWidth rows. For a 30x20
        // source the PNG becomes 20x30.
        int height = transposed ? bufWidth : bufHeight;
        int palette = paletteIndex;

        writeInt(0, width);
        writeInt(4, height);
        chunkBuf[8] = 8; // bit depth
        // Colour type 6 is 8-bit RGBA and type 3 is 8-bit indexed, so both use the bit depth of 8
        // written above.
        isRgba = (palette == 255);
        chunkBuf[9] = (byte) (isRgba ? 6 : 3); // color type
        chunkBuf[10] = 0; // compression
        chunkBuf[11] = 0; // filter
        chunkBuf[12] = 0; // interlace
        writeChunk(IHDR, 13);

        // The PLTE colours start at entry 1 because palettes[...][0] is never filled. Entry 0
        // keeps chunkBuf[0..2] from the IHDR width, and the one-byte tRNS chunk gives entry 0 the
        // alpha chunkBuf[0], which is the width's top byte and 0 for any width below 2^24. Palette
        // index 0 is therefore fully transparent.
        if (palette != 255) {
            for (int i = 1; i < palettes[palette].length; ++i) {
                short rgb565 = palettes[palette][i];
                // Each RGB565 field is widened to 8 bits by copying its top bits into the new low
                // bits. For example, red 31 gives 248 + 7 = 255, and red 16 gives 128 + 4 = 132.
                int r = rgb565 >> 11 & 31;
                chunkBuf[i * 3] = (byte) ((r << 3) + (r >> 2));
                int g = rgb565 >> 5 & 63;
                // Green has six bits, so it shifts left by 2 and adds its top two bits: 63 gives
                // 252 + 3 = 255.
                chunkBuf[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = rgb565 & 31;
                chunkBuf[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(PLTE, palettes[palette].length * 3 + 3);
            writeChunk(tRNS, 1);
        }
        // Pixel offset relative to pixelStart. decodeImage calls encodePng with src equal to
        // pixelStart, which makes it 0 there.
        idatPos = src - pixelStart;

        // zlib header
        chunkBuf[0] = 0x78;
        // A zlib header of 0x78 0xDA passes the header check because 0x78DA (30938) is divisible
        // by 31. The first IDAT chunk holds only these two bytes.
        chunkBuf[1] = (byte) 0xDA;
        writeChunk(IDAT, 2);

        // Adler-32 sums over stored (uncompressed) deflate blocks
        int s1 = 1;
        // Adler-32 of the uncompressed stream: s1 starts at 1 and s2 at 0, both modulo 65521, and
        // every stored byte, filter bytes included, is summed.
        int s2 = 0;
        // one filter byte in front of each row
        int remaining = (width + 1) * height;
        // Counts stream positions across blocks, so written % (width + 1) == 0 marks each row's
        // leading filter byte. Filter type 0 needs no predictor.
        int written = 0;

        do {
            // chunkBuf holds 4096 bytes, and each block needs 5 header bytes. Indexed blocks are
            // capped at 4087 bytes (4092 in all), and RGBA blocks at 1015 positions, which is at
            // most 4060 bytes plus the header.
            int blockLen = remaining;
            // For RGBA, blockLen counts stream positions, and each one is a one-byte filter or a
            // four-byte pixel. cindex counts the bytes actually stored.
            if (palette == 255 && blockLen > 1015) {
                blockLen = 1015;
            } else if (blockLen > 4087) {
                blockLen = 4087;
            }

            // remaining counts positions in the same units as blockLen, so the loop ends after
            // exactly (width + 1) * height positions.
            remaining -= blockLen;

            if (palette == 255) {
                int cindex = 0;
                for (int i = 0; i < blockLen; ++i) {
                    int tail = 0;
                    if (written % (width + 1) != 0) {
                        // The four source bytes are emitted in the order third, second, first,
                        // fourth. The fourth is stored through tail by the shared code below.
                        int a = buf[src++];
                        int b = buf[src++];
                        int g = buf[src++];
                        int r = buf[src++];
                        if (r < 0) {
                            r += 256;
                        }
                        if (g < 0) {
                            g += 256;
                        }
                        if (b < 0) {
                            b += 256;
                        }
                        if (a < 0) {
                            a += 256;
                        }
                        chunkBuf[cindex + 5] = (byte) g;
                        s1 = (s1 + g) % 65521;
                        s2 = (s2 + s1) % 65521;
                        cindex++;
                        chunkBuf[cindex + 5] = (byte) b;
                        s1 = (s1 + b) % 65521;
                        s2 = (s2 + s1) % 65521;
                        cindex++;
                        chunkBuf[cindex + 5] = (byte) a;
                        s1 = (s1 + a) % 65521;
                        s2 = (s2 + s1) % 65521;
                        cindex++;
                        // tail stays 0 at a row start, which writes the filter byte. After a pixel
                        // it carries the fourth source byte.
                        tail = r;
                    }
                    written++;
                    // This is the one byte written at every position, either the filter byte or a
                    // pixel's last byte, so every position adds at least one byte.
                    chunkBuf[cindex + 5] = (byte) tail;
                    if (tail < 0) {
                        tail += 256;
                    }
                    s1 = (s1 + tail) % 65521;
                    s2 = (s2 + s1) % 65521;
                    cindex++;
                }
                // The stored-block header needs the real byte count. For example, 101 positions
                // containing one filter byte and 100 pixels give 401 bytes.
                blockLen = cindex;
            } else {
                for (int cindex = 0; cindex < blockLen; ++cindex) {
                    int x = 0;
                    // In indexed images each position is one byte, and the filter positions write
                    // 0 without consuming source data.
                    if (written % (width + 1) != 0) {
                        x = buf[src++];
                    }
                    written++;
                    // store
                    chunkBuf[cindex + 5] = (byte) x;
                    // promote to unsigned
                    if (x < 0) {
                        x += 256;
                    }
                    // checksum
                    s1 = (s1 + x) % 65521;
                    s2 = (s2 + s1) % 65521;
                }
            }

            // Byte 0 of a stored block holds BFINAL in bit 0 and BTYPE 00 above it. Only the block
            // that uses up remaining is marked final.
            if (remaining == 0) {
                chunkBuf[0] = 1;
            } else {
                chunkBuf[0] = 0;
            }
            // LEN is little-endian, unlike the PNG chunk fields.
            chunkBuf[1] = (byte) blockLen;
            chunkBuf[2] = (byte) (blockLen >>> 8);
            // NLEN is the 16-bit ones' complement of LEN. For blockLen 4087 it is 65535 - 4087 =
            // 61448.
            int lenComplement = '\uffff' - blockLen;
            chunkBuf[3] = (byte) lenComplement;
            chunkBuf[4] = (byte) (lenComplement >>> 8);

            writeChunk(IDAT, blockLen + 5);
        } while (remaining > 0);

        // zlib ends with the Adler-32 value big-endian, s2 in the high half and s1 in the low
        // half.
        writeInt(0, (s2 << 16) + s1);
        writeChunk(IDAT, 4);

        // IEND has no data, so only the length, type and CRC are written. pngLength then marks the
        // end of the finished file.
        writeChunk(IEND, 0);
        pngLength = pngPos;
        return src;
    }

    /**
     * Decodes data[0..len) as an image file. The off argument is not applied, and callers pass 0
     * anyway.
     */
    private static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, 0, len);
    }

    /**
     * Copies rawPixels into buf at pixelStart + idatPos, mirrored as asked. Only stepX and stepY
     * change between the cases, and for RGBA every step is multiplied by 4. With horizontal set,
     * each row is written right to left from its last column. With vertical set, rows are written
     * from the bottom row upward.
     */
    private static void flipBuffer(boolean horizontal, boolean vertical) {
        transposed = false;

        int stepX = 1;
        int stepY = 0;

        int dstIndex = pixelStart + idatPos;
        int srcIndex = idatPos;

        if (horizontal) {
            stepX = -1;

            dstIndex += isRgba ? bufWidth - 1 << 2 : bufWidth - 1;

            if (!vertical) {
                // After a row is written backward, dstIndex sits one before the row's start.
                // Adding two row widths moves it to the last column of the next row; for width 3,
                // the -1 after row 0 becomes 5.
                stepY = bufWidth << 1;
            }
        }
        if (vertical) {
            // Precedence makes this (bufWidth * (bufHeight - 1)) << 2, the start of the last row
            // counted in bytes.
            dstIndex += isRgba ? bufWidth * (bufHeight - 1) << 2 : bufWidth * (bufHeight - 1);

            if (!horizontal) {
                // After a forward row, dstIndex points at the next row's start. Going back two
                // widths lands on the start of the row above.
                stepY = -bufWidth << 1;
            }
        }

        // When both flags are set, stepY stays 0: writing the whole image backward from its last
        // pixel already reverses both axes.
        final int padding = isRgba ? stepY << 2 : stepY;

        for (int y = 0; y < bufHeight; y++) {
            for (int x = 0; x < bufWidth; x++) {
                buf[dstIndex] = rawPixels[srcIndex];

                if (isRgba) {
                    buf[dstIndex + 1] = rawPixels[srcIndex + 1];
                    buf[dstIndex + 2] = rawPixels[srcIndex + 2];
                    buf[dstIndex + 3] = rawPixels[srcIndex + 3];

                    dstIndex += stepX << 2;

                    srcIndex += 4;
                } else {
                    dstIndex += stepX;

                    srcIndex++;
                }
            }
            dstIndex += padding;
        }
    }

    /**
     * Writes rawPixels into buf transposed, so output rows have bufHeight pixels. Source pixel (x,
     * y) of a W by H image goes to output row r and column c: (x, y) with no flags, (H-1-y, x) for
     * clockwise only, (y, W-1-x) for diagonal only, and (H-1-y, W-1-x) with both.
     */
    private static void rotateBuffer(boolean clockwise, boolean diagonal) {
        transposed = true;

        int stepX = bufHeight;

        // With no flags, dst = x*H + y. After a source row, dst has run W*H past its start, and
        // this step brings it back to the next column, y + 1.
        int stepY = -bufWidth * bufHeight + 1;

        int dstIndex = pixelStart + idatPos;
        int srcIndex = idatPos;

        if (clockwise && diagonal) {
            stepX = -bufHeight;

            // Both flags start at the last output pixel and walk backward. Output row W-1-x holds
            // source column x, with rows reversed.
            stepY = bufHeight * bufWidth - 1;

            dstIndex += isRgba ? bufWidth * bufHeight - 1 << 2 : bufWidth * bufHeight - 1;
        } else if (clockwise) {
            // Starting at column H-1 and stepping H per pixel fills output column H-1-y with
            // source row y, top to bottom.
            stepY = -bufHeight * bufWidth - 1;

            dstIndex += isRgba ? bufHeight - 1 << 2 : bufHeight - 1;
        } else if (diagonal) {
            stepY = bufHeight * bufWidth + 1;

            stepX = -bufHeight;

            // Starting at the last output row and stepping back H per pixel puts source column x
            // in output row W-1-x.
            dstIndex += isRgba ? bufHeight * (bufWidth - 1) << 2 : bufHeight * (bufWidth - 1);
        }
        final int padding = isRgba ? stepY << 2 : stepY;

        for (int y = 0; y < bufHeight; y++) {
            for (int x = 0; x < bufWidth; x++) {
                buf[dstIndex] = rawPixels[srcIndex];

                if (isRgba) {
                    buf[dstIndex + 1] = rawPixels[srcIndex + 1];
                    buf[dstIndex + 2] = rawPixels[srcIndex + 2];
                    buf[dstIndex + 3] = rawPixels[srcIndex + 3];

                    dstIndex += stepX << 2;
                    srcIndex += 4;
                } else {
                    dstIndex += stepX;
                    srcIndex++;
                }
            }
            dstIndex += padding;
        }
    }

    /**
     * Finds the slot for image idx with the given transform code. It starts at the base slot
     * shortTable[1424 + idx] and walks the chain that decodeImage records in imagesInd. With codes
     * [1, 4] stored for base s, transform 4 gives s+2. A missing code stops at the slot holding
     * the 15 marker, which is the last variant.
     */
    private static int findImageIndex(int idx, int transform) {
        int slot = shortTable[idx + 1424];
        if (transform != 0) {
            int val;

            do {
                // 15 marks the end of an image's transformed variants
                if ((val = imagesInd[slot]) == 15) {
                    return slot;
                }
                slot++;
            } while (val != transform);
            return slot;
        }
        return slot;
    }

    /**
     * Sizes come from the untransformed base image, and drawSprite swaps them itself for
     * transposing transforms.
     */
    private static int getImageHeight(int idx) {
        int ind = findImageIndex(idx, 0);
        return images[ind].getHeight();
    }

    private static int getImageWidth(int idx) {
        int ind = findImageIndex(idx, 0);
        return images[ind].getWidth();
    }

    /**
     * Loads image group idx unless its first slot is already filled. It reads the palettes file
     * "p" once, then decodes every image of resource "g"+idx in order. Each palette has a size
     * byte followed by size-1 RGB565 shorts, so entry 0 stays 0. Read errors are swallowed, which
     * leaves the rest of the group null.
     */
    private static void loadImages(int idx) {
        int pos = shortTable[idx + 1410];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int layer = 0; layer < count; ++layer) {
                    int size;
                    if ((size = dataStream.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[layer] = new short[size];
                    for (int i = 1; i < size; ++i) {
                        palettes[layer][i] = dataStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {
            }
        }
        if (images[pos] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(idx).toString(), 0L);
            // decodeImage returns the next free slot after an image and all its variants, so the
            // loop stops at the group's end slot. tickAndRefresh keeps the loading screen
            // animating between images.
            for (; pos < shortTable[1410 + (idx + 1)]; pos = decodeImage(pos)) {
                tickAndRefresh(2, pos);
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the group's images so the memory can be freed. A later loadImages for the group sees
     * null in the first slot and decodes it again.
     */
    private static void unloadImages(int idx) {
        for (int i = shortTable[idx + 1410]; i < shortTable[1410 + (idx + 1)]; i++) {
            images[i] = null;
        }
    }

    /**
     * Reads one image record from dataStream: u16 width, u16 height, u8 palette index, the pixels,
     * a byte whose low 4 bits give a variant count, and that many transform codes. It stores the
     * base PNG and each variant in consecutive slots. For example, an RGBA 20x10 image is 800
     * bytes and is read to buf[136999..137799).
     */
    private static int decodeImage(int idx) {
        try {
            bufWidth = dataStream.readUnsignedShort();
            bufHeight = dataStream.readUnsignedShort();

            // Palette 255 means four bytes per pixel, otherwise one palette index per pixel.
            int rowBytes = (paletteIndex = dataStream.readUnsignedByte()) == 255 ? bufWidth << 2 : bufWidth;

            int size = rowBytes * bufHeight;

            // raw pixels go to the end of buf, the PNG is built from its start
            int start;
            readFully(start = 137800 - size - 1, size, buf);
            transposed = false;
            pixelStart = start;
            for (int i = 0; i < size; ++i) {
                rawPixels[i] = buf[i + start];
            }
            encodePng(start);

            images[idx] = createImage(buf, 0, pngLength);
            // The & 15 keeps the count between 0 and 15. Any higher bits of that byte are ignored.
            int count;
            if ((count = dataStream.readByte() & 15) > 0) {
                int transforms[] = new int[count];
                for (int i = 0; i < count; ++i) {
                    transforms[i] = dataStream.readByte();
                }
                for (int t = 0; t < count; ++t) {
                    int transform = transforms[t];
                    for (int i = 0; i < idatPos; ++i) {
                        buf[i + pixelStart] = rawPixels[i];
                    }
                    // Codes 1, 3, 6 and 7 transpose the image and codes 2, 4 and 5 mirror it.
                    // drawSprite swaps width and height for exactly the transposing set.
                    switch (transform) {
                        case 1: {
                            rotateBuffer(true, false);
                            break;
                        }
                        case 2: {
                            flipBuffer(true, true);
                            break;
                        }
                        case 3: {
                            rotateBuffer(false, true);
                            break;
                        }
                        case 4: {
                            flipBuffer(true, false);
                            break;
                        }
                        case 5: {
                            flipBuffer(false, true);
                            break;
                        }
                        case 6: {
                            rotateBuffer(false, false);
                            break;
                        }
                        case 7: {
                            rotateBuffer(true, true);
                            break;
                        }
                        default:
                            break;
                    }
                    encodePng(pixelStart);
                    // Each variant goes in the slot after the last one, and imagesInd of the
                    // previous slot records its code, building the chain that findImageIndex
                    // walks.
                    images[idx + 1] = createImage(buf, 0, pngLength);
                    imagesInd[idx] = transforms[t];
                    idx++;
                }
                // Marks the last slot of the chain. Images without variants never get this marker
                // written.
                imagesInd[idx] = 15;
            }
        } catch (Exception e) {
        }
        return idx + 1;
    }

    /**
     * Draws image idx with the given transform, positioned by MIDP-style anchor bits (1 horizontal
     * centre, 8 right, 2 vertical centre, 32 bottom). The anchor is turned into a top-left point
     * and drawImage gets anchor 0. For example, a 40x20 image at (120, 130) with anchor 3 lands at
     * (100, 120).
     */
    private static void drawSprite(int idx, int x, int y, int anchor, int transform) {
        int width = getImageWidth(idx);
        int height = getImageHeight(idx);

        // The transforms built by rotateBuffer produce images with width and height exchanged, so
        // the alignment must use the swapped size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        x -= getAlignOffsetX(anchor, width);
        y -= getAlignOffsetY(anchor, height);
        int imageIndex = findImageIndex(idx, transform);
        screenGraphics.drawImage(images[imageIndex], x, y, 0);
    }

    /**
     * Replaces the current player with one for the given sound bytes and MIME type. loopCount 1
     * keeps the player's default single play, and 0 becomes -1, which MMAPI treats as endless
     * looping. Failures are swallowed and leave mediaPlayer as built so far.
     */
    private static void playSound(int soundIndex, String mimeType, int loopCount) {
        stopSound();
        try {
            mediaPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), mimeType);

            // Prefetching before start loads the media in advance, so start has less delay. The
            // listener is attached so that end of media can release the player.
            mediaPlayer.prefetch();
            mediaPlayer.addPlayerListener(playerListener);
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                mediaPlayer.setLoopCount(loopCount);
            }
            mediaPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Plays sound or track index if sound is enabled in options[0] and the entry has a media type.
     * The type byte is extraData[index + 3875], and the data slot is shortTable[index + 2655]. It
     * records the new sound as current with priority 128, and its length comes from intTable[index
     * + 74], the same value startMusic uses as a track length.
     */
    private static void playSoundEffect(int index, int volume, int duration) {
        byte mediaType = extraData[index + 3875];
        if (options[0] != 0 && mediaType != 0) {
            // A playing sound with priority above 128 blocks a new one until its start plus loops
            // times length has passed, or for good if its loop count is 0 or less. For start 1000,
            // length 2000 and one loop, it blocks while elapsedTicks is below 3000.
            if (128 < soundPriority && (soundLoops <= 0 || elapsedTicks < soundStartTime + soundLoops * soundLength)) {
                return;
            }
            stopSound();

            short soundIndex = shortTable[index + 2655];

            switch (mediaType) {
                case 1: { // midi
                    playSound(soundIndex, "audio/midi", 1);
                    break;
                }
                case 3: { // wav
                    playSound(soundIndex, "audio/x-wav", 1);
                    break;
                }
                case 4: { // amr
                    playSound(soundIndex, "audio/amr", 1);
                    break;
                }
                case 9: { // mp3
                    playSound(soundIndex, "audio/mpeg", 1);
                    break;
                }
                case 11: { // tone seq
                    stopSound();
                    try {
                        // Tone sequences use the device tone player instead of a byte stream.
                        // MMAPI makes ToneControl available only after realize, which is why
                        // realize is called first.
                        mediaPlayer = Manager.createPlayer("device://tone");

                        mediaPlayer.realize();
                        ((ToneControl) mediaPlayer.getControl("ToneControl")).setSequence(soundData[soundIndex]);
                        mediaPlayer.start();
                    } catch (Exception e) {
                    }
                    break;
                }
                case 15: { // aac
                    playSound(soundIndex, "audio/aac", 1);
                    break;
                }
                case 16: { // mp4
                    playSound(soundIndex, "audio/mp4", 1);
                    break;
                }
                default:
                    break;
            }

            // These fields feed the interruption check above and stopTrack, which stops only if
            // its argument is still the current sound.
            currentSound = index;
            soundStartTime = elapsedTicks;
            soundPriority = 128;
            soundLength = intTable[index + 74];
            soundLoops = 1;
        }
    }

    /**
     * Lets a track stop itself without cutting off a different sound that replaced it.
     */
    private static void stopTrack(int sound) {
        if (sound == currentSound) {
            stopSound();
        }
    }

    /**
     * Resets the timing fields in every case. The player is touched only if a sound is current and
     * the sound system has been set up in run, and close errors are ignored before the references
     * are cleared.
     */
    private static void stopSound() {
        soundStartTime = 0;
        soundPriority = 0;
        soundLength = 0;
        if (currentSound == -1 || !soundInitialized) return;
        try {
            mediaPlayer.stop();
            mediaPlayer.close();
        } catch (Exception _ex) {
        }
        mediaPlayer = null;
        currentSound = -1;
    }

    /**
     * Amount to subtract from x for an anchor: half the width for horizontal centre (bit 1), all
     * of it for right (bit 8), else 0. Centre wins if both bits are set.
     */
    private static int getAlignOffsetX(int align, int size) {
        if ((align & 1) != 0) {
            return size >> 1;
        }
        if ((align & 8) != 0) {
            return size;
        }
        return 0;
    }

    /**
     * The vertical counterpart: half the height for bit 2, all of it for bit 32 (bottom), else 0.
     * Baseline (64) is not handled.
     */
    private static int getAlignOffsetY(int align, int size) {
        if ((align & 2) != 0) {
            return size >> 1;
        }
        if ((align & 32) != 0) {
            return size;
        }
        return 0;
    }

    /**
     * Draws text in font id font & 127. Bit 0x2000 upper-cases the text and bit 0x4000 lower-cases
     * it. Ids 3 and above are bitmap fonts drawn glyph by glyph as sprites, and the others go to
     * drawString with the anchor. For example, 16389 is 0x4005, which is bitmap font 5 in lower
     * case.
     */
    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        if ((font & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((font & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        // Bitmap fonts are drawn from the top-left, so the anchor is applied here using the
        // measured width and the table height. System fonts leave alignment to drawString.
        if ((font & 127) >= 3) {
            x -= getAlignOffsetX(anchor, textWidth(font, text));
            y -= getAlignOffsetY(anchor, getFontHeight(font));
        }

        Graphics g = screenGraphics;
        int fontId = font & 127;
        // only switch the font when target, frame or font changed
        if (fontGraphics != g || lastFontFrame != frameCount || lastFontId != fontId) {
            fontGraphics = g;
            lastFontFrame = frameCount;
            lastFontId = fontId;
            g.setFont(selectFont(fontId));
        }
        if ((font & 127) >= 3) {
            // bitmap font: draw each character as a sprite
            int drawY = y;
            int drawX = x;
            int fontIndex = font & 127;
            for (int i = 0; i < text.length(); i++) {
                // Characters missing from the font's table come back as glyph 0. The sprite id at
                // shortTable[2883 + shortTable[2877 + f-3] + glyph] is stored plus one, so 0 means
                // the glyph has no image and only advances the pen.
                int glyph = indexOfChar(fontIndex, text.charAt(i));
                short spriteId;
                if ((spriteId = shortTable[2883 + (shortTable[2877 + (fontIndex - 3)] + glyph)]) > 0) {
                    drawSprite(spriteId - 1, drawX + extraData[1290 + (shortTable[46 + (fontIndex - 3)] + glyph)], drawY + extraData[2580 + (shortTable[52 + (fontIndex - 3)] + glyph)], 20, 0);
                }
                // The advance comes from extraData[shortTable[40 + f-3] + glyph], and textWidth
                // sums the same values, so measurement and drawing agree.
                drawX += extraData[shortTable[40 + (fontIndex - 3)] + glyph];
            }
            return;
        }
        screenGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Applies the same case flags as drawText before measuring, so a lower-cased title is measured
     * as drawn. For bitmap fonts it sums the per-glyph advances.
     */
    private static int textWidth(int font, String text) {
        if ((font & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((font & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        if ((font & 127) >= 3) {
            int fontIndex = font & 127;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = indexOfChar(fontIndex, text.charAt(i));
                width += extraData[shortTable[40 + (fontIndex - 3)] + glyph];
            }
            return width;
        }
        return selectFont(font).stringWidth(text);
    }

    /**
     * Maps font ids 0, 1, 2 and 16 to the preloaded system fonts. Any other id, bitmap ids
     * included, gets the platform default font.
     */
    private static Font selectFont(int font) {
        switch (font & 127) {
            case 0:
                return menuFont;

            case 1:
                return mediumFont;

            case 2:
                return largeFont;

            case 16:
                return smallFont;
        }
        // MIDP takes a null font as the default font; MicroEmulator needs it said
        return Font.getDefaultFont();
    }

    /**
     * Bitmap font heights are stored in extraData[3870 + id - 3]. Unknown system ids return -1,
     * which callers use directly as a height.
     */
    private static int getFontHeight(int font) {
        int fontId;
        if ((fontId = font & 127) >= 3) {
            return extraData[3870 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return menuFont.getHeight();

            case 1:
                return mediumFont.getHeight();

            case 2:
                return largeFont.getHeight();

            case 16:
                return smallFont.getHeight();
        }
        return -1;
    }

    /**
     * Keeps the static mirror up to date even before paint has supplied a Graphics. The saved
     * values are still applied on the first draw after screenGraphics is set.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        if (screenGraphics != null) screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Restarts the per-game clock values. elapsedTicks snaps to real elapsed time, the sample
     * window empties, and frameCount returning to 0 also invalidates the font cache check.
     */
    private static void resetClock() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        flag = false;

        elapsedTicks = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            timeSamples[i] = 0;
        }
        blinkState = true;
        blinkTime = 0;
    }

    /**
     * Advances the smoothed clock one frame. elapsedTicks first moves by the average frame time of
     * the last up to four raw samples and then closes a quarter of the remaining gap to real time.
     * With elapsedTicks 1000 and samples 940, 970, 1000, 1040, the average is 33, which gives
     * 1033, then plus (1040 - 1033) >> 2 = 1, so elapsedTicks is 1034 and frameDelta is 34.
     */
    private static void tickClock() {
        frameCount++;

        prevTicks = elapsedTicks;
        int delta = (realTime = (int) System.currentTimeMillis() - startTime) - prevTicks;
        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }
        timeSamples[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // The window holds sampleCount readings, so dividing the spread by sampleCount - 1
            // gives the mean interval. With a single reading there is no interval and the average
            // is 0.
            averageDelta = (realTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageDelta = 0;
        }
        // smooth the clock towards real time
        frameDelta = elapsedTicks;
        // Java evaluates the left operand first, so the quarter-gap term uses elapsedTicks after
        // averageDelta has been added.
        frameDelta = (elapsedTicks = (elapsedTicks += averageDelta) + (realTime - elapsedTicks >> 2)) - frameDelta;
        // delta compares raw time with the previous smoothed value. A gap of more than a second,
        // such as after the app was paused, is treated as one 10 ms frame so timers do not jump.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (playing) {
            accumulatedTime += frameDelta;
        }
        if (elapsedTicks - blinkTime > 300) {
            blinkState = !blinkState;
            blinkTime = elapsedTicks;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    /**
     * Used during loading to keep the clock moving and repaint the loading screen at most every
     * 200 ms. It does nothing until run has set initialized.
     */
    private static void tickAndRefresh(int stage, int progress) {
        if (!initialized) {
            return;
        }
        tickClock();
        if (elapsedTicks - lastRefreshTime > 200) {
            paintLoading();
            lastRefreshTime = elapsedTicks;
        }
    }

    /**
     * Shows the small "loading" box over the current screen instead of the full loading screen.
     * layoutText calls this during long layouts.
     */
    private static void requestRefresh() {
        showLoadingBox = true;
        paintLoading();
    }

    /**
     * Called by MIDP when the canvas leaves the screen. It can inject the confirm key into the
     * intro, stops sound, and sends an active game to the pause menu. It skips that while the
     * rename TextBox is shown, since the TextBox itself hides the canvas. hidden makes the loop
     * sleep.
     */
    public final void hideNotify() {
        if (introActive && !confirmOpen) {
            // keyPressed adds 10 to its code, so sending shortTable[20] - 10 queues exactly
            // shortTable[20], the first code of the group 196628 that handles confirmation.
            instance.keyPressed(shortTable[20] - 10);
        }
        stopSound();
        if (playing && !inputActive) {
            leaveGame();
        }
        hidden = true;
    }

    /**
     * Restarts menu music when back on screen outside a game. In a game, setting currentTrack to
     * -1 makes tickGame choose a new track on its next tick. The input state is cleared so keys
     * held during the pause do not count.
     */
    public final void showNotify() {
        if (resourcesLoaded) {
            if (!inGame) {
                stopSound();
                startMusic(4);
            } else {
                currentTrack = -1;
            }
        }
        resetInput();
        repaintNeeded = true;
        if (introActive && !confirmOpen) {
            instance.keyPressed(shortTable[20] - 10);
        }
        hidden = false;
    }

    /**
     * The bottom-right 32 by 31 pixel corner, the same area drawKeyHint and drawSoftKeys treat as
     * the right soft key.
     */
    private static boolean isPointerInCorner() {
        if (pointerY > 229 && pointerX > 208) {
            return true;
        }
        return false;
    }

    /**
     * Returns record 1 of the named store, or null if the store does not exist or cannot be read.
     * The store is closed in every case.
     */
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Creates the store if needed and writes data as record 1, adding it the first time and
     * overwriting it after that. It returns false if any step fails.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        ByteArrayOutputStream stream;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return ok;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Closing and nulling before the next open lets loaders test dataStream, and it keeps a failed
     * open from reading from the previous file.
     */
    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
    }

    /**
     * Opens resource "/"+name as dataStream and skips the first size bytes. skip may skip fewer
     * bytes than asked, so it repeats until the count reaches zero. Failures leave dataStream
     * null.
     */
    private static void openResource(String name, long size) {
        try {
            tickAndRefresh(4, (int) size);
            closeStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
            for (; size > 0L; size -= stream.skip(size)) {
            }
            dataStream = stream;
        } catch (Exception e) {
        }
    }

    /**
     * Reads exactly length bytes into buffer at offset, repeating short reads. Checked exceptions
     * are turned into unchecked ones, so a caller's catch (Exception) still sees failures.
     */
    private static void readFully(int offset, int length, byte[] buffer) {
        try {
            int read;
            for (; length > 0; length -= read) {
                read = dataStream.read(buffer, offset, length);
                offset += read;
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Error is thrown right here, RuntimeException is returned for the caller to throw, and any
     * other Throwable is wrapped with its message.
     */
    private static RuntimeException rethrowUnchecked(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * Returns the 67 bytes of resource "b0". run stores them as entryImageData, one image number
     * per quiz entry from 438 to 504.
     */
    private static byte[] loadBlock(int index, int offset, int count, byte[] data) {
        byte[] bytes = new byte[67];
        openResource("b" + 0, 0L);
        readFully(0, 67, bytes);
        closeStream();
        return bytes;
    }

    private static void clearStrings(int group) {
        for (int i = shortTable[group + 1354]; i < shortTable[1354 + (group + 1)]; i++) {
            strings[i] = null;
        }
    }

    /**
     * Loads string group group from resource "l", skipping to its byte offset intTable[group] and
     * reading one UTF string per index in the group's range. It does nothing when the group's
     * first string is already present.
     */
    private static void loadStrings(int group) {
        if (strings[shortTable[group + 1354]] != null) {
            return;
        }
        try {
            openResource("l", intTable[group]);
            for (int i = shortTable[group + 1354]; i < shortTable[1354 + (group + 1)]; i++) {
                strings[i] = dataStream.readUTF();
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first "%index" in text. For example, ("Round %1", "3", 1) gives "Round 3",
     * and text without the placeholder comes back unchanged.
     */
    private static String replacePlaceholder(String text, String value, int index) {
        int found;
        String placeholder = "%" + index;
        if ((found = text.indexOf(placeholder)) == -1) {
            return text;
        }
        return text.substring(0, found) + value + text.substring(found + placeholder.length(), text.length());
    }

    /**
     * values[0] fills %1, values[1] fills %2, and so on, one occurrence each.
     */
    private static String formatString(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replacePlaceholder(text, values[i], i + 1);
        }
        return text;
    }

    /**
     * dragDeltaY grows positive as the finger moves up from where it pressed. tickMenu divides it
     * by the row height to scroll text pages.
     */
    public final void pointerDragged(int x, int y) {
        pointerDragging = true;
        dragDeltaY = pressStartY - y;
        pointerX = x;
        pointerY = y;
        pointerPending = true;
    }

    /**
     * Taps are turned into key 47, which is queued as code 57. Every pointer check in the game
     * therefore tests code 57 and reads pointerX and pointerY for the position.
     */
    public final void pointerPressed(int x, int y) {

        pointerX = x;
        pointerY = y;
        pressStartX = x;
        pressStartY = y;
        pointerPending = true;
        dragDeltaY = 0;

        if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 260) {
            keyPressed(47);
        }
    }

    /**
     * Releases inside the screen become a release of key 47. pointerDragging ends here, and
     * dragDeltaY returns to 0 for the next gesture.
     */
    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerPending = true;
        pointerDragging = false;
        dragDeltaY = 0;
        if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 260) {
            keyReleased(47);
        }
    }

    /**
     * Forgets queued and held input and parks the pointer at -1, -1, which is outside every hit
     * area. State changes call this so a held key cannot leak into the next screen.
     */
    private static void resetInput() {
        keyCount = 0;
        for (int i = 0; i < 75; i++) {
            keyDownState[i] = false;
        }
        pointerX = -1;
        pointerY = -1;
        pressStartX = -1;
        pressStartY = -1;
    }

    /**
     * Synchronized on the canvas, like keyReleased and the compaction in processKeys, so the queue
     * is never modified by two threads at once. It notes the time of activity and wakes a loop
     * waiting on inputLock.
     */
    public final synchronized void keyPressed(int key) {
        lastActivityTime = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        int high = 0;
        // Accepted codes run from -10 to 64, which become indexes 0 to 74 once 10 is added.
        // Anything outside that range is dropped without effect.
        if (key + 10 >= 75) {
            high = 1;
        }
        int low = 0;
        if (key < -10) {
            low = 1;
        }
        if ((high | low) != 0) {
            return;
        }
        inputReceived = true;

        // pendingKeys has 20 slots. At 19 queued events the whole queue and held state are
        // discarded instead of overflowing.
        if (keyCount >= 19) {
            resetInput();
        }
        // key codes are stored shifted by 10 so negative codes fit
        key += 10;

        // Before the press is queued, every key still marked held gets a queued release, so at
        // most one key counts as held once the queue has been processed.
        for (int i = 0; i < 75; i++) {
            if (keyDownState[i]) {
                keyReleased(i - 10);
            }
        }

        for (int i = 0; i < keyCount; i++) {

            if (pendingPressed[i]) {
                if (i == keyCount - 1) {
                    keyCount--;
                } else {
                    pendingPressed[keyCount] = false;
                }
            }
        }
        pendingKeys[keyCount] = key;
        pendingPressed[keyCount] = true;
        keyCount++;
    }

    /**
     * Queues a release with the same range check and overflow rule as keyPressed. processKeys
     * ignores releases of keys it never saw pressed.
     */
    public final synchronized void keyReleased(int key) {
        int high = 0;
        if (key + 10 >= 75) {
            high = 1;
        }
        int low = 0;
        if (key < -10) {
            low = 1;
        }
        if ((high | low) != 0) {
            return;
        }
        inputReceived = true;
        if (keyCount >= 19) {
            resetInput();
        }
        pendingKeys[keyCount] = key + 10;
        pendingPressed[keyCount] = false;
        keyCount++;
    }
    /**
     * Handles every event queued so far, in order. A press marks the key held, feeds text
     * scrolling, the sprite scene, key repeat and then the menu, intro, confirmation or game
     * logic. A release runs the release handlers. Events that arrive while this runs stay queued
     * for the next pass.
     */
    private static void processKeys() {
        // pointerChanged is true for exactly one pass after any pointer callback. tickMenu uses it
        // to follow the finger onto another row.
        if (pointerPending) {
            pointerPending = false;
            pointerChanged = true;
        } else {
            pointerChanged = false;
        }

        int keyIdx;
        for(keyIdx = 0; keyIdx < keyCount; ++keyIdx) {
            int key = pendingKeys[keyIdx];
            if (pendingPressed[keyIdx]) {
                keyDownState[key] = true;
                if (scrollMode != 0) {
                    // scroll keys may be consumed before the regular handling
                    boolean consumed = false;
                    if ((scrollMode & 1) == 1) {
                        // 131088 names a group of two codes stored at shortTable[16] and [17]
                        // (131088 >> 16 = 2, 131088 & 0xFFFF = 16). scrollTextLine(4) moves up a
                        // line and scrollTextLine(2) moves down, and a consumed key skips all
                        // other handling.
                        if (keyMatches(key, 131088)) {
                            scrollTextLine(4);
                            consumed = true;
                        } else if (keyMatches(key, 131090)) {
                            scrollTextLine(2);
                            consumed = true;
                        }
                    }

                    if (!consumed && (scrollMode & 2) == 2 && keyMatches(key, 57)) {
                        textDragging = false;
                        textTouched = false;
                        // A press inside the text box but off the arrows starts a drag-scroll.
                        // swipeStart and lastDragY record where it began, and run then moves
                        // textScrollY as the finger moves.
                        if (pointerX > boxX && pointerY > boxY && pointerX < boxX + boxWidth && pointerY < boxY + boxHeight) {
                            if (!isDownArrowTouched() && !isUpArrowTouched()) {
                                textTouched = true;
                            }

                            swipeStart = textScrollY;
                            lastDragY = pointerY;
                        }
                    }

                    if (consumed) {
                        continue;
                    }
                }

                // onSpriteEvent sets isDirty when a scene sprite reacts, which keeps the menu and
                // game handlers below from also acting on the same key.
                isDirty = false;
                if (keyMatches(key, 57)) {
                    handlePointerPressed();
                } else if (!busy) {
                    heldKey = key;
                    repeatCount = 0;
                    repeatTime = elapsedTicks;
                    moveSelection(key);
                }

                if (!isDirty) {
                    if (!playing) {
                        if (!leaveMenu) {
                            if (confirmOpen) {
                                // 196628 is the three codes at shortTable[20..22] and 196631 the
                                // three at [23..25]. They answer the confirmation with item 13 or
                                // 14.
                                if (keyMatches(key, 196628)) {
                                    handleMenuItem(13, 1);
                                }

                                if (keyMatches(key, 196631)) {
                                    handleMenuItem(14, 1);
                                }

                                // The confirmation text can be several pages long. confirmPage
                                // stays between 0 and pageCount - 1.
                                if (keyMatches(key, 131088)) {
                                    --confirmPage;
                                    if (confirmPage < 0) {
                                        confirmPage = 0;
                                    }
                                }

                                if (keyMatches(key, 131090)) {
                                    ++confirmPage;
                                    if (confirmPage >= pageCount - 1) {
                                        confirmPage = pageCount - 1;
                                    }
                                }
                            } else if (introActive) {
                                if (introStarted) {
                                    boolean keepOpen;
                                    // The intro closes when introStep is 666 or when a code of
                                    // group 196616 (shortTable[8..10]) or the pointer arrives. If
                                    // the intro notice has not yet played, a music track starts
                                    // first.
                                    if (introStep != 666 && !keyMatches(key, 196616) && !keyMatches(key, 57)) {
                                        keepOpen = true;
                                    } else {
                                        if (!introNoticeShown) {
                                            currentTrack = -1;
                                            nextMusicTrack();
                                        }

                                        keepOpen = false;
                                    }

                                    // Leaving the intro frees its image and string group 1 before
                                    // the main menu is built.
                                    if (!keepOpen) {
                                        introActive = false;
                                        unloadImages(1);
                                        clearStrings(1);
                                        showMainScreen();
                                        resetInput();
                                    }
                                }
                            } else {
                                switch (menuKind) {
                                    case 0:
                                    case 5: {
                                        int direction = 0;
                                        if (keyMatches(key, 131088)) {
                                            direction = -1;
                                        }

                                        if (keyMatches(key, 131090)) {
                                            direction = 1;
                                        }

                                        // Moves the cursor with wrap-around, then keeps it in view
                                        // by adjusting scrollOffset. While the row landed on has a
                                        // nonzero flag (shortTable[2761 + item*4 + 2]), it keeps
                                        // going in the same direction, so disabled rows are
                                        // skipped.
                                        while(direction != 0) {
                                            blinkState = true;
                                            blinkTime = elapsedTicks;
                                            cursorRow += direction;
                                            if (cursorRow < 0) {
                                                cursorRow = itemCount - 1;
                                            }

                                            if (cursorRow >= itemCount) {
                                                cursorRow = 0;
                                            }

                                            // scrollOffset is in 1/1024 pixel, so the first
                                            // visible row is (scrollOffset / rowHeight) >> 10.
                                            // With 20-pixel rows and an offset of 61440 that is
                                            // row 3.
                                            int firstRow = scrollOffset / getRowHeight() >> 10;
                                            int lastRow = firstRow + visibleRows;
                                            if (cursorRow <= firstRow) {
                                                scrollOffset = cursorRow * getRowHeight() << 10;
                                            }

                                            if (cursorRow >= lastRow) {
                                                scrollOffset = (cursorRow - visibleRows + 1) * getRowHeight() << 10;
                                            }

                                            // keep moving past entries whose flag is set
                                            if (shortTable[2761 + (itemIds[cursorRow] << 2) + 2] == 0) {
                                                direction = 0;
                                            }
                                        }

                                        int itemId = itemIds[cursorRow];
                                        if (!keyMatches(key, 196628) && !keyMatches(key, 131106) && !keyMatches(key, 131108)) {
                                            break;
                                        }

                                        // handleMenuItem acts only on action 1. The other two
                                        // groups, 131106 and 131108, pass 2 and 3, which change
                                        // nothing there.
                                        int action = 1;
                                        if (!keyMatches(key, 196628)) {
                                            if (keyMatches(key, 131106)) {
                                                action = 2;
                                            } else if (keyMatches(key, 131108)) {
                                                action = 3;
                                            }
                                        }

                                        handleMenuItem(itemId, action);
                                        break;
                                    }
                                    // Text pages react only when the menu on top is menu 6. Since
                                    // that check already holds, the fire group leads to
                                    // openMoreGames.
                                    case 1: {
                                        int menuType = 0;
                                        if (configLoaded && menuDepth >= 0) {
                                            menuType = menuStack[menuDepth];
                                        }

                                        if (menuType != 6) {
                                            break;
                                        }

                                        int currentType = 0;
                                        if (configLoaded && menuDepth >= 0) {
                                            currentType = menuStack[menuDepth];
                                        }

                                        if (keyMatches(key, 131090)) {
                                            if (currentLine < scrollLineCount - 1) {
                                                scrollTextLine(2);
                                            }
                                        } else if (keyMatches(key, 131088)) {
                                            if (currentLine > 0 || textScrollY > 0) {
                                                scrollTextLine(4);
                                            }
                                        } else if (keyMatches(key, 196631)) {
                                            popScreen();
                                        } else if (keyMatches(key, 196628)) {
                                            if (currentType == 6) {
                                                openMoreGames();
                                            } else {
                                                closeTextPage();
                                            }
                                        }

                                        // continue skips the back-key handling below, which this
                                        // page has already done through popScreen.
                                        continue;
                                    }
                                    // Dialog screens: 9 is the high-score table with mode arrows,
                                    // 10 the trophy pages, 11 a screen with only a back key, and
                                    // 14 the player setup scene.
                                    case 2:
                                        if (menuDepth >= 0) {
                                            int menuType = menuStack[menuDepth];
                                            if (!isRenaming) {
                                                switch (menuType) {
                                                    case 9:
                                                        if (keyMatches(key, 57)) {
                                                            int touchX = pointerX;
                                                            int touchY = pointerY;
                                                            if (isOnLeftArrow(touchX, touchY)) {
                                                                changeMode(false);
                                                            }

                                                            if (isOnRightArrow(touchX, touchY)) {
                                                                changeMode(true);
                                                            }
                                                        }

                                                        if (keyMatches(key, 131076)) {
                                                            changeMode(false);
                                                        }

                                                        if (keyMatches(key, 131078)) {
                                                            changeMode(true);
                                                        }

                                                        if (keyMatches(key, 196621)) {
                                                            popScreen();
                                                            setScrollMode(0, true);
                                                        }

                                                        // 131072 (shortTable[0..1]) and 131074
                                                        // (shortTable[2..3]) scroll the score text here,
                                                        // while 131076 and 131078 switch the mode.
                                                        if (keyMatches(key, 131072)) {
                                                            scrollTextLine(4);
                                                        }

                                                        if (keyMatches(key, 131074)) {
                                                            scrollTextLine(2);
                                                        }
                                                        break;
                                                    case 10:
                                                        if (keyMatches(key, 196621)) {
                                                            popScreen();
                                                            setScrollMode(0, true);
                                                        }

                                                        if (keyMatches(key, 131076)) {
                                                            changeTrophyPage(-1);
                                                        }

                                                        if (keyMatches(key, 131078)) {
                                                            changeTrophyPage(1);
                                                        }

                                                        if (keyMatches(key, 57)) {
                                                            int touchX = pointerX;
                                                            int touchY = pointerY;
                                                            if (isOnLeftArrow(touchX, touchY)) {
                                                                changeTrophyPage(-1);
                                                            }

                                                            if (isOnRightArrow(touchX, touchY)) {
                                                                changeTrophyPage(1);
                                                            }
                                                        }
                                                        break;
                                                    case 11:
                                                        if (keyMatches(key, 196621)) {
                                                            popScreen();
                                                            setScrollMode(0, true);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (keyMatches(key, 196621) && !isRenaming) {
                                                            saveNames();
                                                            resetScene();
                                                            popScreen();
                                                            break;
                                                        }

                                                        // Left and right keys on a player row (sprite ids
                                                        // 1001 to 1004) cycle that player's avatar.
                                                        if (getSelectedSpriteId() >= 1001 && getSelectedSpriteId() <= 1004) {
                                                            int letterIndex = getSelectedSpriteId() - 1001;
                                                            if (keyMatches(key, 131076)) {
                                                                changeNameLetter(false, letterIndex);
                                                            }

                                                            if (keyMatches(key, 131078)) {
                                                                changeNameLetter(true, letterIndex);
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }

                                        if (keyMatches(key, 131088) || keyMatches(key, 131090)) {
                                            blinkState = true;
                                            blinkTime = elapsedTicks;
                                        }
                                        // Dialog screens handle their own back key above, so the
                                        // shared back handling is skipped.
                                        continue;
                                    default:
                                        break;
                                }

                                // Back at the top of the stack asks to leave: item 10 returns to a
                                // running game, and item 5 exits the app. Deeper menus use item
                                // 12, which pops one level.
                                if (keyMatches(key, 196631)) {
                                    if (menuDepth == 0) {
                                        if (inGame) {
                                            handleMenuItem(10, 1);
                                        } else {
                                            handleMenuItem(5, 1);
                                        }
                                    } else {
                                        handleMenuItem(12, 1);
                                    }
                                }
                            }
                        }
                    } else if (keyMatches(key, 196621)) {
                        stopSound();
                        currentTrack = -1;
                        leaveGame();
                    } else {
                        switch (phase) {
                            case 5:
                                if (keyMatches(key, 196616)) {
                                    chooseNextState();
                                }
                                break;
                            case 6:
                                // While the hint shows, a key moves stateStartTime back. Before 3
                                // s it jumps to the 3 s image countdown, and after that to 8 s,
                                // where tickGame ends the hint.
                                if (hintVisible) {
                                    if (keyMatches(key, 131083) || keyMatches(key, 196616) || keyMatches(key, 131076) || keyMatches(key, 131078)) {
                                        if (accumulatedTime - stateStartTime > 3000) {
                                            stateStartTime = accumulatedTime - 8000;
                                        } else {
                                            stateStartTime = accumulatedTime - 3000;
                                        }
                                    }
                                } else {
                                    // Without a hint, these keys go from the question to the
                                    // answer list. The list appears when tickGame runs the state
                                    // change.
                                    dragged = false;
                                    if (keyMatches(key, 131083) || keyMatches(key, 196616) || keyMatches(key, 131076) || keyMatches(key, 131078)) {
                                        nextState = 7;
                                    }
                                }
                                break;
                            case 7:
                                dragged = false;
                                if (keyMatches(key, 57)) {
                                    // Tapping an answer only selects it. gameKeyReleased submits
                                    // it on release if the tap hit the already-selected answer.
                                    int hitRow = hitTestSegment(pointerY);
                                    if (hitRow >= 0) {
                                        selectedItem = hitRow;
                                    }
                                }

                                // Left or right returns to the question. hintVisible set to true
                                // stops tickGame's entry code from showing the image hint again.
                                if (keyMatches(key, 131076) || keyMatches(key, 131078)) {
                                    nextState = 6;
                                    hintVisible = true;
                                    break;
                                }

                                if (keyMatches(key, 131072)) {
                                    --selectedItem;
                                    if (selectedItem < 0) {
                                        selectedItem = 0;
                                    }
                                }

                                // Moving down first scrolls a tall selected answer into view. Only
                                // when firstVisibleRow is 0 does the selection move to the next
                                // answer.
                                if (keyMatches(key, 131074)) {
                                    if (firstVisibleRow > 0) {
                                        // scroll the text down by at most one page first
                                        int scrollLines = answerBoxHeight / 18 <= firstVisibleRow ? answerBoxHeight / 18 : firstVisibleRow;
                                        for(int line = 0; line < scrollLines; ++line) {
                                            scrollTextLine(2);
                                        }

                                        firstVisibleRow -= scrollLines;
                                        break;
                                    }

                                    ++selectedItem;
                                    if (selectedItem >= 4) {
                                        selectedItem = 3;
                                        break;
                                    }
                                }

                                updateSelection();
                                if (keyMatches(key, 196616)) {
                                    submitAnswer(selectedItem);
                                }
                                break;
                            case 8:
                                if (keyMatches(key, 196616)) {
                                    processSelectedSlot();
                                }
                                break;
                            case 9:
                                handleFireKey(key);
                                break;
                            case 10:
                                if (keyMatches(key, 196616)) {
                                    startQuestion();
                                }
                                break;
                            default:
                                break;
                        }

                        // Any pending state change clears the queue and held keys so that nothing
                        // carries into the next phase.
                        if (nextState >= 0) {
                            resetInput();
                        }
                    }
                }
            } else if (keyDownState[key]) {
                keyDownState[key] = false;
                isDirty = false;
                if (keyMatches(key, 57)) {
                    releasePointer();
                } else {
                    handleSelectionKey(key);
                }

                // The menu and game release handlers are skipped when a sprite reacted to the
                // release while one stays selected.
                if (!isDirty || activeSlot == -1) {
                    if (!playing) {
                        menuKeyReleased(key);
                    } else {
                        gameKeyReleased(key);
                    }
                }
            }
        }

        // Synchronizing on the canvas matches the synchronized keyPressed and keyReleased, so
        // removing the handled events cannot race with new ones.
        synchronized (instance) {
            // keys queued by the host after the pass above wait for the next pass
            keyCount -= Math.min(keyIdx, keyCount);
            System.arraycopy(pendingKeys, keyIdx, pendingKeys, 0, keyCount);
            System.arraycopy(pendingPressed, keyIdx, pendingPressed, 0, keyCount);
        }
    }

    // codes of 65536 and above hold a count in the high 16 bits and an offset into shortTable in the low 16 bits
    private static boolean isAnyKeyHeld(int keys) {
        // For example, 131088 checks shortTable[16] and shortTable[17]. Codes of 75 or more in the
        // table are ignored, because keyDownState has only 75 entries.
        if (keys >= 65536) {
            for(int i = 0; i < keys >> 16; ++i) {
                short key;
                if ((key = shortTable[(keys & 0xFFFF) + i]) < 75 && keyDownState[key]) {
                    return true;
                }
            }

            return false;
        } else {
            return keys < 75 ? keyDownState[keys] : false;
        }
    }

    /**
     * Uses the same encoding as isAnyKeyHeld. A plain code below 65536 must equal keyCode, and a
     * group matches if any of its codes does.
     */
    private static boolean keyMatches(int keyCode, int keys) {
        if (keys < 65536) {
            boolean result = false;
            if (keyCode == keys) {
                result = true;
            }

            return result;
        } else {
            for(int i = 0; i < keys >> 16; ++i) {
                if (shortTable[(keys & 0xFFFF) + i] == keyCode) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * paint draws only when paintRequested is set, so repaints started by the system do nothing.
     * serviceRepaints returns once the requested paint has run, and paintFinished then reports
     * that it has completed.
     */
    private void requestRedraw() {
        paintFinished = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one frame into g: the loading screens while suspending, the menus through paintScreen,
     * or the current game phase. The sprite scene is drawn on top in every case.
     */
    public final void paint(Graphics g) {
        // A new Graphics may not carry the previous font, so the cache is reset and the first
        // drawText sets the font again.
        lastFontId = -1;
        if (!paintRequested) {
            return;
        }

        paintRequested = false;
        screenGraphics = g;
        drawn = false;
        if (suspending) {
            // Loading box over the current screen: the label gets one to three dots by
            // loadProgress. The box is the text width plus a quarter (100 for text 80 wide) and
            // two text lines tall, centred on (120, 130).
            if (showLoadingBox) {
                String loadingText = strings[18];

                for(int dot = 0; dot < 1 + loadProgress % 3; ++dot) {
                    loadingText = (new StringBuffer()).append(loadingText).append('.').toString();
                }

                ++loadProgress;
                int textW = textWidth(0, (new StringBuffer()).append(strings[18]).append("...").toString());
                int frameWidth = textW + (textW >> 2);
                int fontHeight = menuFont.getHeight();
                int frameY = 130 - (fontHeight >> 1) - fontHeight;
                screenGraphics.setColor(0);
                // The black rectangle one pixel left and two down acts as a shadow under the
                // framed box.
                screenGraphics.fillRect(120 - (frameWidth >> 1) - 1, frameY + 2, frameWidth, fontHeight << 1);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(120 - (frameWidth >> 1), frameY, frameWidth, fontHeight << 1);
                screenGraphics.setColor(15396848);
                screenGraphics.drawRect(120 - (frameWidth >> 1), frameY, frameWidth, fontHeight << 1);
                drawText(0, loadingText, 120 - (textWidth(0, (new StringBuffer()).append(strings[18]).append("...").toString()) >> 1), 130, 36);
                showLoadingBox = false;
            } else {
                // Full loading screen: the dot count runs 0 to 3, each step lasting 1024 ms of
                // elapsedTicks.
                setClipRect(0, 0, 240, 260);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 260);
                int dots = (elapsedTicks >> 10) % 4;
                if (resourcesLoaded) {
                    drawSprite(93, 120, 130, 3, 0);
                    drawText(7, strings[18], 120, 130, 33);
                    if (dots > 0) {
                        drawSprite(0, 93, 130, 17, 0);
                    }

                    if (dots > 1) {
                        drawSprite(0, 120, 130, 17, 0);
                    }

                    if (dots > 2) {
                        drawSprite(0, 147, 130, 17, 0);
                    }
                } else {
                    // Before the images are loaded, no sprite can be drawn, so plain red squares
                    // stand in for the dots.
                    screenGraphics.setColor(16711680);
                    if (dots > 0) {
                        screenGraphics.fillRect(93, 130, 13, 13);
                    }

                    if (dots > 1) {
                        screenGraphics.fillRect(119, 130, 13, 13);
                    }

                    if (dots > 2) {
                        screenGraphics.fillRect(145, 130, 13, 13);
                    }
                }
            }
        } else if (!playing) {
            paintScreen();
        } else {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 260);
            int backgroundSprite;
            // The in-game background follows the shuffled backgroundOrder. Value 1 uses image 93
            // from group 0, which stays loaded, and the others use images from the groups that
            // nextBackground loads.
            switch (backgroundOrder[cycleIndex]) {
                case 0:
                    backgroundSprite = 1203;
                    break;
                case 1:
                    backgroundSprite = 93;
                    break;
                case 2:
                    backgroundSprite = 1204;
                    break;
                case 3:
                    backgroundSprite = 1205;
                    break;
                case 4:
                    backgroundSprite = 1206;
                    break;
                default:
                    backgroundSprite = 93;
                    break;
            }

            drawSprite(backgroundSprite, 120, 130, 3, 0);
            screenGraphics.setColor(16777215);
            switch (phase) {
                case 5:
                    // The cases fall through, so four players draw slots 3, 2, 1 and 0, three
                    // players draw 2, 1 and 0, and two draw 1 and 0.
                    switch (slotCount) {
                        case 1:
                            drawSelectedSlot();
                            break;
                        case 4:
                            drawSlot(3, 182, 167, 36);
                            // fall through
                        case 3:
                            drawSlot(2, 0, 167, 40);
                            // fall through
                        case 2:
                            drawSlot(1, 182, 0, 20);
                            drawSlot(0, 0, 0, 24);
                            break;
                        default:
                            break;
                    }

                    // Survival mode (gameMode 3) shows the round title and the other modes show
                    // strings[115], placed 15 pixels higher.
                    if (gameMode == 3) {
                        drawTitleBanner(roundTitle, 120, 130);
                    } else {
                        drawTitleBanner(strings[115], 120, 115);
                    }

                    drawSoftKeys(4, 60);
                    break;
                case 6:
                    if (hintVisible) {
                        // For the first 3 s of the hint the hint text shows. After that the
                        // entry's image shows with a countdown.
                        if (accumulatedTime - stateStartTime < 3000) {
                            drawPanel(22, gameMode == 3 ? 76 : 70, 196, 144 - getFontHeight(7));
                            paintText(textFont, contentX, contentY, textScrollY >> 10);
                        } else {
                            int iconId = entryImage >= 0 ? 1207 + entryImage : -1;
                            int iconWidth = getImageWidth(iconId);
                            int iconHeight = getImageHeight(iconId);
                            drawPanel(120 - iconWidth / 2 - 9, 121 - iconHeight / 2 - 9, iconWidth + 18, iconHeight + 18);
                            drawSprite(iconId, 120 - iconWidth / 2, 121 - iconHeight / 2, 20, 0);
                            int shownTime = accumulatedTime - stateStartTime - 3000;
                            // shownTime runs from 0 to 5000 ms, so 1 + (4999 - shownTime) / 1000
                            // counts 5, 4, 3, 2, 1. At 4500 ms it shows 1.
                            drawText(7, (new StringBuffer()).append(1 + (4999 - shownTime) / 1000).toString(), 120, 254, 33);
                        }
                    } else {
                        drawSelectedSlot();
                        int panelY = gameMode == 3 ? 76 : 70;
                        if (gameMode == 3) {
                            panelY = 76;
                        }

                        drawPanel(22, panelY, 196, 144 - getFontHeight(7));
                        paintText(textFont, contentX, contentY, textScrollY >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || textScrollY > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < scrollLineCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                        // The bouncing arrow at the right edge tells the player to go on to the
                        // answers, and bounceOffset moves it on a cycle of 800 ms.
                        drawSprite(4, 229 + bounceOffset(), (gameMode == 3 ? 76 : 70) + (144 - getFontHeight(7)) / 2, 3, 0);
                        drawProgressPanel();
                    }

                    drawSoftKeys(4, 60);
                    break;
                case 7: {
                    drawSelectedSlot();
                    int panelY = gameMode == 3 ? 76 : 70;
                    if (gameMode == 3) {
                        panelY = 76;
                    }

                    drawPanel(22, panelY, 196, 144 - getFontHeight(7));
                    paintText(textFont, contentX, contentY, textScrollY >> 10);
                    boolean canScrollUp = false;
                    if (currentLine > 0 || textScrollY > 0) {
                        canScrollUp = true;
                    }

                    boolean canScrollDown = false;
                    if (currentLine < scrollLineCount - 1) {
                        canScrollDown = true;
                    }

                    drawArrows(canScrollUp, canScrollDown);
                    drawSprite(3, 11 + bounceOffset(), (gameMode == 3 ? 76 : 70) + (144 - getFontHeight(7)) / 2, 3, 0);
                    drawProgressPanel();
                    drawSoftKeys(4, 60);
                    break;
                }
                case 8:
                    drawSelectedSlot();
                    if (showingTrophy) {
                        drawPanel(boxX, boxY, boxWidth, boxHeight);
                        paintText(textFont, contentX, contentY, textScrollY >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || textScrollY > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < scrollLineCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                    } else if (answerRevealed) {
                        drawPanel(22, gameMode == 3 ? 76 : 70, 196, 144 - getFontHeight(7));
                        paintText(textFont, contentX, contentY, textScrollY >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || textScrollY > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < scrollLineCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                    } else {
                        // Feedback screen: the banner says right or wrong, or that time is up, and
                        // after 500 ms a correct answer counts its points into the score.
                        if (!timeUp) {
                            drawTitleBanner(answerCorrect ? strings[110] : strings[111], 120, 130);
                        } else {
                            drawTitleBanner(strings[120], 120, 130);
                        }

                        if (elapsedTicks > stateStartTime + 500 && answerCorrect) {
                            if (!bonusReady) {
                                bonusReady = true;
                            }

                            // pendingPoints drops by 3 per millisecond, and the slot shows score
                            // minus pendingPoints, so 1500 points count up in about 500 ms.
                            if (pendingPoints > 0) {
                                pendingPoints -= 3 * frameDelta;
                            } else {
                                pendingPoints = 0;
                            }

                            slots[selectedSlot].scoreText = (new StringBuffer()).append(slots[selectedSlot].score - pendingPoints).toString();
                        }

                        drawProgressBar(answerTimeLeft, pendingPoints);
                    }

                    drawSoftKeys(4, 60);
                    break;
                case 9: {
                    // rankDirty screens draw the text box, while showingGameOver shows only a
                    // banner until fire clears it. Otherwise the results rows are shown with the
                    // final or intermediate title.
                    if (rankDirty) {
                        drawPanel(22, gameMode == 3 ? 76 : 70, 196, 144 - getFontHeight(7));
                        paintText(textFont, contentX, contentY, textScrollY >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || textScrollY > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < scrollLineCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                        drawSoftKeys(4, -1);
                        drawSoftKeys(4, 60);
                        break;
                    }

                    if (showingGameOver) {
                        drawTitleBanner(strings[117], 120, 130);
                        drawSoftKeys(4, 60);
                        break;
                    }

                    paintText(textFont, contentX, contentY, textScrollY >> 10);
                    if (roundNumber >= roundLimit) {
                        drawText(5, strings[109], 120, 6, 17);
                    } else {
                        drawText(5, resultsTitle, 120, 6, 17);
                    }

                    boolean canScrollUp = false;
                    if (currentLine > 0 || textScrollY > 0) {
                        canScrollUp = true;
                    }

                    boolean canScrollDown = false;
                    if (currentLine < scrollLineCount - 1) {
                        canScrollDown = true;
                    }

                    drawArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(4, 60);
                    break;
                }
                case 10:
                    drawSelectedSlot();
                    drawTitleBanner(roundTitle, 120, 130);
                    drawSoftKeys(4, 60);
                    break;
                default:
                    break;
            }
        }

        // drawn stops drawScene running twice in one paint. It is cleared at the top of paint, so
        // the scene draws once per frame.
        drawScene();
        paintFinished = true;
    }
  
  /**
   * Forces an immediate repaint of the loading screen from the loop thread while a long task
   * blocks it. suspending makes paint take the loading branch, and the thread yields until paint
   * reports it has finished. It returns at once if a paint is still in progress.
   */
  private static void paintLoading()
  {
    if (!paintFinished) {
      return;
    }
    repaintNeeded = false;
    suspending = true;
    instance.requestRedraw();
    do
    {
      try
      {
        Thread.yield();
      }
      catch (Exception e) {}
    } while (!paintFinished);
    suspending = false;
  }
  
  /**
   * MIDlet.platformRequest returns true when the app must exit before the request can be served.
   * Exceptions count as false.
   */
  private static boolean openPlatformUrl(String url)
  {
    try
    {
      if (midlet.platformRequest(url)) {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  /**
   * Body of gameThread. It loads tables, options, sounds, strings and images once, shows the main
   * screen, then loops over ticks until stopGame clears gameThread. Each pass handles input,
   * scrolling, the sprite scene, menu or game logic and a repaint, and it sleeps while hidden or
   * idle.
   */
  public final void run()
  {
    initialized = false;
    scoreTableMode = -1;
    paintFinished = true;
    scrollMode = 0;
    // startFling(0, 0) makes any later updateScroll a no-op animation until text is laid out.
    startFling(0, 0);
    textScrollY = 0;
    flingAccum = 0;
    flingDuration = 0;
    currentText = null;
    try
    {
      // read the resource tables
      openResource("i", 0L);
      // Table resource layout: 3894 bytes, then 4173 big-endian shorts, then 112 big-endian ints.
      // Every later offset into extraData, shortTable and intTable depends on these sizes.
      extraData = new byte[3894];
      readFully(0, 3894, extraData);
      shortTable = new short[4173];
      for (int index = 0; index < 4173; index++) {
        shortTable[index] = dataStream.readShort();
      }
      intTable = new int[112];
      for (int index = 0; index < 112; index++) {
        intTable[index] = dataStream.readInt();
      }
      closeStream();
    }
    catch (IOException e) {}
    // initialized stays false from the start of run, so this block always runs on the first pass.
    if (!initialized)
    {
      startTime = (int)System.currentTimeMillis();
      elapsedTicks = 0;
      realTime = 0;
      prevTicks = 0;
      resetClock();
      // A missing or wrongly sized options record is replaced by six zero bytes.
      if (((options = loadRecord("ropt")) == null) || (options.length != 6))
      {
        options = new byte[6];
        for (int index = 0; index < 6; index++) {
          options[index] = 0;
        }
        options[0] = 1;
      }
      // Sound starts off whatever was saved. The intro's confirmation of item 9 is what sets
      // options[0] back to 1.
      options[0] = 0;
      if (!soundInitialized)
      {
        mediaPlayer = null;
        currentSound = -1;
        soundsLoaded = new boolean[1];
        soundData = new byte[7][];
        for (int index = 0; index < 1; index++) {
          soundsLoaded[0] = false;
        }
        soundInitialized = true;
      }
      if (!soundsLoaded[0])
      {
        // shortTable[2653] and [2654] give the number and first index of the sound resources.
        // intTable[first + 55] is the byte offset of the first one within resource "s".
        short first = shortTable[2654];
        short count = shortTable[2653];
        int offset = intTable[first + 55];
        try
        {
          // keep the sound resources in memory and skip everything else
          openResource("s", offset);
          // Walks the resources in file order. Sound types are kept in memory and anything else is
          // skipped by its size, intTable[resource + 93], so the stream stays aligned.
          for (int resource = first; resource < first + count; resource++)
          {
            tickAndRefresh(3, resource);
            byte type = extraData[resource + 3875];
            int size = intTable[resource + 93];
            switch (type)
            {
            case 1: 
            case 3: 
            case 4: 
            case 9: 
            case 11: 
            case 15: 
            case 16: 
              {
                short soundIndex = shortTable[resource + 2655];
                // A data slot that two resources share is read only once. The second resource's
                // bytes are then left unread, since the read happens only when the slot is null.
                if (soundData[soundIndex] == null)
                {
                  soundData[soundIndex] = new byte[size];
                  readFully(0, size, soundData[soundIndex]);
                }
                break;
              }
            default: 
              for (long remaining = size; remaining > 0L; remaining -= dataStream.skip(remaining)) {}
              break;
            }
          }
          soundsLoaded[0] = true;
        }
        catch (Exception e) {}
      }
      sprites = new Sprite[20];
      spriteOrder = new int[20];
      spriteCount = 0;
      activeSlot = -1;
      hoverIndex = -1;
      dragIndex = -1;
      actorsActive = false;
      actorAlive = false;
      sceneReady = false;
      spriteEntries = new SpriteEntry[10];
      sceneStep = 0;
      // Turns off flat mode, so key navigation works in both directions and clampX applies.
      setFlatMode(false);
      // The intro runs first. showMainScreen sees introActive and shows the intro instead of the
      // main menu.
      introActive = true;
      pendingMenu = -1;
      introStarted = false;
      configLoaded = false;
      menuTitle = -1;
      gameMenu = -1;
      confirmOpen = false;
      scrollOffset = 0;
      dragStartOffset = 0;
      scrollDragging = false;
      scrollVelocity = 0;
      scrollTimer = 0;
      lastRefreshTime = elapsedTicks;
      isRenaming = false;
      completedCount = 0;
      answerCorrect = false;
      currentTrack = -1;
      gameMode = 1;
      slotCount = 2;
      hasSaveData = false;
      // All four player records exist from the start, so any player count from 1 to 4 can use
      // slots without allocation.
      slots = new MenuItem[4];
      for (int index = 0; index < 4; index++)
      {
        slots[index] = new MenuItem();
        slots[index].name = "";
        slots[index].scoreText = "";
        slots[index].score = 0;
        slots[index].avatar = index;
        slots[index].previousScore = 0;
      }
      answerTexts = new String[4];
      for (int index = 0; index < 4; index++) {
        answerTexts[index] = "";
      }
      unlockedTrophies = new boolean[10];
      newTrophies = new boolean[10];
      for (int index = 0; index < 10; index++) {
        newTrophies[index] = false;
      }
      loadTrophies();
      backgroundOrder = new int[5];
      for (int index = 0; index < 5; index++) {
        backgroundOrder[index] = index;
      }
      // A random order of the five backgrounds. cycleIndex -1 makes the first refreshItems pick
      // entry 0.
      shuffle(backgroundOrder);
      cycleIndex = -1;
      playerNames = null;
      loadedStringGroups = new int[5];
      for (int index = 0; index < loadedStringGroups.length; index++) {
        loadedStringGroups[index] = -1;
      }
      // One byte per entry from 438 on. nextEntry uses it to find the entry's image.
      entryImageData = loadBlock(0, 0, 67, null);
      loadedImageGroups = new int[5];
      for (int index = 0; index < loadedImageGroups.length; index++) {
        loadedImageGroups[index] = -1;
      }
      entryOrder = new int[505];
      if (!hasSaveData)
      {
        // A new session seeds the generator with 1 and then advances it a random 1 to 32768 times,
        // so each session shuffles the quiz entries differently.
        randomSeed = 1;
        // discard a random number of values from the generator
        for (int steps = nextRandom() & 0x7fff; steps >= 0; steps--) {
          advanceRandom();
        }
        startEntries();
      }
      else
      {
        // hasSaveData was set false just above, so this branch is not taken here. Resuming a saved
        // game is handled by handleCommand(16).
        loadProfile();
        orderIndex++;
      }
      loadStrings(0);
      // Set before loading group 0's images, so tickAndRefresh can already repaint the loading
      // screen during that load.
      initialized = true;
      loadImages(0);
      // From here paint draws the loading dots as sprites, and drawKeyHint may use icons.
      resourcesLoaded = true;
    }
    inGame = false;
    playing = false;
    suspending = false;
    repaintNeeded = false;
    showLoadingBox = false;
    hidden = false;
    showMainScreen();
    resetInput();
    mainLoop: while (true)
    {
      // stopGame clears gameThread from another thread. The loop checks it after every step that
      // can take a long time and returns without further cleanup.
      if (gameThread == null) {
        return;
      }
      idle = false;
      do
      {
        // While hidden the loop only sleeps 100 ms per pass, with no ticks, input or painting.
        if (!hidden)
        {
          tickClock();
          processKeys();
          if (gameThread == null) {
            return;
          }
          if (scrollMode != 0)
          {
            // Holding the up or down key group pushes text momentum of 48/1024 pixel per ms of
            // frame time. With frameDelta 20 that adds 960, about 0.94 pixel per 10 ms step.
            if ((scrollMode & 0x1) != 0)
            {
              if ((isAnyKeyHeld(131088)) && (!isFlinging()) && ((currentLine > 0) || (textScrollY > 0))) {
                addMomentum(-frameDelta * 48);
              }
              if ((isAnyKeyHeld(131090)) && (!isFlinging()) && (currentLine < scrollLineCount - 1)) {
                addMomentum(frameDelta * 48);
              }
            }
            if ((scrollMode & 0x2) != 0) {
              // With bit 4 set, holding the pointer on the on-screen arrows scrolls like the keys.
              // This applies only when the press did not start inside the text, which is the drag
              // case.
              if (((scrollMode & 0x4) != 0) && (isAnyKeyHeld(57)) && ((isUpArrowTouched()) || (isDownArrowTouched())) && (!textTouched))
              {
                if ((isUpArrowTouched()) && ((currentLine > 0) || (textScrollY > 0))) {
                  addMomentum(-frameDelta * 48);
                }
                if ((isDownArrowTouched()) && (currentLine < scrollLineCount - 1)) {
                  addMomentum(frameDelta * 48);
                }
                textTouched = false;
              }
              else if ((isAnyKeyHeld(57)) && (textTouched))
              {
                int distance;
                if ((distance = pressStartY - pointerY) < 0) {
                  distance = -distance;
                }
                // A drag counts only after the finger has moved more than 10 pixels from the
                // press. Shorter moves stay taps.
                if (distance > 10) {
                  textDragging = true;
                }
                if (textDragging)
                {
                  // The text follows the finger: moving up by 30 pixels adds 30 << 10 to the
                  // scroll the drag started with.
                  textScrollY = swipeStart + (pressStartY - pointerY << 10);
                  clampScroll();
                  flingBase = textScrollY;
                  flingDistance = 0;
                  dragDelta = lastDragY - pointerY;
                  lastDragY = pointerY;
                  flingPending = true;
                }
              }
              else if (flingPending)
              {
                // On release the last per-frame finger movement becomes momentum, which
                // updateScroll then decays.
                addMomentum(dragDelta << 10);
                flingPending = false;
              }
            }
          }
          if (deselectPending) {
            selectSpriteById(-1);
          }
          if (panEnabled)
          {
            // Keeps the selected non-fixed sprite inside the view by panning to it.
            if ((activeSlot != -1) && (!sprites[activeSlot].fixed)) {
              fitItemInView(activeSlot);
            }
            if (dragMoving)
            {
              int dx = 0;
              int dy = 0;
              // While the scene is dragged, it pans by the finger movement since the last frame on
              // each axis where the scene extends past the view. The result is clamped and applied
              // at once, since panFrom equals panTo.
              if ((sceneLeft + panToX < viewX) || (sceneRight + panToX >= viewX + viewW)) {
                dx = getCursorX() - panStartX;
              }
              if ((sceneTop + panToY < viewY) || (sceneBottom + panToY >= viewY + viewH)) {
                dy = getCursorY() - panStartY;
              }
              int newX = panToX + dx;
              int newY = panToY + dy;
              int clampedX = clampX(newX);
              int clampedY = clampY(newY);
              panToX = clampedX;
              panFromX = clampedX;
              panToY = clampedY;
              panFromY = clampedY;
              panBaseTime = elapsedTicks;
              panStartX = getCursorX();
              panStartY = getCursorY();
            }
          }
          // heldKey drops to 0 as soon as it is released, and that stops key repeat.
          if (!isAnyKeyHeld(heldKey))
          {
            heldKey = 0;
          }
          else
          {
            // key repeat: first after 400 ms, then every 100 ms
            for (int elapsed = elapsedTicks - repeatTime; ((elapsed > 400) && (repeatCount < 1)) || ((elapsed > 100) && (repeatCount >= 1)); elapsed = elapsedTicks - repeatTime)
            {
              // Several repeat steps can run in one frame after a long frame. For example, 650 ms
              // after the press gives one step at 400 ms and two more at 500 and 600 ms.
              moveSelection(heldKey);
              if (repeatCount < 1) {
                repeatTime += 400;
              } else {
                repeatTime += 100;
              }
              repeatCount++;
            }
          }
          handlePointer();
          if (playing)
          {
            // tickGame returns false when the game ends. Its strings and images are dropped, and
            // the menus are rebuilt outside a game.
            if (!tickGame())
            {
              if (gameThread == null) {
                return;
              }
              clearStrings(3);
              unloadImages(2);
              resetClock();
              inGame = false;
              playing = false;
              repaintNeeded = false;
              showMainScreen();
              resetInput();
            }
          }
          else if (!tickMenu())
          {
            if (gameThread == null) {
              return;
            }
            // tickMenu returns false when the menus are left. A fresh game starts if none was
            // running, otherwise the question text saved by layoutText is laid out again and its
            // scroll mode restored.
            repaintNeeded = false;
            playing = true;
            if (!inGame)
            {
              clearStrings(2);
              confirmText = null;
              resetClock();
              inGame = true;
              startGame();
            }
            else if (statusText != null)
            {
              layoutText(savedTag, savedFont, statusText, savedWidth, savedHeight, false, savedCentered);
              scrollMode = statusScrollMode;
            }
            resetInput();
          }
          if (gameThread == null) {
            return;
          }
          updateScroll();
          // The loop waits until paint has finished and no input arrived during the wait, so a
          // frame is not shown with keys already outdated.
          if (repaintNeeded)
          {
            instance.requestRedraw();
            do
            {
              inputReceived = false;
              try
              {
                Thread.yield();
              }
              catch (Exception e) {}
            } while ((!paintFinished) || (inputReceived));
            repaintNeeded = false;
          }
          else
          {
            if (gameThread == null) {
              return;
            }
            try
            {
              Thread.yield();
            }
            catch (Exception e) {}
          }
          // In a menu screen that set idle and after 10 s without keys, the loop waits up to 10 s
          // on inputLock. A key press wakes it at once.
          boolean canSleep = (!playing) & (idle);
          boolean inactive = false;
          if (lastActivityTime + 10000 < (int)System.currentTimeMillis()) {
            inactive = true;
          }
          if (canSleep & inactive) {
            synchronized (inputLock)
            {
              try
              {
                inputLock.wait(10000L);
              }
              catch (Exception e)
              {
                lastActivityTime = (int)System.currentTimeMillis();
              }
            }
          }
          continue mainLoop;
        }
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e) {}
      } while (gameThread != null);
      return;
    }
  }
  
  /**
   * Called from outside, such as from the MIDlet. Clearing gameThread makes run return at its next
   * check, and the options are saved.
   */
  public static void stopGame()
  {
    gameThread = null;
    stopSound();
    saveOptions();
  }
  
  private static void exitApp()
  {
    midlet.destroyApp(false);
  }
  
  /**
   * inGame stays true, so showMainScreen opens the pause menu and the game can be resumed.
   */
  private static void leaveGame()
  {
    stopSound();
    playing = false;
    showMainScreen();
  }
  
  /**
   * Only the OK command of the rename TextBox is handled. Notifying okCommand releases the loop
   * thread blocked in promptText.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == okCommand) {
      synchronized (okCommand)
      {
        okCommand.notifyAll();
      }
    }
  }
  
  /**
   * Rebuilds the menu stack from empty. The intro shows its sound confirmation, a running game
   * opens its pause menu, and otherwise the main menu opens, with one-time setup of the menu and
   * player names on first use.
   */
  private static void showMainScreen()
  {
    if (introActive)
    {
      // The intro's images and strings are group 1. processKeys frees them when the intro ends.
      loadImages(1);
      loadStrings(1);
      options[0] = 0;
      confirmMenuItem(9);
      return;
    }
    leaveMenu = false;
    menuDepth = -1;
    if (inGame)
    {
      if (gameMenu != -1)
      {
        pushScreen(gameMenu);
        gameMenu = -1;
      }
      else
      {
        pushScreen(2);
      }
      stopSound();
      return;
    }
    // String group 2 holds the menu texts. It is dropped when a game starts and loaded again here.
    loadStrings(2);
    if (!configLoaded)
    {
      try
      {
        String appProperty;
        // Without the URL app property, shortTable[2823], which is the flag field of item 15 at
        // 2761 + 15*4 + 2, becomes 2. refreshMenu leaves out items flagged 2, which hides the
        // entry that calls openMoreGames.
        if (((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null) || (appProperty.equals(""))) {
          shortTable[2823] = 2;
        }
      }
      catch (Exception e)
      {
        shortTable[2823] = 2;
      }
      // Item 15 is inserted at a random position of menu 0's list. Entries from the position
      // onward move down one place, and the last entry is overwritten.
      int pick = randomRange(0, 1);
      short menuBase = shortTable[2745];
      short maxPosition = shortTable[2674 + (menuBase + 4 + pick)];
      int itemId = 15;
      int position = randomRange(0, maxPosition);
      short listBase = shortTable[0 + 2745];
      // shift the entries up to insert the item at a random position
      for (int index = shortTable[2674 + (listBase + 2)] - 1; index > position; index--) {
        shortTable[2674 + (listBase + index + 3)] = shortTable[2674 + (listBase + index + 2)];
      }
      shortTable[2674 + (listBase + position + 3)] = (short)itemId;
      if (!configLoaded)
      {
        clipLeft = 0;
        clipRight = 0;
        loadNames();
        // options[5] is set by saveGame, so a session that was left with a saved game resumes it
        // at once through command 16.
        if (options[5] != 0)
        {
          options[5] = 0;
          saveOptions();
          handleCommand(16);
        }
        configLoaded = true;
      }
    }
    pushScreen(0);
    if (pendingMenu != -1)
    {
      pushScreen(pendingMenu);
      pendingMenu = -1;
    }
  }
  
  /**
   * Advances the menus for one frame and returns false when they should be left for the game. The
   * intro only animates. Menus handle touch scrolling with momentum, keep the cursor and topRow in
   * view, and keep menu music playing.
   */
  private static boolean tickMenu()
  {
    if (introActive)
    {
      if (!confirmOpen)
      {
        if (!introStarted)
        {
          // introX is in 16.16 fixed point: 15728640 is 240 << 16, one screen width to the right.
          // introSpeed 131072 is 2.0.
          introX = 15728640;
          introStep = 0;
          introStepTime = introStart = elapsedTicks;
          introSpeed = 131072;
          introImage = 1189;
          introNoticeShown = false;
          // With a saved game to resume, the intro is skipped at once. introStep 666 makes the
          // injected confirm key close it.
          if (options[5] != 0)
          {
            introStep = 666;
            instance.keyPressed(shortTable[20] - 10);
          }
          introStarted = true;
        }
        // Three seconds into the intro the notice music (track 18) starts. Closing the intro
        // earlier starts the next track instead.
        if ((!introNoticeShown) && (elapsedTicks - introStepTime >= 3000))
        {
          startMusic(18);
          introNoticeShown = true;
        }
      }
      repaintNeeded = true;
      return true;
    }
    if (leaveMenu) {
      return false;
    }
    if (isAnyKeyHeld(57))
    {
      int rowHeight = getFontHeight(6);
      if (menuKind == 5) {
        rowHeight = getItemHeight();
      }
      int drag;
      // A press turns into a scroll drag once the finger has moved 5 pixels. From then on the list
      // follows the finger, and scrollVelocity holds the last frame's movement for the fling.
      if (((drag = pressStartY - pointerY) <= -5) || (drag >= 5) || (scrollDragging))
      {
        if (!scrollDragging) {
          dragStartOffset = scrollOffset;
        }
        scrollVelocity = dragStartOffset + (drag << 10) - scrollOffset;
        // The offset is clamped between 0 and (itemCount - visibleRows) rows. With 8 items, 5
        // visible and 20-pixel rows the maximum is 60 << 10.
        if ((scrollOffset = dragStartOffset + (drag << 10)) > (itemCount - visibleRows) * rowHeight << 10) {
          scrollOffset = (itemCount - visibleRows) * rowHeight << 10;
        }
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
        scrollDragging = true;
      }
      if (scrollDragging)
      {
        // During a drag the cursor is pushed along so it stays on a visible row.
        while (cursorRow * rowHeight << 10 < scrollOffset) {
          cursorRow++;
        }
        while (((cursorRow + 1) * rowHeight << 10) - scrollOffset > visibleRows * rowHeight << 10) {
          cursorRow--;
        }
      }
      else
      {
        checkPointerRow();
      }
    }
    else if ((isAnyKeyHeld(57)) && (pointerChanged))
    {
      checkPointerRow();
    }
    // After release the list keeps moving, and the velocity shrinks to 920/1024 of itself every 10
    // ms until its magnitude is below 10.
    if ((!scrollDragging) && (!isAnyKeyHeld(57)) && (scrollVelocity != 0))
    {
      scrollTimer += frameDelta;
      while (scrollTimer > 10)
      {
        scrollOffset += scrollVelocity;
        if (((scrollVelocity = scrollVelocity * 920 >> 10) > -10) && (scrollVelocity < 10)) {
          scrollVelocity = 0;
        }
        int rowHeight = getFontHeight(6);
        if (menuKind == 5) {
          rowHeight = getItemHeight();
        }
        if (scrollOffset > (itemCount - visibleRows) * rowHeight << 10) {
          scrollOffset = (itemCount - visibleRows) * rowHeight << 10;
        }
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
        scrollTimer -= 10;
      }
    }
    if (!pointerDragging)
    {
      dragStartLine = dragLine;
    }
    else if (menuKind == 1)
    {
      // Text pages move one line per font height dragged, clamped to the first and the last scroll
      // line.
      int steps = dragDeltaY / getFontHeight(6);
      if ((dragLine = dragStartLine + steps) < 0)
      {
        dragLine = 0;
        dragStartLine = 0;
      }
      if (dragLine > lastScrollLine)
      {
        dragLine = lastScrollLine;
        dragStartLine = lastScrollLine;
      }
    }
    while (topRow > cursorRow) {
      topRow--;
    }
    while (topRow + visibleRows <= cursorRow) {
      topRow++;
    }
    measureItems();
    refreshList = true;
    // A new menu track starts when none is set or the current one has reached its length.
    if ((currentTrack < 0) || (elapsedTicks > trackEndTime)) {
      nextMusicTrack();
    }
    int menu = 0;
    if ((configLoaded) && (menuDepth >= 0)) {
      menu = menuStack[menuDepth];
    }
    if ((menu == 14) && (getSelectedSpriteId() != -1)) {
      selectedButtonId = getSelectedSpriteId();
    }
    repaintNeeded = true;
    return true;
  }
  
  /**
   * Moves the cursor to the row under the pointer if that row is inside the list area and enabled.
   * It returns whether that happened.
   */
  private static boolean checkPointerRow()
  {
    int x = pointerX;
    int y = pointerY;
    if ((x >= 0) && (x < 240) && (y >= getMenuTop()) && (y < 227))
    {
      int rowHeight = getFontHeight(6);
      if (menuKind == 5) {
        rowHeight = getItemHeight();
      }
      if (y + rowHeight < getMenuTop()) {
        return false;
      }
      int listY;
      int row;
      // The pointer y is turned into a list coordinate by adding the scroll. Row 0 starts at
      // getMenuTop(), and rows with a nonzero flag are refused.
      if (((row = ((listY = y + (scrollOffset >> 10)) - getMenuTop()) / rowHeight) >= 0) && (row < itemCount) && (listY - getMenuTop() > 0)
          && (shortTable[2761 + ((itemIds[row] << 2) + 2)] == 0))
      {
        cursorRow = row;
        return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Returns true if item may run now. An item whose value field is 1 first opens a confirmation
   * showing its text and returns false. Confirming later sends item 13, which calls handleMenuItem
   * for pendingItem while confirmOpen is still true, so this check passes.
   */
  private static boolean confirmMenuItem(int item)
  {
    setClipRect(0, 0, 240, 260);
    short needsConfirm = shortTable[2761 + ((item << 2) + 1)];
    if ((!confirmOpen) && (needsConfirm == 1))
    {
      confirmOpen = true;
      pendingItem = item;
      savedScrollMode = scrollMode;
      // Item 7 has its own confirmation text. Others use strings[3] with %1 replaced by the item's
      // label.
      if ((confirmText = item == 7 ? strings[92] : null) == null) {
        confirmText = replacePlaceholder(strings[3], strings[shortTable[2761 + ((item << 2) + 3)]], 1);
      }
      setTextArea(6, new StringBuffer("\u0016").append(confirmText).toString(), 18, getMenuTop(), 204, 227 - getMenuTop(), 0, 0, 12, false);
      // The confirmation takes over scrolling. savedScrollMode restores the menu's own mode when
      // the confirmation closes.
      setScrollMode(-1, false);
      confirmPage = 0;
      return false;
    }
    return true;
  }
  
  /**
   * Runs a menu item by its type field shortTable[2761 + item*4]: 1 opens submenu value, 4 toggles
   * options[value], 2 runs a built-in action and 3 a command through handleCommand. Types 2 and 3
   * first pass confirmMenuItem.
   */
  private static void handleMenuItem(int item, int action)
  {
    short type = shortTable[2761 + (item << 2)];
    short value = shortTable[2761 + ((item << 2) + 1)];
    if ((action == 1) && (item == 15)) {
      openMoreGames();
    }
    if ((type == 1) && (action == 1)) {
      pushScreen(value);
    }
    if ((type == 4) && (action == 1))
    {
      // Toggling sound (option 0) always stops the current sound. Switching it on restarts the
      // menu music, or inside a game makes tickGame pick a track.
      options[value] = (byte)(1 - options[value]);
      saveOptions();
      if (value == 0) {
        stopSound();
      }
      if ((value == 0) && (options[0] != 0)) {
        if (!inGame)
        {
          stopSound();
          startMusic(4);
        }
        else
        {
          currentTrack = -1;
        }
      }
    }
    if ((type == 2) && (action == 1) && (confirmMenuItem(item)))
    {
      // Item 10 leaves the menus, so tickMenu returns false and the game resumes or starts.
      if (item == 10) {
        leaveMenu = true;
      }
      if (item == 5) {
        exitApp();
      }
      if (item == 12) {
        popScreen();
      }
      if (item == 13)
      {
        handleMenuItem(pendingItem, 1);
        confirmOpen = false;
        setScrollMode(savedScrollMode, false);
      }
      if (item == 14)
      {
        confirmOpen = false;
        setScrollMode(savedScrollMode, false);
      }
      // Item 7 wipes saved progress: score tables for all four modes, the saved game, trophies and
      // names. It clears the option flags, resets the answer counter, and reshuffles the quiz
      // entries.
      if (item == 7)
      {
        for (int slot = 0; slot < 4; slot++) {
          resetScores(slot);
        }
        deleteRecord("savegame");
        deleteRecord("trophies");
        for (int index = 0; index < 10; index++) {
          unlockedTrophies[index] = false;
        }
        deleteRecord("names");
        setDefaultNames();
        options[4] = 0;
        options[5] = 0;
        options[2] = 0;
        options[3] = 0;
        saveOptions();
        completedCount = 0;
        startEntries();
      }
      // Item 9 is the intro's confirmation, and accepting it switches sound on.
      if (item == 9) {
        options[0] = 1;
      }
    }
    if ((type == 3) && (action == 1) && (confirmMenuItem(item))) {
      handleCommand(item);
    }
  }

    /**
     * Handles releases in the menus. It works the player setup buttons, turns taps on the scroll
     * arrows, soft keys and list rows into key events, and ends any scroll drag.
     */
    private static void menuKeyReleased(int key) {
        if (menuKind == 2 && !keyMatches(key, 196631) && menuDepth >= 0) {
            int menu = menuStack[menuDepth];
            if (menu == 14) {
                if (keyMatches(key, 57)) {
                    // In player setup, a tap in the bottom-right corner saves the names and
                    // leaves. The arrows move the selection between the start button (1000) and
                    // the player rows.
                    if (isPointerInCorner()) {
                        saveNames();
                        popScreen();
                        resetScene();
                        resetInput();
                    } else if (isUpArrowTouched()) {
                        if (selectedButtonId > 1000) {
                            selectSpriteById(selectedButtonId - 1);
                        }
                    } else if (isDownArrowTouched() && selectedButtonId < 1001 + slotCount) {
                        selectSpriteById(selectedButtonId + 1);
                    }
                }
            }
        }
        if (!scrollDragging && keyMatches(key, 57)) {
            if (scrollMode == 0 && (menuKind == 0 || menuKind == 5) && menuKind != 2) {
                if (isUpArrowTouched()) {
                    // A tap on a list's up or down arrow is replayed as key 58 or 59. processKeys
                    // handles the queued codes 68 and 69.
                    instance.keyPressed(58);
                    instance.keyReleased(58);
                    return;
                }
                if (isDownArrowTouched()) {
                    instance.keyPressed(59);
                    instance.keyReleased(59);
                    return;
                }
            }
            // Taps in the bottom bar become soft-key presses: 62 on the left, 63 on the right. In
            // plain menus the zones beside the centre become 60 and 61.
            if (pointerY > 229 && (!checkPointerRow() || confirmOpen)) {
                if (pointerX < 32) {
                    instance.keyPressed(62);
                }
                if (pointerX > 208) {
                    instance.keyPressed(63);
                }
                if (scrollMode == 0 && menuKind != 2) {
                    if (isTouchZone(1)) {
                        instance.keyPressed(61);
                    }
                    if (isTouchZone(0)) {
                        instance.keyPressed(60);
                    }
                }
            } else if (!confirmOpen && (menuKind == 0 || menuKind == 5) && checkPointerRow()) {
                // A tap that lands on an enabled row moves the cursor there in checkPointerRow,
                // then fires it with the confirm key.
                instance.keyPressed(shortTable[20] - 10);
                return;
            }
            if (menuKind == 4) {
                instance.keyPressed(shortTable[20] - 10);
            }
        }
        // Cleared on every release, so the next press starts as a tap again.
        scrollDragging = false;
    }

    /**
     * Rebuilds the screen on top of menuStack. A menu record at shortTable[2674 + shortTable[2745
     * + menu]] holds the kind, the title string, a count and then its entries, and each item is
     * four shorts at 2761 + item*4 (type, value, flag, text string). Lists keep items whose flag
     * is not 2, text pages lay out their text, and menu 14 builds its sprite scene.
     */
    private static void refreshMenu() {
        int firstEnabled = -1;
        int menu = menuStack[menuDepth];
        // menu definitions live in shortTable: header at 2745 + menu, entries from 2674, items at 2761
        int menuPos = shortTable[menu + 2745];
        menuKind = shortTable[2674 + menuPos];
        menuTitle = shortTable[2674 + menuPos + 1];
        itemCount = 0;
        topRow = 0;
        setScrollMode(0, false);
        int rh = getFontHeight(6);
        if (menuKind == 5) {
            rh = getItemHeight();
        }
        // The list area runs from getMenuTop() to y 227. With top 74 and 20-pixel rows, 7 rows
        // fit.
        visibleRows = (227 - getMenuTop()) / rh;
        dragStartOffset = 0;
        scrollOffset = 0;
        scrollDragging = false;
        if (cursorRow >= visibleRows) {
            int rh2 = getFontHeight(6);
            if (menuKind == 5) {
                rh2 = getItemHeight();
            }
            // A restored cursor below the visible area scrolls the list so that the cursor is on
            // the last visible row.
            scrollOffset = (cursorRow - visibleRows + 1) * rh2 << 10;
        }
        while (topRow > cursorRow) {
            topRow--;
        }
        while (topRow + visibleRows <= cursorRow) {
            topRow++;
        }
        if (menuKind == 5) {
            visibleRows = (227 - getMenuTop()) / getItemHeight();
        } else {
            visibleRows = (227 - getMenuTop()) / getFontHeight(6);
        }
        if (menuKind == 0 || menuKind == 5) {
            for (int i = 3; i < shortTable[2674 + menuPos + 2] + 3; ++i) {
                int item;
                if ((item = shortTable[2674 + menuPos + i]) == -1 || shortTable[2761 + (item << 2) + 2] == 2) continue;
                itemIds[itemCount] = item;
                if (firstEnabled == -1 && shortTable[2761 + (item << 2) + 2] == 0) {
                    firstEnabled = itemCount;
                }
                ++itemCount;
            }
            // A cursor left on a disabled or hidden item moves to the first enabled one.
            if (shortTable[2761 + (itemIds[cursorRow] << 2) + 2] != 0 && firstEnabled > -1) {
                cursorRow = firstEnabled;
            }
        } else if (menuKind == 1) {
            String str = "";
            // A page entry is a type and a value: type 1 shows strings[value], and type 2 shows
            // the score table for mode value (below 256).
            int pageType = shortTable[2674 + menuPos + 2];
            int pageValue = shortTable[2674 + menuPos + 3];
            switch (pageType) {
                case 1: {
                    str = strings[pageValue];
                    if (menu != 3) break;
                    // Menu 3 gets strings[80] appended after a blank line.
                    str = new StringBuffer().append(str).append("\n\n").append(strings[80]).toString();
                    break;
                }
                case 2: {
                    if (pageValue >= 256) break;
                    str = scoreboardText(pageValue);
                }
            }
            setTextArea(6, str, 18, getMenuTop(), 204, 227 - getMenuTop(), 0, 0, 12, false);
            setScrollMode(-1, false);
            dragLine = 0;
            ++itemCount;
        } else if (menuKind == 2) {
            if (menu == 14) {
                buildPlayerMenu();
            }
        }
        // shortTable[2791] is the flag field of item 7. The pause menu (2) hides it and the main
        // menu (0) shows it.
        if (menu == 2) {
            shortTable[2791] = 2;
        }
        if (menu == 0) {
            shortTable[2791] = 0;
        }
        measureItems();
    }

    /**
     * Saves the cursor of the current level before entering the new one, which starts at row 0.
     */
    private static void pushScreen(int menu) {
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursorRow;
        }
        ++menuDepth;
        menuStack[menuDepth] = menu;
        cursorRow = 0;
        refreshMenu();
    }

    /**
     * Restores the cursor saved when the level was entered. It must not be called with menuDepth
     * at 0, since the index would become -1.
     */
    private static void popScreen() {
        --menuDepth;
        cursorRow = cursorStack[menuDepth];
        refreshMenu();
    }

    // fire on a text page closes it
    private static void closeTextPage() {
        popScreen();
    }

    /**
     * Position of item in menu's entry list, or -1.
     */
    private static int indexOf(int menu, int item) {
        int menuPos = shortTable[menu + 2745];
        for (int i = 0; i < shortTable[2674 + menuPos + 2]; ++i) {
            if (shortTable[2674 + menuPos + 3 + i] != item) continue;
            return i;
        }
        return -1;
    }

    private static int getRowHeight() {
        if (menuKind == 0 || menuKind == 5) {
            int rh = getFontHeight(6);
            if (menuKind == 5) {
                rh = getItemHeight();
            }
            return rh;
        }
        return 0;
    }

    /**
     * Height actually used by the list, capped to the area from getMenuTop() to 227.
     */
    private static int getContentHeight() {
        int height = 0;
        if (menuKind == 0 || menuKind == 5) {
            int rh = getFontHeight(6);
            if (menuKind == 5) {
                rh = getItemHeight();
            }
            height = itemCount * rh;
            if (height > 227 - getMenuTop()) {
                height = 227 - getMenuTop();
            }
        }
        return height;
    }

    /**
     * Hit zones in the bottom bar around x = 120, sized by the list font height h. Zone 0 lies
     * from 120-h to 120-h/2, zone 1 from 120+h/2 to 120+h, and zones 2 and 3 are the central strip
     * above and below y = 244.
     */
    private static boolean isTouchZone(int zone) {
        boolean inLeft = false;
        boolean inRight = false;
        boolean inTop = false;
        boolean inBottom = false;
        if (pointerY > 229) {
            if (pointerX < 120 - (getFontHeight(6) >> 1) && pointerX > 120 - getFontHeight(6)) {
                inLeft = true;
            }
            if (pointerX > 120 + (getFontHeight(6) >> 1) && pointerX < 120 + getFontHeight(6)) {
                inRight = true;
            }
        }
        if (pointerY > 229 && pointerX > 120 - (getFontHeight(6) >> 1) && pointerX < 120 + (getFontHeight(6) >> 1)) {
            if (pointerY < 244) {
                inTop = true;
            }
            if (pointerY > 244) {
                inBottom = true;
            }
        }
        if (zone == 0 && inLeft != false) {
            return true;
        }
        if (zone == 1 && inRight != false) {
            return true;
        }
        if (zone == 2 && inTop != false) {
            return true;
        }
        if (zone != 3) return false;
        if (inBottom == false) return false;
        return true;
    }

    /**
     * The app exits only if the platform says the request needs that. Otherwise the menu stays.
     */
    private static void openMoreGames() {
        if (openPlatformUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApp();
        }
    }

    private static void measureItems() {
        if (menuKind == 0 || menuKind == 5) {
            getFontHeight(6);
            if (menuKind == 5) {
                getItemHeight();
            }
        }
    }

    /**
     * Arrows are not drawn while the loading box is shown over the screen.
     */
    private static void drawScrollArrows(boolean up, boolean down) {
        if (showLoadingBox) {
            return;
        }
        drawArrows(up, down);
    }

    /**
     * Draws the soft-key labels for string ids left and right, with -1 for none. Labels that have
     * an icon are drawn as icons instead, and the label of the soft-key area held by the pointer
     * turns white.
     */
    private static void drawSoftKeys(int left, int right) {
        boolean leftPressed;
        boolean rightPressed;
        if (showLoadingBox) {
            return;
        }
        if (drawKeyHint(true, left) != false) {
            left = -1;
        }
        if (drawKeyHint(false, right) != false) {
            right = -1;
        }
        leftPressed = false;
        rightPressed = false;
        if (isAnyKeyHeld(57) && pointerY > 229 && pointerY < 260) {
            if (pointerX < 32) {
                leftPressed = true;
            }
            if (pointerX > 208) {
                rightPressed = true;
            }
        }
        screenGraphics.setColor(11184810);
        if (leftPressed != false) {
            screenGraphics.setColor(16777215);
        }
        if (left != -1) {
            drawText(3, strings[left], 3, 259, 36);
        }
        screenGraphics.setColor(11184810);
        if (rightPressed != false) {
            screenGraphics.setColor(16777215);
        }
        if (right == -1) return;
        drawText(3, strings[right], 237, 259, 40);
    }

    /**
     * Draws the menu screens: a confirmation over the menu, the intro animation, or the current
     * menu's list, text page or dialog with its title and soft keys. Drawing the plain menus sets
     * idle.
     */
    private static void paintScreen() {
        setClipRect(0, 0, 240, 260);
        if (confirmOpen) {
            paintMenu();
            screenGraphics.setColor(11184810);
            paintText(6, contentX, contentY, textScrollY >> 10);
            boolean canScrollUp = false;
            if (currentLine > 0 || textScrollY > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (currentLine < scrollLineCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(1, 2);
            return;
        }
        if (introActive) {
            if (options[5] == 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 260);
                drawSprite(93, 120, 130, 3, 0);
                switch (introStep) {
                    case 0: {
                        // Step 0 slides the image in from the right, slowing down as it gets
                        // closer. The speed is proportional to the remaining distance, so at 240
                        // pixels it moves about frameDelta pixels per frame and at 120 pixels half
                        // that.
                        introSpeed = (introX >> 16) * 131072 / 240;
                        introX -= introSpeed * frameDelta / 2;
                        if (introImage == 1187) {
                            // Image 1187 is the last one. After 8 s it ends the intro by setting
                            // step 666 and injecting the confirm key.
                            if (elapsedTicks - introStepTime > 8000) {
                                introStep = 666;
                                instance.keyPressed(shortTable[20] - 10);
                            }
                            break;
                        }
                        if (elapsedTicks - introStepTime <= 4000) break;
                        ++introStep;
                        introStepTime = elapsedTicks;
                        break;
                    }
                    case 1: {
                        // Step 1 speeds the image off to the left, with the speed falling by 28
                        // per ms. After 3 s the next image starts from the right: 1189, then 1188,
                        // 1186 and 1187.
                        introSpeed -= 28 * frameDelta;
                        introX += introSpeed * frameDelta;
                        if (elapsedTicks - introStepTime <= 3000) break;
                        introX = 15728640;
                        introStep = 0;
                        introStepTime = elapsedTicks;
                        if (introImage == 1189) {
                            introImage = 1188;
                            break;
                        }
                        if (introImage == 1188) {
                            introImage = 1186;
                            break;
                        }
                        if (introImage != 1186) break;
                        introImage = 1187;
                    }
                }
                drawSprite(introImage, 120 + (introX >> 16), 130, 3, 0);
            }
            drawSoftKeys(77, -1);
            return;
        }
        idle = true;
        paintMenu();
        int rowY = getMenuTop();
        rowY-= scrollOffset >> 10;
        screenGraphics.setColor(16711680);
        // Font 16389 is bitmap font 5 in lower case, as decoded in drawText.
        drawText(16389, strings[menuTitle], 120, 4, 17);
        int leftLabel = -1;
        int rightLabel;
        // The right soft key reads strings[5] in submenus, strings[8] at the top of a running game
        // and strings[7] at the top of the main menu.
        if (menuDepth > 0) {
            rightLabel = 5;
        } else if (inGame) {
            rightLabel = 8;
        } else {
            rightLabel = 7;
        }
        switch (menuKind) {
            case 0: {
                int oldClipX = clipX;
                int oldClipY = clipY;
                int oldClipW = clipWidth;
                int oldClipH = clipHeight;
                setClipRect(0, getMenuTop(), 240, 227 - getMenuTop() + 1);
                for (int l = 0; l < itemCount; ++l) {
                    int itemPos = itemIds[l] << 2;
                    int itemType = shortTable[2761 + itemPos];
                    int optionIndex = shortTable[2761 + itemPos + 1];
                    int itemFlag = shortTable[2761 + itemPos + 2];
                    int textId = shortTable[2761 + itemPos + 3];
                    String s = strings[textId];
                    int color = 11184810;
                    // Option toggles show their state, appending strings[9] when the option byte
                    // is 1 and strings[10] otherwise.
                    if (itemType == 4) {
                        String fs = new StringBuffer().append(s).append(" : ").toString();
                        if (options[optionIndex] == 1) {
                            s = new StringBuffer().append(fs).append(strings[9]).toString();
                        } else {
                            s = new StringBuffer().append(fs).append(strings[10]).toString();
                        }
                    }
                    // Disabled rows are dark grey, the cursor row white and the others light grey.
                    // The cursor row also picks the left soft-key label: 6 for a toggle, 9 or 10
                    // for type 5 depending on the option, 4 otherwise.
                    if (itemFlag == 1) {
                        color = 5592405;
                    } else if (l == cursorRow) {
                        color = 16777215;
                        if (itemType == 4) {
                            leftLabel = 6;
                        } else if (itemType == 5) {
                            leftLabel = 0;
                            if (options[optionIndex] != 0) {
                                leftLabel = 1;
                            }
                            leftLabel += 9;
                        } else {
                            leftLabel = 4;
                        }
                    }
                    screenGraphics.setColor(color);
                    drawText(l == cursorRow ? 7 : 6, s, 120, rowY, 17);
                    rowY += getFontHeight(6);
                }
                setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
                boolean canScrollUp = false;
                if (scrollOffset > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                // scrollOffset is compared with the largest offset less 1/1024 pixel, so rounding
                // cannot keep the down arrow visible at the end.
                if (scrollOffset < ((itemCount - visibleRows) * getRowHeight() << 10) - 1) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftLabel, rightLabel);
                break;
            }
            case 1: {
                screenGraphics.setColor(11184810);
                paintText(6, 18, boxY, textScrollY >> 10);
                boolean canScrollUp = false;
                if (currentLine > 0 || textScrollY > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                if (currentLine < scrollLineCount - 1) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(-1, rightLabel);
                break;
            }
            case 2: {
                paintDialog(menuStack[menuDepth]);
                break;
            }
            case 5: {
                int oldClipX = clipX;
                int oldClipY = clipY;
                int oldClipW = clipWidth;
                int oldClipH = clipHeight;
                setClipRect(0, getMenuTop(), 240, 227 - getMenuTop() + 1);
                for (int l = 0; l < itemCount; ++l) {
                    int itemPos = itemIds[l] << 2;
                    int itemType = shortTable[2761 + itemPos];
                    int itemFlag = shortTable[2761 + itemPos + 2];
                    if (itemFlag != 1 && l == cursorRow) {
                        leftLabel = itemType == 4 || itemType == 5 ? 6 : 4;
                    }
                    int item = itemPos >> 2;
                    int itemY = rowY;
                    boolean sel = itemIds[cursorRow] == item;
                    int fh = getFontHeight(3);
                    // The highlight is dropped while the pointer is held as a scroll drag or
                    // outside the used list area, so the frame does not stay on a row under a
                    // moving finger.
                    if (sel && isAnyKeyHeld(57) && (scrollDragging || !(pointerY >= getMenuTop()) || !(pointerY < 227) || !(pointerY < getMenuTop() + getContentHeight()))) {
                        sel = false;
                    }
                    int mw = getMaxTextWidth();
                    boolean bframe = true;
                    int menu = 0;
                    if (configLoaded && menuDepth >= 0) {
                        menu = menuStack[menuDepth];
                    }
                    // Menus 7, 12 and 13 draw a plain panel under each row and centre the text in
                    // the taller row, menu 8 draws two description lines under each item, and
                    // other menus frame only the selected row.
                    switch (menu) {
                        case 7: 
                        case 12: 
                        case 13: {
                            itemY += (getItemHeight() - fh) / 2;
                            itemY -= 12;
                            bframe = false;
                            break;
                        }
                        case 8: {
                            bframe = false;
                            break;
                        }
                        default: {
                            itemY += 2;
                            itemY -= 6;
                        }
                    }
                    itemY += 6;
                    if (sel) {
                        drawFrame(120 - mw / 2, itemY, mw, fh + 4);
                    } else if (!bframe) {
                        drawAltPanel(120 - mw / 2, itemY, mw, fh + 4);
                    }
                    itemY += 2;
                    if ((itemType = shortTable[2761 + (item << 2)]) != 5) {
                        String s = strings[shortTable[2761 + (item << 2) + 3]];
                        if (itemType == 4) {
                            String fs = new StringBuffer().append(s).append(" : ").toString();
                            if (options[shortTable[2761 + (item << 2) + 1]] == 1) {
                                s = new StringBuffer().append(fs).append(strings[9]).toString();
                            } else {
                                s = new StringBuffer().append(fs).append(strings[10]).toString();
                            }
                        }
                        drawText(sel ? 4 : 3, s, 120, itemY, 17);
                    } else {
                        // Type 5 items show their label followed by a bar for the option value,
                        // with arrows on both sides at about half the label-plus-bar width from
                        // the centre.
                        int optionIndex = shortTable[2761 + (item << 2) + 1];
                        String s = new StringBuffer().append(strings[shortTable[2761 + (item << 2) + 3]]).append(" : ").toString();
                        int sw = textWidth(3, s);
                        drawText(sel ? 4 : 3, s, 120 - (sw + 40) / 2, itemY, 20);
                        drawProgressBar(120 - (sw + 40) / 2 + sw, itemY, fh, options[optionIndex]);
                        int sh = getFontHeight(3);
                        int arrowOffset = (textWidth(6, new StringBuffer().append(strings[shortTable[2761 + (item << 2) + 3]]).append(" : ").toString()) + 40 >> 1) + 3;
                        drawSprite(3, 120 - arrowOffset, itemY + sh / 2, 10, 0);
                        drawSprite(4, arrowOffset + 120, itemY + sh / 2, 6, 0);
                    }
                    menu = 0;
                    if (configLoaded && menuDepth >= 0) {
                        menu = menuStack[menuDepth];
                    }
                    if (menu == 8) {
                        int ty = itemY + (fh + 2 + 3);
                        if (item == 21) {
                            drawText(3, strings[105], 120, ty, 17);
                            drawText(3, strings[106], 120, ty + 18, 17);
                        } else {
                            drawText(3, strings[107], 120, ty, 17);
                            drawText(3, strings[108], 120, ty + 18, 17);
                        }
                    }
                    rowY += getItemHeight();
                }
                setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
                boolean canScrollUp = false;
                if (scrollOffset > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                if (scrollOffset < ((itemCount - visibleRows) * getRowHeight() << 10) - 1) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftLabel, rightLabel);
            }
        }
    }

    /**
     * Draws the icon for a soft-key label if one exists and returns whether it did. The pressed
     * icon id is getSoftKeyIcon(label) and the normal one is that minus 1. The icon shows pressed
     * while the pointer is held in that corner's 32 by 31 pixel area.
     */
    private static boolean drawKeyHint(boolean left, int label) {
        int pressedIcon;
        int normalIcon = -1;
        if (resourcesLoaded && (pressedIcon = getSoftKeyIcon(label)) > 0) {
            normalIcon = pressedIcon - 1;
        }
        if (normalIcon == -1) {
            return false;
        }
        int anchor = left ? 36 : 40;
        pressedIcon = getSoftKeyIcon(label);
        boolean pressed = false;
        if (isAnyKeyHeld(57)) {
            int hitX = 0;
            // Anchor 36 is bottom-left and 40 bottom-right. Any anchor without the left bit puts
            // the hit area at x 208, and any without the top bit puts it at y 229.
            if ((anchor & 13) != 4) {
                hitX = 208;
            }
            int hitY = 0;
            if ((anchor & 50) != 16) {
                hitY = 229;
            }
            if (pointerX >= hitX && pointerY >= hitY && pointerX < hitX + 32 && pointerY < hitY + 31) {
                pressed = true;
            }
        }
        int iconX = 3;
        if ((anchor & 13) == 8) {
            iconX = 237;
        }
        drawSprite(pressed && pressedIcon != -1 ? pressedIcon : normalIcon, iconX, 257, anchor, 0);
        return true;
    }

    // flow 2 runs the update once with flow 0 and then continues with flow 1
    private static void updateState(int slot, int action, int flow) {
        // flow 2 runs the update once with flow 0 and then goes on with flow 1. A slot of -1 does
        // nothing.
        while (true) {
            if (slot == -1) {
                return;
            }
            if (flow != 2) {
                break;
            }
            updateState(slot, action, 0);
            flow = 1;
        }
        // Only action 0 with flow 0 does anything, sending the activation event (mode 1).
        // moveSelection's fire key gets there, and the release path's flow 1 does not.
        switch (action) {
            case 0: {
                if (flow == 0) {
                    onSpriteEvent(slot, 1, true);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    private static void trySelect(int i) {
        if (sprites[i].selectable) {
            setSelectedIndex(i);
        }
    }

    /**
     * Switches between key and pointer navigation. Entering key navigation ends any sprite drag
     * and, if nothing is selected, selects the sprite with id 0 when it is selectable.
     */
    private static void setKeyNavigation(boolean focus) {
        if (hasSelection != focus) {
            hasSelection = focus;
            if (focus && spriteCount > 0) {
                cancelDrag();
                if (activeSlot == -1) {
                    int slot;
                    if ((slot = indexOfSpriteId(0)) != -1) {
                        trySelect(slot);
                    }
                }
            }
        }
    }

    /**
     * For fixed sprites the x used in navigation is pushed out by the gaps measured in
     * moveSelection: left of the view centre by leftGap, right of it by rightGap.
     */
    private static int adjustX(int id) {
        int x = getSpriteScreenX(id);
        if (!sprites[id & 0xf0ffffff].fixed) {
            return x;
        }
        if (x < viewX + (viewW >> 1)) {
            return x - leftGap;
        }
        return x + rightGap;
    }

    private static int adjustY(int id) {
        int y = getSpriteScreenY(id);
        if (!sprites[id & 0xf0ffffff].fixed) {
            return y;
        }
        if (y < viewY + (viewH >> 1)) {
            return y - topGap;
        }
        return y + bottomGap;
    }

    // Compares two candidate boxes by horizontal offset relative to squared distance from the reference box
    private static int compareDistances(int selPos, int selLen, int candPos, int candLen, int bestPos, int bestLen, int unused, int selCross, int selCrossLen, int candCross, int candCrossLen, int bestCross, int bestCrossLen) {
        // Worked example: a candidate 10 pixels away on the axis of movement and level with the
        // reference scores (10 << 16) / 100 = 6553. The best so far, 10 pixels along and 10
        // across, scores 655360 / 200 = 3276. The candidate scores higher and is preferred.
        int dx1 = selPos + (selLen >> 1) - (candPos + (candLen >> 1)) < 0 ? -(selPos + (selLen >> 1) - (candPos + (candLen >> 1))) : selPos + (selLen >> 1) - (candPos + (candLen >> 1));
        int dx2 = selPos + (selLen >> 1) - (bestPos + (bestLen >> 1)) < 0 ? -(selPos + (selLen >> 1) - (bestPos + (bestLen >> 1))) : selPos + (selLen >> 1) - (bestPos + (bestLen >> 1));
        int dy1 = selCross + (selCrossLen >> 1) - (candCross + (candCrossLen >> 1)) < 0 ? -(selCross + (selCrossLen >> 1) - (candCross + (candCrossLen >> 1))) : selCross + (selCrossLen >> 1) - (candCross + (candCrossLen >> 1));
        int dy2 = selCross + (selCrossLen >> 1) - (bestCross + (bestCrossLen >> 1)) < 0 ? -(selCross + (selCrossLen >> 1) - (bestCross + (bestCrossLen >> 1))) : selCross + (selCrossLen >> 1) - (bestCross + (bestCrossLen >> 1));
        int a1 = (dx1 << 16) / (dx1 * dx1 + dy1 * dy1);
        int a2 = (dx2 << 16) / (dx2 * dx2 + dy2 * dy2);
        if (a1 == a2) {
            return 0;
        }
        if (a1 > a2) {
            return -1;
        }
        return 1;
    }

    // Sprite references may carry offset flags in bits 24..27; mask them off with 0xF0FFFFFF to get the slot.
    private static int chooseCloserSprite(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight, int candidate, int best) {
        // Candidates that do not extend past the reference's far edge in the direction of
        // movement, or that are invisible, keep the current best. The first acceptable candidate
        // becomes the best.
        if (((dx > 0) && (toX + toWidth <= fromX + fromWidth)) || ((dx < 0) && (toX >= fromX)) || ((dy > 0) && (toY + toHeight <= fromY + fromHeight)) || ((dy < 0) && (toY >= fromY)) || (!sprites[(candidate & 0xF0FFFFFF)].visible)) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int selected = activeSlot;
        int selX = adjustX(selected);
        int selY = adjustY(selected);
        int selWidth = sprites[(selected & 0xF0FFFFFF)].width;
        int selHeight = sprites[(selected & 0xF0FFFFFF)].height;
        int candX = adjustX(candidate);
        int candY = adjustY(candidate);
        int candWidth = sprites[(candidate & 0xF0FFFFFF)].width;
        int candHeight = sprites[(candidate & 0xF0FFFFFF)].height;
        int bestX = adjustX(best);
        int bestY = adjustY(best);
        int bestWidth = sprites[(best & 0xF0FFFFFF)].width;
        int bestHeight = sprites[(best & 0xF0FFFFFF)].height;
        // In flat mode only vertical distance counts. All x positions are 0 and all widths 1.
        if (useFlatLayout) {
            selX = candX = bestX = 0;
            selWidth = 1;
            candWidth = 1;
            bestWidth = 1;
        }
        boolean closer = false;
        if (dy == 0) {
            int result = compareDistances(selX, selWidth, candX, candWidth, bestX, bestWidth, 0, selY, selHeight, candY, candHeight, bestY, bestHeight);
            if (result == -1) {
                closer = true;
            }
        } else if (dx == 0) {
            int result = compareDistances(selY, selHeight, candY, candHeight, bestY, bestHeight, 0, selX, selWidth, candX, candWidth, bestX, bestWidth);
            if (result == -1) {
                closer = true;
            }
        }
        if (closer) {
            return candidate;
        }
        return best;
    }

    /**
     * Moves the sprite selection by key in the scene. The first key only selects something, fire
     * activates the selection, and arrow keys pick the closest selectable sprite in that
     * direction. Horizontal moves are ignored in flat mode, where autoScroll is false.
     */
    private static void moveSelection(int key) {
        if ((actorAlive) || (spriteCount <= 0) || (!sceneReady)) {
            return;
        }
        boolean hadSelection = activeSlot != -1;
        if ((hasSelection) && (activeSlot == -1)) {
            setSelectedIndex(0);
        }
        if (!hasSelection) {
            setKeyNavigation(true);
            if (activeSlot == -1) {
                trySelect(0);
            }
        }
        // If nothing was selected before this key, its only job was to select, so the key is not
        // also used as a move.
        if (!hadSelection) {
            return;
        }
        if (keyMatches(key, 196616)) {
            updateState(activeSlot, 0, 0);
            return;
        }
        int dx = 0;
        int dy = 0;
        if (keyMatches(key, 131076) && autoScroll) {
            dx--;
        }
        if (keyMatches(key, 131078) && autoScroll) {
            dx++;
        }
        if (keyMatches(key, 131072)) {
            dy--;
        }
        if (keyMatches(key, 131074)) {
            dy++;
        }
        if ((dx == 0) && (dy == 0)) {
            return;
        }
        int best = -1;
        int fromX;
        int fromY;
        int fromWidth;
        int fromHeight;
        if (activeSlot != -1) {
            fromX = adjustX(activeSlot);
            fromY = adjustY(activeSlot);
            fromWidth = sprites[activeSlot].width;
            fromHeight = sprites[activeSlot].height;
        } else {
            fromX = pointerX;
            fromY = pointerY;
            fromHeight = 1;
            fromWidth = 1;
        }
        // Measure how far fixed sprites lie beyond each edge of the view.
        leftGap = 0;
        rightGap = 0;
        bottomGap = 0;
        topGap = 0;
        // The gaps are the largest distances from the scene's edge to fixed sprites that lie
        // beyond the view but inside the scene, measured only for sprites that overlap the scene
        // on the other axis.
        for (int i = 0; i < spriteCount; i++) {
            if ((sprites[i].fixed) && (sprites[i].visible)) {
                int screenX = getSpriteScreenX(i);
                int screenY = getSpriteScreenY(i);
                int width = sprites[i].width;
                if ((screenY + sprites[i].height > sceneTop) && (screenY < sceneBottom)) {
                    if ((screenX < viewX) && (screenX > sceneLeft)) {
                        if (screenX - sceneLeft > leftGap) {
                            leftGap = screenX - sceneLeft;
                        }
                    } else if ((screenX > viewX + viewW) && (screenX < sceneRight) && (sceneRight - screenX > rightGap)) {
                        rightGap = sceneRight - screenX;
                    }
                }
                if ((screenX + width > sceneLeft) && (screenX < sceneRight)) {
                    if ((screenY < viewY) && (screenY > sceneTop)) {
                        if (screenY - sceneTop > topGap) {
                            topGap = screenY - sceneTop;
                        }
                    } else if ((screenY > viewY + viewH) && (screenY < sceneBottom) && (sceneBottom - screenY > bottomGap)) {
                        bottomGap = sceneBottom - screenY;
                    }
                }
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if ((i != activeSlot) && (sprites[i].selectable)) {
                int toX = adjustX(i);
                int toY = adjustY(i);
                int toWidth = sprites[i].width;
                int toHeight = sprites[i].height;
                if (useFlatLayout) {
                    best = chooseCloserSprite(0, dy, 0, fromY, 1, fromHeight, 0, toY, 1, toHeight, i, best);
                } else {
                    best = chooseCloserSprite(dx, dy, fromX, fromY, fromWidth, fromHeight, toX, toY, toWidth, toHeight, i, best);
                }
            }
        }
        if (best != -1) {
            setSelectedIndex(best & 0xF0FFFFFF);
        }
    }

    /**
     * Key releases in the scene: fire runs updateState with flow 1, and on a type 1 sprite left
     * and right run actions 1 and 2. All of them are skipped while busy, an actor is alive, the
     * scene is not ready or nothing is selected.
     */
    private static void handleSelectionKey(int key) {
        if (busy) {
            return;
        }
        if (actorAlive) {
            return;
        }
        if (spriteCount <= 0) {
            return;
        }
        if (!sceneReady) {
            return;
        }
        boolean hasActive = activeSlot != -1;
        if (!hasActive) {
            return;
        }
        if (keyMatches(key, 196616)) {
            updateState(activeSlot, 0, 1);
            return;
        }
        if (activeSlot == -1) {
            return;
        }
        if (sprites[activeSlot].type != 1) {
            return;
        }
        if (keyMatches(key, 131076)) {
            updateState(activeSlot, 1, 1);
        } else if (keyMatches(key, 131078)) {
            updateState(activeSlot, 2, 1);
        }
    }

    /**
     * Eases from from to to as step goes from 0 to steps, clamped at both ends. For steps 400 and
     * step 200, eased is 200 * (-(51200 / 400) + 512) >> 8 = 300, so halfway in time is 75% of the
     * distance: 0 to 100 gives 75.
     */
    private static int interpolate(int from, int to, int step, int steps) {
        if (step < 0) {
            return from;
        }
        if (step > steps) {
            return to;
        }
        // Ease-out progress, in the same units as step.
        int eased = step * (-(step << 8) / steps + 2 * 256) >> 8;
        // The result is clamped between the two ends, so rounding can never overshoot.
        int value = (from * (steps - eased) + to * eased) / steps;
        int low = from < to ? from : to;
        int high = from > to ? from : to;
        if (value < low) {
            value = low;
        }
        if (value > high) {
            value = high;
        }
        return value;
    }

    private static int getSelectedSpriteId() {
        if (activeSlot == -1) {
            return -1;
        }
        return sprites[activeSlot].id;
    }

    private static int indexOfSpriteId(int id) {
        int i = 0;
        while (i < spriteCount) {
            if (sprites[i].id == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Flat mode sorts key navigation by vertical position only and turns off horizontal moves and
     * clampX.
     */
    private static void setFlatMode(boolean flat) {
        autoScroll = (!flat);
        useFlatLayout = flat;
    }

    // The size hints are not used; the sprite always gets 36x48.
    private static void placeSprite(int id, int anchorX, int anchorY, int widthHint, int heightHint) {
        // The sprite is anchored at (anchorX, anchorY) through computeSpritePosition, and then the
        // scene bounds are rebuilt from every sprite's screen rectangle.
        int i = indexOfSpriteId(id);
        if (i == -1) {
            return;
        }
        sprites[i].anchorX = anchorX;
        sprites[i].anchorY = anchorY;
        sprites[i].width = 36;
        sprites[i].height = 48;
        computeSpritePosition(sprites[i]);
        sceneRight = (sceneLeft = Integer.MAX_VALUE);
        sceneBottom = (sceneTop = Integer.MAX_VALUE);
        sceneRight = (sceneBottom = Integer.MIN_VALUE);
        for (int slot = 0; slot < spriteCount; slot++) {
            Sprite sprite = sprites[slot];
            int left = getSpriteScreenX(slot);
            int top = getSpriteScreenY(slot);
            int right = left + sprite.width;
            int bottom = top + sprite.height;
            if (left < sceneLeft) {
                sceneLeft = left;
            }
            if (top < sceneTop) {
                sceneTop = top;
            }
            if (right > sceneRight) {
                sceneRight = right;
            }
            if (bottom > sceneBottom) {
                sceneBottom = bottom;
            }
        }
    }

    private static void setSpriteEnabled(int id, boolean enabled) {
        int i = indexOfSpriteId(id);
        if (i == -1) {
            return;
        }
        sprites[i].visible = enabled;
    }

    /**
     * Turns anchorX and anchorY into the top-left x and y, in steps of half the size. Without
     * layout bit 0x10, right (8) shifts by a full width and centre (1) by half, and layout bit 8
     * reverses the shift. The vertical case uses bits 0x20, 2 and 0x20 in the same way.
     * addSprite's anchor 20 with layout 5 needs no shift.
     */
    private static void computeSpritePosition(Sprite sprite) {
        int anchor = sprite.anchorMode;
        int layout = sprite.layoutFlags;
        int shiftX = 0;
        int shiftY = 0;
        if ((layout & 0x10) == 0) {
            if ((anchor & 0x8) != 0) {
                shiftX = 2;
            }
            if ((anchor & 0x1) != 0) {
                shiftX = 1;
            }
            if ((layout & 0x8) != 0) {
                shiftX = -shiftX;
            }
        } else {
            if ((anchor & 0x4) != 0) {
                shiftX = 1;
            }
            if ((anchor & 0x8) != 0) {
                shiftX = -1;
            }
        }
        if ((layout & 0x20) == 0) {
            if ((anchor & 0x20) != 0) {
                shiftY = 2;
            }
            if ((anchor & 0x2) != 0) {
                shiftY = 1;
            }
            if ((layout & 0x2) != 0) {
                shiftY = -shiftY;
            }
        } else {
            if ((anchor & 0x10) != 0) {
                shiftY = 1;
            }
            if ((anchor & 0x20) != 0) {
                shiftY = -1;
            }
        }
        sprite.x = (sprite.anchorX - (shiftX * sprite.width >> 1));
        sprite.y = (sprite.anchorY - (shiftY * sprite.height >> 1));
    }

    /**
     * Moves the entry at position to the end of spriteOrder, so it draws last and is hit first.
     * The others keep their relative order.
     */
    private static void bringToFront(int position) {
        int slot = spriteOrder[position];
        int end;
        // end becomes at least position + 1
        for (end = position + 1; end < spriteCount; end++) {
        }
        for (int i = position; i < end - 1; i++) {
            spriteOrder[i] = spriteOrder[(i + 1)];
        }
        spriteOrder[(end - 1)] = slot;
    }

    private static void setSpriteName(int id, String name) {
        int i = indexOfSpriteId(id);
        if (i == -1) {
            return;
        }
        sprites[i].name = name;
    }

    /**
     * Empties the scene and restores every scene default. The view is reset, panning is off, the
     * 400 ms pan duration is restored and navigation works in both directions.
     */
    private static void resetScene() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (sprite.extraValues != null) {
                sprite.extraValues = null;
            }
            sprite.name = null;
            sprite.actionTimes = null;
            sprites[i] = null;
        }
        spriteCount = 0;
        activeSlot = -1;
        hoverIndex = -1;
        actorsActive = false;
        allowDeselect = true;
        if (actorAlive) {
            for (int i = 0; i < spriteCount; i++) {
                onSpriteEvent(i, 6, false);
            }
        }
        actorAlive = false;
        sceneReady = false;
        sceneStep = 0;
        setFlatMode(false);
        viewMargin = 0;
        panDuration = 400;
        pointerDown = false;
        panEnabled = false;
        setViewport(0, 0, 240, 260);
        panBaseTime = 0;
        panFromY = 0;
        panFromX = 0;
        panToY = 0;
        panToX = 0;
        dragMoving = false;
        busy = false;
        heldKey = 0;
        autoScroll = true;
        sceneRight = (sceneLeft = Integer.MAX_VALUE);
        sceneBottom = (sceneTop = Integer.MAX_VALUE);
        sceneRight = (sceneBottom = Integer.MIN_VALUE);
    }

    // originX and originY are not used for placement.
    private static void addSprite(int id, String name, int originX, int originY, int x, int y, int width, int height) {
        // The template is built first and copied field by field, and its extraValues array is
        // copied instead of shared.
        Sprite template = new Sprite();
        template.type = 0;
        template.id = id;
        template.x = x;
        template.y = y;
        template.width = width;
        template.height = height;
        template.name = name;
        template.stateBits = 1;
        template.layoutFlags = 5;
        template.extraValues = null;
        template.dragHorizontal = false;
        template.dragVertical = false;
        template.anchorX = template.x;
        template.anchorY = template.y;
        template.anchorMode = 20;
        computeSpritePosition(template);
        sprites[spriteCount] = new Sprite();
        // actionTimes holds the tick of each event mode 1..12 at index mode-1. Integer.MIN_VALUE
        // means the event never happened.
        sprites[spriteCount].actionTimes = new int[12];
        for (int i = 0; i < 12; i++) {
            sprites[spriteCount].actionTimes[i] = Integer.MIN_VALUE;
        }
        Sprite sprite = sprites[spriteCount];
        sprite.type = template.type;
        sprite.id = template.id;
        sprite.index = template.index;
        sprite.layoutFlags = template.layoutFlags;
        sprite.anchorMode = template.anchorMode;
        sprite.x = template.x;
        sprite.y = template.y;
        sprite.width = template.width;
        sprite.height = template.height;
        sprite.name = template.name;
        sprite.stateBits = template.stateBits;
        sprite.dragHorizontal = template.dragHorizontal;
        sprite.dragVertical = template.dragVertical;
        if (template.extraValues != null) {
            sprite.extraValues = new int[template.extraValues.length];
            for (int i = 0; i < template.extraValues.length; i++) {
                sprite.extraValues[i] = template.extraValues[i];
            }
        } else {
            sprite.extraValues = null;
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].lastAction = -1;
        sprites[spriteCount].selectable = true;
        sprites[spriteCount].visible = true;
        sprites[spriteCount].active = true;
        sprites[spriteCount].order = 0;
        // The new slot is put at the front of the order and then moved to the end by
        // bringToFront(0), so a new sprite lands on top.
        for (int i = spriteCount - 1; i >= 0; i--) {
            spriteOrder[(i + 1)] = spriteOrder[i];
        }
        spriteOrder[0] = spriteCount;
        boolean fixed = false;
        sprites[spriteCount].fixed = fixed;
        if (!fixed) {
            // Sprites are added as non-fixed, so each one grows the scene bounds at once.
            int left = getSpriteScreenX(spriteCount);
            int top = getSpriteScreenY(spriteCount);
            int right = left + template.width;
            int bottom = top + template.height;
            if (left < sceneLeft) {
                sceneLeft = left;
            }
            if (top < sceneTop) {
                sceneTop = top;
            }
            if (right > sceneRight) {
                sceneRight = right;
            }
            if (bottom > sceneBottom) {
                sceneBottom = bottom;
            }
        }
        int added = spriteCount;
        spriteCount += 1;
        onSpriteEvent(added, 6, false);
        bringToFront(0);
    }

    private static int getCursorX() {
        return pointerX;
    }

    private static int getCursorY() {
        return pointerY;
    }

    // Bits 0x4000000 and 0x8000000 of the reference shift the sprite one scene width left or right.
    private static int getSpriteScreenX(int ref) {
        // Layout bit 4 counts x from the screen's left, bit 0x10 from its centre (minus half the
        // width), and otherwise x is measured back from the right edge at 240. The offset flag
        // bits move the result by span << 2, which is 400 pixels for a scene span of 100.
        int span = sceneRight - sceneLeft;
        int offset = 0;
        if ((ref & 0x4000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x8000000) != 0) {
            offset = span << 2;
        }
        int slot = ref & 0xF0FFFFFF;
        int width = sprites[slot].width;
        if ((sprites[slot].layoutFlags & 4) != 0) {
            return sprites[slot].x + offset;
        }
        if ((sprites[slot].layoutFlags & 0x10) != 0) {
            return 120 + sprites[slot].x - (width >> 1) + offset;
        }
        return 240 - sprites[slot].x + offset;
    }

    // Bits 0x1000000 and 0x2000000 of the reference shift the sprite one scene height up or down.
    private static int getSpriteScreenY(int ref) {
        // The vertical counterpart: bit 1 counts y from the top, bit 0x20 from the centre at 130,
        // and otherwise y is measured up from the bottom at 260.
        int span = sceneBottom - sceneTop;
        int offset = 0;
        if ((ref & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x2000000) != 0) {
            offset = span << 2;
        }
        int slot = ref & 0xF0FFFFFF;
        int height = sprites[slot].height;
        if ((sprites[slot].layoutFlags & 0x1) != 0) {
            return sprites[slot].y + offset;
        }
        if ((sprites[slot].layoutFlags & 0x20) != 0) {
            return 130 + sprites[slot].y - (height >> 1) + offset;
        }
        return 260 - sprites[slot].y + offset;
    }

    /**
     * Non-fixed sprites move with the animated pan offset and fixed ones stay at their screen
     * position.
     */
    private static int getSpriteX(int ref) {
        int slot = ref & 0xF0FFFFFF;
        if (!sprites[slot].fixed) {
            return getSpriteScreenX(slot) + currentScrollX();
        }
        return getSpriteScreenX(slot);
    }

    private static int getSpriteY(int ref) {
        int slot = ref & 0xF0FFFFFF;
        if (!sprites[slot].fixed) {
            return getSpriteScreenY(slot) + currentScrollY();
        }
        return getSpriteScreenY(slot);
    }

    /**
     * Returns the topmost sprite containing the point, or -1. Non-fixed sprites count only where
     * the point is also inside the view, so scrolled-out content cannot be hit.
     */
    private static int findSpriteAt(int px, int py) {
        for (int i = spriteCount - 1; i >= 0; i--) {
            int slot = spriteOrder[i];
            int width = sprites[slot].width;
            int height = sprites[slot].height;
            if ((px >= getSpriteX(slot)) && (py >= getSpriteY(slot)) && (px < getSpriteX(slot) + width) && (py < getSpriteY(slot) + height) && (((px >= viewX) && (px < viewX + viewW) && (py >= viewY) && (py < viewY + viewH) && (!sprites[slot].fixed)) || (sprites[slot].fixed))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * -1 asks to clear the selection. A known id selects its slot, and an unknown id changes
     * nothing.
     */
    private static void selectSpriteById(int id) {
        if (id == -1) {
            setSelectedIndex(-1);
        }
        int index = indexOfSpriteId(id);
        if (index == -1) {
            return;
        }
        setSelectedIndex(index);
    }

    /**
     * Changes the selection, sending the leave event (5) to the old slot and the enter event (4)
     * to the new one, and raises the new one to the top. Clearing is refused while allowDeselect
     * is false.
     */
    private static void setSelectedIndex(int newActive) {
        if ((newActive == -1) && (!allowDeselect)) {
            return;
        }
        if (activeSlot != newActive) {
            onSpriteEvent(activeSlot, 5, false);
            activeSlot = newActive;
            onSpriteEvent(newActive, 4, false);
        }
        if (newActive != -1) {
            int i = 0;
            while (i < spriteCount) {
                if (spriteOrder[i] == newActive) {
                    bringToFront(i);
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Runs once per pointer press. It leaves key navigation, remembers the press point, selects
     * the sprite under it and sends it the pressed event (2). Presses on non-selectable sprites
     * are ignored.
     */
    private static void handlePointerPressed() {
        if (pointerDown) {
            return;
        }
        pointerDown = true;
        if (busy) {
            return;
        }
        setKeyNavigation(false);
        pressX = (prevX = pointerX);
        pressY = (prevY = pointerY);
        int slot = findSpriteAt(pressX, pressY);
        if ((slot != -1) && (!sprites[slot].selectable)) {
            return;
        }
        setSelectedIndex(slot);
        dragStartIndex = activeSlot;
        dragIndex = -1;
        onSpriteEvent(slot, 2, false);
    }

    /**
     * Records event mode on a sprite and handles activation (mode 1) by sprite id. Nothing happens
     * while an actor is alive, for negative slots, or for non-selectable sprites except mode 7.
     * isDirty tells processKeys that the scene used the input.
     */
    private static void onSpriteEvent(int slot, int mode, boolean silent) {
        if (actorAlive) {
            return;
        }
        if (slot < 0) {
            return;
        }
        if ((!sprites[slot].selectable) && (mode != 7)) {
            return;
        }
        isDirty = true;
        sprites[slot].lastAction = mode;
        sprites[slot].lastActionTime = elapsedTicks;
        sprites[slot].actionTimes[(mode - 1)] = elapsedTicks;
        switch (mode) {
            case 1:
                if ((sprites[slot].stateBits & 0x1) == 0) {
                    return;
                }
                int id = sprites[slot].id;
                int index = -1;
                for (int k = 0; k < spriteCount; k++) {
                    if (sprites[k].id == id) {
                        index = k;
                        break;
                    }
                }
                if ((index >= -1) && (!sprites[index].selectable)) {
                    return;
                }
                // These three ids are the scene's own confirm, cancel and back buttons. They close
                // the scene and run menu items 13, 14 and 12.
                if (id == 268435456) {
                    resetScene();
                    handleMenuItem(13, 1);
                } else if (id == 268435457) {
                    resetScene();
                    handleMenuItem(14, 1);
                } else if (id == 268435458) {
                    resetScene();
                    handleMenuItem(12, 1);
                }
                switch (id) {
                    // The start button copies the chosen names and avatars into the slots, removes
                    // any saved game and clears its flags, and leaves the menus so that a new game
                    // starts.
                    case 1000:
                        resetScene();
                        for (int j = 0; j < slotCount; j++) {
                            slots[j].name = playerNames[j];
                            slots[j].avatar = playerAvatars[j];
                        }
                        saveNames();
                        deleteRecord("savegame");
                        options[4] = 0;
                        options[5] = 0;
                        saveOptions();
                        hasSaveData = false;
                        leaveMenu = true;
                        break;
                    case 1001:
                    case 1002:
                    case 1003:
                    // Player rows open the rename TextBox. The loop thread blocks in promptText
                    // until OK, and busy stops scene input meanwhile. An empty result keeps the
                    // old name.
                    case 1004: {
                        sceneReady = false;
                        busy = true;
                        selectedSlot = (id - 1001);
                        isRenaming = true;
                        String newName = promptText(strings[59], playerNames[selectedSlot], 61, 8);
                        if ((newName.length() > 0) && (selectedSlot >= 0)) {
                            playerNames[selectedSlot] = newName;
                            setSpriteName(id, newName);
                        }
                        isRenaming = false;
                        resetInput();
                        sceneReady = true;
                        busy = false;
                        break;
                    }
                    case 2000:
                    case 2001:
                    case 2002:
                    case 2003:
                    case 2004:
                    case 2005:
                    case 2006:
                    // Each player has two arrow sprites: 2000 + 2*slot for increase and the odd id
                    // after it for decrease. For example, 2003 is player 1, decrease.
                    case 2007: {
                        selectedSlot = (id - 2000) / 2;
                        selectSpriteById(1001 + selectedSlot);
                        boolean isEven = false;
                        if (id % 2 == 0) {
                            isEven = true;
                        }
                        changeNameLetter(isEven, selectedSlot);
                        break;
                    }
                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }

    /**
     * On release a tap on the selected sprite activates it. Otherwise a sprite left in the pressed
     * state gets the released event (3) and the selection is cleared. A sprite drag is cancelled
     * instead.
     */
    private static void releasePointer() {
        if (!pointerDown) {
            return;
        }
        pointerDown = false;
        if (busy) {
            return;
        }
        if (dragMoving) {
            dragMoving = false;
        }
        int slot = findSpriteAt(pointerX, pointerY);

        if (dragIndex == -1) {
            if (activeSlot == slot) {
                onSpriteEvent(slot, 1, false);
            } else {
                if (activeSlot != -1 && sprites[activeSlot].lastAction == 2) {
                    onSpriteEvent(activeSlot, 3, false);
                }
                setSelectedIndex(-1);
            }
        } else {
            cancelDrag();
        }
        hoverIndex = -1;
    }

    private static void cancelDrag() {
        if (dragIndex != -1) {
            onSpriteEvent(dragIndex, 9, false);
            dragIndex = -1;
        }
    }

    /**
     * Per-frame pointer work for the scene. It keeps pointerDown in step with code 57, starts a
     * sprite drag or a scene pan once the finger moves more than 10 pixels, and moves the
     * selection as the held finger crosses other sprites.
     */
    private static void handlePointer() {
        if (pointerDown && !isAnyKeyHeld(57)) {
            releasePointer();
        }
        if (!pointerDown && isAnyKeyHeld(57)) {
            handlePointerPressed();
        }
        if (busy) {
            return;
        }
        int x = pointerX;
        int y = pointerY;
        int slot = findSpriteAt(x, y);
        int prevHover = hoverIndex;
        int dx = x - pressX;
        int dy = y - pressY;
        if (pointerDown && dragIndex == -1) {
            boolean hMovedHoriz = (dx < -10) || (dx > 10);
            boolean hMovedVert = (dy < -10) || (dy > 10);
            if (hMovedHoriz || hMovedVert) {
                // A drag starts on the selected sprite only when it allows movement on the axis
                // that passed the threshold. Otherwise a pannable scene starts panning and drops
                // the selection.
                if ((slot != -1) && (hMovedHoriz && sprites[slot].dragHorizontal || hMovedVert && sprites[slot].dragVertical) && !dragMoving) {
                    if (slot == activeSlot) {
                        dragIndex = slot;
                        onSpriteEvent(slot, 10, false);
                    }
                } else if (panEnabled) {
                    // content extends past the view, so dragging pans it
                    boolean scroll = false;
                    scroll = scroll || ((sceneTop + panToY < viewY) || (sceneBottom + panToY >= viewY + viewH));
                    if (!scroll) {
                        scroll = scroll || ((sceneLeft + panToX < viewX) || (sceneRight + panToX >= viewX + viewW));
                    } else {
                        scroll = true;
                    }
                    if (scroll && !dragMoving) {
                        dragMoving = true;
                        panStartX = pointerX;
                        panStartY = pointerY;
                        selectSpriteById(-1);
                    }
                }
            }

        }
        if (!dragMoving && dragIndex == -1 && slot != prevHover && dragStartIndex != -1) {
            if (pointerDown) {
                setSelectedIndex(slot);
                if (activeSlot != -1 && sprites[activeSlot].lastAction != 3) {
                    onSpriteEvent(activeSlot, 3, false);
                }
                onSpriteEvent(slot, 2, false);
            } else if (prevHover == activeSlot && pointerDown) {
                onSpriteEvent(prevHover, 3, false);
            }
        }
        prevX = x;
        prevY = y;
        hoverIndex = slot;
    }

    /**
     * Draws the scene's sprites in order, once per paint and not while an actor is alive.
     * Non-fixed sprites are clipped to the view. The start button gets the screen title and a
     * frame, player rows show names right-aligned at x 200, and arrow sprites show arrow images.
     */
    private static void drawScene() {
        if (drawn) {
            return;
        }
        drawn = true;
        if (actorAlive) {
            return;
        }
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipW = clipWidth;
        int oldClipH = clipHeight;

        for (int m = 0; m < spriteCount; m++) {
            int slot = spriteOrder[m];
            int id = sprites[slot].id;
            int x = getSpriteX(slot);
            int y = getSpriteY(slot);
            if (sprites[slot].active) {
                if (!sprites[slot].fixed) {
                    setClipRect(viewX, viewY, viewW, viewH);
                } else {
                    setClipRect(0, 0, 240, 260);
                }
                switch (sprites[slot].type) {
                default:
                    break;
                case 0: {
                    String s = sprites[slot].name;
                    boolean selected = activeSlot == slot;
                    int highlight = selected ? 1 : 0;
                    switch (id) {
                    case 1000:
                        saveClip();
                        setClipRect(0, 0, 240, 260);
                        if (slotCount > 1) {
                            drawText(16389, strings[91], 120, 4, 17);
                        } else {
                            drawText(16389, strings[90], 120, 4, 17);
                        }
                        restoreClip();
                        int frameWidth = textWidth(6, s) + 12;
                        y += 6;
                        if (selected) {
                            drawFrame(120 - frameWidth / 2, y - 2, frameWidth, 29);
                        } else {
                            drawAltPanel(120 - frameWidth / 2, y - 2, frameWidth, 29);
                        }
                        selectedSlot = -1;
                        break;
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        if (selected) {
                            selectedSlot = id - 1001;
                        }
                        y += 6;
                        int font = 3 + highlight;
                        int textW = textWidth(font, s);
                        // Names end at x 200 but never start left of clipLeft. With clipLeft 91, a
                        // name 150 pixels wide starts at 91 and is cut off by the clip on the
                        // right.
                        int textX = 200 - textW >= clipLeft ? 200 - textW : clipLeft;
                        clipRect(clipLeft, 0, clipRight - clipLeft, 260);
                        drawText(font, s, textX, y, 20);
                        restoreClip();
                        continue;
                    case 2000:
                    case 2002:
                    case 2004:
                    case 2006:
                        drawSprite(4, x + 12, y + 16, 20, 0);
                        continue;
                    case 2001:
                    case 2003:
                    case 2005:
                    case 2007:
                        drawSprite(3, x + 12, y + 16, 20, 0);
                        continue;
                    default:
                        break;
                    }
                    drawText(6 + highlight, s, 120, y, 17);
                    break;
                }
                }
            }
        }

        setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private static int currentScrollX() {
        return interpolate(panFromX, panToX, elapsedTicks - panBaseTime, panDuration);
    }

    private static int currentScrollY() {
        return interpolate(panFromY, panToY, elapsedTicks - panBaseTime, panDuration);
    }

    /**
     * Limits a horizontal pan offset, returning panToX unchanged in flat mode. When the scene plus
     * its margins is at least the view width, an offset that would leave empty space on only one
     * side is moved so that side's edge meets the view edge, inset by viewMargin.
     */
    private static int clampX(int offset) {
        if (!autoScroll) {
            return panToX;
        }
        int span = sceneRight - sceneLeft + 2 * viewMargin;
        boolean gapLeft = (sceneLeft - viewMargin) + offset > viewX;
        boolean gapRight = (sceneRight + viewMargin) + offset < viewX + viewW;
        if (span < viewW) {
            if (gapLeft && !gapRight) {
                offset = ((viewX + viewW) - viewMargin) - sceneRight - 1;
            }
            if (!gapLeft && gapRight || !gapLeft) {
                offset = (viewX + viewMargin) - sceneLeft + 1;
            }
        } else {
            if (gapLeft && !gapRight) {
                offset = (viewX + viewMargin) - sceneLeft;
            }
            if (!gapLeft && gapRight) {
                offset = ((viewX + viewW) - viewMargin) - sceneRight;
            }
        }
        return offset;
    }

    /**
     * The vertical counterpart of clampX, applied whether or not flat mode is on.
     */
    private static int clampY(int offset) {
        int span = sceneBottom - sceneTop + 2 * viewMargin;
        boolean gapTop = (sceneTop - viewMargin) + offset > viewY;
        boolean gapBottom = (sceneBottom + viewMargin) + offset < viewY + viewH;
        if (span < viewH) {
            if (gapTop && !gapBottom) {
                offset = ((viewY + viewH) - viewMargin) - sceneBottom - 1;
            }
            if (!gapTop && gapBottom || !gapTop) {
                offset = (viewY + viewMargin) - sceneTop + 1;
            }
        } else {
            if (gapTop && !gapBottom) {
                offset = (viewY + viewMargin) - sceneTop;
            }
            if (!gapTop && gapBottom) {
                offset = ((viewY + viewH) - viewMargin) - sceneBottom;
            }
        }
        return offset;
    }

    private static void setViewport(final int x, final int y, final int width, final int height) {
        viewX = 0;
        viewY = y;
        viewW = 240;
        viewH = height;
    }

    /**
     * Starts a 400 ms eased pan that brings sprite index, with viewMargin around it, into the
     * view. Top and left win when the sprite is larger than the view, and the pan starts only if
     * the clamped target differs from the current one.
     */
    private static void fitItemInView(final int index) {
        int i = getSpriteScreenX(index) + panToX;
        int j = getSpriteScreenY(index) + panToY;
        int width = sprites[index].width;
        int height = sprites[index].height;
        int deltaX = 0;
        int deltaY = 0;
        if ((i + width) + viewMargin > viewX + viewW) {
            deltaX = ((viewX + viewW) - i - width) - viewMargin;
        }
        if ((j + height) + viewMargin > viewY + viewH) {
            deltaY = ((viewY + viewH) - j - height) - viewMargin;
        }
        if (i - viewMargin < viewX) {
            deltaX = (viewX - i) + viewMargin;
        }
        if (j - viewMargin < viewY) {
            deltaY = (viewY - j) + viewMargin;
        }
        i = panToX + deltaX;
        j = panToY + deltaY;
        int clampedX = clampX(i);
        int clampedY = clampY(j);
        if (clampedX != panToX || clampedY != panToY) {
            panDuration = 400;
            panFromX = currentScrollX();
            panFromY = currentScrollY();
            panToX = clampedX;
            panToY = clampedY;
            panBaseTime = elapsedTicks;
        }
    }

    /**
     * Loads the score table for mode level from record "420"+level into the shared arrays. A
     * missing record writes the defaults and returns false. A damaged record keeps whatever was
     * read before the error.
     */
    private static boolean loadScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        scoreTableMode = level;
        // one record per level, keyed "420" + level
        byte[] data = loadRecord(new StringBuffer("420").append(scoreTableMode).toString());
        if (data == null) {
            resetScores(level);
            return false;
        }
        try {
            bytesIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(bytesIn);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dataIn.readInt();
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = dataIn.readUTF();
            }
            bytesIn = null;
            dataIn = null;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Writes the loaded table back to its mode's record. It returns false when no table has been
     * loaded or the write fails.
     */
    private static boolean saveScores() {
        if (scoreTableMode < 0) {
            return false;
        }
        boolean ok = false;
        try {
            bytesOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bytesOut);
            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                dataOut.writeUTF(highScoreNames[i]);
            }
            byte[] bytes = bytesOut.toByteArray();
            bytesOut = null;
            dataOut = null;
            ok = saveRecord(new StringBuffer("420").append(scoreTableMode).toString(), bytes);
        } catch (Exception ignored) {
            return ok;
        }
        return ok;
    }

    /**
     * Fills and saves the default table for a mode: ranks 1 to 10, names "---", and scores falling
     * in ten equal steps from 10000 (mode 0), 20000 (mode 1) or 40000 (modes 2 and 3).
     */
    private static void resetScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        scoreTableMode = level;
        for (int i = 0; i < 10; i++) {
            highScores[i + 10] = i + 1;
            switch (level) {
            case 0: highScores[i] = 10000 - i * 1000; break;
            case 1: highScores[i] = 20000 - i * 2000; break;
            case 2: highScores[i] = 40000 - i * 4000; break;
            case 3: highScores[i] = 40000 - i * 4000; break;
            default: highScores[i] = 0; break;
            }
            highScores[i + 20] = 0;
            highScoreNames[i] = "---";
            highScores[i + 40] = 0;
            highScores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveScores();
    }

    private static String scoreboardText(int level) {
        if (scoreTableMode != level) {
            loadScores(level);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014').append(highScores[i + 10]).append(' ').append(highScoreNames[i]).append('\u0015').append(highScores[i]);
        }
        return sb.toString();
    }

    private static boolean isFlinging() {
        boolean result = false;
        if (flingStart + flingDuration > elapsedTicks) {
            result = true;
        }
        return result;
    }

    /**
     * Starts an eased scroll of distance (1/1024 pixel) over duration ms from the current
     * position, cancelling any momentum.
     */
    private static void startFling(int duration, int distance) {
        flingBase = textScrollY;
        flingStart = elapsedTicks;
        flingDistance = distance;
        flingDuration = duration;
        flingVelocity = 0;
    }

    private static void addMomentum(int velocity) {
        flingVelocity += velocity;
        flingDistance = 0;
    }

    /**
     * The largest scroll puts the last scroll line's top at the top of the box, so the end of the
     * text can be read without scrolling past it.
     */
    private static void clampScroll() {
        if (textScrollY < 0) {
            textScrollY = 0;
        } else if (scrollLineCount > 0 && textScrollY > (lineBreaks[scrollLineCount - 1] << 10)) {
            textScrollY = lineBreaks[scrollLineCount - 1] << 10;
        }
    }

     /**
      * Advances text scrolling by one frame, either as an eased animation or as decaying momentum,
      * and then updates currentLine to the line holding the scroll position. Nothing happens when
      * no text is laid out.
      */
     private static void updateScroll() {
        if (currentText == null) {
            return;
        }
        boolean moving = flingStart + flingDuration > elapsedTicks;
        if (moving && flingDuration != 0) {
            // ease in and out over the scroll duration
            int t = elapsedTicks - flingStart;
            // Worked example for duration 250: at t = 62, dist = 63 and ease = 62 * 62 / 125 = 30,
            // giving position 30, or 12% of the distance. At t = 125 it reaches 125, exactly half.
            int dist = t - (flingDuration >> 1);
            if (dist < 0) {
                dist = -dist;
            }
            int ease = (flingDuration >> 1) - dist;
            ease = ease * ease / (flingDuration >> 1);
            dist = (flingDuration >> 1) - ease;
            if ((t - (flingDuration >> 1)) < 0) {
                dist = -dist;
            }
            dist += (flingDuration >> 1);
            textScrollY = flingBase + (flingDistance * dist / flingDuration);
            return;
        }
        if (flingVelocity != 0) {
            // Momentum moves in fixed 10 ms steps, keeping 920/1024 of the velocity each step, so
            // the glide does not depend on the frame rate.
            for (flingAccum += frameDelta; flingAccum > 10; flingAccum -= 10) {
                flingBase = textScrollY += flingVelocity;
                flingVelocity = flingVelocity * 920 >> 10;
                if (flingVelocity > -10 && flingVelocity < 10) {
                    flingVelocity = 0;
                }
                clampScroll();
            }
        } else {
            textScrollY = flingBase + flingDistance;
        }
        clampScroll();
        for (int i = 0; i < scrollLineCount; i++) {
            // lineBreaks[i + 1] must exist for the last scroll line. layoutText always records at
            // least one more break than scrollLineCount.
            if (lineBreaks[i] <= (textScrollY >> 10) && lineBreaks[i + 1] > (textScrollY >> 10)) {
                currentLine = i;
                break;
            }
        }
     }

     /**
      * immediate also stores the mode in statusScrollMode, which run restores when it lays out the
      * saved text again on returning to a game.
      */
     private static void setScrollMode(int value, boolean immediate) {
         if (immediate) {
            statusScrollMode = value;
         }
         scrollMode = value;
     }

     /**
      * Turns a screen y into a marked-range index (the answer number), or -1. y is first converted
      * to a text coordinate using contentY and the scroll.
      */
     private static int hitTestSegment(int y) {
         int textY = y - (contentY - (textScrollY >> 10));
         for (int i = 0; i < rangeCount; i += 3) {
             int firstY = itemLayout[i + 1];
             int secondY = itemLayout[i + 1] + itemLayout[i + 2];
             if (textY > firstY && textY < secondY) {
                 return i / 3;
             }
         }
         return -1;
     }

    /**
     * Lays out text into textRuns, imageRuns, lineBreaks and itemLayout for paintText, wrapping at
     * lineWidth. Control codes: 9 tab, 10 new line, 19 then n and ':' font n, 27 then n and ':'
     * colour n, 25 and 28 then n and ':' an inline or floating image, 20 to 22 left, right or
     * centre alignment, 24 opens or closes a marked range, 26 sets the wrap indent for later
     * lines. scrollLineCount becomes the first line from which the rest of the text fits into
     * maxHeight.
     */
    private static void layoutText(int tag, int font, String text,
            int lineWidth, int maxHeight, boolean store, boolean centered) {
        currentLine = 0;
        lineCount = 0;
        textScrollY = 0;
        startFling(0, 0);
        int startMillis = (int)System.currentTimeMillis();
        layoutReady = false;
        if (store) {
            savedTag = tag;
            savedFont = font;
            savedWidth = lineWidth;
            savedHeight = maxHeight;
            statusText = text;
            savedCentered = centered;
        }
        currentTag = tag;
        currentText = null;
        currentText = text;
        visibleHeight = maxHeight;
        runCount = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        int runIndex = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int lineMaxH = 0;
        int alignMode = (centered ? 2 : 0);
        lineBreaks[0] = 0;
        int breakIndex = 1;
        int curX = 0;
        int limitX = lineWidth;
        int imageIndex = 0;
        int leftPad = 0;
        int rightLimit = lineWidth;
        int nextLineY = -1;
        int imgStartIdx = 0;
        int imgAdjIdx = 0;
        int wrapX = 0;
        int tabStep;
        if ((tabStep = lineWidth / 8) == 0) {
            tabStep = 1;
        }
        int lastWordW = 0;
        int textAdjIdx = 0;
        boolean alignChanged = false;
        int textAlignIdx = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = alignMode;
        int textLen = text.length();
        rangeCount = 0;
        boolean markOpen = false;
        short markIndex = 0;
        short markY = 0;
        while (pos < textLen) {
            // keep the screen alive while long texts are laid out
            if ((inGame && !playing) || (!inGame)) {
                if ((int)(System.currentTimeMillis() - startMillis) > 250) {
                    requestRefresh();
                    startMillis = (int)System.currentTimeMillis();
                }
            }
            char ch = text.charAt(pos);
            pos++;
            int breakNow = (0);
            switch (ch) {
                case 9:
                    if (alignMode == 1) {
                        limitX = lineWidth
                                + (limitX - lineWidth - tabStep) / tabStep
                                * tabStep;
                        break;
                    }
                    // Tabs move to the next multiple of lineWidth/8. With lineWidth 160 and curX
                    // 25, the next stop is 40.
                    curX = (curX + tabStep) / tabStep * tabStep;
                    break;
                case 10:
                    wrapX = 0;
                    if (lineY < nextLineY - lineMaxH) {
                        lineY = nextLineY - lineMaxH;
                    }
                    nextLineY = -1;
                    breakNow = 1;
                    break;
                // control codes followed by a decimal number and ':'
                case 19:
                case 25:
                case 27:
                case 28:
                    {
                        int saveIdx = pos - 1;
                        int num = 0;
                        while (text.charAt(pos) != ':') {
                            num *= 10;
                            num += text.charAt(pos) - 48;
                            pos++;
                        }
                        pos++;
                        // Code 19 changes font and 27 changes colour, each stored as one negative
                        // short. A font change also updates the space width and, at a line start,
                        // the line height.
                        if (ch != 25 && ch != 28) {
                            if (ch == 27) {
                                textRuns[runIndex++] = (short)-(num + 1 + 16383);
                                break;
                            }
                            textRuns[runIndex++] = (short)-(num + 1);
                            spaceWidth = textWidth(font = fontFor(num), " ");
                            fontHeight = getFontHeight(font);
                            if (curX == lineStartX) {
                                lineMaxH = fontHeight;
                            }
                            break;
                        }
                        // packed image size: width in the high half, height in the low half
                        int packed = inlineImageSize(num);
                        // inlineImageSize packs the width in the high 16 bits and the height in
                        // the low bits. Answer markers 1 to 4 give 1048592, which is 16 by 16.
                        int runW = (packed >> 16) & 0xFFFF;
                        int runH = packed & 0xFFFF;
                        if (ch == 25) {
                            itemX = curX;
                            // An inline image that would pass the line end moves to a new line and
                            // is read again there. It stays only if it would not fit after the
                            // wrap indent either.
                            if ((curX += runW) > limitX
                                    && lineWidth - wrapX >= runW) {
                                pos = saveIdx;
                                breakNow = 1;
                                break;
                            }
                            imageRuns[imageIndex++] = (short)num;
                            imageRuns[imageIndex++] = (short)itemX;
                            imageRuns[imageIndex++] = (short)lineY;
                            imageRuns[imageIndex++] = (short)runH;
                            if (lineMaxH < runH) {
                                lineMaxH = runH;
                            }
                            lineEndX = curX;
                            if (pos == textLen) {
                                breakNow = 1;
                            }
                            break;
                        }
                        // A floating image at a line start is placed by alignment. Left reserves
                        // its width, right narrows the line, and centre puts it on its own lines,
                        // one break per font height of its height.
                        if (curX == 0) {
                            switch (alignMode) {
                                case 0:
                                    itemX = 0;
                                    leftPad = runW;
                                    curX = runW;
                                    break;
                                case 1:
                                    {
                                        int right = lineWidth - runW;
                                        itemX = right;
                                        rightLimit = right;
                                        limitX = right;
                                        break;
                                    }
                                case 2:
                                    itemX = (lineWidth - runW) / 2;
                                    lineMaxH = runH;
                                    breakNow = 1;
                                    for (int offset = fontHeight; offset < runH; offset += fontHeight) {
                                        lineBreaks[breakIndex] = (short)(lineY + offset);
                                        breakIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = curX;
                            nextLineY = lineY + runH + 2;
                            imageRuns[imageIndex++] = (short)num;
                            imageRuns[imageIndex++] = (short)itemX;
                            imageRuns[imageIndex++] = (short)lineY;
                            imageRuns[imageIndex++] = (short)runH;
                            imgStartIdx = imageIndex;
                            imgAdjIdx = imageIndex;
                            break;
                        }
                        // A floating image met mid-line forces a line break and is read again at
                        // the start of the next line.
                        wrapX = 0;
                        breakNow = 1;
                        pos = saveIdx;
                        break;
                    }
                case 20:
                case 21:
                case 22:
                    alignChanged = true;
                    nextAlign = ch - 20;
                    // Switching alignment starts a new segment. Right to left in centred text, and
                    // centre to anything else, also breaks the line when it already has content.
                    if ((centered) && (alignMode == 1) && (nextAlign == 0)
                            && (curX > lineStartX)) {
                        breakNow = 1;
                    }
                    if ((alignMode == 2) && (nextAlign != 2)
                            && (curX > lineStartX)) {
                        breakNow = 1;
                    }
                    break;
                case 24:
                    // The first code 24 opens a range at the current line and y, and the next one
                    // closes it, storing height = current y - start y + line height + 2.
                    if (markOpen) {
                        itemLayout[rangeCount++] = markIndex;
                        itemLayout[rangeCount++] = markY;
                        itemLayout[rangeCount++] = (short)(lineY - markY
                                + lineMaxH + 2);
                        markOpen = false;
                    }
                    else {
                        markIndex = (short)(breakIndex - 1);
                        markY = (short)lineY;
                        markOpen = true;
                    }
                    break;
                case 26:
                    // Later wrapped lines start at this x. layoutAnswers puts it after "1. " so
                    // long answers line up under their text.
                    wrapX = curX;
                    break;
                case 32:
                    // Runs of spaces collapse to one space width, and none is added at a line
                    // start.
                    if (curX > lineStartX) {
                        curX += spaceWidth;
                    }
                    while ((pos < textLen) && (text.charAt(pos) == ' ')) {
                        pos++;
                    }
                    break;
                default:
                    {
                        // Scans forward word by word to the next delimiter, trying to take as many
                        // whole words as fit in avail. lastBreak remembers the last end that still
                        // fitted.
                        int wordStart = --pos;
                        int lastBreak = -1;
                        int avail = limitX - curX;
                        boolean spaceFlag = false;
                        int slack = rightLimit - leftPad - wrapX;

                        for (; pos <= textLen; pos++) {
                            int ch2 = pos == textLen ? -1
                                    : (int)text.charAt(pos);
                            if ((ch2 == ' ') || (ch2 == '\n') || (ch2 == '\t')
                                    || ((ch2 >= 19) && (ch2 <= 28))
                                    || (ch2 == -1)) {
                                int w = textWidth(font,
                                        text.substring(wordStart, pos));
                                // Too wide. Going back to the last fitting word end is preferred.
                                // Failing that, a word that would fit on an empty line moves to
                                // the next line, and only a word wider than a whole line is split
                                // at the character where it stops fitting.
                                if (w > avail) {
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        if ((ch2 == ' ')
                                                && (w - lastWordW < slack)) {
                                            spaceFlag = true;
                                        }
                                        break;
                                    }
                                    if ((avail < slack) && (w < slack)) {
                                        pos = wordStart;
                                        breakNow = 1;
                                        break;
                                    }
                                    // the word alone is too wide: split it where it stops fitting
                                    pos = wordStart + 1;
                                    int lastW;
                                    lastW = w = textWidth(font,
                                            text.substring(wordStart, pos));
                                    while (w < avail) {
                                        pos++;
                                        lastW = w;
                                        w = textWidth(font,
                                                text.substring(wordStart, pos));
                                    }
                                    lastWordW = lastW;
                                    if (wordStart == --pos) {
                                        if (w < slack) {
                                            breakNow = 1;
                                            break;
                                        }
                                        lastWordW = textWidth(font,
                                                text.substring(wordStart,
                                                        ++pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                lastWordW = w;
                                // At any delimiter other than a space the scan stops. Trailing
                                // spaces are dropped from the run so its width is exact.
                                if (ch2 != ' ') {
                                    while (text.charAt(pos - 1) == ' ') {
                                        pos--;
                                    }
                                    int lastW = 0;
                                    if (pos > wordStart) {
                                        lastW = textWidth(font,
                                                text.substring(wordStart, pos));
                                    }
                                    lastWordW = lastW;
                                    break;
                                }
                            }
                        }
                        if (breakNow == 0) {
                            itemX = curX;
                            curX += lastWordW;
                            lineEndX = curX;
                            // Each text run stores its start and length in text, x, y, pixel width
                            // and font height. The y is adjusted later by the vertical centring.
                            textRuns[runIndex++] = (short)wordStart;
                            textRuns[runIndex++] = (short)(pos - wordStart);
                            textRuns[runIndex++] = (short)itemX;
                            textRuns[runIndex++] = (short)lineY;
                            textRuns[runIndex++] = (short)lastWordW;
                            textRuns[runIndex++] = (short)fontHeight;
                            if (spaceFlag) {
                                breakNow = 1;
                            }
                            if (lineMaxH < fontHeight) {
                                lineMaxH = fontHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == textLen) {
                breakNow = 1;
            }
            if ((alignChanged) || (breakNow != 0)) {
                if (maxLineWidth < curX) {
                    maxLineWidth = curX;
                }
                // Right and centred segments are pushed right once finished. The shift is the free
                // space, halved and rounded up for centring. Runs already shifted are not moved
                // again because textAlignIdx and imgAdjIdx advance.
                if (alignMode != 0) {
                    // shift the finished segment for right or centre alignment
                    int shift = limitX - lineEndX;
                    if (alignMode == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (textAlignIdx < runIndex) {
                        if (textRuns[textAlignIdx] >= 0) {
                            textRuns[textAlignIdx + 2] += shift;
                            textAlignIdx += 6;
                        }
                        else {
                            textAlignIdx++;
                        }
                    }
                    while (imgAdjIdx < imageIndex) {
                        imageRuns[imgAdjIdx + 1] += shift;
                        imgAdjIdx += 4;
                    }
                    if (alignMode == 1) {
                        maxLineWidth = limitX;
                        curX = lineStartX;
                        limitX = lineStartX + shift;
                    }
                    else {
                        if (nextAlign == 1) {
                            curX = lineEndX;
                        }
                        else {
                            curX = lineStartX;
                            limitX -= lineEndX;
                        }
                    }
                }
                else {
                    textAlignIdx = runIndex;
                    imgAdjIdx = imageIndex;
                }
                lineStartX = curX;
                alignChanged = false;
                alignMode = nextAlign;
            }
            if (breakNow != 0) {
                // centre every run of the finished line vertically
                while (textAdjIdx < runIndex) {
                    if (textRuns[textAdjIdx] >= 0) {
                        textRuns[textAdjIdx + 3] += (lineMaxH
                                - textRuns[textAdjIdx + 5]) / 2;
                        textAdjIdx += 6;
                    }
                    else {
                        textAdjIdx++;
                    }
                }
                while (imgStartIdx < imageIndex) {
                    imageRuns[imgStartIdx + 2] += (lineMaxH
                            - imageRuns[imgStartIdx + 3]) / 2;
                    imgStartIdx += 4;
                }
                lineY += lineMaxH;
                lineMaxH = fontHeight;
                // Once the line passes the bottom of a floating image, the full width comes back.
                // Until then lines keep the image's reserved space.
                if (lineY > nextLineY) {
                    curX = wrapX;
                    limitX = lineWidth;
                    leftPad = 0;
                    rightLimit = lineWidth;
                }
                else {
                    curX = wrapX > leftPad ? wrapX : leftPad;
                    limitX = rightLimit;
                }
                lineEndX = lineStartX = curX;
                lineBreaks[breakIndex] = (short)lineY;
                breakIndex++;
            }
        }
        // Lines are added until a floating image at the end is fully covered, so its height is
        // counted in textHeight.
        while (lineY <= nextLineY) {
            lineY += fontHeight;
            lineBreaks[breakIndex] = (short)lineY;
            breakIndex++;
        }
        textHeight = lineY;
        runCount = runIndex;
        imageCount = imageIndex;
        lineCount = breakIndex;
        // Walks back from the last line while the rest of the text is taller than maxHeight,
        // stopping at the first line from which the rest fits. That line is the last scroll
        // position.
        while (breakIndex > 1) {
            breakIndex--;
            if (lineBreaks[lineCount - 1] - lineBreaks[breakIndex - 1] > maxHeight) {
                breakIndex++;
                break;
            }
        }
        scrollLineCount = breakIndex;
        layoutReady = true;
        showLoadingBox = false;
    }

    /**
     * Draws the laid-out text at originX, originY scrolled by scroll pixels, clipped to the box.
     * It applies the style codes as they come, draws inline images (answer markers, trophy badges,
     * results rows), and restores the colour and clip afterwards.
     */
    private static void paintText(int font, int originX, int originY,
            int scroll) {
        if (!layoutReady) {
            return;
        }
        int color = screenGraphics.getColor();
        int defaultFont = font;
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        int clipEndX = savedX + savedW;
        int clipEndY = savedY + savedH;
        int top = originY - 1;
        // The clip covers the content area of the text box. The padding between contentY and boxY
        // is subtracted at both ends.
        int bottom = top + boxHeight - ((contentY - boxY) << 1) + 2;
        int left = savedX < 0 ? 0 : savedX;
        int upper = top > savedY ? top : savedY;
        setClipRect(left, upper, (240 < clipEndX ? 240 : clipEndX) - left,
                (bottom < clipEndY ? bottom : clipEndY) - upper);
        for (int runIdx = 0; runIdx < runCount;) {
            if ((textRuns[runIdx]) >= 0) {
                int lineOffset;
                // Runs wholly above the box are skipped. The first run found below it ends the
                // loop, because runs are stored top to bottom.
                if (((lineOffset = textRuns[runIdx + 3] - scroll) > -textRuns[runIdx
                        + 5]) && (lineOffset <= visibleHeight)) {
                    int lineY = lineOffset + originY;
                    int lineX = originX + textRuns[runIdx + 2];
                    short startIdx = textRuns[runIdx];
                    drawText(font,
                            currentText.substring(startIdx,
                                    startIdx + textRuns[runIdx + 1]),
                            lineX, lineY, 20);
                }
                else if (lineOffset >= 0) {
                    break;
                }
                runIdx += 6;
            }
            else {
                int styleCode;
                // Codes below 16383 are font changes, where 0 restores the default font. Codes
                // above are colour changes, where 0 restores the starting colour.
                if ((styleCode = (-textRuns[runIdx]) - 1) < 16383) {
                    font = styleCode == 0 ? defaultFont : fontFor(styleCode);
                }
                else {
                    styleCode -= 16383;
                    int newColor;
                    if (styleCode == 0) {
                        newColor = color;
                    }
                    else {
                        newColor = styleCode == 6 ? 11184640
                                : styleCode == 8 ? 11184640
                                : selectedItem != styleCode - 1 && styleCode != 20 ? 16777215
                                : 16711680;
                    }
                    screenGraphics.setColor(newColor);
                }
                runIdx++;
            }
        }
        for (int imgIdx = 0; imgIdx < imageCount; imgIdx += 4) {
            int imgDy;
            if (((imgDy = imageRuns[imgIdx + 2] - scroll) >= -imageRuns[imgIdx
                    + 3]) && (imgDy < visibleHeight)) {
                int iconX = originX + imageRuns[imgIdx + 1];
                short kind = imageRuns[imgIdx];
                int imgY = imgDy + originY;
                // Codes 1 to 4 are the answer markers, drawn only for the selected answer. Codes
                // 3000 to 8999 are trophy badges: sprite 105 with glyph 94 to 103 for trophies 0
                // to 9, or glyph 104 for the locked badge 3010.
                if (kind >= 1 && kind <= 4) {
                    if (selectedItem == kind - 1) {
                        drawSprite(4, iconX, imgY, 20, 0);
                    }
                } else if (kind >= 3000 && kind < 9000) {
                    imgY += 34;
                    drawSprite(105, iconX, imgY, 3, 0);
                    int glyph;
                    if (kind - 3000 == 10) {
                        glyph = 104;
                    }
                    else {
                        switch (kind - 3000) {
                            case 0:
                                glyph = 94;
                                break;
                            case 1:
                                glyph = 95;
                                break;
                            case 2:
                                glyph = 96;
                                break;
                            case 3:
                                glyph = 97;
                                break;
                            case 4:
                                glyph = 98;
                                break;
                            case 5:
                                glyph = 99;
                                break;
                            case 6:
                                glyph = 100;
                                break;
                            case 7:
                                glyph = 101;
                                break;
                            case 8:
                                glyph = 102;
                                break;
                            case 9:
                                glyph = 103;
                                break;
                            default:
                                glyph = 94;
                                break;
                        }
                    }
                    drawSprite(glyph, iconX, imgY, 3, 0);
                }
                else if (kind >= 9000) {
                    // one row of the results table
                    int i = 0;
                    // Code 9000 + row draws one results row: the avatar of the player ranked
                    // there, a tiled bar from x 57 to 216, and the score right-aligned at 216.
                    // Rows from highlightRow down use a different avatar set and font.
                    int row = kind - 9000;
                    int itemIdx = itemOrder[row];
                    imgY += 18;
                    drawSprite((row >= highlightRow ? 35 : 49) + slots[itemIdx].avatar,
                            0, imgY - 18, 20, 0);
                    i += 57;
                    clipRect(57, imgY, 159, 30);
                    for (; i < 216; i += 21) {
                        drawSprite(108, i, imgY, 20, 0);
                    }
                    restoreClip();
                    drawSprite(107, 216, imgY, 20, 0);
                    imgY += 6;
                    int scoreW = textWidth(3, slots[row].scoreText);
                    int flagOff = 0;
                    if (row > highlightRow) {
                        flagOff = 1;
                    }
                    drawText(flagOff + 3, "" + slots[row].scoreText, 216
                            - scoreW,
                            imgY, 20);
                    clipRect(0, 0, 216 - scoreW, 260);
                    if (gameMode == 3) {
                        drawText(3,
                                slots[itemIdx].name, 57,
                                imgY, 20);
                    }
                    else {
                        drawText(3, "" + (row + 1) + ". "
                                + slots[itemIdx].name, 57, imgY, 20);
                    }
                    restoreClip();
                }
            }
            else if (imgDy >= 0) {
                break;
            }
        }

        setClipRect(savedX, savedY, savedW, savedH);
        screenGraphics.setColor(color);
    }

    /**
     * Lays out text into a box at x, y, width by height, reduced by the padding on each side. It
     * counts pages, sets boxX and boxY and contentX and contentY for paintText, and with align
     * bits shrinks the box to the text: 4 and 8 together centre it vertically, 4 alone aligns it
     * to the bottom, 8 alone to the top, and bits 1 and 2 do the same horizontally.
     */
    private static void setTextArea(int font, String text, int x, int y,
            int width, int height, int padX, int padY, int align,
            boolean store) {
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        layoutText(-1, font, text, innerWidth - 2, innerHeight,
                store, true);
        if ((linesPerPage = (innerHeight / getFontHeight(font))) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // A page ends each time the lines from the current page's first line reach the visible
        // height. currentLine is used as the page start while counting, and it is reset to 0 at
        // the end.
        for (int i = 1; i < lineCount; i++) {
            if (lineBreaks[i] - lineBreaks[currentLine] >= visibleHeight) {
                currentLine = i - 1;
                pageCount++;
            }
        }
        lastScrollLine = scrollLineCount - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        contentX = boxX;
        contentY = boxY;
        int totalH;
        // Text shorter than the box is centred vertically within it.
        if ((totalH = textHeight) < boxHeight) {
            contentY += ((boxHeight - totalH) >> 1);
        }
        if (align != 0) {
            if (pageCount == 1) {
                int vSlack = height - (padY << 1) - totalH;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += vSlack >> 1;
                    boxHeight -= vSlack;
                } else if ((align & 4) != 0) {
                    boxY = contentY = boxY + boxHeight - totalH;
                    boxHeight = totalH;
                } else if ((align & 8) != 0) {
                    contentY = boxY;
                    boxHeight = totalH;
                }
            }
            int hSlack = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += (hSlack >> 1);
                boxWidth -= hSlack;
            } else if ((align & 1) != 0) {
                boxX += (hSlack >> 1);
                boxWidth -= (hSlack >> 1);
            } else if ((align & 2) != 0) {
                boxWidth -= (hSlack >> 1);
            }
        }
        boxX -= padX;
        boxY -= padY;
        boxWidth += (padX << 1);
        boxHeight += (padY << 1);
        textFont = font;
        currentLine = 0;
    }

    /**
     * Scrolls one line with a 250 ms animation. key 4 goes up and key 2 goes down. Going up from
     * mid-line first returns to the top of the current line. It returns false at either end, where
     * nothing moves.
     */
    private static boolean scrollTextLine(int key) {
        if ((key) == 4 && (textScrollY & 0x3ff) != 0 && !isFlinging()) {
            startFling(250, -(textScrollY - (
                    lineBreaks[currentLine] << 10)));
            return true;
        }
        if ((key) == 2 && ++currentLine > lastScrollLine) {
            currentLine = lastScrollLine;
            return false;
        }
        if ((key) == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }
        startFling(250, ((lineBreaks[currentLine] << 10) - textScrollY));
        return true;
    }

    /**
     * Shows a TextBox of at most 8 characters and blocks the calling thread until its OK command
     * is chosen, then returns to the canvas. Interruption returns an empty string and leaves the
     * TextBox on screen.
     */
    private static String promptText(String title, String initial,
            int unused1, int unused2) {
        inputActive = true;
        TextBox box = new TextBox(title, initial, 8, TextField.ANY);
        okCommand = new Command(strings[61], Command.OK, 0);
        box.addCommand(okCommand);
        box.setCommandListener(instance);
        GameMidlet.display.setCurrent(box);
        try {
            // released by the command listener
            synchronized (okCommand) {
                okCommand.wait();
            }
        }
        catch (InterruptedException ex) {
            inputActive = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        okCommand = null;
        inputActive = false;
        resetInput();
        return box.getString();
    }

    /**
     * Finds ch in the font's character table at shortTable[64 + start], where the range of font f
     * runs from shortTable[58 + f-3] to shortTable[58 + f-2]. Missing characters return glyph 0.
     */
    private static int indexOfChar(int font, char ch) {
        for (int k = 0; k < shortTable[58 + (font + 1 - 3)] - shortTable[58
                + (font - 3)]; k++) {
            if (shortTable[64 + (shortTable[58 + (font - 3)]
                    + k)] == ch) {
                return k;
            }
        }
        return 0;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // The & removes the sign bit so callers can use % without getting a negative result.
        return random.nextInt() & 0x7fffffff;
    }

    // a random int from lo up to, but not including, hi
    private static int randomRange(int lo, int hi) {
        return lo + nextRandom() % (hi - lo);
    }

    /**
     * Swaps each position with a random one at or after it, which gives every order the same
     * chance.
     */
    private static void shuffle(int[] values) {
        int n = values.length;
        for (int i = 0; i < n; i++) {
            int j = i + (nextRandom() % (n - i));
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }

    /**
     * Maps a style number from text to a font id. Style 6 gives 4, 7 gives 6, 8 gives 3 and 9
     * gives 7. Any other n gives the highlighted font 4 when answer n-1 is selected or n is 20,
     * and 3 otherwise.
     */
    private static int fontFor(int kind) {
        if (kind == 6) {
            return (4);
        }
        if (kind == 7) {
            return (6);
        }
        if (kind == 8) {
            return (3);
        }
        if (kind == 9) {
            return (7);
        }
        if (selectedItem != kind - 1 && kind != 20) {
            return (3);
        }
        return (4);
    }

    /**
     * Prepares the round-start screen. It sets the title "round n", refreshes the score texts,
     * changes the background at the first player of every fifth round or the first time, and
     * chooses the name layout.
     */
    private static void refreshItems() {
        stateStartTime = elapsedTicks;
        roundTitle = replacePlaceholder(strings[116],
                "" + (roundNumber + 1), 1);
        for (int i = 0; i < slotCount; i++) {
            slots[i].scoreText = "" + slots[i].score;
        }
        if (selectedSlot == 0 && roundNumber % 5 == 0 || cycleIndex < 0) {
            nextBackground();
        }
        updateNameLayout();
    }

    /**
     * Names are measured in font 3. If 116 plus twice the widest name exceeds 240 (a name wider
     * than 62 pixels), names go beside the avatars and the avatars are hidden. Above 120 pixels
     * each half of the screen is also clipped.
     */
    private static void updateNameLayout() {
        horizontalLayout = false;
        hideAvatars = false;
        clipLeftPanel = false;
        if (slotCount <= 1) {
            return;
        }
        int total = 0;
        for (int k = 0; k < slotCount; k++) {
            total = total >= textWidth(3, slots[k].name)
                    ? total
                    : textWidth(3, slots[k].name);
        }
        if (116 + total * 2 > 240) {
            horizontalLayout = true;
            hideAvatars = true;
            if (total > 120) {
                clipLeftPanel = true;
            }
        }
    }

    /**
     * Draws one player's avatar, name and score at a screen corner given by anchor. In the compact
     * layout the avatar is left out and the text moves into its place.
     */
    private static void drawSlot(int slot, int x, int y, int anchor)
    {
        MenuItem item = slots[slot];

        if(horizontalLayout && (anchor == 36 || anchor == 40))
        {
            y -= 36;
        }

        if(!hideAvatars)
        {
            // the current player's avatar blinks during the 1.5 s after stateStartTime
            int blinkLeft = (stateStartTime + 1500) - elapsedTicks;

            // The current player's avatar blinks for 1.5 s after stateStartTime, hidden while
            // (blinkLeft / 300) is even. With 1400 ms left it is hidden, and with 1100 it shows.
            if(gameMode == 3 || blinkLeft < 0 || (blinkLeft / 300) % 2 == 1 || slot != selectedSlot)
            {
                boolean highlighted = false;
                if(slot == selectedSlot)
                {
                    highlighted = true;
                }
                drawAvatar(item.avatar, x, y, highlighted);
            }
        }
        else
        {
            if(anchor == 24 || anchor == 20)
            {
                y -= 63;
            }

            switch(anchor)
            {
                case 20:
                    y += 6;
                    break;
                case 24:
                    y += 6;
                    break;
                default:
                    break;
            }
        }

        int highlight = 0;
        if(selectedSlot == slot)
        {
            highlight = 1;
        }

        int font = highlight + 3;

        if(clipLeftPanel)
        {
            if(anchor != 24 && anchor != 40)
            {
                setClipRect(120, 0, 120, 260);
            }
            else
            {
                setClipRect(0, 0, 120, 260);
            }
        }

        if(horizontalLayout)
        {
            switch(anchor)
            {
                case 20:
                    anchor = 24;
                    x -= 6;
                    break;
                case 24:
                    anchor = 20;
                    x += 6;
                    break;
                case 36:
                    anchor = 24;
                    x -= 6;
                    break;
                case 40:
                    anchor = 20;
                    x += 6;
                    break;
                default:
                    break;
            }

            if(anchor == 24 || anchor == 40)
            {
                x += 58;
                if(clipLeftPanel && textWidth(3, item.name) + 6 > 120)
                {
                    x = 120;
                    if(anchor == 24)
                        anchor = 20;

                    if(anchor == 40)
                        anchor = 36;
                }
            }
            y += 63;
        }
        else
        {
            if(anchor != 24 && anchor != 20)
                y -= 13;
            else
                y += 13;

            switch(anchor)
            {
                case 20:
                    anchor = 24;
                    x -= 3;
                    break;
                case 24:
                    anchor = 20;
                    x += 61;
                    break;
                case 36:
                    anchor = 40;
                    x -= 3;
                    y += 45;
                    break;
                case 40:
                    anchor = 36;
                    x += 61;
                    y += 45;
                    break;
                default:
                    break;
            }
        }

        drawText(font, item.name, x, y, anchor);
        y += 18;
        drawText(font, item.scoreText, x, y, anchor);
        setClipRect(0, 0, 240, 260);
    }

    /**
     * Survival mode (3) goes straight to the question with a fresh timer. The other modes show the
     * round title first (phase 10).
     */
    private static void chooseNextState()
    {
        if(gameMode == 3)
        {
            nextState = 6;
            resetTimer();
            return;
        }

        nextState = 10;
    }

    private static void layoutQuestion()
    {
        setTextArea(3, questionText, 22, (gameMode != 3 ? 70 : 76) + 6, 196, (144 - getFontHeight(7)) - 2 - 12, 15, 0, 0, true);
        setScrollMode(-1, true);
    }

    /**
     * Draws the current player's header at the top: avatar, name and score, shifted left when the
     * name is wider than 120, with lives as hearts in survival mode.
     */
    private static void drawSelectedSlot()
    {
        MenuItem item = slots[selectedSlot];
        int offset = 0;
        if(120 - textWidth(6, item.name) < 0)
        {
            offset = 120 - textWidth(6, item.name);
        }

        drawSprite(1190, offset + 111, 50, 20, 4);
        drawAvatar(item.avatar, offset + 62, 0, true);

        drawText(6, item.name, offset + 120, 3, 20);

        drawText(7, item.scoreText, offset + 120, 25, 20);

        if(gameMode == 3)
        {
            int heartXPos = offset + 120;
            for(int i = item.lives - 1; i >= 0; --i)
            {
                drawSprite(0, heartXPos, 53, 20, 0);
                heartXPos += 27;
            }

            // After a life is lost, flashUntil is 500 ms ahead. Java division truncates toward
            // zero, so the frame is negative only while more than 199 ms remain, and times from
            // -199 to 999 ms show animation frames 1198 to 1202.
            int heartFrame = (elapsedTicks - flashUntil) / 200;

            if(heartFrame < 0)
            {
                drawSprite(0, heartXPos, 53, 20, 0);
                return;
            }

            if(heartFrame < 5)
            {
                drawSprite(heartFrame + 1198, heartXPos, 53, 20, 0);
            }
        }
    }

    private static void drawProgressPanel()
    {
        drawProgressBar(timeLeft, getQuestionPoints());
    }

    /**
     * Draws the time bar and the points. 25000 ms maps to 138 pixels (12500 gives 69), and the bar
     * is drawn with repeated 4-pixel tiles between its end caps.
     */
    private static void drawProgressBar(int time, int points)
    {
        drawSprite(1197, 45, 227, 20, 0);

        setClipRect(49, 0, 142, 260);
        for(int x = 0; x < 142; x += 21)
        {
            drawSprite(1196, x + 49, 227, 20, 0);
        }

        setClipRect(0, 0, 240, 260);

        drawSprite(1197, 191, 227, 20, 4);

        if(time > 0)
        {
            time = time * 138 / 25000;
            drawSprite(1195, 51, 230, 24, 4);
            setClipRect(51, 0, time, 260);

            for(int i = 0; i < time; i += 4)
            {
                drawSprite(1194, i + 51, 230, 20, 0);
            }

            setClipRect(0, 0, 240, 260);

            drawSprite(1195, time + 51, 230, 20, 0);
        }

        if(points > 0)
        {
            drawText(7, new StringBuffer().append(points).toString(), 120, 230, 33);
        }
    }

    /**
     * Draws a framed panel: 32-pixel background tiles clipped to the area, corner sprites with
     * mirror transforms 4, 5 and 2, and edge tiles every 31 pixels rotated with transforms 1 and 3
     * for the sides.
     */
    private static void drawPanel(int x, int y, int width, int height)
    {
        int panelHeight = height;
        int panelWidth = width;
        int panelY = y;
        int panelX = x;

        saveClip();

        setClipRect(panelX, panelY, panelWidth, panelHeight);

        for(int j = 0; j < panelHeight; j += 32)
        {
            for(int k = 0; k < panelWidth; k += 32)
            {
                drawSprite(66, panelX + k, panelY + j, 20, 0);
            }
        }
        restoreClip();

        x += 3;
        width -= 6;
        y += 3;
        height -= 6;
        drawSprite(67, x, y, 40, 0);

        drawSprite(67, x + width, y, 36, 4);
        drawSprite(67, x, y + height, 24, 5);
        drawSprite(67, x + width, y + height, 20, 2);

        saveClip();

        setClipRect(x, y - 6, width, height + 12);

        for(int i = x; i < x + width; i += 31)
        {
            drawSprite(68, i, y, 36, 0);
            drawSprite(68, i, y + height, 20, 2);
        }

        setClipRect(x - 31, y, width + 62, height);

        for(int j = y; j < y + height; j += 31)
        {
            drawSprite(68, x, j, 24, 1);
            drawSprite(68, x + width, j, 20, 3);
        }

        restoreClip();
    }

    /**
     * Builds the answer list text. For each answer it opens a marked range, adds marker image n,
     * switches to style n (highlighted when selected), writes "n. ", sets the wrap indent and adds
     * the answer, then closes the range and the line. The ranges are what hitTestSegment and
     * updateFirstVisibleRow measure.
     */
    private static void layoutAnswers()
    {
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append('\u0014');

        for(int idx = 1; idx <= 4; idx++)
        {
            stringBuffer.append('\u0018');
            stringBuffer.append('\u0019');
            stringBuffer.append(idx);
            stringBuffer.append(':');
            stringBuffer.append('\u0013');
            stringBuffer.append(idx);
            stringBuffer.append(':');
            stringBuffer.append(idx);
            stringBuffer.append('.');
            stringBuffer.append(' ');
            stringBuffer.append('\u001a');
            stringBuffer.append(answerTexts[idx - 1]);
            stringBuffer.append('\u0018');
            stringBuffer.append('\n');
        }
        answerBoxHeight = (144 - getFontHeight(7)) - 2 - 12;
        setTextArea(3, stringBuffer.toString(), 10, (gameMode == 3 ? 76 : 70) + 6, 220, answerBoxHeight, 15, 0, 0, true);
        setScrollMode(2, true);
    }

    /**
     * If the selected answer's range is taller than the box, it records how many 18-pixel lines
     * down need scrolling: (height - box) / 18 + 1.
     */
    private static void updateFirstVisibleRow()
    {
        if(itemLayout[(selectedItem * 3) + 2] > answerBoxHeight)
        {
            firstVisibleRow = ((itemLayout[(selectedItem * 3) + 2] - answerBoxHeight) / 18) + 1;
            return;
        }
        firstVisibleRow = 0;
    }

    /**
     * After a new layout it scrolls back to the top by repeated up steps and then down 18-pixel
     * lines for each answer before the selected one, so the selected answer is back in view.
     */
    private static void rebuildListView()
    {
        for(int idx = textHeight; idx >= 0; idx -= 18)
            scrollTextLine(4);
        for(int idx = 0; idx < selectedItem; idx++)
            for(int count = itemLayout[(idx * 3) + 2] / 18; count > 0; count--)
                scrollTextLine(2);
        updateFirstVisibleRow();
    }

    // the selected answer changed: lay the answer list out again on the next tick
    private static void updateSelection() {
        refreshList = true;
    }

    /**
     * Scores an answer the first time only. It counts the answered total and streaks, adds points
     * by remaining time for a right answer, takes a life in survival mode for a wrong one, plays
     * feedback and unlocks trophies. Every call moves on to the feedback phase. An answer of -1
     * means time ran out.
     */
    private static void submitAnswer(int answer)
    {

        if(!answered)
        {
            answered = true;
            int points = 0;
            boolean correct = false;

            if(answer == correctAnswer)
            {
                correct = true;
            }

            answerCorrect = correct;
            if(isTimerExpired())
            {
                answerCorrect = false;
            }

            if(++completedCount >= 50)
            {
                unlockTrophy(6);
            }

            if(answerCorrect)
            {
                byte count;
                // The survival total of correct answers is kept in options[2], counted up to 100,
                // and unlocks trophies 7, 8 and 9 at 10, 30 and 50. It is saved the next time
                // options are saved.
                if(gameMode == 3 && (count = options[2]) < 100)
                {
                    byte newCount = (byte) (count + 1);
                    options[2] = newCount;

                    if(newCount == 10)
                    {
                        unlockTrophy(7);
                    }

                    if(newCount == 30)
                    {
                        unlockTrophy(8);
                    }

                    if(newCount == 50)
                    {
                        unlockTrophy(9);
                    }
                }

                slots[selectedSlot].correctAnswers++;
                slots[selectedSlot].streak++;

                // A right answer with under 2 s left unlocks trophy 3, and three right in a row
                // unlock trophy 0.
                if(timeLeft < 2000)
                {
                    unlockTrophy(3);
                }

                if(slots[selectedSlot].streak == 3)
                {
                    unlockTrophy(0);
                }

                points = getQuestionPoints();
                slots[selectedSlot].score += points;

                if(points >= 3000)
                {
                    unlockTrophy(1);
                }

                playSoundEffect(12, 128, 1);

                if(gameMode != 3 && slots[selectedSlot].score >= 30000)
                {
                    unlockTrophy(4);
                }
            }
            else
            {
                slots[selectedSlot].streak = 0;

                if(gameMode == 3)
                {
                    slots[selectedSlot].lives--;
                    flashUntil = elapsedTicks + 500;
                    playSoundEffect(8, 128, 1);
                }
                else if(answer == -1)
                    playSoundEffect(14, 128, 1);
                else
                    playSoundEffect(13, 128, 1);
            }
        }

        nextState = 8;
    }

    /**
     * Enters the results phase. Players are ranked by score, and at the end of a game the saved
     * game is removed and each player's score goes into the high-score table, shifting lower rows
     * down. It then lays out the results rows and sets the title.
     */
    private static void startResults()
    {
        boolean waitForPlayer = false;
        if(gameMode == 3)
        {
            waitForPlayer = true;
        }
        showingGameOver = waitForPlayer;

        if(gameMode == 3)
        {
            playSoundEffect(9, 128, 1);
        }
        else if(roundNumber >= roundLimit)
        {
            playSoundEffect(9, 128, 1);
        }

        rankDirty = false;
        stateStartTime = elapsedTicks;
        highlightRow = slotCount - 1;

        int[] scores = new int[slotCount];

        itemOrder = new int[slotCount];

        for(int idx = 0; idx < slotCount; idx++)
        {
            itemOrder[idx] = idx;
            scores[idx] = slots[idx].score;
        }

        // Bubble sort on scores, highest first, with itemOrder moved alongside. Equal scores keep
        // their order because only strictly smaller scores are swapped.
        for(int pass = 0; pass < slotCount; pass++)
        {
            for(int idx = 0; idx < slotCount - 1; idx++)
            {
                if(scores[idx] < scores[idx + 1])
                {
                    int swapScore = scores[idx];
                    scores[idx] = scores[idx + 1];
                    scores[idx + 1] = swapScore;
                    int swapId = itemOrder[idx];
                    itemOrder[idx] = itemOrder[idx + 1];
                    itemOrder[idx + 1] = swapId;
                }
            }
        }

        if(roundNumber >= roundLimit)
        {
            deleteRecord("savegame");
            options[4] = 0;
            options[5] = 0;
            saveOptions();

            for(int player = 0; player < slotCount; player++)
            {
                int mode = gameMode;
                String name = slots[player].name;
                int score = slots[player].score;

                if(scoreTableMode != mode || highScores == null)
                {
                    loadScores(mode);
                }

                int position = -1;

                for(int rank = 0; rank < 10; rank++)
                {
                    if(score > highScores[rank])
                    {
                        // shift the lower entries down by one row
                        for(int row = 8; row >= rank; row--)
                        {
                            for(int column = 0; column < 5; column++)
                            {
                                highScores[row + 1 + column * 10] = highScores[row + column * 10];
                            }

                            for(int column = 0; column < 2; column++)
                            {
                                highScoreNames[row + 1 + column * 10] = highScoreNames[row + column * 10];
                            }
                        }

                        highScores[rank] = score;
                        highScores[rank + 10] = rank;
                        highScores[rank + 20] = 0;
                        highScores[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
                        highScores[rank + 40] = 0;
                        highScoreNames[rank] = name;
                        highScoreNames[rank + 10] = "";
                        position = rank;
                        break;
                    }
                }

                if(position >= 0)
                {
                    int shownRank = 1;
                    int lastScore = -1;

                    // Shown ranks are rebuilt top down. A row shares the previous row's rank only
                    // when its score equals it and its fifth column is nonzero, and otherwise gets
                    // its row number.
                    for(int row = 0; row < 10; row++)
                    {
                        if(highScores[row] == lastScore && highScores[row + 40] != 0)
                        {
                            highScores[row + 10] = shownRank;
                        }
                        else
                        {
                            highScores[row + 10] = row + 1;
                            shownRank = row + 1;
                            lastScore = highScores[row];
                        }
                    }

                    saveScores();
                }
            }
        }

        if(!rankDirty)
        {
            layoutResults();
        }

        resultsTitle = replacePlaceholder(strings[112], new StringBuffer().append(roundNumber).toString(), 1);
    }

    /**
     * Each player gets one line containing only an inline image code 9000 + row, which paintText
     * draws as a results row. With align 8 the box shrinks to the rows and stays at the top.
     */
    private static void layoutResults()
    {
        StringBuffer sb = new StringBuffer();

        for(int row = 0; row < slotCount; ++row)
        {
            sb.append('\u0019');
            sb.append(row + 9000);
            sb.append(":\n");
        }

        setTextArea(3, sb.toString(), 30, 48, 180, 182, 15, 0, 8, true);
        setScrollMode(-1, true);
    }

    /**
     * Animates the results bottom to top. The row at highlightRow counts from the previous to the
     * new score over 750 ms and then the highlight moves up one row. From 1000 to 2500, 300 ms in
     * shows 1600. Rows already done show their new scores.
     */
    private static void updateRowValues()
    {
        for(int row = 0; row < slotCount; ++row)
        {
            int player = itemOrder[row];
            slots[row].scoreText = new StringBuffer().append(slots[player].previousScore).toString();
            if(row > highlightRow)
            {
                slots[row].scoreText = new StringBuffer().append(slots[player].score).toString();
            }
            else if(row == highlightRow)
            {
                int elapsed;
                if((elapsed = elapsedTicks - stateStartTime) > 750)
                {
                    elapsed = 750;
                    --highlightRow;
                    stateStartTime = elapsedTicks;
                }

                slots[row].scoreText = new StringBuffer().append(slots[player].previousScore + (slots[player].score - slots[player].previousScore) * elapsed / 750).toString();
            }
        }

        int distance;
        if((distance = pressStartY - pointerY) < 0)
        {
            distance = -distance;
        }

        if(distance > 10)
        {
            dragged = true;
        }
    }

    /**
     * Fire on the results steps through them: it closes the rank text, then the game-over banner,
     * then skips the count-up, and once everything is shown it ends the game or starts the next
     * round.
     */
    private static void handleFireKey(int key)
    {
        if(keyMatches(key, 196616))
        {
            if(rankDirty)
            {
                rankDirty = false;
                layoutResults();
            }
            else if(showingGameOver)
            {
                showingGameOver = false;
                stateStartTime = elapsedTicks;
            }
            else if(highlightRow < 0)
            {
                if(roundNumber >= roundLimit)
                {
                    gameOver = true;
                    if(currentTrack != 9)
                    {
                        startMusic(4);
                    }
                }
                else
                {
                    nextState = 5;
                }
            }
            else
            {
                highlightRow = -1;
            }
        }
        dragged = false;
    }

    /**
     * Fire on the feedback screen. It first shows any new trophy, one per press, then in
     * non-survival modes after a wrong answer shows the right one. Then it passes the turn, saving
     * the game and starting a new round after the last player.
     */
    private static void processSelectedSlot()
    {
        int trophy = 0;

        while(true)
        {
            if(trophy < 10)
            {
                if(newTrophies[trophy])
                {
                    newTrophies[trophy] = false;
                    break;
                }

                ++trophy;
                continue;
            }

            trophy = -1;
            break;
        }

        selectedIndex = trophy;
        boolean hasTrophy = false;

        if(selectedIndex >= 0)
        {
            hasTrophy = true;
        }

        showingTrophy = hasTrophy;
        if(hasTrophy)
        {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append('\u0019');
            buffer.append(3000 + selectedIndex);
            buffer.append(":\n");
            buffer.append('\u0013');
            buffer.append("6:");
            buffer.append(strings[mapTrophyTitle(selectedIndex)]);
            buffer.append("\n");
            buffer.append('\u0013');
            buffer.append("8:");
            buffer.append(strings[mapTrophyDesc(selectedIndex)]);
            setTextArea(3, buffer.toString(), 30, gameMode == 3 ? 76 : 70, 180, 260 - (gameMode == 3 ? 76 : 70) - 30, 15, 15, 12, true);
            setScrollMode(-1, true);
        }
        else
        {
            setScrollMode(0, true);
        }

        if(!showingTrophy)
        {
            if(gameMode != 3 && !answerCorrect && !answerRevealed)
            {
                answerRevealed = true;
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(strings[113]);
                buffer.append(": \n");
                buffer.append('\u0013');
                buffer.append(20);
                buffer.append(':');
                buffer.append(answerTexts[correctAnswer]);
                setTextArea(3, buffer.toString(), 22, (gameMode == 3 ? 76 : 70) + 6, 196, (144 - getFontHeight(7)) - 2 - 12, 15, 0, 0, true);
                setScrollMode(-1, true);
                return;
            }

            // In survival mode the game ends when the only player has no lives left. Otherwise it
            // ends after the last round of the round limit.
            boolean continueGame;
            if(gameMode == 3 && slots[0].lives <= 0)
            {
                continueGame = false;
            }
            else if(++selectedSlot >= slotCount)
            {
                ++roundNumber;
                if(gameMode == 3)
                {
                    if(roundNumber >= 9)
                    {
                        unlockTrophy(2);
                    }

                    if(roundNumber >= 29)
                    {
                        unlockTrophy(5);
                    }
                }

                selectedSlot = 0;

                if(gameMode != 3 && roundNumber >= roundLimit)
                {
                    continueGame = false;
                }
                else
                {
                    resetRound();
                    saveGame();
                    continueGame = true;
                }
            }
            else
            {
                saveGame();
                continueGame = true;
            }

            if(continueGame)
            {
                // Outside survival mode results are shown after every fifth completed round, and
                // otherwise the next turn starts.
                if(gameMode != 3 && selectedSlot == 0 && roundNumber % 5 == 0 && roundNumber > 0)
                    nextState = 9;
                else
                    nextState = 5;
            }
            else
                nextState = 9;
        }
    }

    private static void startQuestion()
    {
        resetTimer();
        nextState = 6;
    }

    /**
     * Lays out the high-score table for gameMode, formatting each row through strings[100] with %1
     * rank, %2 name and %3 score.
     */
    private static void showHighScores()
    {
        loadScores(gameMode);

        StringBuffer stringBuffer = new StringBuffer();

        for(int i = 0; i < 10; i++)
        {
            String rankString = new StringBuffer().append(highScores[i + 10]).toString();
            String name = highScoreNames[i];
            String scoreString = new StringBuffer().append(highScores[i]).toString();
            String[] args = {rankString, name, scoreString};
            stringBuffer.append(formatString(strings[100], args));
        }

        setTextArea(3, stringBuffer.toString(), 30, 75, 180, 146, 15, 0, 12, true);
        setScrollMode(-1, true);
    }

    /**
     * Hit box of 36 by 48 pixels around the arrow position stored by drawArrowTitle, starting 12
     * left of and 16 above it.
     */
    private static boolean isOnLeftArrow(int x, int y)
    {
        return x >= leftArrowX - 12 && x < leftArrowX + 24 && y >= leftArrowY - 16 && y < leftArrowY + 32;
    }

    private static boolean isOnRightArrow(int x, int y)
    {
        return x >= rightArrowX - 12 && x < rightArrowX + 24 && y >= rightArrowY - 16 && y < rightArrowY + 32;
    }

    /**
     * Cycles the table through modes 0 to 3 in either direction and lays it out again.
     */
    private static void changeMode(boolean increase)
    {
        if(increase)
            gameMode++;
        else
            gameMode--;

        if(gameMode >= 4)
            gameMode = 0;

        if(gameMode < 0)
            gameMode = 3;

        showHighScores();
    }

    /**
     * Builds the player setup scene: a start button and one row per player, each with two hidden
     * arrow sprites, in a pannable flat view below the menu title. The previous selection is
     * restored.
     */
    private static void buildPlayerMenu()
    {
        int y = getMenuTop();
        resetScene();
        setViewport(0, getMenuTop(), 240, 260 - getMenuTop() - 30);
        panEnabled = true;
        sceneReady = true;
        setFlatMode(true);
        addSprite(1000, strings[89], 5, 20, 20, y, 200, 25);
        setSpriteEnabled(1000, true);
        y += 50;

        for(int idx = 0; idx < slotCount; idx++)
        {
            int buttonId = idx + 1001;
            addSprite(buttonId, playerNames[idx], 5, 20, 120, y, 200, 48);
            setSpriteEnabled(buttonId, true);
            if(idx == selectedSlot)
            {
                selectSpriteById(idx + 1001);
            }

            // two arrow controls per player for changing the name
            int arrowId = 2000 + (idx << 1);
            addArrowSprite(arrowId);
            addArrowSprite(arrowId + 1);
            placeSprite(arrowId, 61, y + 6 - 16, 36, 48);
            placeSprite(arrowId + 1, 4, y + 6 - 16, 36, 48);
            y += 48;
        }

        clipLeft = 91;
        if(selectedSlot < 0)
        {
            selectSpriteById(1000);
        }
        else
        {
            selectSpriteById(1001 + selectedSlot);
        }
        selectedSlot = -1;
        rowsBottom = 0;
        selectedButtonId = 1000;
    }

    /**
     * Cycles player index's avatar through 0 to 13. A player who still has a default name (bit
     * index of options[3] clear) also gets the avatar's default name strings[62 + avatar].
     */
    private static void changeNameLetter(boolean increase, int index)
    {
        if(increase)
            playerAvatars[index]++;
        else
            playerAvatars[index]--;

        if(playerAvatars[index] < 0)
            playerAvatars[index] = 13;

        if(playerAvatars[index] >= 14)
            playerAvatars[index] = 0;

        if((options[3] & 1 << index) == 0)
        {
            playerNames[index] = strings[62 + playerAvatars[index]];
            setSpriteName(index + 1001, playerNames[index]);
        }
    }

    /**
     * Reads four avatar and name pairs from record "names", or uses the defaults when there is
     * none. A damaged record keeps the values read before the error.
     */
    private static void loadNames()
    {
        playerNames = new String[4];
        playerAvatars = new int[4];

        byte[] record;
        if((record = loadRecord("names")) == null)
        {
            setDefaultNames();
            return;
        }

        try
        {
            bytesIn = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(bytesIn);

            for(int idx = 0; idx < 4; idx++)
            {
                playerAvatars[idx] = dataIn.readInt();
                playerNames[idx] = dataIn.readUTF();
            }
            bytesIn = null;
            dataIn = null;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Player i gets avatar i and that avatar's name strings[62 + i].
     */
    private static void setDefaultNames()
    {
        for(int idx = 0; idx < 4; idx++)
        {
            playerAvatars[idx] = idx;
            playerNames[idx] = strings[idx + 62];
        }
    }


	private static void saveNames()
	{
		byte oldBits = options[3];
		byte customBits = 0;
		try
		{
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( bytesOut );


			for ( int i = 0; i < 4; i++ )
			{
				dataOut.writeInt(playerAvatars[i]);
				dataOut.writeUTF( playerNames[i]);

				// bit i is set when player i no longer has the default name
				customBits |= playerNames[i].equals(strings[62+ playerAvatars[i]]) ? 0 : 1 << i;
			}

			byte[] recordData = bytesOut.toByteArray();
			bytesOut = null;
			dataOut = null;
			saveRecord( "names", recordData );
		}
		catch ( Exception e )
		{

		}
		// options are saved only when the set of custom names changed.
		if(customBits != oldBits)
		{
			options[3] = customBits;
			saveOptions();
		}
	}

	/**
	 * Trophy i has its title at strings[29 + i] and its description at strings[49 + i]. Indexes
	 * outside 0..9 give string 0.
	 */
	private static int mapTrophyTitle( int index )
	{
		switch ( index )
		{
		case 0: return 29;
		case 1: return 30;
		case 2: return 31;
		case 3: return 32;
		case 4: return 33;
		case 5: return 34;
		case 6: return 35;
		case 7: return 36;
		case 8: return 37;
		case 9: return 38;
		}

		return 0;
	}

	private static int mapTrophyDesc( int index )
	{
		switch ( index )
		{
		case 0: return 49;
		case 1: return 50;
		case 2: return 51;
		case 3: return 52;
		case 4: return 53;
		case 5: return 54;
		case 6: return 55;
		case 7: return 56;
		case 8: return 57;
		case 9: return 58;
		}

		return 0;
	}

	/**
	 * Saves the current game to record "savegame" and flags it in options[4] and options[5]. One
	 * int packs the mode (bits 0-1), player count (2-4), current player (5-7), round limit (8-12,
	 * except in survival mode) and round (13 up). Mode 1 with 2 players, player 1, limit 10 and
	 * round 3 packs to 27177.
	 */
	private static void saveGame()
	{
		try
		{
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( bytesOut );

			// mode, player count, current player, lives and rounds packed into one int
			int gameState = 0;

			gameState |= gameMode;
			gameState |= slotCount << 2;
			gameState |= selectedSlot << 5;

			if ( gameMode != 3 )
				gameState |= roundLimit << 8;

			gameState |= roundNumber << 13;

			dataOut.writeInt( gameState );

			for ( int i = 0; i < slotCount; i++ )
			{
				// Per-player fields are written in the order handleCommand(16) reads them, with
				// lives only in survival mode.
				dataOut.writeInt( slots[i].previousScore );
				dataOut.writeInt( slots[i].score);

				if ( gameMode == 3 )
					dataOut.writeInt( slots[i].lives );

				dataOut.writeInt( slots[i].correctAnswers );
				dataOut.writeInt( slots[i].streak );
			}

			// The seed and position of the entry order let a resumed game rebuild the same
			// shuffled order and continue from the same place.
			dataOut.writeInt( orderSeed );
			dataOut.writeInt( orderIndex);

			byte[] recordData = bytesOut.toByteArray();
			bytesOut = null;
			dataOut = null;
			saveRecord( "savegame", recordData );

			options[4] = 1;
			options[5] = 1;
			saveOptions();
		}
		catch ( Exception e )
		{

		}
	}

	private static void loadTrophies()
	{
		byte[] recordData = loadRecord( "trophies" );

		if ( recordData == null )
			return;

		try
		{
			bytesIn = new ByteArrayInputStream( recordData );
			dataIn = new DataInputStream( bytesIn);

			for ( int i = 0; i < 10; i++ )
				unlockedTrophies[i] = dataIn.readBoolean();

			bytesIn = null;
			dataIn = null;
		}
		catch ( Exception e )
		{

		}
	}

	/**
	 * Points for a right answer from the time left of 25000 ms: 3000 while more than 23000 ms are
	 * left, then 1000 + timeLeft * 2000 / 23000. With 11500 ms left that is 2000, and with no time
	 * left it is 0.
	 */
	private static int getQuestionPoints()
	{
		if ( timeLeft < 0 )
			return 0;

		if ( timeLeft + 2000 > 25000 )
			return 3000;

		return timeLeft * 2000 / 23000 + 1000;
	}

	private static boolean isTimerExpired()
	{
		return timeLeft < 0;
	}

	/**
	 * Picks the next entry and shuffles its four answers. Strings 121 + entry*5 + 1..4 hold the
	 * answers, the first being the right one, so correctAnswer is where that first string lands.
	 */
	private static void resetRound()
	{
		nextEntry();

		int[] answerOrder = new int[4];

		for ( int i = 0; i < 4; i++ )
			answerOrder[i] = i;

		shuffle( answerOrder);

		questionText = currentEntryText();
		correctAnswer = answerOrder[0];

		for ( int i = 0; i < 4; i++ )
			answerTexts[answerOrder[i]] = strings[121 + currentEntry * 5 + 1 + i];

		advanceRandom();
		selectedItem = 0;
	}

	private static void resetTimer()
	{
		answered = false;
		timeLeft = 25000;
	}

	private static void tickTimer()
	{
		timeLeft -= frameDelta;
	}

	/**
	 * Unlocks and saves a trophy once. Trophies count only in survival mode, except trophy 4.
	 * newTrophies marks it for display on the next feedback screen.
	 */
	private static void unlockTrophy( int trophy )
	{
		if ( gameMode != 3 && trophy != 4 )
			return;

		if ( ( trophy < 0 ) || ( trophy >= 10 ) )
			return;
		if ( unlockedTrophies[trophy] )
			return;

		unlockedTrophies[trophy] = newTrophies[trophy] = true;

		try
		{
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream( bytesOut );

			for ( int i = 0; i < 10; i++ )
				dataOut.writeBoolean( unlockedTrophies[i] );

			byte[] recordData = bytesOut.toByteArray();
			bytesOut = null;
			dataOut = null;
			saveRecord( "trophies", recordData );
		}
		catch ( Exception e )
		{

		}
	}

	/**
	 * Runs command items: starting or choosing games, high scores, trophies, resuming a saved game
	 * (16), ending the current game (11) and choosing the player count.
	 */
	private static void handleCommand( int item )
	{
		switch ( item )
		{
		case 1:
			if ( options[4] != 0)
				pushScreen( 7 );
			else
				pushScreen( 8 );
			break;
		case 6:
			gameMode = 0;
			showHighScores();
			pushScreen( 9 );
			setScrollMode( -1, true );
			break;
		case 11:
			options[5] = 0;
			saveOptions();
			leaveMenu = true;
			gameOver = true;
			startMusic( 4);
			break;
		case 16:

			byte[] recordData;
			if ( ( recordData = loadRecord( "savegame" ) ) != null )
			{
				try
				{
					bytesIn = new ByteArrayInputStream( recordData);
					dataIn = new DataInputStream( bytesIn);

					int gameState = dataIn.readInt();

					// Reverses saveGame's packing. Player names and avatars come from the current
					// name lists, not from the save.
					gameMode = gameState & 0x0003;
					slotCount = gameState >> 2 & 0x0007;
					selectedSlot = gameState >> 5 & 0x0007;
					roundLimit = gameState >> 8 & 0x001F;
					roundNumber = gameState >> 13 & 0xFFFF;

					if ( gameMode == 3 )
						roundLimit = -1;

					for ( int i = 0; i < slotCount; i++ )
					{
						slots[i].previousScore = dataIn.readInt();
						slots[i].score = dataIn.readInt();

						if ( gameMode == 3)
							slots[i].lives = dataIn.readInt();

						slots[i].correctAnswers = dataIn.readInt();
						slots[i].streak = dataIn.readInt();
						slots[i].name = playerNames[i];
						slots[i].scoreText = "" + slots[i].score;
						slots[i].avatar = playerAvatars[i];
					}

					// Reshuffling from the saved seed rebuilds the entry order, and the saved
					// index then continues from the same place.
					randomSeed = dataIn.readInt();
					shuffleOrder();
					orderIndex = dataIn.readInt();

					bytesIn = null;
					dataIn = null;
				}
				catch ( Exception e )
				{

				}
			}

			hasSaveData = true;
			leaveMenu = true;


			break;
		case 17:
			pushScreen( 8 );
			break;
		case 18:
			selectedSlot = -1;
			gameMode = 0;
			pushScreen( 13 );
			break;
		case 19:
			selectedSlot = -1;
			gameMode = 1;
			pushScreen( 13 );
			break;
		case 20:
			selectedSlot = -1;
			gameMode = 2;
			pushScreen( 13 );
			break;
		case 21:
			selectedSlot = -1;
			slotCount = 1;
			gameMode = 3;
			pushScreen( 14 );
			break;

		case 22:
			pushScreen( 12 );
			break;
		case 23:
			selectedIndex = 0;
			changeTrophyPage( 0);
			pushScreen( 10 );
			setScrollMode(-1, true);
			break;
		case 25:
			selectedSlot = -1;
			slotCount = 2;
			pushScreen( 14 );
			break;
		case 26:
			selectedSlot = -1;
			slotCount = 3;
			pushScreen( 14 );
			break;
		case 27:
			selectedSlot = -1;
			slotCount = 4;
			pushScreen( 14 );
			break;
		}
	}

	/**
	 * Moves to the previous or next trophy with wrap-around, or stays with 0, and lays out the
	 * page. Unlocked trophies show their badge and description, and locked ones show badge 3010
	 * with strings[39 + i].
	 */
	private static void changeTrophyPage( int dir )
	{
		if ( dir > 0 )
			selectedIndex++;
		else if ( dir < 0 )
			selectedIndex--;

		if ( selectedIndex >= 10 )
			selectedIndex = 0;
		if ( selectedIndex < 0 )
			selectedIndex = 9;

		StringBuffer sb = new StringBuffer();
		sb.append( '\u0019' );

		if ( unlockedTrophies[selectedIndex] )
		{
			sb.append( 3000 + selectedIndex );
			sb.append( ":\n" );
			sb.append( strings[mapTrophyDesc( selectedIndex )] );
		}
		else
		{
			sb.append( 3010 );
			sb.append( ":\n" );

			int nStrId = 0;

			switch ( selectedIndex )
			{
			case 0:
				nStrId = 39;
				break;
			case 1:
				nStrId = 40;
				break;
			case 2:
				nStrId = 41;
				break;
			case 3:
				nStrId = 42;
				break;
			case 4:
				nStrId = 43;
				break;
			case 5:
				nStrId = 44;
				break;
			case 6:
				nStrId = 45;
				break;
			case 7:
				nStrId = 46;
				break;
			case 8:
				nStrId = 47;
				break;
			case 9:
				nStrId = 48;
				break;
			}

			sb.append( strings[nStrId] );
		}

		setTextArea( 3, sb.toString(), 30, 75, 180, 152, 15, 0, 8, true );
	}

	/**
	 * Draws the menu background and panels. Menu 14 gets avatar rows under its scene sprites, the
	 * main menu a panel fitted to its widest label or to the confirmation box, and text pages a
	 * full panel.
	 */
	private static void paintMenu()
	{

		screenGraphics.setColor( 0 );
		screenGraphics.fillRect( 0, 0, 240, 260 );
		drawSprite( 93, 120, 130, 3, 0 );


		int menu = 0;

		if ( configLoaded && menuDepth >= 0 )
			menu = menuStack[menuDepth];


		if(menu==14)
		{
			setClipRect( 0, getMenuTop(), 240, 260 - getMenuTop() - 30 );

			for ( int i = 0; i < slotCount; i++ )
			{
				int avatar = playerAvatars[i];
				int slot = indexOfSpriteId(1001+i);
				int y = -1;
				if(slot!=-1)
					y = getSpriteY(slot);

				drawSprite((i != selectedSlot ? 49 : 35) + avatar, 22, y-18, 20, 0);

				int tileX = 22;

				tileX += 57;
				clipRect(79, y, 121, 30);
				clipRight = 200;
				while(tileX<200)
				{
					drawSprite(108,tileX,y,20,0);
					tileX+=21;
				}
				restoreClip();
				drawSprite(107,200,y,20,0);



				// rowsBottom keeps the lowest row edge drawn so far.
				rowsBottom = ( rowsBottom >= y+48?rowsBottom:y+48 );
			}
			setClipRect( 0, 0, 240, 260 );

			
			if(isRenaming)
				drawSoftKeys(4, 103);
			else
				drawSoftKeys(4, 5);
			
			return;
		}

		menu = 0;

		if ( configLoaded && menuDepth >= 0 )
			menu = menuStack[menuDepth];

		if ( menu == 0 )
		{
			drawSprite( 1, 240, 0, 24, 0 );
			if ( !confirmOpen )
			{

				int nMaxWidth = 0;


				if ( menuKind == 0 || menuKind == 5 )
				{
					int savedRow = cursorRow;

					for ( int i = 0; i < itemCount; ++i )
					{
						cursorRow = i;

						int itemIndex = itemIds[cursorRow];
						int mode = shortTable[( itemIndex * 4 ) + 2761] ;
						int dataIndex = shortTable[( itemIndex * 4 ) + 2761 +1  ];

						StringBuffer label = new StringBuffer();
						label.append( strings[shortTable[( itemIndex * 4 ) + 2761 + 3]] );

						if ( mode == 4 )
						{
							label.append( " : " );
							label.append( options[dataIndex] != 0 ? strings[9] : strings[10] );
						}

						int width = textWidth( 6, label.toString() );

						if ( width > nMaxWidth )
							nMaxWidth = width;
					}

					cursorRow = savedRow;
				}

				int contentHeight = getContentHeight();
				int menuTop = getMenuTop();

				drawPanel( 120 - nMaxWidth / 2 - 4*9, menuTop - 9, nMaxWidth + 4*9*2, contentHeight + 9*2 );
			}
			else
				drawPanel( boxX - 9, boxY - 9, boxWidth + 9*2, boxHeight + 9*2 );

		}
		else
		{
			if(menuKind == 1)
			{


				drawPanel( 9, getMenuTop(), 222, 260 - getMenuTop() - 30 );

			}


		}
	}

	/**
	 * The list starts at y 74 on the main menu, 46 there when a confirmation is open, and 35 on
	 * other menus.
	 */
	private static int getMenuTop()
	{
		int menu = 0;

		if ( configLoaded && menuDepth >= 0 )
			menu = menuStack[menuDepth];

		if ( menu == 0 )
		{
			if ( confirmOpen )
				return 23 * 2;
			return 74;
		}

		return 9 * 3 + 8;
	}


	/**
	 * Pressed soft-key icon for a label, or -1 when it has none. drawKeyHint uses the id below it
	 * as the normal icon.
	 */
	private static int getSoftKeyIcon( int label )
	{
		switch ( label )
		{
		case 1:
		case 4:
		case 6: return 90;
		case 2: return 88;
		case 5:
		case 8: return 86;
		case 60: return 92;
		}

		return -1;
	}


	/**
	 * Arrow sprites start with zero size and not visible, which keeps them out of key navigation.
	 * placeSprite later gives them position and size.
	 */
	private static void addArrowSprite( int id )
	{
		addSprite( id, "", 5, 20, 0, 0, 0, 0 );
		setSpriteEnabled( id, false );
	}

	/**
	 * y of the up scroll arrow for the current screen: in game it is above the question panel, and
	 * in menus it depends on the menu and list kind. isUpArrowTouched uses the same value, so
	 * drawing and hit testing agree.
	 */
	private static int getUpArrowY()
	{
		if ( inGame && ( playing || !inGame ) )
		{
			if ( phase == 8 && showingTrophy )
				return ( gameMode == 3 ? 76 : 70 ) - 12;

			if ( phase == 6 || phase == 7 || phase == 8 )
				return (( gameMode == 3 ? 76 : 70) - 12) - 3;
		}
		else
		{
			int menu = 0;
			
			if ( configLoaded && menuDepth >= 0 )
				menu = menuStack[menuDepth];
			
			if ( menu == 14 )
				return getMenuTop() - 12 - 3;
			
			if ( menu == 10 || menu == 9 )
			{
				return 63;
			}
			
			if ( menuKind == 0 || menuKind == 5 )
				return getMenuTop() - 12 - 9;
		}
		
		return getMenuTop() - 12;
	}

	private static int getDownArrowY()
	{
		if ( inGame && ( playing || !inGame ) )
		{
			if ( phase == 8 && showingTrophy )
				return 227;

			if ( phase == 6 || phase == 7 || phase == 8 )
				return (( gameMode == 3 ? 76 : 70) + (144 - getFontHeight(7)));
		}
		else
		{
			
			int menu = 0;
			
			if ( configLoaded && menuDepth >= 0 )
				menu = menuStack[menuDepth];
			
			if ( menu == 14 )
				return getMenuTop() + (260 - getMenuTop() - 30) - 3;
			
			if ( menuKind == 0 || menuKind == 5 )
				return 233;
		}
		
		return 227;
	}

	private static void drawArrows(  boolean up, boolean down )
	{
		if ( up )
			drawSprite( 5, 120, getUpArrowY(), 17, 0 );

		if ( down )
			drawSprite( 2, 120, getDownArrowY() + 3, 17, 0 );
	}

	/**
	 * The arrow hit box is 64 pixels wide, centred on x 120, from 12 above to 24 below the arrow's
	 * y.
	 */
	private static boolean isUpArrowTouched()
	{
		int x = pointerX, y = pointerY;
		return x >= 88 && x <= 88 + 64 && y >= getUpArrowY() - 12 && y <= getUpArrowY() + 24;
	}

	private static boolean isDownArrowTouched()
	{
		int x = pointerX, y = pointerY;
		return x >= 88 && x <= 88 + 64 && y >= getDownArrowY() - 12 && y <= getDownArrowY() + 24;
	}

	/**
	 * Draws the dialog screens: the trophy page (10) and score table (9) with their arrow titles
	 * and scroll arrows, and the player setup (14) with arrows when the scene extends past the
	 * view.
	 */
	private static void paintDialog( int menu )
	{
		if ( menu == 10 )
		{


			drawPanel( 9, getMenuTop(), 222, 260 - getMenuTop() - 30 );

			paintText( textFont, contentX, contentY, textScrollY >> 10 );


			drawArrowTitle( strings[mapTrophyTitle( selectedIndex )], getMenuTop() + 5, true );

			boolean hasUp = false, hasDown = false;

			if ( currentLine > 0 || textScrollY > 0 )
				hasUp = true;

			if ( currentLine < scrollLineCount - 1 )
				hasDown = true;

			drawArrows( hasUp, hasDown );

			drawSoftKeys( -1, 5 );

		}
		else if ( menu == 9 )
		{

			drawPanel( 9, getMenuTop(), 222, 260 - getMenuTop() - 30 );
			paintText( textFont, contentX, contentY, textScrollY >> 10 );
			String title = "";

			switch ( gameMode )
			{
			case 0:
				title = strings[23];
				break;
			case 1:
				title = strings[24];
				break;
			case 2:

				title = strings[25];
				break;
			case 3:

				title = strings[26];
				break;
			}

			drawArrowTitle( title, getMenuTop() + 5, true );


			boolean hasUp = false, hasDown = false;

			if ( currentLine > 0 || textScrollY > 0 )
				hasUp = true;

			if ( currentLine < scrollLineCount - 1 )
				hasDown = true;

			drawArrows( hasUp, hasDown );

			drawSoftKeys( -1, 5 );
		}
		else if ( menu == 14 )
		{
			boolean hasUp = false, hasDown = false;

			if ( sceneTop + panToY < viewY )
				hasUp = true;

			if ( sceneBottom + panToY > viewY + viewH )
				hasDown = true;

			drawArrows( hasUp, hasDown );
		}
	}

	/**
	 * Draws an option slider: a black box and one 5-pixel segment per 8 units of value.
	 */
	private static void drawProgressBar( int x, int y, int height, int value )
	{
		
		y += height / 2 - 8;
		
		screenGraphics.setColor( 0 );
		screenGraphics.fillRect( x - 1, y - 1, 41, 16 );

		
		value /= 8;
		
		for ( int i = 0; i < value; i++ )
			drawSprite( 6, x + i * 5, y, 20, 0 );
		
	}

	/**
	 * Row height of kind 5 menus. Menus 7, 12 and 13 split the area into 3 rows (2 for menu 7),
	 * clamped between the font height + 5 and twice the font height. With a 16-pixel font and top
	 * 35, 192 / 3 = 64 is capped to 32.
	 */
	private static int getItemHeight()
	{
		int fontHeight = getFontHeight(3);

		int menu = 0;

		if ( configLoaded && menuDepth >= 0 )
			menu = menuStack[menuDepth];

		switch ( menu )
		{
		case 7:
		case 12:
		case 13:
		{
			int nMul = ( menu == 7 ? 1 : 0 );
			int minHeight = fontHeight + 5;
			int maxHeight = fontHeight * 2;
			int height = (227 - getMenuTop()) / (3 - nMul);

			if ( height > maxHeight )
				return maxHeight;
			if ( height < minHeight )
				return minHeight;
			return height;
		}
		case 8:
		{
			return fontHeight + 5 + 36+6;
		}
		}

		return fontHeight + 5;
	}

	/**
	 * Width of the widest enabled or disabled label in the current menu. Sliders count their label
	 * plus 70 pixels for the bar and arrows.
	 */
	private static int getMaxTextWidth()
	{
		int menu = 0;

		if ( configLoaded && menuDepth >= 0 )
			menu = menuStack[menuDepth];

		int nMenuItemNum = shortTable[2674 + ( shortTable[menu + 2745] + 2 )];
		int nMax = 0;

		for ( int j = 0; j < nMenuItemNum; j++ )
		{
			int nItemId = shortTable[2674 + ( shortTable[menu + 2745] + 3) + j];

			int itemFlag = shortTable[2761 + ( ( nItemId << 2 ) + 2 )];

			if ( itemFlag != 0 && itemFlag != 1 )
				continue;

			StringBuffer sb;

			if ( shortTable[(  nItemId << 2) + 2761] == 5 )
			{
				String strText = strings[ shortTable[( nItemId << 2) + 2761+3]];

				sb = new StringBuffer();
				sb.append( strText );
				sb.append( " : " );

				int nW = textWidth( 3, sb.toString() ) + 40 + 6;

				nW += 24;

				if ( nW > nMax )
					nMax = nW;

				continue;
			}


			sb = new StringBuffer();
			sb.append( strings[ shortTable[(  nItemId << 2) + 2761+3] ] );

			if ( shortTable[(  nItemId << 2) + 2761] == 4 )
			{
				sb.append( " : " );

				if ( options[shortTable[(  nItemId << 2) + 2761+1] ] == 1 )
					sb.append( strings[9] );
				else
					sb.append( strings[10] );
			}

			int nW =  textWidth( 3, sb.toString() );

			if ( nW > nMax )
				nMax = nW;
		}

		return nMax;
	}


	/**
	 * Loads game strings (group 3) and images (group 2) and sets up a new game, or keeps the state
	 * restored from a save. Then it prepares the first turn and starts the game music. An unknown
	 * mode leaves the slots untouched through the labelled break.
	 */
	private static void startGame()
	{
		loadStrings( 3 );
		loadImages( 2 );
		resetScene();
		gameOver = false;
		nextState = -1;
		answerCorrect = false;
		timeLeft= 0;

		resetSlots:
		if ( !hasSaveData )
		{

			switch ( gameMode )
			{
			case 0: roundLimit = 5; break;
			case 1: roundLimit = 10; break;
			case 2: roundLimit = 20; break;
			case 3: roundLimit = -1; break;
			default:
				break resetSlots;
			}



			for ( int i = 0; i < 4; i++ )
			{
				slots[i].previousScore = 0;
				slots[i].score = 0;
				slots[i].lives = 3;
				slots[i].correctAnswers = 0;
				slots[i].streak = 0;
			}

			selectedSlot = 0;
			roundNumber = 0;
		}

		resetRound();
		phase = 5;
		refreshItems();
		startMusic(7);
	}

    /**
     * Pointer releases during play: the bottom-right corner opens the pause menu, and otherwise
     * each phase uses taps to advance, answer or go back.
     */
    private static void gameKeyReleased(int key) {
        if (keyMatches(key, 57) && isPointerInCorner()) {
            stopSound();
            currentTrack = -1;
            leaveGame();
            return;
        }
        switch (phase) {
            case 5:
                if (keyMatches(key, 57)) {
                    chooseNextState();
                }
                break;
            case 6:
                if (hintVisible) {
                    // pressing while the hint is shown shortens its display time
                    if (keyMatches(key, 57)) {
                        // While the hint shows, a tap moves on: before 3 s to the image countdown,
                        // after it to the end of the hint.
                        if (accumulatedTime - stateStartTime < 3000) {
                            stateStartTime = accumulatedTime - 3000;
                            break;
                        }
                        stateStartTime = accumulatedTime - 8000;
                    }
                    break;
                }
                if (keyMatches(key, 57) && !dragged && !isUpArrowTouched() && !isDownArrowTouched()) {
                    nextState = 7;
                }
                dragged = false;
                break;
            case 7:
                if (!isUpArrowTouched() && !isDownArrowTouched()) {
                    if (keyMatches(key, 57)) {
                        // The left soft-key area submits the selected answer. Taps at the far left
                        // or right edge go back to the question, and a tap on the already-selected
                        // answer submits it.
                        if (pointerY > 229 && pointerX < 32) {
                            if (selectedItem >= 0) {
                                submitAnswer(selectedItem);
                            }
                        } else {
                            if (pointerX < 22 || pointerX > 218) {
                                nextState = 6;
                                hintVisible = true;
                                break;
                            }
                            int row;
                            if (!dragged && (row = hitTestSegment(pointerY)) == selectedItem && row != -1) {
                                submitAnswer(selectedItem);
                            }
                        }
                    }
                    dragged = false;
                }
                break;
            case 8:
                if (keyMatches(key, 57) && !isPointerInCorner() && !isUpArrowTouched() && !isDownArrowTouched()) {
                    processSelectedSlot();
                }
                break;
            case 9:
                if (keyMatches(key, 57) && !dragged && !isUpArrowTouched() && !isDownArrowTouched()) {
                    handleFireKey(4);
                }
                break;
            case 10:
                if (keyMatches(key, 57)) {
                    startQuestion();
                }
                break;
            default:
                break;
        }
        if (nextState >= 0) {
            resetInput();
        }
    }

    /**
     * Advances the game by one frame and returns false once the game is over. A pending nextState
     * first runs the exit actions of the current phase and the entry actions of the new one. Then
     * the phase ticks: timers in 6 and 7, score count-up in 9.
     */
    private static boolean tickGame() {
        if (gameOver) {
            return false;
        }
        if (currentTrack < 0 || elapsedTicks > trackEndTime) {
            nextMusicTrack();
        }
        if (nextState >= 0) {
            // leave the current state
            switch (phase) {
                case 6:
                    setScrollMode(0, true);
                    break;
                case 7:
                    setScrollMode(0, true);
                    break;
                case 9:
                    itemOrder = null;
                    for (int i = 0; i < slotCount; i++) {
                        slots[i].previousScore = slots[i].score;
                    }
                    break;
                default:
                    break;
            }
            stateStartTime = elapsedTicks;
            // enter the next state
            switch (nextState) {
                case 5:
                    refreshItems();
                    break;
                case 6:
                    {
                        boolean showHint = false;
                        // Entries from 438 on have an image, and their hint is shown first. Coming
                        // back from the answers with hintVisible already true skips it and shows
                        // the question.
                        if (currentEntry >= 438 && !hintVisible) {
                            showHint = true;
                        }
                        hintVisible = showHint;
                        if (showHint) {
                            setTextArea(3, strings[114], 22, (gameMode == 3 ? 76 : 70) + 6, 196, 144 - getFontHeight(7) - 2 - 12, 15, 0, 0, true);
                            setScrollMode(-1, true);
                        } else {
                            layoutQuestion();
                        }
                        // Phase 6 times from accumulatedTime, which stops while not playing,
                        // unlike the elapsedTicks set above.
                        stateStartTime = accumulatedTime;
                        break;
                    }
                case 7:
                    layoutAnswers();
                    selectedItem = 0;
                    firstVisibleRow = 0;
                    refreshList = false;
                    updateFirstVisibleRow();
                    break;
                case 8:
                    {
                        showingTrophy = false;
                        answerTimeLeft = timeLeft;
                        answerRevealed = false;
                        boolean outOfLives = false;
                        if (timeLeft <= 0) {
                            outOfLives = true;
                        }
                        timeUp = outOfLives;
                        bonusReady = false;
                        pendingPoints = getQuestionPoints();
                        break;
                    }
                case 9:
                    startResults();
                    break;
                case 10:
                    roundTitle = replacePlaceholder(strings[116], new StringBuffer().append(roundNumber + 1).toString(), 1);
                    break;
                default:
                    break;
            }
            phase = nextState;
            nextState = -1;
            resetInput();
        }
        switch (phase) {
            case 6:
                {
                    if (hintVisible) {
                        // After 8 s of game time the hint gives way to the question and a sound
                        // plays. The question timer only runs once the hint is gone.
                        if (accumulatedTime - stateStartTime >= 8000) {
                            hintVisible = false;
                            layoutQuestion();
                            playSoundEffect(15, 128, 1);
                        }
                        break;
                    }
                    int distance;
                    if ((distance = pressStartY - pointerY) < 0) {
                        distance = -distance;
                    }
                    if (distance > 10) {
                        dragged = true;
                    }
                    tickTimer();
                    if (isTimerExpired()) {
                        nextState = 7;
                    }
                    break;
                }
            case 7:
                {
                    // A changed selection lays the answer list out again, with the new highlight
                    // font, and scrolls the selected answer back into view.
                    if (refreshList) {
                        layoutAnswers();
                        rebuildListView();
                        refreshList = false;
                        break;
                    }
                    int distance;
                    if ((distance = pressStartY - pointerY) < 0) {
                        distance = -distance;
                    }
                    if (distance > 10) {
                        dragged = true;
                    }
                    tickTimer();
                    if (isTimerExpired()) {
                        // When time runs out on the answer list, the answer -1 is submitted, which
                        // counts as wrong.
                        submitAnswer(-1);
                    }
                    break;
                }
            case 9:
                updateRowValues();
                break;
            default:
                break;
        }
        repaintNeeded = true;
        return true;
    }

    /**
     * Moves to the next background in the shuffled order. The previous one's image group is
     * unloaded and the next one's loaded, where values 0, 2, 3 and 4 use groups 3, 4, 5 and 6 and
     * value 1 needs none.
     */
    private static void nextBackground() {
        if (cycleIndex >= 0) {
            switch (backgroundOrder[cycleIndex]) {
                case 0:
                    unloadImages(3);
                    break;
                case 2:
                    unloadImages(4);
                    break;
                case 3:
                    unloadImages(5);
                    break;
                case 4:
                    unloadImages(6);
                    break;
                default:
                    break;
            }
            cycleIndex = (cycleIndex + 1) % 5;
        } else {
            cycleIndex = 0;
        }
        switch (backgroundOrder[cycleIndex]) {
            case 0:
                loadImages(3);
                break;
            case 2:
                loadImages(4);
                break;
            case 3:
                loadImages(5);
                break;
            case 4:
                loadImages(6);
                break;
            default:
                break;
        }
    }

    /**
     * Draws an avatar as a background plate, the face (set 7 when highlighted, 21 otherwise)
     * offset by 4 and 3 pixels, and a frame on top.
     */
    private static void drawAvatar(int avatar, int x, int y, boolean highlighted) {
        x += 4;
        y += 3;
        drawSprite(64, x, y, 20, 0);
        drawSprite((highlighted ? 7 : 21) + avatar, x, y, 20, 0);
        x -= 4;
        y -= 3;
        drawSprite(highlighted ? 65 : 63, x, y, 20, 0);
    }

    /**
     * Draws a banner centred on x 120 that is 62 pixels wider than the text: a 31-pixel left cap,
     * 32-pixel middle tiles clipped to the text width, and a right cap. For text 100 wide it
     * starts at x 39. The x argument is not used for placement.
     */
    private static void drawTitleBanner(String text, int x, int y) {
        int textW = textWidth(5, text);
        int left = 120 - (textW + 62) / 2;
        y -= 29;
        drawSprite(1192, left, y, 20, 0);
        left += 31;
        int textX = left;
        saveClip();
        setClipRect(left, 0, textW, 260);
        for (int offset = 0; offset < textW; offset += 32) {
            drawSprite(1191, left + offset, y, 20, 0);
        }
        restoreClip();
        drawSprite(1193, left + textW, y, 20, 0);
        drawText(5, text, textX, y + 16, 20);
    }

    /**
     * A bounce over 800 ms in 100 ms steps: 0, 1, 2, 1, 0, -1, -2, -1.
     */
    private static int bounceOffset() {
        int step;
        switch (step = elapsedTicks / 100 % 8) {
            case 3:
                return 1;
            case 4:
                return 0;
            case 5:
            case 7:
                return -1;
            case 6:
                return -2;
            default:
                return step;
        }
    }

    /**
     * Draws a title with bouncing left and right arrows, and stores the arrow positions that
     * isOnLeftArrow and isOnRightArrow test.
     */
    private static void drawArrowTitle(String text, int y, boolean unused) {
        textWidth(5, text);
        leftArrowX = 32;
        leftArrowY = y + 3;
        rightArrowX = 196;
        rightArrowY = y + 3;
        int offset = bounceOffset();
        drawSprite(3, leftArrowX + offset, leftArrowY, 20, 0);
        drawSprite(4, rightArrowX - offset, rightArrowY, 20, 0);
        drawText(7, text, 120, y, 17);
    }

    /**
     * Tiles the 32-pixel background sprite over a rectangle, clipped to it.
     */
    private static void fillBackground(int x, int y, int width, int height) {
        saveClip();
        clipRect(x, y, width, height);
        for (int row = 0; row < height; row += 32) {
            for (int col = 0; col < width; col += 32) {
                drawSprite(66, x + col, y + row, 20, 0);
            }
        }
        restoreClip();
    }

    /**
     * Draws the highlight frame around a rectangle widened by 16 pixels on each side: background,
     * 6-pixel edge tiles and four corners.
     */
    private static void drawFrame(int x, int y, int width, int height) {
        x -= 16;
        width += 32;
        fillBackground(x, y, width, height);
        x -= 2;
        y--;
        width += 4;
        height += 4;
        saveClip();
        clipRect(x + 6, 0, width - 12, 260);
        for (int offset = 0; offset < width; offset += 6) {
            drawSprite(74, x + offset, y, 20, 0);
            drawSprite(69, x + offset, y + height, 36, 0);
        }
        restoreClip();
        clipRect(0, y + 6, 240, height - 12);
        for (int offset = 0; offset < height; offset += 6) {
            drawSprite(72, x, y + offset, 20, 0);
            drawSprite(73, x + width, y + offset, 24, 0);
        }
        restoreClip();
        drawSprite(75, x, y, 20, 0);
        drawSprite(76, x + width, y, 24, 0);
        drawSprite(70, x, y + height, 36, 0);
        drawSprite(71, x + width, y + height, 40, 0);
        restoreClip();
    }

    private static void drawAltPanel(int x, int y, int width, int height) {
        x -= 16;
        width += 32;
        fillBackground(x, y, width, height);
        x -= 2;
        y--;
        width += 4;
        height += 4;
        saveClip();
        clipRect(x + 6, 0, width - 12, 260);
        for (int offset = 0; offset < width; offset += 6) {
            drawSprite(82, x + offset, y, 20, 0);
            drawSprite(77, x + offset, y + height, 36, 0);
        }
        restoreClip();
        clipRect(0, y + 6, 240, height - 12);
        for (int offset = 0; offset < height; offset += 6) {
            drawSprite(80, x, y + offset, 20, 0);
            drawSprite(81, x + width, y + offset, 24, 0);
        }
        restoreClip();
        drawSprite(83, x, y, 20, 0);
        drawSprite(84, x + width, y, 24, 0);
        drawSprite(78, x, y + height, 36, 0);
        drawSprite(79, x + width, y + height, 40, 0);
    }

    /**
     * Size packed as width << 16 | height for inline image codes: 16 by 16 for answer markers,
     * height 68 for trophy badges and 48 for results rows, with width 0 for the last two.
     */
    private static int inlineImageSize(int code) {
        if (code >= 1 && code <= 4) {
            return 1048592;
        }
        if (code >= 3000 && code < 9000) {
            return 68;
        }
        if (code >= 9000) {
            return 48;
        }
        return 0;
    }

    /**
     * Stops the current track if it is still playing, then starts track with its end time set from
     * its length.
     */
    private static void startMusic(int track) {
        if (currentTrack >= 0) {
            stopTrack(currentTrack);
        }
        currentTrack = track;
        trackEndTime = elapsedTicks + intTable[track + 74];
        playSoundEffect(track, 128, 1);
    }

    /**
     * Picks the next music track. In menus it is track 4, but with no track set it first stays
     * silent for 5 s. In game it alternates between tracks 5 and 6.
     */
    private static void nextMusicTrack() {
        if (currentTrack >= 0) {
            stopTrack(currentTrack);
        }
        if (!inGame) {
            if (currentTrack == -1) {
                currentTrack = 4;
                trackEndTime = elapsedTicks + 5000;
                return;
            }
            currentTrack = 4;
        } else if (playing || !inGame) {
            if (currentTrack == 5) {
                currentTrack = 6;
            } else {
                currentTrack = 5;
            }
        }
        if (currentTrack >= 0) {
            trackEndTime = elapsedTicks + intTable[74 + currentTrack];
            playSoundEffect(currentTrack, 128, 1);
        }
    }

    private static void saveClip() {
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
    }

    private static void restoreClip() {
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // Sets the clip to the intersection of the given rectangle with the saved clip.
    private static void clipRect(int x, int y, int width, int height) {
        int left = savedClipX >= x ? savedClipX : x;
        int top = savedClipY >= y ? savedClipY : y;
        int right = savedClipX + savedClipWidth <= x + width ? savedClipX + savedClipWidth : x + width;
        int bottom = savedClipY + savedClipHeight <= y + height ? savedClipY + savedClipHeight : y + height;
        saveClip();
        setClipRect(left, top, right - left, bottom - top);
    }

    // One step of the shift-register random generator.
    private static int advanceRandom() {
        // Precedence makes this (seed >> 1) ^ (-(seed & 1) & 0x20000029): shift right and apply
        // the tap mask when the bit shifted out was 1. Seed 1 becomes 536870953. The result stays
        // non-negative, so % gives valid indexes.
        return randomSeed = randomSeed >> 1 ^ -(randomSeed & 1) & 0x20000029 & 0x3fffffff;
    }

    // Shuffles the entry order with the seeded generator.
    private static void shuffleOrder() {
        // Rebuilds the identity order and shuffles it with the seeded generator, recording the
        // seed first. The same randomSeed always yields the same order, which handleCommand(16)
        // relies on.
        for (int i = 0; i < entryOrder.length; i++) {
            entryOrder[i] = i;
        }
        orderSeed = randomSeed;
        int length = entryOrder.length;
        while (length > 0) {
            int pick = advanceRandom() % length;
            if (--length != pick) {
                int swap = entryOrder[pick];
                entryOrder[pick] = entryOrder[length];
                entryOrder[length] = swap;
            }
        }
    }

    /**
     * Starting at the end of the fresh order makes nextEntry's first decrement take the last
     * entry.
     */
    private static void startEntries() {
        shuffleOrder();
        orderIndex = entryOrder.length;
        nextEntry();
    }

    private static void loadProfile() {
        startEntries();
    }

    /**
     * Picks the next entry from the end of the shuffled order, reshuffling when it runs out. It
     * makes sure the entry's string group of 10 (loaded as group 4 + entry/10) and its image group
     * of 4 are in their five-slot caches, dropping the oldest on a miss. Entry 123, for example,
     * needs string group 16. Entries with empty text are skipped.
     */
    private static void nextEntry() {
        do {
            resetInput();
            if (--orderIndex < 0) {
                shuffleOrder();
                orderIndex = entryOrder.length - 1;
            }
            int group = (currentEntry = entryOrder[orderIndex]) / 10;
            int index = 0;
            while (true) {
                if (index >= loadedStringGroups.length) {
                    // group not loaded: drop the oldest one and load it
                    if (loadedStringGroups[0] >= 0) {
                        clearStrings(4 + loadedStringGroups[0]);
                    }
                    for (int i = 1; i < loadedStringGroups.length; i++) {
                        loadedStringGroups[i - 1] = loadedStringGroups[i];
                    }
                    loadStrings(group + 4);
                    loadedStringGroups[loadedStringGroups.length - 1] = group;
                    break;
                }
                if (loadedStringGroups[index] == group) {
                    break;
                }
                index++;
            }
            // entries from 438 on may carry an image
            int imageIndex = currentEntry;
            imageIndex -= 438;
            // Only entries 438 to 504 have an image byte. The byte masked to 0..255 is the image
            // number, so the entry's image sits in group 7 + number / 4.
            if ((entryImage = imageIndex >= 0 && imageIndex < entryImageData.length ? entryImageData[imageIndex] & 0xff : -1) >= 0) {
                int imageGroup = entryImage / 4;
                int slot = 0;
                while (true) {
                    if (slot >= loadedImageGroups.length) {
                        if (loadedImageGroups[0] >= 0) {
                            unloadImages(7 + loadedImageGroups[0]);
                        }
                        for (int i = 1; i < loadedImageGroups.length; i++) {
                            loadedImageGroups[i - 1] = loadedImageGroups[i];
                        }
                        loadImages(imageGroup + 7);
                        loadedImageGroups[loadedImageGroups.length - 1] = imageGroup;
                        break;
                    }
                    if (loadedImageGroups[slot] == imageGroup) {
                        break;
                    }
                    slot++;
                }
            }
            resetInput();
        } while (currentEntryText().length() == 0);
    }

    /**
     * Each entry has five strings from 121 + entry*5: the question, then its four answers.
     */
    private static String currentEntryText() {
        return strings[121 + currentEntry * 5];
    }

    /**
     * Passing false to GameCanvas keeps the keyPressed and keyReleased callbacks, which fill the
     * input queue.
     */
    public GameScreen() {
        super(false);
    }

    /**
     * Sets the static links used everywhere and creates gameThread without starting it.
     */
    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    // releases the current sampled sound when it has played to its end
    private static final class PlayerEventListener implements PlayerListener {
        /**
         * Checking that the event comes from the current player stops a late end of media from an
         * older player from stopping a newer sound.
         */
        public void playerUpdate(Player player, String event, Object eventData) {
            if (END_OF_MEDIA.equals(event) && player == mediaPlayer) {
                stopSound();
            }
        }
    }
}
