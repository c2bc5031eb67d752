import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int bufferIndex;
    private static int bufferCount;
    private static boolean paused;
    private static byte[] chunkTypeTrns;
    private static byte[] pngIendTag;
    private static byte[] pngIdatTag;
    private static byte[] chunkBuffer;
    private static byte[] outBuffer;
    private static boolean paused2;
    private static int bufferPosition;
    private static byte[] backBuffer;
    private static int frameCounterA;
    private static int frameCounterB;
    private static int frameCounterC;
    private static int currentLevel;
    private static boolean[] keyDown;
    private static int frameCounter2;
    private static byte[][] levelData;
    private static Font menuFont;
    private static Font largeFont;
    private static int currentMenu;
    private static int clipX3;
    private static int clipY2;
    private static int cameraW;
    private static int cameraH;
    private static int timer;
    private static int elapsedTicks;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkState;
    private static int blinkTime;
    private static int elapsedTime;
    private static short[] shortTable;
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static int gameMode;
    private static int pointerX;
    private static int pointerY;
    private static int progressBarValue;
    private static boolean dragActive;
    private static String[] strings;
    private static boolean initialized3;
    private static int[] pendingKeys;
    private static boolean[] keyDownState;
    private static boolean[] flags;
    private static int keyCount;
    private static Graphics graphics2;
    private static boolean quitRequested;
    private static boolean paused3;
    private static boolean busy2;
    private static boolean finished2;
    private static boolean hasSelection2;
    private static boolean gameOver2;
    private static boolean hasSoftKey;
    private static boolean compactView;
    private static boolean menuInitialized;
    private static boolean configLoaded;
    private static int[] bonusCounts = new int[6];
    private static int[] menuCounts = new int[6];
    private static int[] itemIds = new int[9];
    private static int activeMenu;
    private static int cursorRow;
    private static int itemCount;
    private static int gameMode2;
    private static int lastMenu;
    private static int visibleRows;
    private static int coinCount;
    private static int bonusTimer;
    private static int scrollX;
    private static int pendingAction;
    private static int tickStep;
    private static int tickBase;
    private static boolean isDirty;
    private static int activeSlot;
    private static boolean busy;
    private static boolean drawn;
    private static int actionValue;
    private static int inputFlags;
    private static boolean swipeActive;
    private static boolean swipeLocked;
    private static int swipeStart;
    private static int swipeLast;
    private static short[] lineBreaks = new short[400];
    private static int lineTotalCount;
    private static int pageCount;
    private static int clipX;
    private static int bottomY;
    private static int clipW;
    private static int clipH;
    private static int contentX;
    private static int contentY;
    private static int iconC;
    private static int currentLine;
    private static String messageText2;
    private static boolean dragPending;
    private static boolean waitingRelease;
    private static int selectedItem;
    private static int textTop;
    private static int firstVisibleRow;
    private static String hint;
    private static boolean resumeFromPause;
    private static boolean rankDirty;
    private static boolean bossMode;
    private static int startLives;
    private static boolean promptShown;
    private static boolean isLastStage;
    private static boolean bonusReady;
    private static int bonusValue;
    private static int gameMode3;
    private static int slotCount;
    private static int selectedSlot;
    private static int completedRounds;
    private static int livesLeft;
    private static boolean isCurrentTurn;
    private static boolean isRenaming;
    private static int effectValue;
    private static boolean effectDone;
    private static MenuItem[] slots;
    private static int phase;
    private static int nextState;
    private static int stateStartTime;
    private static int animIndex;
    private static int[] animFrames;
    private static int currentEffect;
    private static int[] highlightRows;
    private static int lookupValue;
    private static void processKeys() {
        if (initialized3) {
            initialized3 = false;
            dragActive = true;
        } else {
            dragActive = false;
        }

        for(int keyIdx = 0; keyIdx < keyCount; ++keyIdx) {
            int key = pendingKeys[keyIdx];
            if (flags[keyIdx]) {
                keyDownState[key] = true;
                if (inputFlags != 0) {
                    // scroll keys may be consumed before the regular handling
                    boolean consumed = false;
                    if ((inputFlags & 1) == 1) {
                        if (isKeyPressed(key, 131088)) {
                            handleKey(4);
                            consumed = true;
                        } else if (isKeyPressed(key, 131090)) {
                            handleKey(2);
                            consumed = true;
                        }
                    }

                    if (!consumed && (inputFlags & 2) == 2 && isKeyPressed(key, 57)) {
                        swipeLocked = false;
                        swipeActive = false;
                        if (pointerX > clipX && pointerY > bottomY && pointerX < clipX + clipW && pointerY < bottomY + clipH) {
                            if (!isSecondRowTouched() && !isFirstRowTouched()) {
                                swipeActive = true;
                            }

                            swipeStart = actionValue;
                            swipeLast = pointerY;
                        }
                    }

                    if (consumed) {
                        continue;
                    }
                }

                isDirty = false;
                if (isKeyPressed(key, 57)) {
                    handlePointerPressed();
                } else if (!busy) {
                    pendingAction = key;
                    tickStep = 0;
                    tickBase = elapsedTicks;
                    moveSelectedSprite(key);
                }

                if (!isDirty) {
                    if (!finished2) {
                        if (!gameOver2) {
                            if (compactView) {
                                if (isKeyPressed(key, 196628)) {
                                    triggerAction(13, 1);
                                }

                                if (isKeyPressed(key, 196631)) {
                                    triggerAction(14, 1);
                                }

                                if (isKeyPressed(key, 131088)) {
                                    --bonusTimer;
                                    if (bonusTimer < 0) {
                                        bonusTimer = 0;
                                    }
                                }

                                if (isKeyPressed(key, 131090)) {
                                    ++bonusTimer;
                                    if (bonusTimer >= pageCount - 1) {
                                        bonusTimer = pageCount - 1;
                                    }
                                }
                            } else if (hasSoftKey) {
                                if (menuInitialized) {
                                    boolean keepOpen;
                                    if (effectValue != 666 && !isKeyPressed(key, 196616) && !isKeyPressed(key, 57)) {
                                        keepOpen = true;
                                    } else {
                                        if (!effectDone) {
                                            currentEffect = -1;
                                            selectEffect();
                                        }

                                        keepOpen = false;
                                    }

                                    if (!keepOpen) {
                                        hasSoftKey = false;
                                        resetMenu(1);
                                        clearStrings(1);
                                        clearSelection();
                                        resetInput();
                                    }
                                }
                            } else {
                                switch (gameMode2) {
                                    case 0:
                                    case 5: {
                                        int direction = 0;
                                        if (isKeyPressed(key, 131088)) {
                                            direction = -1;
                                        }

                                        if (isKeyPressed(key, 131090)) {
                                            direction = 1;
                                        }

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

                                            int firstRow = coinCount / getRowHeight() >> 10;
                                            int lastRow = firstRow + visibleRows;
                                            if (cursorRow <= firstRow) {
                                                coinCount = cursorRow * getRowHeight() << 10;
                                            }

                                            if (cursorRow >= lastRow) {
                                                coinCount = (cursorRow - visibleRows + 1) * getRowHeight() << 10;
                                            }

                                            // keep moving past entries whose flag is set
                                            if (shortTable[2761 + (itemIds[cursorRow] << 2) + 2] == 0) {
                                                direction = 0;
                                            }
                                        }

                                        int itemId = itemIds[cursorRow];
                                        if (!isKeyPressed(key, 196628) && !isKeyPressed(key, 131106) && !isKeyPressed(key, 131108)) {
                                            break;
                                        }

                                        int mode = 1;
                                        if (!isKeyPressed(key, 196628)) {
                                            if (isKeyPressed(key, 131106)) {
                                                mode = 2;
                                            } else if (isKeyPressed(key, 131108)) {
                                                mode = 3;
                                            }
                                        }

                                        triggerAction(itemId, mode);
                                        break;
                                    }
                                    case 1: {
                                        int menuType = 0;
                                        if (configLoaded && activeMenu >= 0) {
                                            menuType = bonusCounts[activeMenu];
                                        }

                                        if (menuType != 6) {
                                            break;
                                        }

                                        int currentType = 0;
                                        if (configLoaded && activeMenu >= 0) {
                                            currentType = bonusCounts[activeMenu];
                                        }

                                        if (isKeyPressed(key, 131090)) {
                                            if (currentLine < lineTotalCount - 1) {
                                                handleKey(2);
                                            }
                                        } else if (isKeyPressed(key, 131088)) {
                                            if (currentLine > 0 || actionValue > 0) {
                                                handleKey(4);
                                            }
                                        } else if (isKeyPressed(key, 196631)) {
                                            popScreen();
                                        } else if (isKeyPressed(key, 196628)) {
                                            if (currentType == 6) {
                                                checkForUpdate();
                                            } else {
                                                advanceMenu();
                                            }
                                        }

                                        continue;
                                    }
                                    case 2:
                                        if (activeMenu >= 0) {
                                            int menuType = bonusCounts[activeMenu];
                                            if (!isRenaming) {
                                                switch (menuType) {
                                                    case 9:
                                                        if (isKeyPressed(key, 57)) {
                                                            int touchX = pointerX;
                                                            int touchY = pointerY;
                                                            if (isPointInRectA(touchX, touchY)) {
                                                                changeMode(false);
                                                            }

                                                            if (isPointInRectB(touchX, touchY)) {
                                                                changeMode(true);
                                                            }
                                                        }

                                                        if (isKeyPressed(key, 131076)) {
                                                            changeMode(false);
                                                        }

                                                        if (isKeyPressed(key, 131078)) {
                                                            changeMode(true);
                                                        }

                                                        if (isKeyPressed(key, 196621)) {
                                                            popScreen();
                                                            setScrollTarget(0, true);
                                                        }

                                                        if (isKeyPressed(key, 131072)) {
                                                            handleKey(4);
                                                        }

                                                        if (isKeyPressed(key, 131074)) {
                                                            handleKey(2);
                                                        }
                                                        break;
                                                    case 10:
                                                        if (isKeyPressed(key, 196621)) {
                                                            popScreen();
                                                            setScrollTarget(0, true);
                                                        }

                                                        if (isKeyPressed(key, 131076)) {
                                                            handleCommand(-1);
                                                        }

                                                        if (isKeyPressed(key, 131078)) {
                                                            handleCommand(1);
                                                        }

                                                        if (isKeyPressed(key, 57)) {
                                                            int touchX = pointerX;
                                                            int touchY = pointerY;
                                                            if (isPointInRectA(touchX, touchY)) {
                                                                handleCommand(-1);
                                                            }

                                                            if (isPointInRectB(touchX, touchY)) {
                                                                handleCommand(1);
                                                            }
                                                        }
                                                        break;
                                                    case 11:
                                                        if (isKeyPressed(key, 196621)) {
                                                            popScreen();
                                                            setScrollTarget(0, true);
                                                        }
                                                        break;
                                                    case 14:
                                                        if (isKeyPressed(key, 196621) && !isRenaming) {
                                                            saveNames();
                                                            resetScene();
                                                            popScreen();
                                                            break;
                                                        }

                                                        if (getSelectedSpriteId() >= 1001 && getSelectedSpriteId() <= 1004) {
                                                            int letterIndex = getSelectedSpriteId() - 1001;
                                                            if (isKeyPressed(key, 131076)) {
                                                                changeNameLetter(false, letterIndex);
                                                            }

                                                            if (isKeyPressed(key, 131078)) {
                                                                changeNameLetter(true, letterIndex);
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }

                                        if (isKeyPressed(key, 131088) || isKeyPressed(key, 131090)) {
                                            blinkState = true;
                                            blinkTime = elapsedTicks;
                                        }
                                        continue;
                                    default:
                                        break;
                                }

                                if (isKeyPressed(key, 196631)) {
                                    if (activeMenu == 0) {
                                        if (busy2) {
                                            triggerAction(10, 1);
                                        } else {
                                            triggerAction(5, 1);
                                        }
                                    } else {
                                        triggerAction(12, 1);
                                    }
                                }
                            }
                        }
                    } else if (isKeyPressed(key, 196621)) {
                        stopSound();
                        currentEffect = -1;
                        clearSpriteSelection();
                    } else {
                        switch (phase) {
                            case 5:
                                if (isKeyPressed(key, 196616)) {
                                    confirmSelection();
                                }
                                break;
                            case 6:
                                if (waitingRelease) {
                                    if (isKeyPressed(key, 131083) || isKeyPressed(key, 196616) || isKeyPressed(key, 131076) || isKeyPressed(key, 131078)) {
                                        if (accumulatedTime - stateStartTime > 3000) {
                                            stateStartTime = accumulatedTime - 8000;
                                        } else {
                                            stateStartTime = accumulatedTime - 3000;
                                        }
                                    }
                                } else {
                                    dragPending = false;
                                    if (isKeyPressed(key, 131083) || isKeyPressed(key, 196616) || isKeyPressed(key, 131076) || isKeyPressed(key, 131078)) {
                                        nextState = 7;
                                    }
                                }
                                break;
                            case 7:
                                dragPending = false;
                                if (isKeyPressed(key, 57)) {
                                    int hitRow = hitTestSegment(pointerY);
                                    if (hitRow >= 0) {
                                        selectedItem = hitRow;
                                    }
                                }

                                if (isKeyPressed(key, 131076) || isKeyPressed(key, 131078)) {
                                    nextState = 6;
                                    waitingRelease = true;
                                    break;
                                }

                                if (isKeyPressed(key, 131072)) {
                                    --selectedItem;
                                    if (selectedItem < 0) {
                                        selectedItem = 0;
                                    }
                                }

                                if (isKeyPressed(key, 131074)) {
                                    if (firstVisibleRow > 0) {
                                        // scroll the text down by at most one page first
                                        int scrollLines = textTop / 18 <= firstVisibleRow ? textTop / 18 : firstVisibleRow;
                                        for(int line = 0; line < scrollLines; ++line) {
                                            handleKey(2);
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
                                if (isKeyPressed(key, 196616)) {
                                    processTurn(selectedItem);
                                }
                                break;
                            case 8:
                                if (isKeyPressed(key, 196616)) {
                                    collectTurn();
                                }
                                break;
                            case 9:
                                handleFireKey(key);
                                break;
                            case 10:
                                if (isKeyPressed(key, 196616)) {
                                    dealNext();
                                }
                                break;
                            default:
                                break;
                        }

                        if (nextState >= 0) {
                            resetInput();
                        }
                    }
                }
            } else if (keyDownState[key]) {
                keyDownState[key] = false;
                isDirty = false;
                if (isKeyPressed(key, 57)) {
                    releasePointer();
                } else {
                    handleKey2(key);
                }

                if (!isDirty || activeSlot == -1) {
                    if (!finished2) {
                        handleMenuKeyReleased(key);
                    } else {
                        processKey(key);
                    }
                }
            }
        }

        keyCount = 0;
    }

    // codes of 65536 and above hold a count in the high 16 bits and an offset into shortTable in the low 16 bits
    private static boolean isAnyKeyHeld(int keyCode) {
        if (keyCode >= 65536) {
            for(int i = 0; i < keyCode >> 16; ++i) {
                short shortIdx;
                if ((shortIdx = shortTable[(keyCode & 0xFFFF) + i]) < 75 && keyDownState[shortIdx]) {
                    return true;
                }
            }

            return false;
        } else {
            return keyCode < 75 ? keyDownState[keyCode] : false;
        }
    }

    private static boolean isKeyPressed(int keyCode, int keyIndex) {
        if (keyIndex < 65536) {
            boolean result = false;
            if (keyCode == keyIndex) {
                result = true;
            }

            return result;
        } else {
            for(int i = 0; i < keyIndex >> 16; ++i) {
                if (shortTable[(keyIndex & 0xFFFF) + i] == keyCode) {
                    return true;
                }
            }

            return false;
        }
    }

    private void requestRedraw() {
        paused3 = false;
        quitRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        currentMenu = -1;
        if (!quitRequested) {
            return;
        }

        quitRequested = false;
        graphics2 = graphics;
        drawn = false;
        if (hasSelection2) {
            if (vibrateOn) {
                String loadingText = strings[18];

                for(int dot = 0; dot < 1 + gameMode % 3; ++dot) {
                    loadingText = (new StringBuffer()).append(loadingText).append('.').toString();
                }

                ++gameMode;
                int textW = textWidth(0, (new StringBuffer()).append(strings[18]).append("...").toString());
                int boxWidth = textW + (textW >> 2);
                int fontHeight = menuFont.getHeight();
                int boxY = 130 - (fontHeight >> 1) - fontHeight;
                graphics2.setColor(0);
                graphics2.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, fontHeight << 1);
                graphics2.setColor(0);
                graphics2.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, fontHeight << 1);
                graphics2.setColor(15396848);
                graphics2.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, fontHeight << 1);
                drawText(0, loadingText, 120 - (textWidth(0, (new StringBuffer()).append(strings[18]).append("...").toString()) >> 1), 130, 36);
                vibrateOn = false;
            } else {
                setClipRect(0, 0, 240, 260);
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, 240, 260);
                int dots = (elapsedTicks >> 10) % 4;
                if (musicOn) {
                    placeSprite(93, 120, 130, 3, 0);
                    drawText(7, strings[18], 120, 130, 33);
                    if (dots > 0) {
                        placeSprite(0, 93, 130, 17, 0);
                    }

                    if (dots > 1) {
                        placeSprite(0, 120, 130, 17, 0);
                    }

                    if (dots > 2) {
                        placeSprite(0, 147, 130, 17, 0);
                    }
                } else {
                    graphics2.setColor(16711680);
                    if (dots > 0) {
                        graphics2.fillRect(93, 130, 13, 13);
                    }

                    if (dots > 1) {
                        graphics2.fillRect(119, 130, 13, 13);
                    }

                    if (dots > 2) {
                        graphics2.fillRect(145, 130, 13, 13);
                    }
                }
            }
        } else if (!finished2) {
            renderFrame();
        } else {
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, 240, 260);
            int backgroundSprite;
            switch (animFrames[animIndex]) {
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

            placeSprite(backgroundSprite, 120, 130, 3, 0);
            graphics2.setColor(16777215);
            switch (phase) {
                case 5:
                    switch (slotCount) {
                        case 1:
                            drawBackground();
                            break;
                        case 4:
                            drawIcon(3, 182, 167, 36);
                            // fall through
                        case 3:
                            drawIcon(2, 0, 167, 40);
                            // fall through
                        case 2:
                            drawIcon(1, 182, 0, 20);
                            drawIcon(0, 0, 0, 24);
                            break;
                        default:
                            break;
                    }

                    if (gameMode3 == 3) {
                        drawCentered(messageText2, 120, 130);
                    } else {
                        drawCentered(strings[115], 120, 115);
                    }

                    drawSoftKeys(4, 60);
                    break;
                case 6:
                    if (waitingRelease) {
                        if (accumulatedTime - stateStartTime < 3000) {
                            drawPanel(22, gameMode3 == 3 ? 76 : 70, 196, 144 - getFontHeight(7));
                            paintText(iconC, contentX, contentY, actionValue >> 10);
                        } else {
                            int iconId = lookupValue >= 0 ? 1207 + lookupValue : -1;
                            int iconWidth = getIconWidth(iconId);
                            int iconHeight = getIconHeight(iconId);
                            drawPanel(120 - iconWidth / 2 - 9, 121 - iconHeight / 2 - 9, iconWidth + 18, iconHeight + 18);
                            placeSprite(iconId, 120 - iconWidth / 2, 121 - iconHeight / 2, 20, 0);
                            int shownTime = accumulatedTime - stateStartTime - 3000;
                            drawText(7, (new StringBuffer()).append(1 + (4999 - shownTime) / 1000).toString(), 120, 254, 33);
                        }
                    } else {
                        drawBackground();
                        int panelY = gameMode3 == 3 ? 76 : 70;
                        if (gameMode3 == 3) {
                            panelY = 76;
                        }

                        drawPanel(22, panelY, 196, 144 - getFontHeight(7));
                        paintText(iconC, contentX, contentY, actionValue >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || actionValue > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < lineTotalCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                        placeSprite(4, 229 + getWobble(), (gameMode3 == 3 ? 76 : 70) + (144 - getFontHeight(7)) / 2, 3, 0);
                        drawHud();
                    }

                    drawSoftKeys(4, 60);
                    break;
                case 7: {
                    drawBackground();
                    int panelY = gameMode3 == 3 ? 76 : 70;
                    if (gameMode3 == 3) {
                        panelY = 76;
                    }

                    drawPanel(22, panelY, 196, 144 - getFontHeight(7));
                    paintText(iconC, contentX, contentY, actionValue >> 10);
                    boolean canScrollUp = false;
                    if (currentLine > 0 || actionValue > 0) {
                        canScrollUp = true;
                    }

                    boolean canScrollDown = false;
                    if (currentLine < lineTotalCount - 1) {
                        canScrollDown = true;
                    }

                    drawArrows(canScrollUp, canScrollDown);
                    placeSprite(3, 11 + getWobble(), (gameMode3 == 3 ? 76 : 70) + (144 - getFontHeight(7)) / 2, 3, 0);
                    drawHud();
                    drawSoftKeys(4, 60);
                    break;
                }
                case 8:
                    drawBackground();
                    if (bossMode) {
                        drawPanel(clipX, bottomY, clipW, clipH);
                        paintText(iconC, contentX, contentY, actionValue >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || actionValue > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < lineTotalCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                    } else if (promptShown) {
                        drawPanel(22, gameMode3 == 3 ? 76 : 70, 196, 144 - getFontHeight(7));
                        paintText(iconC, contentX, contentY, actionValue >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || actionValue > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < lineTotalCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                    } else {
                        if (!isLastStage) {
                            drawCentered(isCurrentTurn ? strings[110] : strings[111], 120, 130);
                        } else {
                            drawCentered(strings[120], 120, 130);
                        }

                        if (elapsedTicks > stateStartTime + 500 && isCurrentTurn) {
                            if (!bonusReady) {
                                bonusReady = true;
                            }

                            if (bonusValue > 0) {
                                bonusValue -= 3 * frameDelta;
                            } else {
                                bonusValue = 0;
                            }

                            slots[selectedSlot].label = (new StringBuffer()).append(slots[selectedSlot].baseValue - bonusValue).toString();
                        }

                        drawProgressBar(startLives, bonusValue);
                    }

                    drawSoftKeys(4, 60);
                    break;
                case 9: {
                    if (rankDirty) {
                        drawPanel(22, gameMode3 == 3 ? 76 : 70, 196, 144 - getFontHeight(7));
                        paintText(iconC, contentX, contentY, actionValue >> 10);
                        boolean canScrollUp = false;
                        if (currentLine > 0 || actionValue > 0) {
                            canScrollUp = true;
                        }

                        boolean canScrollDown = false;
                        if (currentLine < lineTotalCount - 1) {
                            canScrollDown = true;
                        }

                        drawArrows(canScrollUp, canScrollDown);
                        drawSoftKeys(4, -1);
                        drawSoftKeys(4, 60);
                        break;
                    }

                    if (resumeFromPause) {
                        drawCentered(strings[117], 120, 130);
                        drawSoftKeys(4, 60);
                        break;
                    }

                    paintText(iconC, contentX, contentY, actionValue >> 10);
                    if (completedRounds >= livesLeft) {
                        drawText(5, strings[109], 120, 6, 17);
                    } else {
                        drawText(5, hint, 120, 6, 17);
                    }

                    boolean canScrollUp = false;
                    if (currentLine > 0 || actionValue > 0) {
                        canScrollUp = true;
                    }

                    boolean canScrollDown = false;
                    if (currentLine < lineTotalCount - 1) {
                        canScrollDown = true;
                    }

                    drawArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(4, 60);
                    break;
                }
                case 10:
                    drawBackground();
                    drawCentered(messageText2, 120, 130);
                    drawSoftKeys(4, 60);
                    break;
                default:
                    break;
            }
        }

        paintOverlay();
        paused3 = true;
    }

    static {
        chunkTypeTrns = "tRNS".getBytes();
        pngIendTag = "IEND".getBytes();
        pngIdatTag = "IDAT".getBytes();
        chunkBuffer = new byte[4096];
        outBuffer = new byte[137800];
        backBuffer = new byte[137800];
        frameCounterA = 0;
        frameCounterB = 0;
        frameCounterC = 0;
        currentLevel = 1;
        menuFont = Font.getFont(64, 1, 16);
        largeFont = Font.getFont(64, 1, 16);
        currentMenu = -1;
        strings = new String[2646];
        initialized3 = false;
        pendingKeys = new int[20];
        keyDownState = new boolean[75];
        flags = new boolean[20];
        keyCount = 0;
        quitRequested = false;
    }
}
