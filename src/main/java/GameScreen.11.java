import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] paletteColors;
    private static int paletteSize;
    private static int transparentIndex;
    private static boolean hasTransparency;
    private static byte[] trnsChunkType = "tRNS".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[137800];
    private static int inflateLength;
    private static int inflatePos;
    private static byte[] outputBuffer = new byte[137800];
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static int imageCount;
    private static byte[][] resourceData;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int gameTime;
    private static int frameTime;
    private static int displayWidth;
    private static int displayHeight;
    private static int frameCounter;
    private static int[] configValues;
    private static boolean paused;
    private static int pressStartX;
    private static int pointerX;
    private static int pointerY;
    private static int pressStartY;
    private static String[] texts = new String[2646];
    private static int textCount;
    private static int loadProgress = 0;
    private static boolean loadFinished = false;
    private static ByteArrayOutputStream recordStream;
    private static boolean inGame;
    private static boolean alternateTracks;
    private static boolean needsRepaint;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int keyState;
    private static int[] heldKeys = new int[6];
    private static int[] releasedKeys = new int[6];
    private static int[] keyBindings = new int[9];
    private static int scrollY;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int selectedItem;
    private static int itemCount;
    private static int firstVisible;
    private static int lastVisible;
    private static int cursorY;
    private static int animFrame;
    private static int animTimer;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int[] scoreTable;
    private static String levelText;
    private static boolean dragged;
    private static boolean hintVisible;
    private static int selectedRow;
    private static int scrollRow;
    private static int[] moveHistory;
    private static boolean answered;
    private static int livesAtStart;
    private static boolean bonusAwarded;
    private static boolean noLivesLeft;
    private static boolean resultShown;
    private static int resultCode;
    private static int layoutMode;
    private static int pieceCount;
    private static int levelIndex;
    private static int lives;
    private static boolean refreshList;
    private static Piece[] pieces;
    private static boolean suspended;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    private static int state;
    private static int nextState;
    private static int stateStartTime;
    private static int cycleIndex;
    private static int[] cycleGroups;
    private static int currentTrack;
    private static int trackEndTime;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int currentEntry;
    private static int[] entryOrder;
    private static int orderIndex;
    private static int[] loadedResourceGroups;
    private static int entryImage;
    private static int[] loadedImageGroups;
    private static byte[] entryImageData;
    private static int randomSeed;
    private static int orderSeed;

    private static void handleInput(int keys) {
        if (isKeyHit(keys, 57) && isPopupShown()) {
            closePopup();
            currentTrack = -1;
            restartMusic();
            return;
        }
        switch (state) {
            case 5:
                if (isKeyHit(keys, 57)) {
                    handleTitleAction();
                }
                break;
            case 6:
                if (hintVisible) {
                    // pressing while the hint is shown shortens its display time
                    if (isKeyHit(keys, 57)) {
                        if (frameTime - stateStartTime < 3000) {
                            stateStartTime = frameTime - 3000;
                            break;
                        }
                        stateStartTime = frameTime - 8000;
                    }
                    break;
                }
                if (isKeyHit(keys, 57) && !dragged && !isScrollBarTouched() && !isButtonTouched()) {
                    nextState = 7;
                }
                dragged = false;
                break;
            case 7:
                if (!isScrollBarTouched() && !isButtonTouched()) {
                    if (isKeyHit(keys, 57)) {
                        if (pointerY > 229 && pointerX < 32) {
                            if (selectedRow >= 0) {
                                selectRow(selectedRow);
                            }
                        } else {
                            if (pointerX < 22 || pointerX > 218) {
                                nextState = 6;
                                hintVisible = true;
                                break;
                            }
                            int row;
                            if (!dragged && (row = rowAt(pointerY)) == selectedRow && row != -1) {
                                selectRow(selectedRow);
                            }
                        }
                    }
                    dragged = false;
                }
                break;
            case 8:
                if (isKeyHit(keys, 57) && !isPopupShown() && !isScrollBarTouched() && !isButtonTouched()) {
                    handleResultAction();
                }
                break;
            case 9:
                if (isKeyHit(keys, 57) && !dragged && !isScrollBarTouched() && !isButtonTouched()) {
                    showMenu(4);
                }
                break;
            case 10:
                if (isKeyHit(keys, 57)) {
                    handleLevelCompleteAction();
                }
                break;
            default:
                break;
        }
        if (nextState >= 0) {
            pumpEvents();
        }
    }

    private static boolean updateState() {
        if (suspended) {
            return false;
        }
        if (currentTrack < 0 || gameTime > trackEndTime) {
            nextMusicTrack();
        }
        if (nextState >= 0) {
            // leave the current state
            switch (state) {
                case 6:
                    setHighlight(0, true);
                    break;
                case 7:
                    setHighlight(0, true);
                    break;
                case 9:
                    moveHistory = null;
                    for (int i = 0; i < pieceCount; i++) {
                        pieces[i].position = pieces[i].startPosition;
                    }
                    break;
                default:
                    break;
            }
            // enter the next state
            switch (nextState) {
                case 5:
                    enterTitle();
                    break;
                case 6:
                    {
                        boolean showHint = false;
                        if (currentEntry >= 438 && !hintVisible) {
                            showHint = true;
                        }
                        hintVisible = showHint;
                        if (showHint) {
                            showMessage(3, texts[114], 22, (layoutMode == 3 ? 76 : 70) + 6, 196, 144 - fontHeight(7) - 2 - 12, 15, 0, 0, true);
                            setHighlight(-1, true);
                        } else {
                            resetBoard();
                        }
                        stateStartTime = frameTime;
                        break;
                    }
                case 7:
                    rebuildList();
                    selectedRow = 0;
                    scrollRow = 0;
                    refreshList = false;
                    initList();
                    break;
                case 8:
                    {
                        answered = false;
                        livesAtStart = lives;
                        bonusAwarded = false;
                        boolean outOfLives = false;
                        if (lives <= 0) {
                            outOfLives = true;
                        }
                        noLivesLeft = outOfLives;
                        resultShown = false;
                        resultCode = computeResult();
                        break;
                    }
                case 9:
                    enterPuzzle();
                    break;
                case 10:
                    levelText = formatText(texts[116], new StringBuffer().append(levelIndex + 1).toString(), 1);
                    break;
                default:
                    break;
            }
            stateStartTime = gameTime;
            state = nextState;
            nextState = -1;
            pumpEvents();
        }
        switch (state) {
            case 6:
                {
                    if (hintVisible) {
                        if (frameTime - stateStartTime >= 8000) {
                            hintVisible = false;
                            resetBoard();
                            playSound(15, 128, 1);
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
                    updateScroll();
                    if (scrollEnded()) {
                        nextState = 7;
                    }
                    break;
                }
            case 7:
                {
                    if (refreshList) {
                        rebuildList();
                        refreshListView();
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
                    updateScroll();
                    if (scrollEnded()) {
                        selectRow(-1);
                    }
                    break;
                }
            case 9:
                updatePuzzle();
                break;
            default:
                break;
        }
        needsRepaint = true;
        return true;
    }

    private static void advanceCycle() {
        if (cycleIndex >= 0) {
            switch (cycleGroups[cycleIndex]) {
                case 0:
                    releaseImageGroup(3);
                    break;
                case 2:
                    releaseImageGroup(4);
                    break;
                case 3:
                    releaseImageGroup(5);
                    break;
                case 4:
                    releaseImageGroup(6);
                    break;
                default:
                    break;
            }
            cycleIndex = (cycleIndex + 1) % 5;
        } else {
            cycleIndex = 0;
        }
        switch (cycleGroups[cycleIndex]) {
            case 0:
                loadImageGroup(3);
                break;
            case 2:
                loadImageGroup(4);
                break;
            case 3:
                loadImageGroup(5);
                break;
            case 4:
                loadImageGroup(6);
                break;
            default:
                break;
        }
    }

    private static void drawIcon(int index, int x, int y, boolean highlighted) {
        x += 4;
        y += 3;
        drawImage(64, x, y, 20, 0);
        drawImage((highlighted ? 7 : 21) + index, x, y, 20, 0);
        x -= 4;
        y -= 3;
        drawImage(highlighted ? 65 : 63, x, y, 20, 0);
    }

    private static void drawTitleBanner(String text, int x, int y) {
        int textWidth = stringWidth(5, text);
        int left = 120 - (textWidth + 62) / 2;
        y -= 29;
        drawImage(1192, left, y, 20, 0);
        left += 31;
        int textX = left;
        saveClip();
        setClip(left, 0, textWidth, 260);
        for (int offset = 0; offset < textWidth; offset += 32) {
            drawImage(1191, left + offset, y, 20, 0);
        }
        restoreClip();
        drawImage(1193, left + textWidth, y, 20, 0);
        drawString(5, text, textX, y + 16, 20);
    }

    private static int bounceOffset() {
        int phase;
        switch (phase = gameTime / 100 % 8) {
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
                return phase;
        }
    }

    private static void drawArrowTitle(String text, int y, boolean flag) {
        stringWidth(5, text);
        leftArrowX = 32;
        leftArrowY = y + 3;
        rightArrowX = 196;
        rightArrowY = y + 3;
        int offset = bounceOffset();
        drawImage(3, leftArrowX + offset, leftArrowY, 20, 0);
        drawImage(4, rightArrowX - offset, rightArrowY, 20, 0);
        drawString(7, text, 120, y, 17);
    }

    private static void fillBackground(int x, int y, int width, int height) {
        saveClip();
        clipRect(x, y, width, height);
        for (int row = 0; row < height; row += 32) {
            for (int col = 0; col < width; col += 32) {
                drawImage(66, x + col, y + row, 20, 0);
            }
        }
        restoreClip();
    }

    private static void drawPanel(int x, int y, int width, int height) {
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
            drawImage(74, x + offset, y, 20, 0);
            drawImage(69, x + offset, y + height, 36, 0);
        }
        restoreClip();
        clipRect(0, y + 6, 240, height - 12);
        for (int offset = 0; offset < height; offset += 6) {
            drawImage(72, x, y + offset, 20, 0);
            drawImage(73, x + width, y + offset, 24, 0);
        }
        restoreClip();
        drawImage(75, x, y, 20, 0);
        drawImage(76, x + width, y, 24, 0);
        drawImage(70, x, y + height, 36, 0);
        drawImage(71, x + width, y + height, 40, 0);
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
            drawImage(82, x + offset, y, 20, 0);
            drawImage(77, x + offset, y + height, 36, 0);
        }
        restoreClip();
        clipRect(0, y + 6, 240, height - 12);
        for (int offset = 0; offset < height; offset += 6) {
            drawImage(80, x, y + offset, 20, 0);
            drawImage(81, x + width, y + offset, 24, 0);
        }
        restoreClip();
        drawImage(83, x, y, 20, 0);
        drawImage(84, x + width, y, 24, 0);
        drawImage(78, x, y + height, 36, 0);
        drawImage(79, x + width, y + height, 40, 0);
    }

    private static int keyFlagsFor(int code) {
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

    private static void startMusic(int track) {
        if (currentTrack >= 0) {
            stopSound(currentTrack);
        }
        currentTrack = track;
        trackEndTime = gameTime + configValues[track + 74];
        playSound(track, 128, 1);
    }

    private static void nextMusicTrack() {
        if (currentTrack >= 0) {
            stopSound(currentTrack);
        }
        if (!inGame) {
            if (currentTrack == -1) {
                currentTrack = 4;
                trackEndTime = gameTime + 5000;
                return;
            }
            currentTrack = 4;
        } else if (alternateTracks || !inGame) {
            if (currentTrack == 5) {
                currentTrack = 6;
            } else {
                currentTrack = 5;
            }
        }
        if (currentTrack >= 0) {
            trackEndTime = gameTime + configValues[74 + currentTrack];
            playSound(currentTrack, 128, 1);
        }
    }

    private static void saveClip() {
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
    }

    private static void restoreClip() {
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // Sets the clip to the intersection of the given rectangle with the saved clip.
    private static void clipRect(int x, int y, int width, int height) {
        int left = savedClipX >= x ? savedClipX : x;
        int top = savedClipY >= y ? savedClipY : y;
        int right = savedClipX + savedClipWidth <= x + width ? savedClipX + savedClipWidth : x + width;
        int bottom = savedClipY + savedClipHeight <= y + height ? savedClipY + savedClipHeight : y + height;
        saveClip();
        setClip(left, top, right - left, bottom - top);
    }

    // One step of the shift-register random generator.
    private static int nextRandom() {
        return randomSeed = randomSeed >> 1 ^ -(randomSeed & 1) & 0x20000029 & 0x3fffffff;
    }

    // Shuffles the entry order with the seeded generator.
    private static void shuffleOrder() {
        for (int i = 0; i < entryOrder.length; i++) {
            entryOrder[i] = i;
        }
        orderSeed = randomSeed;
        int length = entryOrder.length;
        while (length > 0) {
            int pick = nextRandom() % length;
            if (--length != pick) {
                int swap = entryOrder[pick];
                entryOrder[pick] = entryOrder[length];
                entryOrder[length] = swap;
            }
        }
    }

    private static void startEntries() {
        shuffleOrder();
        orderIndex = entryOrder.length;
        nextEntry();
    }

    private static void nextEntry() {
        do {
            pumpEvents();
            if (--orderIndex < 0) {
                shuffleOrder();
                orderIndex = entryOrder.length - 1;
            }
            int group = (currentEntry = entryOrder[orderIndex]) / 10;
            int index = 0;
            while (true) {
                if (index >= loadedResourceGroups.length) {
                    // group not loaded: drop the oldest one and load it
                    if (loadedResourceGroups[0] >= 0) {
                        unloadResourceGroup(4 + loadedResourceGroups[0]);
                    }
                    for (int i = 1; i < loadedResourceGroups.length; i++) {
                        loadedResourceGroups[i - 1] = loadedResourceGroups[i];
                    }
                    loadResourceGroup(group + 4);
                    loadedResourceGroups[loadedResourceGroups.length - 1] = group;
                    break;
                }
                if (loadedResourceGroups[index] == group) {
                    break;
                }
                index++;
            }
            // entries from 438 on may carry an image
            int imageIndex = currentEntry;
            imageIndex -= 438;
            if ((entryImage = imageIndex >= 0 && imageIndex < entryImageData.length ? entryImageData[imageIndex] & 0xff : -1) >= 0) {
                int imageGroup = entryImage / 4;
                int slot = 0;
                while (true) {
                    if (slot >= loadedImageGroups.length) {
                        if (loadedImageGroups[0] >= 0) {
                            releaseImageGroup(7 + loadedImageGroups[0]);
                        }
                        for (int i = 1; i < loadedImageGroups.length; i++) {
                            loadedImageGroups[i - 1] = loadedImageGroups[i];
                        }
                        loadImageGroup(imageGroup + 7);
                        loadedImageGroups[loadedImageGroups.length - 1] = imageGroup;
                        break;
                    }
                    if (loadedImageGroups[slot] == imageGroup) {
                        break;
                    }
                    slot++;
                }
            }
            pumpEvents();
        } while (currentEntryText().length() == 0);
    }

    private static String currentEntryText() {
        return texts[121 + currentEntry * 5];
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        thread = new Thread(this);
    }
}
