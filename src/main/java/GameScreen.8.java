import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] intBuffer;
    private static int bufferIndex;
    private static int bufferCount;
    private static byte[] IDATName = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] frameBuffer = new byte[137800];
    private static int frameCounter = 0;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int elapsedTicks;
    private static int cameraW;
    private static int cameraH;
    private static short[] shortTable;
    private static boolean paused;
    private static boolean textDirty;
    private static String[] strings = new String[2646];
    private static int[] pendingKeys = new int[20];
    private static Graphics graphics;
    private static boolean paintPending;
    private static boolean busy;
    private static boolean finished;
    private static boolean running;
    private static GameScreen instance;
    private static int tickCount;
    private static int frameCount;
    private static int scrollPos;
    private static String currentText;
    // Text runs: 6 shorts per word (start, length, x, y, width, height),
    // or a single negative style code.
    private static short[] textRuns = new short[2400];
    private static short[] lineBreaks = new short[400];
    // Image runs: 4 shorts each (id, x, y, height).
    private static short[] imageRuns = new short[80];
    private static short[] markRanges = new short[400];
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
    private static int lastPage;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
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
    private static Command backCommand;
    private static Random random;
    private static String messageText;
    private static boolean mirrorLayout;
    private static boolean drawBlocked;
    private static boolean clipLeftPanel;
    private static int selectedItem;
    private static int[] itemOrder;
    private static String inputText;
    private static int highlightRow;
    private static int gameMode;
    private static int slotCount;
    private static int selectedSlot;
    private static int completedRounds;
    private static MenuItem[] slots;
    private static int stateStartTime;

    private static void layoutText(int tag, int font, String text,
            int lineWidth, int maxHeight, boolean store, boolean centered) {
        currentLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startFling(0, 0);
        int startMillis = (int)System.currentTimeMillis();
        layoutReady = false;
        if (store) {
            savedTag = tag;
            savedFont = font;
            savedWidth = lineWidth;
            savedHeight = maxHeight;
            savedText = text;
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
        boolean pendingFlag = false;
        short markIndex = 0;
        short markY = 0;
        while (pos < textLen) {
            // keep the screen alive while long texts are laid out
            if ((busy && !finished) || (!busy)) {
                if ((int)(System.currentTimeMillis() - startMillis) > 250) {
                    requestRefresh();
                    startMillis = (int)System.currentTimeMillis();
                }
            }
            char ch = text.charAt(pos);
            pos++;
            int breakNow = (0);
            boolean forceBreak = false;
            switch (ch) {
                case 9:
                    if (alignMode == 1) {
                        limitX = lineWidth
                                + (limitX - lineWidth - tabStep) / tabStep
                                * tabStep;
                        break;
                    }
                    curX = (curX + tabStep) / tabStep * tabStep;
                    break;
                case 10:
                    wrapX = 0;
                    if (lineY < nextLineY - lineMaxH) {
                        lineY = nextLineY - lineMaxH;
                    }
                    nextLineY = -1;
                    breakNow = 1;
                    forceBreak = true;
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
                        if (ch != 25 && ch != 28) {
                            if (ch == 27) {
                                textRuns[runIndex++] = (short)-(num + 1 + 16383);
                                break;
                            }
                            textRuns[runIndex++] = (short)-(num + 1);
                            spaceWidth = textWidth(font = colorFor(num), " ");
                            fontHeight = getFontHeight(font);
                            if (curX == lineStartX) {
                                lineMaxH = fontHeight;
                            }
                            break;
                        }
                        // packed image size: width in the high half, height in the low half
                        int packed = imageSize(num);
                        int runW = (packed >> 16) & 0xFFFF;
                        int runH = packed & 0xFFFF;
                        if (ch == 25) {
                            itemX = curX;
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
                                    forceBreak = true;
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
                        wrapX = 0;
                        breakNow = 1;
                        forceBreak = true;
                        pos = saveIdx;
                        break;
                    }
                case 20:
                case 21:
                case 22:
                    alignChanged = true;
                    nextAlign = ch - 20;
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
                    if (pendingFlag) {
                        markRanges[rangeCount++] = (short)markIndex;
                        markRanges[rangeCount++] = (short)markY;
                        markRanges[rangeCount++] = (short)(lineY - markY
                                + lineMaxH + 2);
                        pendingFlag = false;
                    }
                    else {
                        markIndex = (short)(breakIndex - 1);
                        markY = (short)lineY;
                        pendingFlag = true;
                    }
                    break;
                case 26:
                    wrapX = curX;
                    break;
                case 32:
                    if (curX > lineStartX) {
                        curX += spaceWidth;
                    }
                    while ((pos < textLen) && (text.charAt(pos) == ' ')) {
                        pos++;
                    }
                    break;
                default:
                    {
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
        while (lineY <= nextLineY) {
            lineY += fontHeight;
            lineBreaks[breakIndex] = (short)lineY;
            breakIndex++;
        }
        textHeight = lineY;
        runCount = runIndex;
        imageCount = imageIndex;
        lineCount = breakIndex;
        while (breakIndex > 1) {
            breakIndex--;
            if (lineBreaks[lineCount - 1] - lineBreaks[breakIndex - 1] > maxHeight) {
                breakIndex++;
                break;
            }
        }
        scrollLineCount = breakIndex;
        layoutReady = true;
        textDirty = false;
    }

    private static void paintText(int font, int originX, int originY,
            int scroll) {
        if (!layoutReady) {
            return;
        }
        int color = graphics.getColor();
        int defaultFont = font;
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        int clipRight = savedX + savedW;
        int clipBottom = savedY + savedH;
        int top = originY - 1;
        int bottom = top + boxHeight - ((contentY - boxY) << 1) + 2;
        int left = savedX < 0 ? 0 : savedX;
        int upper = top > savedY ? top : savedY;
        setClipRect(left, upper, (240 < clipRight ? 240 : clipRight) - left,
                (bottom < clipBottom ? bottom : clipBottom) - upper);
        for (int runIdx = 0; runIdx < runCount;) {
            if ((textRuns[runIdx]) >= 0) {
                int lineOffset;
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
                if ((styleCode = (-textRuns[runIdx]) - 1) < 16383) {
                    font = styleCode == 0 ? defaultFont : colorFor(styleCode);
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
                    graphics.setColor(newColor);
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
                if (kind >= 1 && kind <= 4) {
                    if (selectedItem == kind - 1) {
                        drawImage(4, iconX, imgY, 20, 0);
                    }
                } else if (kind >= 3000 && kind < 9000) {
                    imgY += 34;
                    drawImage(105, iconX, imgY, 3, 0);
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
                    drawImage(glyph, iconX, imgY, 3, 0);
                }
                else if (kind >= 9000) {
                    // one row of the results table
                    int i = 0;
                    int row = kind - 9000;
                    int itemIdx = itemOrder[row];
                    imgY += 18;
                    drawImage((row >= highlightRow ? 35 : 49) + slots[itemIdx].icon,
                            0, imgY - 18, 20, 0);
                    i += 57;
                    intersectClip(57, imgY, 159, 30);
                    for (; i < 216; i += 21) {
                        drawImage(108, i, imgY, 20, 0);
                    }
                    restoreClip();
                    drawImage(107, 216, imgY, 20, 0);
                    imgY += 6;
                    int nameW = textWidth(3, slots[row].scoreText);
                    int flagOff = 0;
                    if (row > highlightRow) {
                        flagOff = 1;
                    }
                    drawText(flagOff + 3, "" + slots[row].scoreText, 216
                            - nameW,
                            imgY, 20);
                    intersectClip(0, 0, 216 - nameW, 260);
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
        graphics.setColor(color);
    }

    private static void setTextArea(int font, String text, int x, int y,
            int width, int height, int padX, int padY, int flags,
            boolean store) {
        boolean storeText = store;
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        String text2 = text;
        int font2 = font;

        layoutText(-1, font2, text2, innerWidth - 2, innerHeight,
                storeText, true);
        if ((linesPerPage = (innerHeight / getFontHeight(font2))) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int i = 1; i < lineCount; i++) {
            if (lineBreaks[i] - lineBreaks[currentLine] >= visibleHeight) {
                currentLine = i - 1;
                pageCount++;
            }
        }
        lastPage = scrollLineCount - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        contentX = boxX;
        contentY = boxY;
        int totalH;
        if ((totalH = textHeight) < boxHeight) {
            contentY += ((boxHeight - totalH) >> 1);
        }
        if (flags != 0) {
            if (pageCount == 1) {
                int vSlack = height - (padY << 1) - totalH;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    boxY += vSlack >> 1;
                    boxHeight -= vSlack;
                } else if ((flags & 4) != 0) {
                    boxY = contentY = boxY + boxHeight - totalH;
                    boxHeight = totalH;
                } else if ((flags & 8) != 0) {
                    contentY = boxY;
                    boxHeight = totalH;
                }
            }
            int hSlack = width - (padX << 1) - maxLineWidth;
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                boxX += (hSlack >> 1);
                boxWidth -= hSlack;
            } else if ((flags & 1) != 0) {
                boxX += (hSlack >> 1);
                boxWidth -= (hSlack >> 1);
            } else if ((flags & 2) != 0) {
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

    private static boolean handleKey(int key) {
        if ((key) == 4 && (scrollPos & 0x3ff) != 0 && !isFlinging()) {
            startFling(250, -(scrollPos - (
                    lineBreaks[currentLine] << 10)));
            return true;
        }
        if ((key) == 2 && ++currentLine > lastPage) {
            currentLine = lastPage;
            return false;
        }
        if ((key) == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }
        startFling(250, ((lineBreaks[currentLine] << 10) - scrollPos));
        return true;
    }

    private static String promptText(String title, String initial,
            int unused1, int unused2) {
        inputActive = true;
        TextBox box = new TextBox(title, initial, 8, 0);
        backCommand = new Command(strings[61], 4, 0);
        box.addCommand(backCommand);
        box.setCommandListener(instance);
        GameMidlet.display.setCurrent(box);
        try {
            // released by the command listener
            synchronized (backCommand) {
                backCommand.wait();
            }
        }
        catch (InterruptedException ex) {
            inputActive = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        backCommand = null;
        inputActive = false;
        resetInput();
        return box.getString();
    }

    private static int indexOfChar(int index, char ch) {
        for (int k = 0; k < shortTable[58 + (index + 1 - 3)] - shortTable[58
                + (index - 3)]; k++) {
            if (shortTable[64 + (shortTable[58 + (index - 3)]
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
        return random.nextInt() & 0x7fffffff;
    }

    private static void shuffle(int[] values) {
        int n = values.length;
        for (int i = 0; i < n; i++) {
            int j = i + (nextRandom() % (n - i));
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }

    private static int colorFor(int kind) {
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

    private static void refreshItems() {
        stateStartTime = elapsedTicks;
        messageText = replacePlaceholder(strings[116],
                "" + (completedRounds + 1), 1);
        for (int i = 0; i < slotCount; i++) {
            slots[i].scoreText = "" + slots[i].score;
        }
        if (selectedSlot == 0 && completedRounds % 5 == 0) {
            cycleAnimation();
        }
        updateFlags();
    }

    private static void updateFlags() {
        mirrorLayout = false;
        drawBlocked = false;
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
            mirrorLayout = true;
            drawBlocked = true;
            if (total > 120) {
                clipLeftPanel = true;
            }
        }
    }

}
