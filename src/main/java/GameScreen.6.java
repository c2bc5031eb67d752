import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    private static short[][] paletteTables;
    private static byte[] imageData = new byte[137800];
    private static int imageDataLength;
    private static int workLength;
    private static byte[] workBuffer = new byte[137800];
    private static int workOffset;
    private static Image[] images = new Image[1237];
    private static int imageCount;
    private static int currentScreen = 0;
    private static int previousScreen = 0;
    private static int screenTimer = 0;
    private static int soundLevel = 1;
    private static int menuIndex;
    private static byte[][] resourceData;
    private static boolean resourcesLoaded = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pendingScreen = -1;
    private static Graphics offscreenGraphics = null;
    private static int frameCount;
    private static int currentTick;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static byte[] flags2;
    private static byte[] progressData;
    private static short[] textOffsets;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerMoved;
    private static String[] strings = new String[2646];
    private static boolean paused = false;
    private static boolean[] keyStates = new boolean[20];
    private static boolean gameOver2;
    private static int languageIndex;
    private static boolean finished;
    private static int sceneStep;
    private static int scrollX;
    private static int mapX;
    private static int difficulty;
    private static int goalCount;
    private static int pendingAction;
    private static boolean isDirty;
    private static int focusX;
    private static int focusY;
    private static int focusOffsetX;
    private static int focusOffsetY;
    private static int actorCount;
    private static Sprite[] actors;
    private static int[] actorSlots;
    private static boolean hasSelection;
    private static int hoverIndex;
    private static int activeSlot;
    private static boolean actorAlive;
    private static int dragStartIndex;
    private static boolean autoScroll;
    private static boolean useFlatLayout;
    private static boolean actorsActive;
    private static boolean busy;
    private static boolean allowDeselect;
    private static int pressX;
    private static int pressY;
    private static boolean pointerDown;
    private static int prevX;
    private static int prevY;
    private static int dragIndex;
    private static int animFrame2;
    private static int animDelay;
    private static int animTotal;
    private static int panLastY;
    private static int panBaseTime;
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int boundaryB;
    private static boolean dragMoving;
    private static boolean isDragging;
    private static int curtainPosition;
    private static int curtainTarget;
    private static int[] levelScores;
    private static String[] optionLabels;
    private static int slotCount;
    private static int selectedSlot;
    private static boolean isRenaming;
    private static NameSlot[] slots;
    private static boolean hasSaveData;

    // Sprite references may carry offset flags in bits 24..27; mask them off with 0xF0FFFFFF to get the slot.
    private static int chooseCloserSprite(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight, int candidate, int best) {
        if (((dx > 0) && (toX + toWidth <= fromX + fromWidth)) || ((dx < 0) && (toX >= fromX)) || ((dy > 0) && (toY + toHeight <= fromY + fromHeight)) || ((dy < 0) && (toY >= fromY)) || (!actors[(candidate & 0xF0FFFFFF)].visible)) {
            return best;
        }
        if (best == -1) {
            return candidate;
        }
        int selected = activeSlot;
        int selX = adjustX(selected);
        int selY = adjustY(selected);
        int selWidth = actors[(selected & 0xF0FFFFFF)].width;
        int selHeight = actors[(selected & 0xF0FFFFFF)].height;
        int candX = adjustX(candidate);
        int candY = adjustY(candidate);
        int candWidth = actors[(candidate & 0xF0FFFFFF)].width;
        int candHeight = actors[(candidate & 0xF0FFFFFF)].height;
        int bestX = adjustX(best);
        int bestY = adjustY(best);
        int bestWidth = actors[(best & 0xF0FFFFFF)].width;
        int bestHeight = actors[(best & 0xF0FFFFFF)].height;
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

    private static void moveSelectedSprite(int keys) {
        if ((actorAlive) || (actorCount <= 0) || (!finished)) {
            return;
        }
        boolean hadSelection = activeSlot != -1;
        if ((hasSelection) && (activeSlot == -1)) {
            setSelectedIndex(0);
        }
        if (!hasSelection) {
            setPaused(true);
            if (activeSlot == -1) {
                refreshItem(0);
            }
        }
        if (!hadSelection) {
            return;
        }
        if (isKeyPressed(keys, 196616)) {
            updateState(activeSlot, 0, 0);
            return;
        }
        int dx = 0;
        int dy = 0;
        if (isKeyPressed(keys, 131076) && autoScroll) {
            dx--;
        }
        if (isKeyPressed(keys, 131078) && autoScroll) {
            dx++;
        }
        if (isKeyPressed(keys, 131072)) {
            dy--;
        }
        if (isKeyPressed(keys, 131074)) {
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
            fromWidth = actors[activeSlot].width;
            fromHeight = actors[activeSlot].height;
        } else {
            fromX = pointerX;
            fromY = pointerY;
            fromHeight = 1;
            fromWidth = 1;
        }
        // Measure how far fixed sprites lie beyond each edge of the view.
        scrollX = 0;
        mapX = 0;
        difficulty = 0;
        goalCount = 0;
        for (int i = 0; i < actorCount; i++) {
            if ((actors[i].fixed) && (actors[i].visible)) {
                int screenX = getSpriteScreenX(i);
                int screenY = getSpriteScreenY(i);
                int width = actors[i].width;
                if ((screenY + actors[i].height > focusOffsetX) && (screenY < focusOffsetY)) {
                    if ((screenX < viewX) && (screenX > focusX)) {
                        if (screenX - focusX > scrollX) {
                            scrollX = screenX - focusX;
                        }
                    } else if ((screenX > viewX + viewW) && (screenX < focusY) && (focusY - screenX > mapX)) {
                        mapX = focusY - screenX;
                    }
                }
                if ((screenX + width > focusX) && (screenX < focusY)) {
                    if ((screenY < viewY) && (screenY > focusOffsetX)) {
                        if (screenY - focusOffsetX > goalCount) {
                            goalCount = screenY - focusOffsetX;
                        }
                    } else if ((screenY > viewY + boundaryB) && (screenY < focusOffsetY) && (focusOffsetY - screenY > difficulty)) {
                        difficulty = focusOffsetY - screenY;
                    }
                }
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if ((i != activeSlot) && (actors[i].selectable)) {
                int toX = adjustX(i);
                int toY = adjustY(i);
                int toWidth = actors[i].width;
                int toHeight = actors[i].height;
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

    private static void handleSelectionKey(int keys) {
        if (busy) {
            return;
        }
        if (actorAlive) {
            return;
        }
        if (actorCount <= 0) {
            return;
        }
        if (!finished) {
            return;
        }
        boolean hasActive = activeSlot != -1;
        if (!hasActive) {
            return;
        }
        if (isKeyPressed(keys, 196616)) {
            updateState(activeSlot, 0, 1);
            return;
        }
        if (activeSlot == -1) {
            return;
        }
        if (actors[activeSlot].type != 1) {
            return;
        }
        if (isKeyPressed(keys, 131076)) {
            updateState(activeSlot, 1, 1);
        } else if (isKeyPressed(keys, 131078)) {
            updateState(activeSlot, 2, 1);
        }
    }

    private static int interpolate(int from, int to, int step, int steps) {
        if (step < 0) {
            return from;
        }
        if (step > steps) {
            return to;
        }
        // Ease-out progress, in the same units as step.
        int eased = step * (-(step << 8) / steps + 2 * 256) >> 8;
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
        return actors[activeSlot].id;
    }

    private static int indexOfSpriteId(int id) {
        int i = 0;
        while (i < actorCount) {
            if (actors[i].id == id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private static void setFlatMode(boolean flat) {
        autoScroll = (!flat);
        useFlatLayout = flat;
    }

    // The size hints are not used; the sprite always gets 36x48.
    private static void placeSprite(int id, int anchorX, int anchorY, int widthHint, int heightHint) {
        int i = indexOfSpriteId(id);
        if (i == -1) {
            return;
        }
        actors[i].anchorX = anchorX;
        actors[i].anchorY = anchorY;
        actors[i].width = 36;
        actors[i].height = 48;
        computeSpritePosition(actors[i]);
        focusY = (focusX = Integer.MAX_VALUE);
        focusOffsetY = (focusOffsetX = Integer.MAX_VALUE);
        focusY = (focusOffsetY = Integer.MIN_VALUE);
        for (int slot = 0; slot < actorCount; slot++) {
            Sprite sprite = actors[slot];
            int left = getSpriteScreenX(slot);
            int top = getSpriteScreenY(slot);
            int right = left + sprite.width;
            int bottom = top + sprite.height;
            if (left < focusX) {
                focusX = left;
            }
            if (top < focusOffsetX) {
                focusOffsetX = top;
            }
            if (right > focusY) {
                focusY = right;
            }
            if (bottom > focusOffsetY) {
                focusOffsetY = bottom;
            }
        }
    }

    private static void setSpriteEnabled(int id, boolean enabled) {
        int i = indexOfSpriteId(id);
        if (i == -1) {
            return;
        }
        actors[i].visible = enabled;
    }

    private static void computeSpritePosition(Sprite sprite) {
        int anchor = sprite.anchorMode;
        int layout = sprite.layoutFlags;
        int i = 0;
        int j = 0;
        if ((layout & 0x10) == 0) {
            if ((anchor & 0x8) != 0) {
                i = 2;
            }
            if ((anchor & 0x1) != 0) {
                i = 1;
            }
            if ((layout & 0x8) != 0) {
                i = -i;
            }
        } else {
            if ((anchor & 0x4) != 0) {
                i = 1;
            }
            if ((anchor & 0x8) != 0) {
                i = -1;
            }
        }
        if ((layout & 0x20) == 0) {
            if ((anchor & 0x20) != 0) {
                j = 2;
            }
            if ((anchor & 0x2) != 0) {
                j = 1;
            }
            if ((layout & 0x2) != 0) {
                j = -j;
            }
        } else {
            if ((anchor & 0x10) != 0) {
                j = 1;
            }
            if ((anchor & 0x20) != 0) {
                j = -1;
            }
        }
        sprite.x = (sprite.anchorX - (i * sprite.width >> 1));
        sprite.y = (sprite.anchorY - (j * sprite.height >> 1));
    }

    private static void bringToFront(int position) {
        int slot = actorSlots[position];
        int end;
        // end becomes at least position + 1
        for (end = position + 1; end < actorCount; end++) {
        }
        for (int i = position; i < end - 1; i++) {
            actorSlots[i] = actorSlots[(i + 1)];
        }
        actorSlots[(end - 1)] = slot;
    }

    private static void setSpriteName(int id, String name) {
        int i = indexOfSpriteId(id);
        if (i == -1) {
            return;
        }
        actors[i].name = name;
    }

    private static void resetScene() {
        for (int i = 0; i < actorCount; i++) {
            Sprite sprite = actors[i];
            if (sprite.extraValues != null) {
                sprite.extraValues = null;
            }
            sprite.name = null;
            sprite.actionTimes = null;
            actors[i] = null;
        }
        actorCount = 0;
        activeSlot = -1;
        hoverIndex = -1;
        actorsActive = false;
        allowDeselect = true;
        if (actorAlive) {
            for (int i = 0; i < actorCount; i++) {
                setSpriteMode(i, 6, false);
            }
        }
        actorAlive = false;
        finished = false;
        sceneStep = 0;
        setFlatMode(false);
        curtainPosition = 0;
        curtainTarget = 400;
        pointerDown = false;
        isDragging = false;
        setViewport(0, 0, 240, 260);
        panBaseTime = 0;
        panLastY = 0;
        animTotal = 0;
        animDelay = 0;
        animFrame2 = 0;
        dragMoving = false;
        busy = false;
        pendingAction = 0;
        autoScroll = true;
        focusY = (focusX = Integer.MAX_VALUE);
        focusOffsetY = (focusOffsetX = Integer.MAX_VALUE);
        focusY = (focusOffsetY = Integer.MIN_VALUE);
    }

    // originX and originY are not used for placement.
    private static void addSprite(int id, String name, int originX, int originY, int x, int y, int width, int height) {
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
        template.flagB = false;
        template.flagC = false;
        template.anchorX = template.x;
        template.anchorY = template.y;
        template.anchorMode = 20;
        computeSpritePosition(template);
        actors[actorCount] = new Sprite();
        actors[actorCount].actionTimes = new int[12];
        for (int i = 0; i < 12; i++) {
            actors[actorCount].actionTimes[i] = Integer.MIN_VALUE;
        }
        Sprite sprite = actors[actorCount];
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
        sprite.flagB = template.flagB;
        sprite.flagC = template.flagC;
        if (template.extraValues != null) {
            sprite.extraValues = new int[template.extraValues.length];
            for (int i = 0; i < template.extraValues.length; i++) {
                sprite.extraValues[i] = template.extraValues[i];
            }
        } else {
            sprite.extraValues = null;
        }
        actors[actorCount].index = actorCount;
        actors[actorCount].lastAction = -1;
        actors[actorCount].selectable = true;
        actors[actorCount].visible = true;
        actors[actorCount].active = true;
        actors[actorCount].order = 0;
        for (int i = actorCount - 1; i >= 0; i--) {
            actorSlots[(i + 1)] = actorSlots[i];
        }
        actorSlots[0] = actorCount;
        boolean fixed = false;
        actors[actorCount].fixed = fixed;
        if (!fixed) {
            int left = getSpriteScreenX(actorCount);
            int top = getSpriteScreenY(actorCount);
            int right = left + template.width;
            int bottom = top + template.height;
            if (left < focusX) {
                focusX = left;
            }
            if (top < focusOffsetX) {
                focusOffsetX = top;
            }
            if (right > focusY) {
                focusY = right;
            }
            if (bottom > focusOffsetY) {
                focusOffsetY = bottom;
            }
        }
        int added = actorCount;
        actorCount += 1;
        setSpriteMode(added, 6, false);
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
        int span = focusY - focusX;
        int offset = 0;
        if ((ref & 0x4000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x8000000) != 0) {
            offset = span << 2;
        }
        int slot = ref & 0xF0FFFFFF;
        int width = actors[slot].width;
        if ((actors[slot].layoutFlags & 4) != 0) {
            return actors[slot].x + offset;
        }
        if ((actors[slot].layoutFlags & 0x10) != 0) {
            return 120 + actors[slot].x - (width >> 1) + offset;
        }
        return 240 - actors[slot].x + offset;
    }

    // Bits 0x1000000 and 0x2000000 of the reference shift the sprite one scene height up or down.
    private static int getSpriteScreenY(int ref) {
        int span = focusOffsetY - focusOffsetX;
        int offset = 0;
        if ((ref & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((ref & 0x2000000) != 0) {
            offset = span << 2;
        }
        int slot = ref & 0xF0FFFFFF;
        int height = actors[slot].height;
        if ((actors[slot].layoutFlags & 0x1) != 0) {
            return actors[slot].y + offset;
        }
        if ((actors[slot].layoutFlags & 0x20) != 0) {
            return 130 + actors[slot].y - (height >> 1) + offset;
        }
        return 260 - actors[slot].y + offset;
    }

    private static int getSpriteX(int ref) {
        int slot = ref & 0xF0FFFFFF;
        if (!actors[slot].fixed) {
            return getSpriteScreenX(slot) + targetScrollX();
        }
        return getSpriteScreenX(slot);
    }

    private static int getSpriteY(int ref) {
        int slot = ref & 0xF0FFFFFF;
        if (!actors[slot].fixed) {
            return getSpriteScreenY(slot) + targetScrollY();
        }
        return getSpriteScreenY(slot);
    }

    private static int findSpriteAt(int px, int py) {
        for (int i = actorCount - 1; i >= 0; i--) {
            int j = actorSlots[i];
            int k = actors[j].width;
            int m = actors[j].height;
            if ((px >= getSpriteX(j)) && (py >= getSpriteY(j)) && (px < getSpriteX(j) + k) && (py < getSpriteY(j) + m) && (((px >= viewX) && (px < viewX + viewW) && (py >= viewY) && (py < viewY + boundaryB) && (!actors[j].fixed)) || (actors[j].fixed))) {
                return j;
            }
        }
        return -1;
    }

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

    private static void setSelectedIndex(int newActive) {
        if ((newActive == -1) && (!allowDeselect)) {
            return;
        }
        if (activeSlot != newActive) {
            setSpriteMode(activeSlot, 5, false);
            activeSlot = newActive;
            setSpriteMode(newActive, 4, false);
        }
        if (newActive != -1) {
            int i = 0;
            while (i < actorCount) {
                if (actorSlots[i] == newActive) {
                    bringToFront(i);
                    return;
                }
                i++;
            }
        }
    }

    private static void handlePointerPressed() {
        if (pointerDown) {
            return;
        }
        pointerDown = true;
        if (busy) {
            return;
        }
        setPaused(false);
        pressX = (prevX = pointerX);
        pressY = (prevY = pointerY);
        int i = findSpriteAt(pressX, pressY);
        if ((i != -1) && (!actors[i].selectable)) {
            return;
        }
        setSelectedIndex(i);
        dragStartIndex = activeSlot;
        dragIndex = -1;
        setSpriteMode(i, 2, false);
    }

    private static void setSpriteMode(int slot, int mode, boolean silent) {
        if (actorAlive) {
            return;
        }
        if (slot < 0) {
            return;
        }
        if ((!actors[slot].selectable) && (mode != 7)) {
            return;
        }
        isDirty = true;
        actors[slot].lastAction = mode;
        actors[slot].lastActionTime = currentTick;
        actors[slot].actionTimes[(mode - 1)] = currentTick;
        switch (mode) {
            case 1:
                if ((actors[slot].stateBits & 0x1) == 0) {
                    return;
                }
                int id = actors[slot].id;
                int index = -1;
                for (int k = 0; k < actorCount; k++) {
                    if (actors[k].id == id) {
                        index = k;
                        break;
                    }
                }
                if ((index >= -1) && (!actors[index].selectable)) {
                    return;
                }
                if (id == 268435456) {
                    resetScene();
                    playEffect(13, 1);
                } else if (id == 268435457) {
                    resetScene();
                    playEffect(14, 1);
                } else if (id == 268435458) {
                    resetScene();
                    playEffect(12, 1);
                }
                switch (id) {
                    case 1000:
                        resetScene();
                        for (int j = 0; j < slotCount; j++) {
                            slots[j].label = optionLabels[j];
                            slots[j].value = levelScores[j];
                        }
                        saveNames();
                        deleteRecord("savegame");
                        flags2[4] = 0;
                        flags2[5] = 0;
                        saveOptions();
                        hasSaveData = false;
                        gameOver2 = true;
                        break;
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004: {
                        finished = false;
                        busy = true;
                        selectedSlot = (id - 1001);
                        isRenaming = true;
                        String newName = promptText(strings[59], optionLabels[selectedSlot], 61, 8);
                        if ((newName.length() > 0) && (selectedSlot >= 0)) {
                            optionLabels[selectedSlot] = newName;
                            setSpriteName(id, newName);
                        }
                        isRenaming = false;
                        resetInput();
                        finished = true;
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
}
