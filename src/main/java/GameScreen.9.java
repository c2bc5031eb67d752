import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] intBuffer;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] pngIendTag = "IEND".getBytes();
    private static byte[] pngIdatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static Image[] images = new Image[1237];
    private static int loadedImageCount;
    private static byte[][] resourceData;
    private static int stateTimer;
    private static int frameDelta;
    private static int frameCounter;
    private static int elapsedTicks;
    private static int lastFrameTime;
    private static int sleepTime;
    private static byte[] flags;
    private static short[] resourceOffsets;
    private static int[] resourceSizes;
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static int pointerState;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static String[] strings = new String[2646];
    private static int keyState;
    private static int levelPack = 0;
    private static Graphics bufferGraphics;
    private static ByteArrayInputStream bytesIn;
    private static DataInputStream dataIn;
    private static boolean busy;
    private static boolean finished;
    private static int displayWidth;
    private static int displayHeight;
    private static int[] bonusCounts = new int[6];
    private static int touchedItem;
    private static int itemCount;
    private static int previousMode;
    private static int columnCount;
    private static int rowCount;
    private static int scrollLimit;
    private static int coinCount;
    private static int comboCount;
    private static int frameCount;
    private static boolean inputEnabled;
    private static int savedClipX;
    private static int savedClipY;
    private static boolean showMenu;
    private static int lastLevelMode;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static short[] buttonControls = new short[400];
    private static short[] buttonRows = new short[80];

    // Three values per text item; the third is the item's vertical position.
    private static short[] itemLayout = new short[400];
    private static int scrollRange;
    private static boolean horizontalLayout;
    private static boolean hideAvatars;
    private static boolean clipLeftPanel;
    private static boolean dragPending;
    private static int selectedItem;
    private static int flashUntil;
    private static int textTop;
    private static int firstVisibleRow;

    // Player indices ordered by score, highest first.
    private static int[] itemIds;
    private static String hint;
    private static int highlightRow;
    private static boolean resumeFromPause;
    private static boolean rankDirty;
    private static boolean showingTrophy;
    private static boolean promptShown;
    private static int[] nameIndices;
    private static String[] playerNames;
    private static int focusedButton;
    private static int gameMode;
    private static int slotCount;
    private static int selectedSlot;
    private static int roundNumber;
    private static int roundLimit;
    private static boolean answerCorrect;
    private static boolean answered;
    private static String messageText;
    private static String[] labelStrings;
    private static int correctAnswer;
    private static int questionTime;
    private static boolean[] newTrophies;
    private static int trophyIndex;
    private static int scrollX;
    private static int screenId;
    private static MenuItem[] slots;
    private static boolean resultsFinished;
    private static int labelX;
    private static int labelY;
    private static int labelX2;
    private static int labelY2;
    private static int nextState;
    private static int stateStartTime;
    private static int answerCount;
    private static int transitionState;

    private static void drawSlot(int slot, int x, int y, int key)
    {
        MenuItem item = slots[slot];

        if(horizontalLayout && (key == 36 || key == 40))
        {
            y -= 36;
        }

        if(!hideAvatars)
        {
            // the current player's avatar blinks during the 1.5 s after stateStartTime
            int var6 = (stateStartTime + 1500) - elapsedTicks;

            if(gameMode == 3 || var6 < 0 || (var6 / 300) % 2 == 1 || slot != selectedSlot)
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
            if(key == 24 || key == 20)
            {
                y -= 63;
            }

            switch(key)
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

        int v9 = 0;
        if(selectedSlot == slot)
        {
            v9 = 1;
        }

        int v8 = v9 + 3;

        if(clipLeftPanel)
        {
            if(key != 24 && key != 40)
            {
                setClip(120, 0, 120, 260);
            }
            else
            {
                setClip(0, 0, 120, 260);
            }
        }

        if(horizontalLayout)
        {
            switch(key)
            {
                case 20:
                    key = 24;
                    x -= 6;
                    break;
                case 24:
                    key = 20;
                    x += 6;
                    break;
                case 36:
                    key = 24;
                    x -= 6;
                    break;
                case 40:
                    key = 20;
                    x += 6;
                    break;
                default:
                    break;
            }

            if(key == 24 || key == 40)
            {
                x += 58;
                if(clipLeftPanel && getStringWidth(3, item.name) + 6 > 120)
                {
                    x = 120;
                    if(key == 24)
                        key = 20;

                    if(key == 40)
                        key = 36;
                }
            }
            y += 63;
        }
        else
        {
            if(key != 24 && key != 20)
                y -= 13;
            else
                y += 13;

            switch(key)
            {
                case 20:
                    key = 24;
                    x -= 3;
                    break;
                case 24:
                    key = 20;
                    x += 61;
                    break;
                case 36:
                    key = 40;
                    x -= 3;
                    y += 45;
                    break;
                case 40:
                    key = 36;
                    x += 61;
                    y += 45;
                    break;
                default:
                    break;
            }
        }

        drawString(v8, item.name, x, y, key);
        y += 18;
        drawString(v8, item.scoreText, x, y, key);
        setClip(0, 0, 240, 260);
    }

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

    private static void drawMessage()
    {
        drawTextBox(3, messageText, 22, (gameMode != 3 ? 70 : 76) + 6, 196, (144 - getFontHeight(7)) - 2 - 12, 15, 0, 0, true);
        setScrollTarget(-1, true);
    }

    private static void drawSelectedSlot()
    {
        MenuItem item = slots[selectedSlot];
        int offset = 0;
        if(120 - getStringWidth(6, item.name) < 0)
        {
            offset = 120 - getStringWidth(6, item.name);
        }

        drawSprite(1190, offset + 111, 50, 20, 4);
        drawAvatar(item.avatar, offset + 62, 0, true);

        drawString(6, item.name, offset + 120, 3, 20);

        drawString(7, item.scoreText, offset + 120, 25, 20);

        if(gameMode == 3)
        {
            int heartXPos = offset + 120;
            for(int var4 = item.lives - 1; var4 >= 0; --var4)
            {
                drawSprite(0, heartXPos, 53, 20, 0);
                heartXPos += 27;
            }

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
        drawProgressBar(questionTime, getQuestionPoints());
    }

    private static void drawProgressBar(int selStage, int selWidth)
    {
        drawSprite(1197, 45, 227, 20, 0);

        setClip(49, 0, 142, 260);
        for(int var5 = 0; var5 < 142; var5 += 21)
        {
            drawSprite(1196, var5 + 49, 227, 20, 0);
        }

        setClip(0, 0, 240, 260);

        drawSprite(1197, 191, 227, 20, 4);

        if(selStage > 0)
        {
            selStage = selStage * 138 / 25000;
            drawSprite(1195, 51, 230, 24, 4);
            setClip(51, 0, selStage, 260);

            for(int i = 0; i < selStage; i += 4)
            {
                drawSprite(1194, i + 51, 230, 20, 0);
            }

            setClip(0, 0, 240, 260);

            drawSprite(1195, selStage + 51, 230, 20, 0);
        }

        if(selWidth > 0)
        {
            drawString(7, new StringBuffer().append(selWidth).toString(), 120, 230, 33);
        }
    }

    private static void drawPanel(int x, int y, int width, int height)
    {
        int panelHeight = height;
        int panelWidth = width;
        int panelY = y;
        int panelX = x;

        saveClip();

        setClip(panelX, panelY, panelWidth, panelHeight);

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

        setClip(x, y - 6, width, height + 12);

        for(int i = x; i < x + width; i += 31)
        {
            drawSprite(68, i, y, 36, 0);
            drawSprite(68, i, y + height, 20, 2);
        }

        setClip(x - 31, y, width + 62, height);

        for(int j = y; j < y + height; j += 31)
        {
            drawSprite(68, x, j, 24, 1);
            drawSprite(68, x + width, j, 20, 3);
        }

        restoreClip();
    }

    private static void drawHelpPanel()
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
            stringBuffer.append(labelStrings[idx - 1]);
            stringBuffer.append('\u0018');
            stringBuffer.append('\n');
        }
        textTop = (144 - getFontHeight(7)) - 2 - 12;
        drawTextBox(3, stringBuffer.toString(), 10, (gameMode == 3 ? 76 : 70) + 6, 220, textTop, 15, 0, 0, true);
        setScrollTarget(2, true);
    }

    private static void updateFirstVisibleRow()
    {
        if(itemLayout[(selectedItem * 3) + 2] > textTop)
        {
            firstVisibleRow = ((itemLayout[(selectedItem * 3) + 2] - textTop) / 18) + 1;
            return;
        }
        firstVisibleRow = 0;
    }

    private static void rebuildListView()
    {
        for(int idx = scrollRange; idx >= 0; idx -= 18)
            handleKey(4);
        for(int idx = 0; idx < selectedItem; idx++)
            for(int count = itemLayout[(idx * 3) + 2] / 18; count > 0; count--)
                handleKey(2);
        updateFirstVisibleRow();
    }

    private static void submitAnswer(int answer)
    {
        int chosen = answer;

        if(!answered)
        {
            answered = true;
            int points = 0;
            boolean correct = false;

            if(chosen == correctAnswer)
            {
                correct = true;
            }

            answerCorrect = correct;
            if(isTimeUp())
            {
                answerCorrect = false;
            }

            if(++answerCount >= 50)
            {
                unlockTrophy(6);
            }

            if(answerCorrect)
            {
                byte count;
                if(gameMode == 3 && (count = flags[2]) < 100)
                {
                    byte newCount = (byte) (count + 1);
                    flags[2] = newCount;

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

                if(questionTime < 2000)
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

                playSound(12, 128, 1);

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
                    playSound(8, 128, 1);
                }
                else if(chosen == -1)
                    playSound(14, 128, 1);
                else
                    playSound(13, 128, 1);
            }
        }

        nextState = 8;
    }

    private static void startResults()
    {
        boolean waitForPlayer = false;
        if(gameMode == 3)
        {
            waitForPlayer = true;
        }
        resumeFromPause = waitForPlayer;

        if(gameMode == 3)
        {
            playSound(9, 128, 1);
        }
        else if(roundNumber >= roundLimit)
        {
            playSound(9, 128, 1);
        }

        rankDirty = false;
        stateStartTime = elapsedTicks;
        highlightRow = slotCount - 1;

        int[] scores = new int[slotCount];

        itemIds = new int[slotCount];

        for(int idx = 0; idx < slotCount; idx++)
        {
            itemIds[idx] = idx;
            scores[idx] = slots[idx].score;
        }

        for(int pass = 0; pass < slotCount; pass++)
        {
            for(int idx = 0; idx < slotCount - 1; idx++)
            {
                if(scores[idx] < scores[idx + 1])
                {
                    int swapScore = scores[idx];
                    scores[idx] = scores[idx + 1];
                    scores[idx + 1] = swapScore;
                    int swapId = itemIds[idx];
                    itemIds[idx] = itemIds[idx + 1];
                    itemIds[idx + 1] = swapId;
                }
            }
        }

        if(roundNumber >= roundLimit)
        {
            deleteRecord("savegame");
            flags[4] = 0;
            flags[5] = 0;
            saveOptions();

            for(int player = 0; player < slotCount; player++)
            {
                int mode = gameMode;
                String name = slots[player].name;
                int score = slots[player].score;

                if(lastLevelMode != mode || highScores == null)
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
            drawResultsList();
        }

        hint = replacePlaceholder(strings[112], new StringBuffer().append(roundNumber).toString(), 1);
    }

    private static void drawResultsList()
    {
        StringBuffer var1 = new StringBuffer();

        for(int var2 = 0; var2 < slotCount; ++var2)
        {
            var1.append('\u0019');
            var1.append(var2 + 9000);
            var1.append(":\n");
        }

        drawTextBox(3, var1.toString(), 30, 48, 180, 182, 15, 0, 8, true);
        setScrollTarget(-1, true);
    }

    private static void updateRowValues()
    {
        for(int row = 0; row < slotCount; ++row)
        {
            int player = itemIds[row];
            slots[row].scoreText = new StringBuffer().append(slots[player].previousScore).toString();
            if(row > highlightRow)
            {
                slots[row].scoreText = new StringBuffer().append(slots[player].score).toString();
            }
            else if(row == highlightRow)
            {
                int var3;
                if((var3 = elapsedTicks - stateStartTime) > 750)
                {
                    var3 = 750;
                    --highlightRow;
                    stateStartTime = elapsedTicks;
                }

                slots[row].scoreText = new StringBuffer().append(slots[player].previousScore + (slots[player].score - slots[player].previousScore) * var3 / 750).toString();
            }
        }

        int distance;
        if((distance = pressY - pointerY) < 0)
        {
            distance = -distance;
        }

        if(distance > 10)
        {
            dragPending = true;
        }
    }

    private static void handleFireKey(int key)
    {
        if(isKeyPressed(key, 196616))
        {
            if(rankDirty)
            {
                rankDirty = false;
                drawResultsList();
            }
            else if(resumeFromPause)
            {
                resumeFromPause = false;
                stateStartTime = elapsedTicks;
            }
            else if(highlightRow < 0)
            {
                if(roundNumber >= roundLimit)
                {
                    resultsFinished = true;
                    if(transitionState != 9)
                    {
                        startEffect(4);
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
        dragPending = false;
    }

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

        trophyIndex = trophy;
        boolean hasTrophy = false;

        if(trophyIndex >= 0)
        {
            hasTrophy = true;
        }

        showingTrophy = hasTrophy;
        if(hasTrophy)
        {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append('\u0019');
            buffer.append(3000 + trophyIndex);
            buffer.append(":\n");
            buffer.append('\u0013');
            buffer.append("6:");
            buffer.append(strings[mapTrophyTitle(trophyIndex)]);
            buffer.append("\n");
            buffer.append('\u0013');
            buffer.append("8:");
            buffer.append(strings[mapTrophyDesc(trophyIndex)]);
            drawTextBox(3, buffer.toString(), 30, gameMode == 3 ? 76 : 70, 180, 260 - (gameMode == 3 ? 76 : 70) - 30, 15, 15, 12, true);
            setScrollTarget(-1, true);
        }
        else
        {
            setScrollTarget(0, true);
        }

        if(!showingTrophy)
        {
            if(gameMode != 3 && !answerCorrect && !promptShown)
            {
                promptShown = true;
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(strings[113]);
                buffer.append(": \n");
                buffer.append('\u0013');
                buffer.append(20);
                buffer.append(':');
                buffer.append(labelStrings[correctAnswer]);
                drawTextBox(3, buffer.toString(), 22, (gameMode == 3 ? 76 : 70) + 6, 196, (144 - getFontHeight(7)) - 2 - 12, 15, 0, 0, true);
                setScrollTarget(-1, true);
                return;
            }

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
                    advanceSlot();
                    continueGame = true;
                }
            }
            else
            {
                advanceSlot();
                continueGame = true;
            }

            if(continueGame)
            {
                if(gameMode != 3 && selectedSlot == 0 && roundNumber % 5 == 0 && roundNumber > 0)
                    nextState = 9;
                else
                    nextState = 5;
            }
            else
                nextState = 9;
        }
    }

    private static void restartRound()
    {
        resetTimer();
        nextState = 6;
    }

    private static void showHighScores()
    {
        loadScores(gameMode);

        StringBuffer stringBuffer = new StringBuffer();

        for(int i = 0; i < 10; i++)
        {
            String rankString = new StringBuffer().append(highScores[i + 10]).toString();
            String mNames = highScoreNames[i];
            String point = new StringBuffer().append(highScores[i]).toString();
            String[] args = {rankString, mNames, point};
            stringBuffer.append(formatString(strings[100], args));
        }

        drawTextBox(3, stringBuffer.toString(), 30, 75, 180, 146, 15, 0, 12, true);
        setScrollTarget(-1, true);
    }

    private static boolean isPointInRectA(int x, int y)
    {
        return x >= labelX - 12 && x < labelX + 24 && y >= labelY - 16 && y < labelY + 32;
    }

    private static boolean isPointInRectB(int x, int y)
    {
        return x >= labelX2 - 12 && x < labelX2 + 24 && y >= labelY2 - 16 && y < labelY2 + 32;
    }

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

    private static void buildPlayerMenu()
    {
        int y = getHeaderHeight();
        clearControls();
        setControlArea(0, getHeaderHeight(), 240, 260 - getHeaderHeight() - 30);
        showMenu = true;
        inputEnabled = true;
        setControlsVisible(true);
        addButton(1000, strings[89], 5, 20, 20, y, 200, 25);
        setButtonEnabled(1000, true);
        y += 50;

        for(int idx = 0; idx < slotCount; idx++)
        {
            int buttonId = idx + 1001;
            addButton(buttonId, playerNames[idx], 5, 20, 120, y, 200, 48);
            setButtonEnabled(buttonId, true);
            if(idx == selectedSlot)
            {
                focusButton(idx + 1001);
            }

            // two arrow controls per player for changing the name
            int arrowId = 2000 + (idx << 1);
            removeControl(arrowId);
            removeControl(arrowId + 1);
            addHotspot(arrowId, 61, y + 6 - 16, 36, 48);
            addHotspot(arrowId + 1, 4, y + 6 - 16, 36, 48);
            y += 48;
        }

        screenId = 91;
        if(selectedSlot < 0)
        {
            focusButton(1000);
        }
        else
        {
            focusButton(1001 + selectedSlot);
        }
        selectedSlot = -1;
        scrollX = 0;
        focusedButton = 1000;
    }

    private static void changeNameLetter(boolean increase, int index)
    {
        if(increase)
            nameIndices[index]++;
        else
            nameIndices[index]--;

        if(nameIndices[index] < 0)
            nameIndices[index] = 13;

        if(nameIndices[index] >= 14)
            nameIndices[index] = 0;

        if((flags[3] & 1 << index) == 0)
        {
            playerNames[index] = strings[62 + nameIndices[index]];
            setButtonText(index + 1001, playerNames[index]);
        }
    }

    private static void loadNames()
    {
        playerNames = new String[4];
        nameIndices = new int[4];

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
                nameIndices[idx] = dataIn.readInt();
                playerNames[idx] = dataIn.readUTF();
            }
            bytesIn = null;
            dataIn = null;
        }
        catch(Exception e)
        {
        }
    }

    private static void setDefaultNames()
    {
        for(int idx = 0; idx < 4; idx++)
        {
            nameIndices[idx] = idx;
            playerNames[idx] = strings[idx + 62];
        }
    }
}
