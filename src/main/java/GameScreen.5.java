import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int bufferIndex;
    private static int bufferCount;
    private static byte[] pngIendTag = "IEND".getBytes();
    private static byte[] pngIdatTag = "IDAT".getBytes();
    private static boolean pngFlag = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] frameBuffer = new byte[137800];
    private static boolean pngReady;
    private static int lastKey;
    private static byte[] inflateBuffer = new byte[137800];
    private static int frameCounter;
    private static int frameCounterA;
    private static int currentLevel = 0;
    private static int stepCount = 1;
    private static boolean[] keyDown;
    private static int frameCounter2;
    private static byte[][] levelData;
    private static PlayerListener playerListener = new SoundListener();
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static int currentMenu = -1;
    private static int focusedId = -1;
    private static int clipX3;
    private static int clipY2;
    private static int cameraW;
    private static int cameraH;
    private static int timer;
    private static int elapsedTicks;
    private static int frameDelta;
    private static int blinkTime;
    private static int[] timeSamples = new int[4];
    private static byte[] flags2;
    private static byte[] extraData;
    private static short[] shortTable;
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static int pointerX;
    private static int pointerY;
    private static DataInputStream dataStream;
    private static String[] strings = new String[2646];
    private static boolean[] keyDownState = new boolean[75];
    private static Graphics graphics2;
    private static boolean hasSelection2;
    private static boolean menuFlag;
    private static GameMidlet midlet;
    private static GameScreen instance;
    private static boolean drawingMenu;
    private static boolean hasSoftKey;
    private static boolean compactView;
    private static boolean configLoaded;
    private static int[] bonusCounts = new int[6];
    private static int[] menuCounts = new int[6];
    private static int[] itemIds = new int[9];
    private static int activeMenu;
    private static int cursorRow;
    private static int itemCount;
    private static int gameMode2;
    private static int columnCount;
    private static int topRow;
    private static int menuParam;
    private static int scrollLimit;
    private static int visibleRows;
    private static int coinCount;
    private static int comboCount;
    private static boolean dragging;
    private static int animFrame;
    private static int mapX;
    private static int difficulty;
    private static int maxDownGap;
    private static int goalCount;
    private static int actorCount;
    private static Sprite[] actors;
    private static boolean hasSelection;
    private static int activeSlot;
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int boundaryB;
    private static int actionValue;
    private static int inputFlags;
    private static int lineTotalCount;
    private static int bottomY;
    private static int contentX;
    private static int contentY;
    private static int currentLine;
    private static int buttonAX;
    private static int slotCount;
    private static int effectTimer;
    private static int effectStart;
    private static int effectValue;
    private static int effectBaseA;
    private static int effectDuration;
    private static int[] animFrames;
    private static int[] columnWidths;

    private static void handleKey2(int key) {
        if (GameScreen.gameMode2 == 2 && !GameScreen.isKeyPressed(key, 196631) && GameScreen.activeMenu >= 0) {
            int menu = GameScreen.bonusCounts[GameScreen.activeMenu];
            if (menu == 14) {
                if (GameScreen.isKeyPressed(key, 57)) {
                    if (GameScreen.isPointerInCorner()) {
                        GameScreen.saveNames();
                        GameScreen.popScreen();
                        GameScreen.resetScene();
                        GameScreen.resetInput();
                    } else if (GameScreen.isFirstRowTouched()) {
                        if (GameScreen.buttonAX > 1000) {
                            GameScreen.selectSpriteById(GameScreen.buttonAX - 1);
                        }
                    } else if (GameScreen.isSecondRowTouched() && GameScreen.buttonAX < 1001 + GameScreen.slotCount) {
                        GameScreen.selectSpriteById(GameScreen.buttonAX + 1);
                    }
                }
            }
        }
        if (!GameScreen.dragging && GameScreen.isKeyPressed(key, 57)) {
            if (GameScreen.inputFlags == 0 && (GameScreen.gameMode2 == 0 || GameScreen.gameMode2 == 5) && GameScreen.gameMode2 != 2) {
                if (GameScreen.isFirstRowTouched()) {
                    GameScreen.instance.keyPressed(58);
                    GameScreen.instance.keyReleased(58);
                    return;
                }
                if (GameScreen.isSecondRowTouched()) {
                    GameScreen.instance.keyPressed(59);
                    GameScreen.instance.keyReleased(59);
                    return;
                }
            }
            if (GameScreen.pointerY > 229 && (!GameScreen.isCursorValid() || GameScreen.compactView)) {
                if (GameScreen.pointerX < 32) {
                    GameScreen.instance.keyPressed(62);
                }
                if (GameScreen.pointerX > 208) {
                    GameScreen.instance.keyPressed(63);
                }
                if (GameScreen.inputFlags == 0 && GameScreen.gameMode2 != 2) {
                    if (GameScreen.isTouchZone(1)) {
                        GameScreen.instance.keyPressed(61);
                    }
                    if (GameScreen.isTouchZone(0)) {
                        GameScreen.instance.keyPressed(60);
                    }
                }
            } else if (!GameScreen.compactView && (GameScreen.gameMode2 == 0 || GameScreen.gameMode2 == 5) && GameScreen.isCursorValid()) {
                GameScreen.instance.keyPressed(GameScreen.shortTable[20] - 10);
                return;
            }
            if (GameScreen.gameMode2 == 4) {
                GameScreen.instance.keyPressed(GameScreen.shortTable[20] - 10);
            }
        }
        GameScreen.dragging = false;
    }

    private static void refreshMenu() {
        int mk = -1;
        int moff = GameScreen.bonusCounts[GameScreen.activeMenu];
        // menu definitions live in shortTable: header at 2745 + menu, entries from 2674, items at 2761
        int moff2 = GameScreen.shortTable[moff + 2745];
        GameScreen.gameMode2 = GameScreen.shortTable[2674 + moff2];
        GameScreen.columnCount = GameScreen.shortTable[2674 + moff2 + 1];
        GameScreen.itemCount = 0;
        GameScreen.topRow = 0;
        GameScreen.setScrollTarget(0, false);
        int rh = GameScreen.getFontHeight(6);
        if (GameScreen.gameMode2 == 5) {
            rh = GameScreen.getMenuHeight();
        }
        GameScreen.visibleRows = (227 - GameScreen.getMenuTop()) / rh;
        GameScreen.comboCount = 0;
        GameScreen.coinCount = 0;
        GameScreen.dragging = false;
        if (GameScreen.cursorRow >= GameScreen.visibleRows) {
            int rh2 = GameScreen.getFontHeight(6);
            if (GameScreen.gameMode2 == 5) {
                rh2 = GameScreen.getMenuHeight();
            }
            GameScreen.coinCount = (GameScreen.cursorRow - GameScreen.visibleRows + 1) * rh2 << 10;
        }
        while (GameScreen.topRow > GameScreen.cursorRow) {
            GameScreen.topRow--;
        }
        while (GameScreen.topRow + GameScreen.visibleRows <= GameScreen.cursorRow) {
            GameScreen.topRow++;
        }
        if (GameScreen.gameMode2 == 5) {
            GameScreen.visibleRows = (227 - GameScreen.getMenuTop()) / GameScreen.getMenuHeight();
        } else {
            GameScreen.visibleRows = (227 - GameScreen.getMenuTop()) / GameScreen.getFontHeight(6);
        }
        if (GameScreen.gameMode2 == 0 || GameScreen.gameMode2 == 5) {
            for (int i = 3; i < GameScreen.shortTable[2674 + moff2 + 2] + 3; ++i) {
                int moff3;
                if ((moff3 = GameScreen.shortTable[2674 + moff2 + i]) == -1 || GameScreen.shortTable[2761 + (moff3 << 2) + 2] == 2) continue;
                GameScreen.itemIds[GameScreen.itemCount] = moff3;
                if (mk == -1 && GameScreen.shortTable[2761 + (moff3 << 2) + 2] == 0) {
                    mk = GameScreen.itemCount;
                }
                ++GameScreen.itemCount;
            }
            if (GameScreen.shortTable[2761 + (GameScreen.itemIds[GameScreen.cursorRow] << 2) + 2] != 0 && mk > -1) {
                GameScreen.cursorRow = mk;
            }
        } else if (GameScreen.gameMode2 == 1) {
            String str = "";
            int moff4 = GameScreen.shortTable[2674 + moff2 + 2];
            int action = GameScreen.shortTable[2674 + moff2 + 3];
            switch (moff4) {
                case 1: {
                    str = GameScreen.strings[action];
                    if (moff != 3) break;
                    str = new StringBuffer().append(str).append("\n\n").append(GameScreen.strings[80]).toString();
                    break;
                }
                case 2: {
                    if (action >= 256) break;
                    str = GameScreen.scoreboardText(action);
                }
            }
            GameScreen.setTextArea(6, str, 18, GameScreen.getMenuTop(), 204, 227 - GameScreen.getMenuTop(), 0, 0, 12, false);
            GameScreen.setScrollTarget(-1, false);
            GameScreen.scrollLimit = 0;
            ++GameScreen.itemCount;
        } else if (GameScreen.gameMode2 == 2) {
            if (moff == 14) {
                GameScreen.enterSubmenu();
            }
        }
        if (moff == 2) {
            GameScreen.shortTable[2791] = 2;
        }
        if (moff == 0) {
            GameScreen.shortTable[2791] = 0;
        }
        GameScreen.measureItems();
    }

    private static void pushScreen(int menu) {
        if (GameScreen.activeMenu >= 0) {
            GameScreen.menuCounts[GameScreen.activeMenu] = GameScreen.cursorRow;
        }
        ++GameScreen.activeMenu;
        GameScreen.bonusCounts[GameScreen.activeMenu] = menu;
        GameScreen.cursorRow = 0;
        GameScreen.refreshMenu();
    }

    private static void popScreen() {
        --GameScreen.activeMenu;
        GameScreen.cursorRow = GameScreen.menuCounts[GameScreen.activeMenu];
        GameScreen.refreshMenu();
    }

    private static int indexOf(int menu, int action) {
        int moff = GameScreen.shortTable[menu + 2745];
        for (int i = 0; i < GameScreen.shortTable[2674 + moff + 2]; ++i) {
            if (GameScreen.shortTable[2674 + moff + 3 + i] != action) continue;
            return i;
        }
        return -1;
    }

    private static int getRowHeight() {
        if (GameScreen.gameMode2 == 0 || GameScreen.gameMode2 == 5) {
            int rh = GameScreen.getFontHeight(6);
            if (GameScreen.gameMode2 == 5) {
                rh = GameScreen.getMenuHeight();
            }
            return rh;
        }
        return 0;
    }

    private static int getContentHeight() {
        int h2 = 0;
        if (GameScreen.gameMode2 == 0 || GameScreen.gameMode2 == 5) {
            int rh = GameScreen.getFontHeight(6);
            if (GameScreen.gameMode2 == 5) {
                rh = GameScreen.getMenuHeight();
            }
            h2 = GameScreen.itemCount * rh;
            if (h2 > 227 - GameScreen.getMenuTop()) {
                h2 = 227 - GameScreen.getMenuTop();
            }
        }
        return h2;
    }

    private static boolean isTouchZone(int zone) {
        boolean z = false;
        boolean z0 = false;
        boolean z10 = false;
        boolean z2 = false;
        if (GameScreen.pointerY > 229) {
            if (GameScreen.pointerX < 120 - (GameScreen.getFontHeight(6) >> 1) && GameScreen.pointerX > 120 - GameScreen.getFontHeight(6)) {
                z = true;
            }
            if (GameScreen.pointerX > 120 + (GameScreen.getFontHeight(6) >> 1) && GameScreen.pointerX < 120 + GameScreen.getFontHeight(6)) {
                z0 = true;
            }
        }
        if (GameScreen.pointerY > 229 && GameScreen.pointerX > 120 - (GameScreen.getFontHeight(6) >> 1) && GameScreen.pointerX < 120 + (GameScreen.getFontHeight(6) >> 1)) {
            if (GameScreen.pointerY < 244) {
                z10 = true;
            }
            if (GameScreen.pointerY > 244) {
                z2 = true;
            }
        }
        if (zone == 0 && z != false) {
            return true;
        }
        if (zone == 1 && z0 != false) {
            return true;
        }
        if (zone == 2 && z10 != false) {
            return true;
        }
        if (zone != 3) return false;
        if (z2 == false) return false;
        return true;
    }

    private static void checkForUpdate() {
        boolean go = GameScreen.checkUrlProperty(GameScreen.midlet.getAppProperty("X-Mrg-GMG-URL"));
        if (go != false) {
            GameScreen.openLink();
        }
    }

    private static void measureItems() {
        if (GameScreen.gameMode2 == 0 || GameScreen.gameMode2 == 5) {
            GameScreen.getFontHeight(6);
            if (GameScreen.gameMode2 == 5) {
                GameScreen.getMenuHeight();
            }
        }
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (GameScreen.vibrateOn) {
            return;
        }
        GameScreen.drawArrows(up, down);
    }

    private static void drawSoftKeys(int left, int right) {
        boolean z;
        boolean z0;
        if (GameScreen.vibrateOn) {
            return;
        }
        if (GameScreen.drawKeyHint(true, left) != false) {
            left = -1;
        }
        if (GameScreen.drawKeyHint(false, right) != false) {
            right = -1;
        }
        z = false;
        z0 = false;
        if (GameScreen.isAnyKeyHeld(57) && GameScreen.pointerY > 229 && GameScreen.pointerY < 260) {
            if (GameScreen.pointerX < 32) {
                z = true;
            }
            if (GameScreen.pointerX > 208) {
                z0 = true;
            }
        }
        GameScreen.graphics2.setColor(11184810);
        if (z != false) {
            GameScreen.graphics2.setColor(16777215);
        }
        if (left != -1) {
            GameScreen.drawText(3, GameScreen.strings[left], 3, 259, 36);
        }
        GameScreen.graphics2.setColor(11184810);
        if (z0 != false) {
            GameScreen.graphics2.setColor(16777215);
        }
        if (right == -1) return;
        GameScreen.drawText(3, GameScreen.strings[right], 237, 259, 40);
    }

    private static void paintScreen() {
        GameScreen.setClipRect(0, 0, 240, 260);
        if (GameScreen.compactView) {
            GameScreen.paintMenu();
            int tmpa = GameScreen.contentY;
            GameScreen.graphics2.setColor(11184810);
            GameScreen.paintText(6, GameScreen.contentX, tmpa, GameScreen.actionValue >> 10);
            boolean darr = false;
            if (GameScreen.currentLine > 0 || GameScreen.actionValue > 0) {
                darr = true;
            }
            boolean uarr = false;
            if (GameScreen.currentLine < GameScreen.lineTotalCount - 1) {
                uarr = true;
            }
            GameScreen.drawScrollArrows(darr, uarr);
            GameScreen.drawSoftKeys(1, 2);
            return;
        }
        if (GameScreen.hasSoftKey) {
            if (GameScreen.flags2[5] == 0) {
                GameScreen.graphics2.setColor(0);
                GameScreen.graphics2.fillRect(0, 0, 240, 260);
                GameScreen.drawEffect(93, 120, 130, 3, 0);
                switch (GameScreen.effectValue) {
                    case 0: {
                        GameScreen.effectDuration = (GameScreen.effectStart >> 16) * 131072 / 240;
                        GameScreen.effectStart -= GameScreen.effectDuration * GameScreen.frameDelta / 2;
                        if (GameScreen.effectTimer == 1187) {
                            if (GameScreen.elapsedTicks - GameScreen.effectBaseA > 8000) {
                                GameScreen.effectValue = 666;
                                GameScreen.instance.keyPressed(GameScreen.shortTable[20] - 10);
                            }
                            break;
                        }
                        if (GameScreen.elapsedTicks - GameScreen.effectBaseA <= 4000) break;
                        ++GameScreen.effectValue;
                        GameScreen.effectBaseA = GameScreen.elapsedTicks;
                        break;
                    }
                    case 1: {
                        GameScreen.effectDuration -= 28 * GameScreen.frameDelta;
                        GameScreen.effectStart += GameScreen.effectDuration * GameScreen.frameDelta;
                        if (GameScreen.elapsedTicks - GameScreen.effectBaseA <= 3000) break;
                        GameScreen.effectStart = 15728640;
                        GameScreen.effectValue = 0;
                        GameScreen.effectBaseA = GameScreen.elapsedTicks;
                        if (GameScreen.effectTimer == 1189) {
                            GameScreen.effectTimer = 1188;
                            break;
                        }
                        if (GameScreen.effectTimer == 1188) {
                            GameScreen.effectTimer = 1186;
                            break;
                        }
                        if (GameScreen.effectTimer != 1186) break;
                        GameScreen.effectTimer = 1187;
                    }
                }
                GameScreen.drawEffect(GameScreen.effectTimer, 120 + (GameScreen.effectStart >> 16), 130, 3, 0);
            }
            GameScreen.drawSoftKeys(77, -1);
            return;
        }
        GameScreen.drawingMenu = true;
        GameScreen.paintMenu();
        int i = GameScreen.getMenuTop();
        i-= GameScreen.coinCount >> 10;
        GameScreen.graphics2.setColor(16711680);
        GameScreen.drawText(16389, GameScreen.strings[GameScreen.columnCount], 120, 4, 17);
        int t1 = -1;
        int t2;
        if (GameScreen.activeMenu > 0) {
            t2 = 5;
        } else if (GameScreen.hasSelection2) {
            t2 = 8;
        } else {
            t2 = 7;
        }
        switch (GameScreen.gameMode2) {
            case 0: {
                int tmpax = GameScreen.clipX3;
                int tmpay = GameScreen.clipY2;
                int tmpaw = GameScreen.cameraW;
                int tmpah = GameScreen.cameraH;
                GameScreen.setClipRect(0, GameScreen.getMenuTop(), 240, 227 - GameScreen.getMenuTop() + 1);
                for (int l = 0; l < GameScreen.itemCount; ++l) {
                    int moff = GameScreen.itemIds[l] << 2;
                    int ftype = GameScreen.shortTable[2761 + moff];
                    int ref = GameScreen.shortTable[2761 + moff + 1];
                    int ison = GameScreen.shortTable[2761 + moff + 2];
                    int textId = GameScreen.shortTable[2761 + moff + 3];
                    String s = GameScreen.strings[textId];
                    int bc = 11184810;
                    if (ftype == 4) {
                        String fs = new StringBuffer().append(s).append(" : ").toString();
                        if (GameScreen.flags2[ref] == 1) {
                            s = new StringBuffer().append(fs).append(GameScreen.strings[9]).toString();
                        } else {
                            s = new StringBuffer().append(fs).append(GameScreen.strings[10]).toString();
                        }
                    }
                    if (ison == 1) {
                        bc = 5592405;
                    } else if (l == GameScreen.cursorRow) {
                        bc = 16777215;
                        if (ftype == 4) {
                            t1 = 6;
                        } else if (ftype == 5) {
                            t1 = 0;
                            if (GameScreen.flags2[ref] != 0) {
                                t1 = 1;
                            }
                            t1 += 9;
                        } else {
                            t1 = 4;
                        }
                    }
                    GameScreen.graphics2.setColor(bc);
                    GameScreen.drawText(l == GameScreen.cursorRow ? 7 : 6, s, 120, i, 17);
                    i += GameScreen.getFontHeight(6);
                }
                GameScreen.setClipRect(tmpax, tmpay, tmpaw, tmpah);
                boolean darr = false;
                if (GameScreen.coinCount > 0) {
                    darr = true;
                }
                boolean uarr = false;
                if (GameScreen.coinCount < ((GameScreen.itemCount - GameScreen.visibleRows) * GameScreen.getRowHeight() << 10) - 1) {
                    uarr = true;
                }
                GameScreen.drawScrollArrows(darr, uarr);
                GameScreen.drawSoftKeys(t1, t2);
                break;
            }
            case 1: {
                GameScreen.graphics2.setColor(11184810);
                GameScreen.paintText(6, 18, GameScreen.bottomY, GameScreen.actionValue >> 10);
                boolean darr = false;
                if (GameScreen.currentLine > 0 || GameScreen.actionValue > 0) {
                    darr = true;
                }
                boolean uarr = false;
                if (GameScreen.currentLine < GameScreen.lineTotalCount - 1) {
                    uarr = true;
                }
                GameScreen.drawScrollArrows(darr, uarr);
                GameScreen.drawSoftKeys(-1, t2);
                break;
            }
            case 2: {
                GameScreen.paintDialog(GameScreen.bonusCounts[GameScreen.activeMenu]);
                break;
            }
            case 5: {
                int tmpax = GameScreen.clipX3;
                int tmpay = GameScreen.clipY2;
                int tmpaw = GameScreen.cameraW;
                int tmpah = GameScreen.cameraH;
                GameScreen.setClipRect(0, GameScreen.getMenuTop(), 240, 227 - GameScreen.getMenuTop() + 1);
                for (int l = 0; l < GameScreen.itemCount; ++l) {
                    int moff = GameScreen.itemIds[l] << 2;
                    int ftype = GameScreen.shortTable[2761 + moff];
                    int ison = GameScreen.shortTable[2761 + moff + 2];
                    if (ison != 1 && l == GameScreen.cursorRow) {
                        t1 = ftype == 4 || ftype == 5 ? 6 : 4;
                    }
                    int j = moff >> 2;
                    int tmpx = i;
                    boolean sel = GameScreen.itemIds[GameScreen.cursorRow] == j;
                    int fh = GameScreen.getFontHeight(3);
                    if (sel && GameScreen.isAnyKeyHeld(57) && (GameScreen.dragging || !(GameScreen.pointerY >= GameScreen.getMenuTop()) || !(GameScreen.pointerY < 227) || !(GameScreen.pointerY < GameScreen.getMenuTop() + GameScreen.getContentHeight()))) {
                        sel = false;
                    }
                    int mw = GameScreen.getMaxTextWidth();
                    boolean bframe = true;
                    int activeId = 0;
                    if (GameScreen.configLoaded && GameScreen.activeMenu >= 0) {
                        activeId = GameScreen.bonusCounts[GameScreen.activeMenu];
                    }
                    switch (activeId) {
                        case 7: 
                        case 12: 
                        case 13: {
                            tmpx += (GameScreen.getMenuHeight() - fh) / 2;
                            tmpx -= 12;
                            bframe = false;
                            break;
                        }
                        case 8: {
                            bframe = false;
                            break;
                        }
                        default: {
                            tmpx += 2;
                            tmpx -= 6;
                        }
                    }
                    tmpx += 6;
                    if (sel) {
                        GameScreen.drawFrame(120 - mw / 2, tmpx, mw, fh + 4);
                    } else if (!bframe) {
                        GameScreen.drawPlainFrame(120 - mw / 2, tmpx, mw, fh + 4);
                    }
                    tmpx += 2;
                    if ((ftype = GameScreen.shortTable[2761 + (j << 2)]) != 5) {
                        String s = GameScreen.strings[GameScreen.shortTable[2761 + (j << 2) + 3]];
                        if (ftype == 4) {
                            String fs = new StringBuffer().append(s).append(" : ").toString();
                            if (GameScreen.flags2[GameScreen.shortTable[2761 + (j << 2) + 1]] == 1) {
                                s = new StringBuffer().append(fs).append(GameScreen.strings[9]).toString();
                            } else {
                                s = new StringBuffer().append(fs).append(GameScreen.strings[10]).toString();
                            }
                        }
                        GameScreen.drawText(sel ? 4 : 3, s, 120, tmpx, 17);
                    } else {
                        int ref = GameScreen.shortTable[2761 + (j << 2) + 1];
                        String s = new StringBuffer().append(GameScreen.strings[GameScreen.shortTable[2761 + (j << 2) + 3]]).append(" : ").toString();
                        int sw = GameScreen.textWidth(3, s);
                        GameScreen.drawText(sel ? 4 : 3, s, 120 - (sw + 40) / 2, tmpx, 20);
                        GameScreen.drawProgressBar(120 - (sw + 40) / 2 + sw, tmpx, fh, GameScreen.flags2[ref]);
                        int sh = GameScreen.getFontHeight(3);
                        int arrw = (GameScreen.textWidth(6, new StringBuffer().append(GameScreen.strings[GameScreen.shortTable[2761 + (j << 2) + 3]]).append(" : ").toString()) + 40 >> 1) + 3;
                        GameScreen.drawEffect(3, 120 - arrw, tmpx + sh / 2, 10, 0);
                        GameScreen.drawEffect(4, arrw + 120, tmpx + sh / 2, 6, 0);
                    }
                    activeId = 0;
                    if (GameScreen.configLoaded && GameScreen.activeMenu >= 0) {
                        activeId = GameScreen.bonusCounts[GameScreen.activeMenu];
                    }
                    if (activeId == 8) {
                        int ty = tmpx + (fh + 2 + 3);
                        if (j == 21) {
                            GameScreen.drawText(3, GameScreen.strings[105], 120, ty, 17);
                            GameScreen.drawText(3, GameScreen.strings[106], 120, ty + 18, 17);
                        } else {
                            GameScreen.drawText(3, GameScreen.strings[107], 120, ty, 17);
                            GameScreen.drawText(3, GameScreen.strings[108], 120, ty + 18, 17);
                        }
                    }
                    i += GameScreen.getMenuHeight();
                }
                GameScreen.setClipRect(tmpax, tmpay, tmpaw, tmpah);
                boolean darr = false;
                if (GameScreen.coinCount > 0) {
                    darr = true;
                }
                boolean uarr = false;
                if (GameScreen.coinCount < ((GameScreen.itemCount - GameScreen.visibleRows) * GameScreen.getRowHeight() << 10) - 1) {
                    uarr = true;
                }
                GameScreen.drawScrollArrows(darr, uarr);
                GameScreen.drawSoftKeys(t1, t2);
            }
        }
    }

    private static boolean drawKeyHint(boolean left, int code) {
        int icon;
        int sn = -1;
        if (GameScreen.musicOn && (icon = GameScreen.getIconY(code)) > 0) {
            sn = icon - 1;
        }
        if (sn == -1) {
            return false;
        }
        int x = left ? 36 : 40;
        icon = GameScreen.getIconY(code);
        boolean shyperlink = false;
        if (GameScreen.isAnyKeyHeld(57)) {
            int xo = 0;
            if ((x & 13) != 4) {
                xo = 208;
            }
            int yo = 0;
            if ((x & 50) != 16) {
                yo = 229;
            }
            if (GameScreen.pointerX >= xo && GameScreen.pointerY >= yo && GameScreen.pointerX < xo + 32 && GameScreen.pointerY < yo + 31) {
                shyperlink = true;
            }
        }
        int xx = 3;
        if ((x & 13) == 8) {
            xx = 237;
        }
        GameScreen.drawEffect(shyperlink && icon != -1 ? icon : sn, xx, 257, x, 0);
        return true;
    }

    // flow 2 runs the update once with flow 0 and then continues with flow 1
    private static void updateState(int old, int c, int flow) {
        while (true) {
            if (old == -1) {
                return;
            }
            if (flow != 2) {
                break;
            }
            GameScreen.updateState(old, c, 0);
            flow = 1;
        }
        switch (c) {
            case 0: {
                if (flow == 0) {
                    GameScreen.setSpriteMode(old, 1, true);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    private static void refreshItem(int i) {
        if (GameScreen.actors[i].selectable) {
            GameScreen.setSelectedIndex(i);
        }
    }

    private static void setPaused(boolean paused) {
        if (GameScreen.hasSelection != paused) {
            GameScreen.hasSelection = paused;
            if (paused && GameScreen.actorCount > 0) {
                GameScreen.cancelDrag();
                if (GameScreen.activeSlot == -1) {
                    int ct;
                    if ((ct = GameScreen.indexOfSpriteId(0)) != -1) {
                        GameScreen.refreshItem(ct);
                    }
                }
            }
        }
    }

    private static int adjustX(int id) {
        int x = GameScreen.getSpriteScreenX(id);
        boolean backgroundSprite;
        if (!(backgroundSprite = GameScreen.actors[id & 0xf0ffffff].isBackground)) {
            return x;
        }
        if (x < GameScreen.viewX + (GameScreen.viewW >> 1)) {
            return x - GameScreen.mapX;
        }
        return x + GameScreen.difficulty;
    }

    private static int adjustY(int id) {
        int y = GameScreen.getSpriteScreenY(id);
        boolean backgroundSprite;
        if (!(backgroundSprite = GameScreen.actors[id & 0xf0ffffff].isBackground)) {
            return y;
        }
        if (y < GameScreen.viewY + (GameScreen.boundaryB >> 1)) {
            return y - GameScreen.goalCount;
        }
        return y + GameScreen.maxDownGap;
    }

    // Compares two candidate boxes by horizontal offset relative to squared distance from the reference box
    private static int compareDistances(int bx, int bw, int yu, int tw, int oc, int nu, int mh, int x1, int x2, int u4, int fh, int v9, int v11) {
        int dx1 = bx + (bw >> 1) - (yu + (tw >> 1)) < 0 ? -(bx + (bw >> 1) - (yu + (tw >> 1))) : bx + (bw >> 1) - (yu + (tw >> 1));
        int dx2 = bx + (bw >> 1) - (oc + (nu >> 1)) < 0 ? -(bx + (bw >> 1) - (oc + (nu >> 1))) : bx + (bw >> 1) - (oc + (nu >> 1));
        int dy1 = x1 + (x2 >> 1) - (u4 + (fh >> 1)) < 0 ? -(x1 + (x2 >> 1) - (u4 + (fh >> 1))) : x1 + (x2 >> 1) - (u4 + (fh >> 1));
        int dy2 = x1 + (x2 >> 1) - (v9 + (v11 >> 1)) < 0 ? -(x1 + (x2 >> 1) - (v9 + (v11 >> 1))) : x1 + (x2 >> 1) - (v9 + (v11 >> 1));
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

}
