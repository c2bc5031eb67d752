import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] crcTable;
    private static int crc;
    // write position and final length of the PNG built in buf
    private static int cbufPos;
    private static int zlen;
    private static boolean rgba30;
    private static byte[] IHDR = "IHDR".getBytes();
    private static byte[] PLTE = "PLTE".getBytes();
    private static byte[] tRNS = "tRNS".getBytes();
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    // one palette of RGB565 colours per entry
    private static short[][] mapLayers;
    private static boolean mapLoaded = false;
    // data of the chunk being written
    private static byte[] zbuf = new byte[4096];
    private static byte[] buf = new byte[137800];
    private static int paletteIndex;
    private static boolean mirrorH;
    private static int bufWidth;
    private static int bufHeight;
    private static byte[] cbuf = new byte[137800];
    private static int idatLength;
    private static Image images[] = new Image[1237];
    private static int imagesInd[] = new int[1237];
    private static int idatPos;
    private static int playTimeCount = 0;
    private static int playLoopCount = 0;
    private static int currentSoundIndex = 0;
    private static int soundLoops = 1;
    private static boolean[] activeFlags;
    private static int soundControl;
    private static byte[][] levelData;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player mediaPlayer;
    private static boolean soundSuspended = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pendingKeyCode = -1;
    private static int lastKeyCode = -1;
    private static Graphics screenGraphics = null;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int viewX;
    private static int viewY;
    private static int frameCount;
    private static int playTime;
    private static int keyState;
    private static int keyReleased;
    private static boolean repaintPending;
    private static int tickDelay;
    private static boolean paused;
    private static int gameMode;
    private static int nextMode;
    private static int modeTimer;
    private static int menuIndex;
    private static int menuCount;
    private static int[] clipRect = new int[4];
    private static byte[] flags2;
    private static byte[] extraData;
    private static short[] shortTable;
    private static int[] levelData2;
    private static boolean loadPending;
    private static boolean loadDone;
    private static boolean showLoading;
    private static int loadProgress;
    private static int loadTotal;
    private static int loadStep;
    private static int resourceOffset;
    private static int resourceSize;
    private static boolean streamOpen;
    private static DataInputStream dataStream;
    private static String[] texts = new String[2646];
    private static boolean textsLoaded = false;
    private static boolean languageChosen;
    private static int languageIndex;
    private static int[] counters = new int[20];
    private static boolean[] eventFlags = new boolean[75];
    private static boolean[] switchFlags = new boolean[20];
    private static int eventCount = 0;
    private static boolean fullRedraw;
    private static Graphics graphics2;
    private static boolean saveLoaded = false;
    private static boolean saveDirty;
    private static ByteArrayOutputStream saveByteOut;
    private static DataOutputStream saveOut;
    private static ByteArrayInputStream saveByteIn;
    private static DataInputStream saveIn;
    private static boolean hidden;
    private static boolean resumed;
    private static boolean exitRequested;
    public static boolean running;
    private static boolean threadStarted;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int sleepTime;
    private static Object lock = new Object();
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static boolean keySoft;
    private static int messageTimer;
    private static String message;
    private static int[] slotValues = new int[6];
    private static int[] slotLimits = new int[6];
    private static int[] gridCells = new int[9];
    private static int scoreValue;
    private static int bestScore;
    private static int lives;
    private static int bonus;
    private static int levelNumber;
    private static int stageNumber;
    private static int stageTimer;
    private static int worldWidth;
    private static int worldHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static boolean scrolling;
    private static int targetX;
    private static int targetY;
    private static int shakeX;
    private static int shakeY;
    private static boolean shaking;
    private static Actor[] actors;
    private static int actorCount;
    private static int activeActor;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static int playerFrame;
    private static int playerSpeed;
    private static int playerState;
    private static boolean playerVisible;
    private static int jumpHeight;
    private static int jumpTimer;
    private static int fallSpeed;
    private static int hitTimer;
    private static int invincibleTimer;
    private static Effect[] effects;
    private static int[] effectSlots;
    private static boolean effectsActive;
    private static int effectCount;
    private static int effectIndex;
    private static boolean dialogOpen;
    private static int dialogLine;
    private static boolean dialogWaiting;
    private static boolean dialogScrolling;
    private static boolean dialogFinished;
    private static boolean choiceOpen;
    private static boolean choiceConfirmed;
    private static boolean choiceCancelled;
    private static int choiceIndex;
    private static int choiceCount;
    private static boolean fadeActive;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeColor;
    private static boolean flashActive;
    private static int flashTimer;
    private static int flashColor;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int cursorX;
    private static int cursorY;
    private static boolean cursorVisible;
    private static boolean cursorBlink;
    private static int listTop;
    private static int listSelection;
    private static int listSize;
    private static int listVisible;
    private static int listScroll;
    private static int[] listValues;
    private static String[] listLabels;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textLines;
    private static int textLineTop;
    private static int textSpeed;
    private static int textCharCount;
    private static int textColor;
    private static int textShadow;
    private static boolean textWrapped;
    private static boolean textComplete;
    private static int arrowTimer;
    private static int arrowFrame;
    private static int arrowOffset;
    private static boolean arrowVisible;
    private static String currentText;
    private static short[] tileMap = new short[2400];
    private static short[] collisionMap = new short[400];
    private static short[] objectList = new short[80];
    private static short[] overlayMap = new short[400];
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int firstColumn;
    private static int firstRow;
    private static int columnCount;
    private static int rowCount;
    private static int tileSetIndex;
    private static int objectCount;
    private static int backgroundColor;
    private static int backgroundImage;
    private static int backgroundOffset;
    private static String mapName;
    private static boolean mapChanged;
    private static int timerSeconds;
    private static int timerFrames;
    private static int timeLimit;
    private static int itemCount;
    private static int itemMax;
    private static int coinCount;
    private static int coinTotal;
    private static int keyCount;
    private static int gemCount;
    private static boolean timerRunning;
    private static boolean demoMode = false;
    private static Command command;
    private static Random random;
    private static String statusText;
    private static boolean statusVisible;
    private static boolean soundEnabled;
    private static boolean vibraEnabled;
    private static boolean musicEnabled;
    private static boolean optionsChanged;
    private static int volume;
    private static int difficulty;
    private static int controlScheme;
    private static int brightness;
    private static int[] highScores;
    private static String playerName;
    private static int nameCursor;
    private static boolean nameEditing;
    private static boolean gameOver;
    private static boolean gameWon;
    private static int resultTimer;
    private static boolean continueAllowed;
    private static boolean retrying;
    private static boolean levelCleared;
    private static int unlockedLevels;
    private static int[] levelStars;
    private static String[] levelNames;
    private static int mapCursorX;
    private static int mapCursorY;
    private static int mapScrollX;
    private static int mapScrollY;
    private static int mapSelection;
    private static int mapLevelCount;
    private static boolean mapMoving;
    private static boolean mapLocked;
    private static String hintText;
    private static String[] hintLines;
    private static int hintIndex;
    private static int hintTimer;
    private static boolean[] achievementsUnlocked;
    private static boolean[] achievementsShown;
    private static int achievementIndex;
    private static int achievementTimer;
    private static boolean tutorialActive;
    private static boolean tutorialDone;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int animFrame;
    private static int animTimer;
    private static int animSpeed;
    private static int animStart;
    private static int animEnd;
    private static int animLoop;
    private static boolean animPlaying;
    private static Record[] records;
    private static boolean recordsLoaded;
    private static int recordCount;
    private static int recordIndex;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static boolean bossActive;
    private static int enemyCount;
    private static int[] enemyTypes;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int spawnDelay;
    private static int waveNumber;
    private static int waveSize;
    private static int waveTimer;
    private static int comboCount;
    private static int comboTimer;
    private static int multiplier;
    private static int[] bulletX;
    private static int bulletCount;
    private static int[] bulletY;
    private static int particleCount;
    private static int[] particleData;
    private static byte[] scratchBytes;
    private static int loadedChunk;
    private static int chunkOffset;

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
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void writeInt(int offset, int val) {
        zbuf[offset] = (byte) (val >> 24);
        zbuf[offset + 1] = (byte) (val >>> 16);
        zbuf[offset + 2] = (byte) (val >>> 8);
        zbuf[offset + 3] = (byte) val;
    }

    private static void appendBytes(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            buf[cbufPos++] = data[i];
        }
    }

    private static void appendInt(int val) {
        buf[cbufPos++] = (byte) (val >> 24);
        buf[cbufPos++] = (byte) (val >>> 16);
        buf[cbufPos++] = (byte) (val >>> 8);
        buf[cbufPos++] = (byte) val;
    }

    private static void writeChunk(byte[] type, int len) {
        crc = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(zbuf, len);
        updateCrc(type, 4);
        updateCrc(zbuf, len);
        appendInt(~crc);
    }

    private static int compressPNG(int src) {
        cbufPos = 0;

        // PNG signature
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);

        // Width and height swap when the pixels were transposed
        int w0 = mirrorH ? bufHeight : bufWidth;
        int h0 = mirrorH ? bufWidth : bufHeight;
        int body0 = paletteIndex;

        writeInt(0, w0);
        writeInt(4, h0);
        zbuf[8] = 8; // bit depth
        rgba30 = (body0 == 255);
        zbuf[9] = (byte) (rgba30 ? 6 : 3); // color type
        zbuf[10] = 0; // compression
        zbuf[11] = 0; // filter
        zbuf[12] = 0; // interlace
        writeChunk(IHDR, 13);

        if (body0 != 255) {
            for (int i = 1; i < mapLayers[body0].length; ++i) {
                short rgb565 = mapLayers[body0][i];
                int r = rgb565 >> 11 & 31;
                zbuf[i * 3] = (byte) ((r << 3) + (r >> 2));
                int g = rgb565 >> 5 & 63;
                zbuf[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = rgb565 & 31;
                zbuf[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(PLTE, mapLayers[body0].length * 3 + 3);
            writeChunk(tRNS, 1);
        }
        idatPos = src - idatLength;

        // zlib header
        zbuf[0] = 0x78;
        zbuf[1] = (byte) 0xDA;
        writeChunk(IDAT, 2);

        // Adler-32 sums over stored (uncompressed) deflate blocks
        int s1 = 1;
        int s2 = 0;
        // one filter byte in front of each row
        int w1 = (w0 + 1) * h0;
        int written = 0;

        do {
            int blen = w1;
            if (body0 == 255 && blen > 1015) {
                blen = 1015;
            } else if (blen > 4087) {
                blen = 4087;
            }

            w1 -= blen;

            if (body0 == 255) {
                int cindex = 0;
                for (int i = 0; i < blen; ++i) {
                    int tail = 0;
                    if (written % (w0 + 1) != 0) {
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
                        zbuf[cindex + 5] = (byte) g;
                        s1 = (s1 + g) % 65521;
                        s2 = (s2 + s1) % 65521;
                        cindex++;
                        zbuf[cindex + 5] = (byte) b;
                        s1 = (s1 + b) % 65521;
                        s2 = (s2 + s1) % 65521;
                        cindex++;
                        zbuf[cindex + 5] = (byte) a;
                        s1 = (s1 + a) % 65521;
                        s2 = (s2 + s1) % 65521;
                        cindex++;
                        tail = r;
                    }
                    written++;
                    zbuf[cindex + 5] = (byte) tail;
                    if (tail < 0) {
                        tail += 256;
                    }
                    s1 = (s1 + tail) % 65521;
                    s2 = (s2 + s1) % 65521;
                    cindex++;
                }
                blen = cindex;
            } else {
                for (int cindex = 0; cindex < blen; ++cindex) {
                    int x = 0;
                    if (written % (w0 + 1) != 0) {
                        x = buf[src++];
                    }
                    written++;
                    // store
                    zbuf[cindex + 5] = (byte) x;
                    // promote to unsigned
                    if (x < 0) {
                        x += 256;
                    }
                    // checksum
                    s1 = (s1 + x) % 65521;
                    s2 = (s2 + s1) % 65521;
                }
            }

            if (w1 == 0) {
                zbuf[0] = 1;
            } else {
                zbuf[0] = 0;
            }
            int cmf2 = blen;
            zbuf[1] = (byte) cmf2;
            zbuf[2] = (byte) (cmf2 >>> 8);
            int cmf1 = '\uffff' - cmf2;
            zbuf[3] = (byte) cmf1;
            zbuf[4] = (byte) (cmf1 >>> 8);

            writeChunk(IDAT, blen + 5);
        } while (w1 > 0);

        writeInt(0, (s2 << 16) + s1);
        writeChunk(IDAT, 4);

        writeChunk(IEND, 0);
        zlen = cbufPos;
        return src;
    }

    private static Image createImage(byte[] v, int off, int len) {
        Image var;
        return var = Image.createImage(v, 0, len);
    }

    private static void flipBuffer(boolean horizontal, boolean vertical) {
        mirrorH = false;

        int stepX = 1;
        int stepY = 0;

        int dstIndex = idatLength + idatPos;
        int srcIndex = idatPos;

        if (horizontal) {
            stepX = -1;

            dstIndex += rgba30 ? bufWidth - 1 << 2 : bufWidth - 1;

            if (!vertical) {
                stepY = bufWidth << 1;
            }
        }
        if (vertical) {
            dstIndex += rgba30 ? bufWidth * (bufHeight - 1) << 2 : bufWidth * (bufHeight - 1);

            if (!horizontal) {
                stepY = -bufWidth << 1;
            }
        }

        final int padding = rgba30 ? stepY << 2 : stepY;

        for (int y = 0; y < bufHeight; y++) {
            for (int x = 0; x < bufWidth; x++) {
                buf[dstIndex] = cbuf[srcIndex];

                if (rgba30) {
                    buf[dstIndex + 1] = cbuf[srcIndex + 1];
                    buf[dstIndex + 2] = cbuf[srcIndex + 2];
                    buf[dstIndex + 3] = cbuf[srcIndex + 3];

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

    private static void rotateBuffer(boolean clockwise, boolean diagonal) {
        mirrorH = true;

        int stepX = bufHeight;

        int stepY = -bufWidth * bufHeight + 1;

        int dstIndex = idatLength + idatPos;
        int srcIndex = idatPos;

        if (clockwise && diagonal) {
            stepX = -bufHeight;

            stepY = bufHeight * bufWidth - 1;

            dstIndex += rgba30 ? bufWidth * bufHeight - 1 << 2 : bufWidth * bufHeight - 1;
        } else if (clockwise) {
            stepY = -bufHeight * bufWidth - 1;

            dstIndex += rgba30 ? bufHeight - 1 << 2 : bufHeight - 1;
        } else if (diagonal) {
            stepY = bufHeight * bufWidth + 1;

            stepX = -bufHeight;

            dstIndex += rgba30 ? bufHeight * (bufWidth - 1) << 2 : bufHeight * (bufWidth - 1);
        }
        final int padding = rgba30 ? stepY << 2 : stepY;

        for (int y = 0; y < bufHeight; y++) {
            for (int x = 0; x < bufWidth; x++) {
                buf[dstIndex] = cbuf[srcIndex];

                if (rgba30) {
                    buf[dstIndex + 1] = cbuf[srcIndex + 1];
                    buf[dstIndex + 2] = cbuf[srcIndex + 2];
                    buf[dstIndex + 3] = cbuf[srcIndex + 3];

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

    private static int findImageIndex(int idx, int transform) {
        int imagesInds = shortTable[idx + 1424];
        if (transform != 0) {
            int val;

            do {
                // 15 marks the end of an image's transformed variants
                if ((val = imagesInd[imagesInds]) == 15) {
                    return imagesInds;
                }
                imagesInds++;
            } while (val != transform);
            return imagesInds;
        }
        return imagesInds;
    }

    private static int getImageHeight(int idx) {
        int ind = findImageIndex(idx, 0);
        return images[ind].getHeight();
    }

    private static int getImageWidth(int idx) {
        int ind = findImageIndex(idx, 0);
        return images[ind].getWidth();
    }

    private static void loadImages(int idx) {
        int pos = shortTable[idx + 1410];
        if (!mapLoaded) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }
                mapLayers = new short[count][];
                for (int layer = 0; layer < count; ++layer) {
                    int size;
                    if ((size = dataStream.readByte()) < 0) {
                        size += 256;
                    }
                    mapLayers[layer] = new short[size];
                    for (int i = 1; i < size; ++i) {
                        mapLayers[layer][i] = dataStream.readShort();
                    }
                }
                mapLoaded = true;
            } catch (Exception e) {
            }
        }
        if (images[pos] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(idx).toString(), 0L);
            for (; pos < shortTable[1410 + (idx + 1)]; pos = decodeImage(pos)) {
                tickAndRefresh(2, pos);
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    private static void unloadImages(int idx) {
        for (int i = shortTable[idx + 1410]; i < shortTable[1410 + (idx + 1)]; i++) {
            images[i] = null;
        }
    }

    private static int decodeImage(int idx) {
        try {
            bufWidth = dataStream.readUnsignedShort();
            bufHeight = dataStream.readUnsignedShort();

            int w1 = (paletteIndex = dataStream.readUnsignedByte()) == 255 ? bufWidth << 2 : bufWidth;

            int size = w1 * bufHeight;

            // raw pixels go to the end of buf, the PNG is built from its start
            int start;
            readFully(start = 137800 - size - 1, size, buf);
            mirrorH = false;
            idatLength = start;
            for (int i = 0; i < size; ++i) {
                cbuf[i] = buf[i + start];
            }
            compressPNG(start);

            images[idx] = createImage(buf, 0, zlen);
            int count;
            if ((count = dataStream.readByte() & 15) > 0) {
                int flipTransform[] = new int[count];
                for (int i = 0; i < count; ++i) {
                    flipTransform[i] = dataStream.readByte();
                }
                for (int t = 0; t < count; ++t) {
                    int transform = flipTransform[t];
                    for (int i = 0; i < idatPos; ++i) {
                        buf[i + idatLength] = cbuf[i];
                    }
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
                    compressPNG(idatLength);
                    images[idx + 1] = createImage(buf, 0, zlen);
                    imagesInd[idx] = flipTransform[t];
                    idx++;
                }
                imagesInd[idx] = 15;
            }
        } catch (Exception e) {
        }
        return idx + 1;
    }

    private static void drawSprite(int idx, int x, int y, int anchor, int transform) {
        int width = getImageWidth(idx);
        int height = getImageHeight(idx);

        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        x -= getAlignOffsetX(anchor, width);
        y -= getAlignOffsetY(anchor, height);
        int imageIndex = findImageIndex(idx, transform);
        graphics2.drawImage(images[imageIndex], x, y, 0);
    }

    private static void playSound(int soundIndex, String mimeType, int loopCount) {
        stopSound();
        try {
            mediaPlayer = Manager.createPlayer(new ByteArrayInputStream(levelData[soundIndex]), mimeType);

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

    private static void playSoundEffect(int index, int volume, int duration) {
        byte mediaType = extraData[index + 3875];
        if (flags2[0] != 0 && mediaType != 0) {
            if (128 < playLoopCount && (soundLoops <= 0 || playTime < playTimeCount + soundLoops * currentSoundIndex)) {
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
                        mediaPlayer = Manager.createPlayer("device://tone");

                        mediaPlayer.realize();
                        ToneControl toneControl;
                        (toneControl = (ToneControl) mediaPlayer.getControl("ToneControl")).setSequence(levelData[soundIndex]);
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

            soundControl = index;
            playTimeCount = playTime;
            playLoopCount = 128;
            currentSoundIndex = levelData2[index + 74];
            soundLoops = 1;
        }
    }

    private static void stopTrack(int sound) {
        if (sound == soundControl) {
            stopSound();
        }
    }

}
