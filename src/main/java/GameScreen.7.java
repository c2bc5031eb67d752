import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int bufferIndex;

    private static byte[] pngIdatTag = "IDAT".getBytes();

    private static byte[] backBuffer = new byte[137800];
    private static int frameCounterA = 0;
    private static int frameCounterB = 0;

    private static boolean[] keyDown;

    private static int frameCounter2;
    private static int currentMenu = -1;
    private static int focusedId = -1;

    private static Graphics graphics = null;

    private static int clipX3;
    private static int clipY2;
    private static int cameraW;
    private static int cameraH;

    private static int currentTime;
    private static int lastTime;
    private static int frameDelta;

    private static boolean blinkState;
    private static int blinkTime;
    private static boolean flag;
    private static int elapsedTime;

    private static int ammo;
    private static int animationTime;
    private static byte[] flags2;
    private static byte[] extraData;
    private static int[] levelData2;
    private static int pointerX;
    private static int pointerY;
    private static boolean dragActive;

    private static DataInputStream dataStream;
    private static String[] strings = new String[2646];
    private static boolean initialized3 = false;

    private static boolean dragging2;
    private static int[] pendingKeys = new int[20];
    private static boolean inputReceived;

    private static boolean quitRequested = false;

    private static ByteArrayOutputStream bytesOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bytesIn;
    private static DataInputStream dataIn;

    private static int mapX;
    private static int difficulty;

    private static int focusX;
    private static int focusY;
    private static int focusOffsetX;
    private static int focusOffsetY;
    private static int actorCount;
    private static Sprite[] actors;
    private static int[] actorSlots;
    private static int hoverIndex;
    private static int activeSlot;
    private static boolean actorAlive;
    private static int dragStartIndex;
    private static boolean autoScroll;

    private static boolean busy;
    private static int pressX;
    private static int pressY;
    private static boolean pointerDown;
    private static int prevX;
    private static int prevY;
    private static int dragIndex;

    private static boolean drawn;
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
    private static boolean actorsActive;
    private static int curtainPosition;
    private static int curtainTarget;
    private static int dragStartX;
    private static int dragStartY;

    private static int lastLevelMode;
    private static int[] highScores;
    private static String[] highScoreNames;

    private static int actionValue;
    private static int savedValue;
    private static int scrollRange;
    private static int flingStart;
    private static int flingOffset;
    private static int flingVelocity;
    private static int flingAccum;
    private static int inputFlags;
    private static int savedAction;
    private static String pendingText;
    private static short[] lineBreaks = new short[400];
    private static short[] imageRuns = new short[80];
    private static short[] keyTable = new short[400];
    private static int lineTotalCount;
    private static int rangeCount;
    private static int contentY;
    private static int currentLine;

    private static int slotCount;
    private static int selectedSlot;
    private static int clipLeft;
    private static int clipRight;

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
                setSpriteMode(slot, 1, false);
            } else {
                if (activeSlot != -1 && actors[activeSlot].state == 2) {
                    setSpriteMode(activeSlot, 3, false);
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
            setSpriteMode(dragIndex, 9, false);
            dragIndex = -1;
        }
    }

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
        int sprite = findSpriteAt(x, y);
        int prevHover = hoverIndex;
        int dx = x - pressX;
        int dy = y - pressY;
        if (pointerDown && dragIndex == -1) {
            boolean hMovedHoriz = (dx < -10) || (dx > 10);
            boolean hMovedVert = (dy < -10) || (dy > 10);
            if (hMovedHoriz || hMovedVert) {
                if ((sprite != -1) && (hMovedHoriz && actors[sprite].dragX || hMovedVert && actors[sprite].dragY) && !dragMoving) {
                    if (sprite == activeSlot) {
                        dragIndex = sprite;
                        setSpriteMode(sprite, 10, false);
                    }
                } else if (actorsActive) {
                    // content extends past the view, so dragging pans it
                    boolean scroll = false;
                    scroll = scroll || ((focusOffsetX + animDelay < viewY) || (focusOffsetY + animDelay >= viewY + boundaryB));
                    if (!scroll) {
                        scroll = scroll || ((focusX + animFrame2 < viewX) || (focusY + animFrame2 >= viewX + viewW));
                    } else {
                        scroll = true;
                    }
                    if (scroll && !dragMoving) {
                        dragMoving = true;
                        dragStartX = pointerX;
                        dragStartY = pointerY;
                        setFocusItem(-1);
                    }
                }
            }

        }
        if (!dragMoving && dragIndex == -1 && sprite != prevHover && dragStartIndex != -1) {
            if (pointerDown) {
                setSelectedIndex(sprite);
                if (activeSlot != -1 && actors[activeSlot].state != 3) {
                    setSpriteMode(activeSlot, 3, false);
                }
                setSpriteMode(sprite, 2, false);
            } else if (prevHover == activeSlot && pointerDown) {
                setSpriteMode(prevHover, 3, false);
            }
        }
        prevX = x;
        prevY = y;
        hoverIndex = sprite;
    }

    private static void renderFrame() {
        if (drawn) {
            return;
        }
        drawn = true;
        if (actorAlive) {
            return;
        }
        int i = clipX3;
        int j = clipY2;
        int k = cameraW;
        int l = cameraH;

        for (int m = 0; m < actorCount; m++) {
            int n = actorSlots[m];
            int i1 = actors[n].code;
            int j1 = getSpriteX(n);
            int k1 = getSpriteY(n);
            if (actors[n].visible) {
                if (!actors[n].fullScreen) {
                    setClipRect(viewX, viewY, viewW, boundaryB);
                } else {
                    setClipRect(0, 0, 240, 260);
                }
                switch (actors[n].kind) {
                default:
                    break;
                case 0: {
                    String s = actors[n].text;
                    boolean flag3 = activeSlot == n;
                    int l5 = flag3 ? 1 : 0;
                    switch (i1) {
                    case 1000:
                        saveClip();
                        setClipRect(0, 0, 240, 260);
                        if (slotCount > 1) {
                            drawText(16389, strings[91], 120, 4, 17);
                        } else {
                            drawText(16389, strings[90], 120, 4, 17);
                        }
                        restoreClip();
                        int i4 = textWidth(6, s) + 12;
                        k1 += 6;
                        if (flag3) {
                            drawFrame(120 - i4 / 2, k1 - 2, i4, 29);
                        } else {
                            drawPanelFrame(120 - i4 / 2, k1 - 2, i4, 29);
                        }
                        selectedSlot = -1;
                        break;
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                        if (flag3) {
                            selectedSlot = i1 - 1001;
                        }
                        k1 += 6;
                        int i2 = 3 + l5;
                        int j4 = textWidth(i2, s);
                        int k6 = 200 - j4 >= clipLeft ? 200 - j4 : clipLeft;
                        intersectClip(clipLeft, 0, clipRight - clipLeft, 260);
                        drawText(i2, s, k6, k1, 20);
                        restoreClip();
                        continue;
                    case 2000:
                    case 2002:
                    case 2004:
                    case 2006:
                        drawIcon(4, j1 + 12, k1 + 16, 20, 0);
                        continue;
                    case 2001:
                    case 2003:
                    case 2005:
                    case 2007:
                        drawIcon(3, j1 + 12, k1 + 16, 20, 0);
                        continue;
                    default:
                        break;
                    }
                    drawText(6 + l5, s, 120, k1, 17);
                    break;
                }
                }
            }
        }

        setClipRect(i, j, k, l);
    }

    private static int targetScrollX() {
        return interpolate(animTotal, animFrame2, currentTime - panBaseTime, curtainTarget);
    }

    private static int targetScrollY() {
        return interpolate(panLastY, animDelay, currentTime - panBaseTime, curtainTarget);
    }

    private static int clampX(int i) {
        if (!autoScroll) {
            return animFrame2;
        }
        int j = focusY - focusX + 2 * curtainPosition;
        boolean flag = (focusX - curtainPosition) + i > viewX;
        boolean flag2 = (focusY + curtainPosition) + i < viewX + viewW;
        if (j < viewW) {
            if (flag && !flag2) {
                i = ((viewX + viewW) - curtainPosition) - focusY - 1;
            }
            if (!flag && flag2 || !flag) {
                i = (viewX + curtainPosition) - focusX + 1;
            }
        } else {
            if (flag && !flag2) {
                i = (viewX + curtainPosition) - focusX;
            }
            if (!flag && flag2) {
                i = ((viewX + viewW) - curtainPosition) - focusY;
            }
        }
        return i;
    }

    private static int clampY(int i) {
        int j = focusOffsetY - focusOffsetX + 2 * curtainPosition;
        boolean flag = (focusOffsetX - curtainPosition) + i > viewY;
        boolean flag2 = (focusOffsetY + curtainPosition) + i < viewY + boundaryB;
        if (j < boundaryB) {
            if (flag && !flag2) {
                i = ((viewY + boundaryB) - curtainPosition) - focusOffsetY - 1;
            }
            if (!flag && flag2 || !flag) {
                i = (viewY + curtainPosition) - focusOffsetX + 1;
            }
        } else {
            if (flag && !flag2) {
                i = (viewY + curtainPosition) - focusOffsetX;
            }
            if (!flag && flag2) {
                i = ((viewY + boundaryB) - curtainPosition) - focusOffsetY;
            }
        }
        return i;
    }

    private static void setViewport(final int i, final int j, final int k, final int l) {
        viewX = 0;
        viewY = j;
        viewW = 240;
        boundaryB = l;
    }

    private static void fitItemInView(final int index) {
        int i = getSpriteScreenX(index) + animFrame2;
        int j = getSpriteScreenY(index) + animDelay;
        int k = actors[index].width;
        int l = actors[index].height;
        int deltaX = 0;
        int deltaY = 0;
        if ((i + k) + curtainPosition > viewX + viewW) {
            deltaX = ((viewX + viewW) - i - k) - curtainPosition;
        }
        if ((j + l) + curtainPosition > viewY + boundaryB) {
            deltaY = ((viewY + boundaryB) - j - l) - curtainPosition;
        }
        if (i - curtainPosition < viewX) {
            deltaX = (viewX - i) + curtainPosition;
        }
        if (j - curtainPosition < viewY) {
            deltaY = (viewY - j) + curtainPosition;
        }
        i = animFrame2 + deltaX;
        j = animDelay + deltaY;
        int k1 = clampX(i);
        int l1 = clampY(j);
        if (k1 != animFrame2 || l1 != animDelay) {
            curtainTarget = 400;
            animTotal = targetScrollX();
            panLastY = targetScrollY();
            animFrame2 = k1;
            animDelay = l1;
            panBaseTime = currentTime;
        }
    }

    private static boolean loadScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        lastLevelMode = level;
        // one record per level, keyed "420" + level
        byte[] data = loadRecord(new StringBuffer("420").append(lastLevelMode).toString());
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

    private static boolean saveScores() {
        if (lastLevelMode < 0) {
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
            ok = saveRecord(new StringBuffer("420").append(lastLevelMode).toString(), bytes);
        } catch (Exception ignored) {
            return ok;
        }
        return ok;
    }

    private static void resetScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }
        lastLevelMode = level;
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
        if (lastLevelMode != level) {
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
        if (flingStart + scrollRange > currentTime) {
            result = true;
        }
        return result;
    }

    private static void startFling(int duration, int distance) {
        savedValue = actionValue;
        flingStart = currentTime;
        flingOffset = distance;
        scrollRange = duration;
        flingVelocity = 0;
    }

    private static void addMomentum(int velocity) {
        flingVelocity += velocity;
        flingOffset = 0;
    }

    private static void clampScroll() {
        if (actionValue < 0) {
            actionValue = 0;
        } else if (lineTotalCount > 0 && actionValue > (lineBreaks[lineTotalCount - 1] << 10)) {
            actionValue = lineBreaks[lineTotalCount - 1] << 10;
        }
    }

     private static void updateScroll() {
        if (pendingText == null) {
            return;
        }
        boolean moving = flingStart + scrollRange > currentTime;
        if (moving && scrollRange != 0) {
            // ease in and out over the scroll duration
            int t = currentTime - flingStart;
            int dist = t - (scrollRange >> 1);
            if (dist < 0) {
                dist = -dist;
            }
            int ease = (scrollRange >> 1) - dist;
            ease = ease * ease / (scrollRange >> 1);
            dist = (scrollRange >> 1) - ease;
            if ((t - (scrollRange >> 1)) < 0) {
                dist = -dist;
            }
            dist += (scrollRange >> 1);
            actionValue = savedValue + (flingOffset * dist / scrollRange);
            return;
        }
        if (flingVelocity != 0) {
            for (flingAccum += frameDelta; flingAccum > 10; flingAccum -= 10) {
                savedValue = actionValue += flingVelocity;
                flingVelocity = flingVelocity * 920 >> 10;
                if (flingVelocity > -10 && flingVelocity < 10) {
                    flingVelocity = 0;
                }
                clampScroll();
            }
        } else {
            actionValue = savedValue + flingOffset;
        }
        clampScroll();
        for (int i = 0; i < lineTotalCount; i++) {
            if (lineBreaks[i] <= (actionValue >> 10) && lineBreaks[i + 1] > (actionValue >> 10)) {
                currentLine = i;
                break;
            }
        }
     }

     private static void setScrollTarget(int value, boolean immediate) {
         if (immediate) {
            savedAction = value;
         }
         inputFlags = value;
     }

     private static int hitTestSegment(int y) {
         int y3 = y - (contentY - (actionValue >> 10));
         int i1 = -1;
         for (int i2 = 0; i2 < rangeCount; i2 += 3) {
             int firstY = keyTable[i2 + 1];
             int secondY = keyTable[i2 + 1] + keyTable[i2 + 2];
             if (y3 > firstY && y3 < secondY) {
                 return i2 / 3;
             }
         }
         return i1;
     }
}
