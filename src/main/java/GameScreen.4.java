import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
  implements Runnable, CommandListener
{
  private static int[] workBuffer;
  private static int readPosition;
  private static int readLength;
  private static boolean readFlag;
  private static byte[] plteTag = "PLTE".getBytes();
  private static byte[] trnsTag = "tRNS".getBytes();
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static boolean imageFlag = false;
  private static byte[] chunkBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[137800];
  private static int imageBufferLength;
  private static byte[] inflateBuffer = new byte[137800];
  private static Image[] images = new Image[1237];
  private static int[] imageStamps = new int[1237];
  private static int imageIndex = 0;
  private static int loadedImages = 0;
  private static int pendingImages = 0;
  private static int imageGeneration = 1;
  private static boolean[] soundsLoaded;
  private static int currentSound;
  private static byte[][] soundData;
  private static PlayerListener playerListener = new MediaEventListener();
  private static Player player;
  private static boolean soundInitialized = false;
  private static Font largeFont = Font.getFont(64, 1, 16);
  private static Font titleFont = Font.getFont(64, 1, 16);
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int pressedKey = -1;
  private static int releasedKey = -1;
  private static int stateTimer;
  private static int stateValue;
  private static int stateFlags;
  private static int currentTime;
  private static int frameDelta;
  private static int previousTime;
  private static int pausedTime;
  private static int timeOffset;
  private static int frameCount;
  private static int startTime;
  private static byte[] options;
  private static byte[] resourceBytes;
  private static short[] shortTable;
  private static int[] intTable;
  private static boolean initialized;
  private static boolean started;
  private static boolean needsRepaint;
  private static int pointerX;
  private static int pointerY;
  private static int pointerStartY;
  private static boolean pointerTapped;
  private static DataInputStream dataStream;
  private static String[] strings = new String[2646];
  private static boolean sliderDragging;
  private static int dragDistance;
  private static int[] keyCodes = new int[20];
  private static boolean[] keyStates = new boolean[20];
  private static boolean paintAgain;
  private static boolean paintFinished;
  private static boolean inGame;
  private static boolean playing;
  private static boolean suspending;
  public static boolean paused;
  private static boolean repaintNeeded;
  private static GameMIDlet midlet;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int lastActivityTime;
  private static Object sleepLock = new Object();
  private static boolean idle;
  private static boolean leaveMenu;
  private static boolean introActive;
  private static boolean confirmOpen;
  private static boolean introStarted;
  private static boolean mainMenuReady;
  private static int pendingItem;
  private static String confirmText;
  private static int[] menuStack = new int[6];
  private static int[] menuCursorStack = new int[6];
  private static int[] menuItems = new int[9];
  private static int menuDepth;
  private static int selectedRow;
  private static int rowCount;
  private static int menuType;
  private static int menuParam;
  private static int firstVisibleRow;
  private static int pendingMenu;
  private static int gameMenu;
  private static int sliderValue;
  private static int visibleRows;
  private static int scrollOffset;
  private static int dragStartOffset;
  private static boolean scrollDragging;
  private static int scrollVelocity;
  private static int scrollTimer;
  private static int confirmSelection;
  private static int sliderStart;
  private static boolean spriteDragging;
  private static SpriteEntry[] spriteEntries;
  private static int spriteEntryCount;
  private static int spriteX;
  private static int spriteY;
  private static int heldKey;
  private static int repeatCount;
  private static int repeatTime;
  private static int boundsLeft;
  private static int boundsRight;
  private static int boundsTop;
  private static int boundsBottom;
  private static int spriteCount;
  private static Sprite[] sprites;
  private static int[] spriteOrder;
  private static int hoverSprite;
  private static int selectedSprite;
  private static boolean dragLocked;
  private static boolean dropPending;
  private static boolean deselectPending;
  private static int dragSprite;
  private static int viewX;
  private static int viewY;
  private static int targetViewX;
  private static int targetViewY;
  private static int viewTime;
  private static int viewportX;
  private static int viewportY;
  private static int viewportWidth;
  private static int viewportHeight;
  private static boolean panning;
  private static boolean viewActive;
  private static int panStartX;
  private static int panStartY;
  private static int currentSlot;
  private static int textScroll;
  private static int textScrollTarget;
  private static int textScrollTime;
  private static int flingTime;
  private static int flingSpeed;
  private static int scrollMode;
  private static int savedScrollMode;
  private static int statusScrollMode;
  private static boolean textTouched;
  private static boolean textDragging;
  private static int textDragStart;
  private static int lastDragY;
  private static int dragDelta;
  private static boolean flingPending;
  private static String pendingMessage;
  private static short[] textLines = new short[400];
  private static int lineCount;
  private static int statusX;
  private static int sliderMax;
  private static int statusY;
  private static int statusWidth;
  private static int statusHeight;
  private static String statusText;
  private static boolean statusCentered;
  private static int currentLine;
  private static Command okCommand;
  private static String[] inputLines;
  private static int selectedSpriteId;
  private static int gameMode;
  private static int difficulty;
  private static boolean tutorialShown;
  private static String[] playerNames;
  private static boolean[] trophies;
  private static boolean[] trophiesShown;
  private static boolean menuDrawn;
  private static boolean hintActive;
  private static int menuAnimFrame;
  private static int menuAnimTime;
  private static int introImage;
  private static int introY;
  private static int introFrame;
  private static int introStart;
  private static int introTick;
  private static int introSpeed;
  private static boolean introNoticeShown;
  private static SaveSlot[] saveSlots;
  private static boolean profileExists;
  private static int selectedLevel;
  private static int[] levelOrder;
  private static int sessionStart;
  private static int completedCount;
  private static int tickerIndex;
  private static int tickerTime;
  private static int[] randomPool;
  private static int launchCount;
  private static int[] bestTimes;
  private static int[] lastResults;
  private static byte[] levelData;
  private static int seedIndex;
  
  private static void suspend()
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
      catch (Exception localException) {}
    } while (!paintFinished);
    suspending = false;
  }
  
  private static boolean openPlatformUrl(String paramString)
  {
    try
    {
      if (midlet.platformRequest(paramString)) {
        exitApp();
      }
      return true;
    }
    catch (Exception localException)
    {
      return false;
    }
  }
  
  public final void run()
  {
    initialized = false;
    currentSlot = -1;
    paintFinished = true;
    scrollMode = 0;
    startFling(0, 0);
    textScroll = 0;
    flingSpeed = 0;
    textScrollTime = 0;
    pendingMessage = null;
    try
    {
      // read the resource tables
      openResource("i", 0L);
      resourceBytes = new byte[3894];
      readFully(0, 3894, resourceBytes);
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
    catch (IOException localIOException) {}
    if (!initialized)
    {
      startTime = (int)System.currentTimeMillis();
      currentTime = 0;
      pausedTime = 0;
      timeOffset = 0;
      resetTimer();
      if (((options = loadRecord("ropt")) == null) || (options.length != 6))
      {
        options = new byte[6];
        for (int index = 0; index < 6; index++) {
          options[index] = 0;
        }
        options[0] = 1;
      }
      options[0] = 0;
      int slot = 0;
      if (!soundInitialized)
      {
        player = null;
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
        short first = shortTable[2654];
        short count = shortTable[2653];
        int offset = intTable[first + 55];
        try
        {
          // keep the sound resources in memory and skip everything else
          openResource("s", offset);
          for (int resource = first; resource < first + count; resource++)
          {
            updateLoadingProgress(3, resource);
            byte type = resourceBytes[resource + 3875];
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
        catch (Exception localException1) {}
      }
      sprites = new Sprite[20];
      spriteOrder = new int[20];
      spriteCount = 0;
      selectedSprite = -1;
      hoverSprite = -1;
      dragSprite = -1;
      dropPending = false;
      dragLocked = false;
      spriteDragging = false;
      spriteEntries = new SpriteEntry[10];
      spriteEntryCount = 0;
      setPointerMoveEvents(false);
      introActive = true;
      pendingMenu = -1;
      introStarted = false;
      mainMenuReady = false;
      menuParam = -1;
      gameMenu = -1;
      confirmOpen = false;
      scrollOffset = 0;
      dragStartOffset = 0;
      scrollDragging = false;
      scrollVelocity = 0;
      scrollTimer = 0;
      sessionStart = currentTime;
      hintActive = false;
      completedCount = 0;
      tutorialShown = false;
      tickerIndex = -1;
      gameMode = 1;
      difficulty = 2;
      profileExists = false;
      saveSlots = new SaveSlot[4];
      for (int index = 0; index < 4; index++)
      {
        saveSlots[index] = new SaveSlot();
        saveSlots[index].name = "";
        saveSlots[index].description = "";
        saveSlots[index].score = 0;
        saveSlots[index].slotIndex = index;
        saveSlots[index].progress = 0;
      }
      playerNames = new String[4];
      for (int index = 0; index < 4; index++) {
        playerNames[index] = "";
      }
      trophies = new boolean[10];
      trophiesShown = new boolean[10];
      for (int index = 0; index < 10; index++) {
        trophiesShown[index] = false;
      }
      loadTrophies();
      levelOrder = new int[5];
      for (int index = 0; index < 5; index++) {
        levelOrder[index] = index;
      }
      shuffle(levelOrder);
      selectedLevel = -1;
      inputLines = null;
      bestTimes = new int[5];
      for (int index = 0; index < bestTimes.length; index++) {
        bestTimes[index] = -1;
      }
      levelData = loadData(0, 0, 67, null);
      lastResults = new int[5];
      for (int index = 0; index < lastResults.length; index++) {
        lastResults[index] = -1;
      }
      randomPool = new int[505];
      if (!profileExists)
      {
        seedIndex = 1;
        // discard a random number of values from the generator
        for (int steps = nextRandom() & 0x7fff; steps >= 0; steps--) {
          advanceRandom();
        }
        startNewProfile();
      }
      else
      {
        loadProfile();
        launchCount++;
      }
      loadStrings(0);
      initialized = true;
      setStage(0);
      started = true;
    }
    inGame = false;
    playing = false;
    suspending = false;
    repaintNeeded = false;
    needsRepaint = false;
    paused = false;
    showMainScreen();
    resetInput();
    mainLoop: while (true)
    {
      if (gameThread == null) {
        return;
      }
      idle = false;
      do
      {
        if (!paused)
        {
          updateClock();
          processKeys();
          if (gameThread == null) {
            return;
          }
          if (scrollMode != 0)
          {
            if ((scrollMode & 0x1) != 0)
            {
              if ((isAnyKeyHeld(131088)) && (!isFlinging()) && ((currentLine > 0) || (textScroll > 0))) {
                addMomentum(-frameDelta * 48);
              }
              if ((isAnyKeyHeld(131090)) && (!isFlinging()) && (currentLine < lineCount - 1)) {
                addMomentum(frameDelta * 48);
              }
            }
            if ((scrollMode & 0x2) != 0) {
              if (((scrollMode & 0x4) != 0) && (isAnyKeyHeld(57)) && ((isFirstRowTouched()) || (isSecondRowTouched())) && (!textTouched))
              {
                if ((isFirstRowTouched()) && ((currentLine > 0) || (textScroll > 0))) {
                  addMomentum(-frameDelta * 48);
                }
                if ((isSecondRowTouched()) && (currentLine < lineCount - 1)) {
                  addMomentum(frameDelta * 48);
                }
                textTouched = false;
              }
              else if ((isAnyKeyHeld(57)) && (textTouched))
              {
                int distance;
                if ((distance = pointerStartY - pointerY) < 0) {
                  distance = -distance;
                }
                if (distance > 10) {
                  textDragging = true;
                }
                if (textDragging)
                {
                  int offset;
                  textScroll = offset = textDragStart + (pointerStartY - pointerY << 10);
                  clampScroll();
                  textScrollTarget = textScroll;
                  flingTime = 0;
                  dragDelta = lastDragY - pointerY;
                  lastDragY = pointerY;
                  flingPending = true;
                }
              }
              else if (flingPending)
              {
                addMomentum(dragDelta << 10);
                flingPending = false;
              }
            }
          }
          if (deselectPending) {
            selectSpriteById(-1);
          }
          if (viewActive)
          {
            if ((selectedSprite != -1) && (!sprites[selectedSprite].idle)) {
              fitItemInView(selectedSprite);
            }
            if (panning)
            {
              int dx = 0;
              int dy = 0;
              if ((boundsLeft + viewX < viewportX) || (boundsRight + viewX >= viewportX + viewportWidth)) {
                dx = getCursorX() - panStartX;
              }
              if ((boundsTop + viewY < viewportY) || (boundsBottom + viewY >= viewportY + viewportHeight)) {
                dy = getCursorY() - panStartY;
              }
              int newX = viewX + dx;
              int newY = viewY + dy;
              int rawX = newX;
              int clampedX = clampX(newX);
              int clampedY = clampY(newY);
              viewX = clampedX;
              targetViewX = clampedX;
              viewY = clampedY;
              targetViewY = clampedY;
              viewTime = currentTime;
              panStartX = getCursorX();
              panStartY = getCursorY();
            }
          }
          if (!isAnyKeyHeld(heldKey))
          {
            heldKey = 0;
          }
          else
          {
            // key repeat: first after 400 ms, then every 100 ms
            for (int elapsed = currentTime - repeatTime; ((elapsed > 400) && (repeatCount < 1)) || ((elapsed > 100) && (repeatCount >= 1)); elapsed = currentTime - repeatTime)
            {
              moveSelectedSprite(heldKey);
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
            if (!tickGame())
            {
              if (gameThread == null) {
                return;
              }
              clearStrings(3);
              setGameState(2);
              resetTimer();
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
            repaintNeeded = false;
            playing = true;
            if (!inGame)
            {
              clearStrings(2);
              confirmText = null;
              resetTimer();
              inGame = true;
              startGame();
            }
            else if (statusText != null)
            {
              showStatusText(statusX, statusY, statusText, statusWidth, statusHeight, false, statusCentered);
              scrollMode = statusScrollMode;
            }
            resetInput();
          }
          if (gameThread == null) {
            return;
          }
          updateScroll();
          if (repaintNeeded)
          {
            instance.requestRedraw();
            do
            {
              paintAgain = false;
              try
              {
                Thread.yield();
              }
              catch (Exception localException2) {}
            } while ((!paintFinished) || (paintAgain));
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
            catch (Exception localException3) {}
          }
          boolean canSleep = (!playing) & (idle);
          boolean inactive = false;
          if (lastActivityTime + 10000 < (int)System.currentTimeMillis()) {
            inactive = true;
          }
          if (canSleep & inactive) {
            synchronized (sleepLock)
            {
              try
              {
                sleepLock.wait(10000L);
              }
              catch (Exception localException4)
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
        catch (Exception localException5) {}
      } while (gameThread != null);
      return;
    }
  }
  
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
  
  private static void leaveGame()
  {
    int mode = 1;
    stopSound();
    playing = false;
    showMainScreen();
  }
  
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramCommand == okCommand) {
      synchronized (okCommand)
      {
        okCommand.notifyAll();
      }
    }
  }
  
  private static void showMainScreen()
  {
    if (introActive)
    {
      setStage(1);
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
        openMenu(gameMenu);
        gameMenu = -1;
      }
      else
      {
        openMenu(2);
      }
      stopSound();
      return;
    }
    loadStrings(2);
    if (!mainMenuReady)
    {
      try
      {
        String appProperty;
        if (((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null) || (appProperty.equals(""))) {
          shortTable[2823] = 2;
        }
      }
      catch (Exception localException)
      {
        shortTable[2823] = 2;
      }
      int count = 1;
      int item = 15;
      int base = 0;
      int pick = randomRange(0, 1);
      short menuBase = shortTable[2745];
      short itemCount = shortTable[2674 + (menuBase + 4 + pick)];
      int itemId = 15;
      int position = randomRange(0, itemCount);
      int insertedItem = itemId;
      short listBase = shortTable[0 + 2745];
      // shift the entries up to insert the item at a random position
      for (int index = shortTable[2674 + (listBase + 2)] - 1; index > position; index--) {
        shortTable[2674 + (listBase + index + 3)] = shortTable[2674 + (listBase + index + 2)];
      }
      shortTable[2674 + (listBase + position + 3)] = (short)insertedItem;
      if (!mainMenuReady)
      {
        menuAnimFrame = 0;
        menuAnimTime = 0;
        resetCounters();
        if (options[5] != 0)
        {
          options[5] = 0;
          saveOptions();
          openSubMenu(16);
        }
        mainMenuReady = true;
      }
    }
    openMenu(0);
    if (pendingMenu != -1)
    {
      openMenu(pendingMenu);
      pendingMenu = -1;
    }
  }
  
  private static boolean tickMenu()
  {
    if (introActive)
    {
      if (!confirmOpen)
      {
        if (!introStarted)
        {
          introY = 15728640;
          introFrame = 0;
          introTick = introStart = currentTime;
          introSpeed = 131072;
          introImage = 1189;
          introNoticeShown = false;
          if (options[5] != 0)
          {
            introFrame = 666;
            instance.keyPressed(shortTable[20] - 10);
          }
          introStarted = true;
        }
        if ((!introNoticeShown) && (currentTime - introTick >= 3000))
        {
          showNotice(18);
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
      if (menuType == 5) {
        rowHeight = getMenuHeight();
      }
      int drag;
      if (((drag = pointerStartY - pointerY) <= -5) || (drag >= 5) || (scrollDragging))
      {
        if (!scrollDragging) {
          dragStartOffset = scrollOffset;
        }
        scrollVelocity = dragStartOffset + (drag << 10) - scrollOffset;
        if ((scrollOffset = dragStartOffset + (drag << 10)) > (rowCount - visibleRows) * rowHeight << 10) {
          scrollOffset = (rowCount - visibleRows) * rowHeight << 10;
        }
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
        scrollDragging = true;
      }
      if (scrollDragging)
      {
        while (selectedRow * rowHeight << 10 < scrollOffset) {
          selectedRow++;
        }
        while (((selectedRow + 1) * rowHeight << 10) - scrollOffset > visibleRows * rowHeight << 10) {
          selectedRow--;
        }
      }
      else
      {
        checkPointerRow();
      }
    }
    else if ((isAnyKeyHeld(57)) && (pointerTapped))
    {
      checkPointerRow();
    }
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
        if (menuType == 5) {
          rowHeight = getMenuHeight();
        }
        if (scrollOffset > (rowCount - visibleRows) * rowHeight << 10) {
          scrollOffset = (rowCount - visibleRows) * rowHeight << 10;
        }
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
        scrollTimer -= 10;
      }
    }
    if (!sliderDragging)
    {
      sliderStart = sliderValue;
    }
    else if (menuType == 1)
    {
      int steps = dragDistance / getFontHeight(6);
      if ((sliderValue = sliderStart + steps) < 0)
      {
        sliderValue = 0;
        sliderStart = 0;
      }
      if (sliderValue > sliderMax)
      {
        sliderValue = sliderMax;
        sliderStart = sliderMax;
      }
    }
    while (firstVisibleRow > selectedRow) {
      firstVisibleRow--;
    }
    while (firstVisibleRow + visibleRows <= selectedRow) {
      firstVisibleRow++;
    }
    updateLayout();
    menuDrawn = true;
    if ((tickerIndex < 0) || (currentTime > tickerTime)) {
      updateTicker();
    }
    int currentMenu = 0;
    if ((mainMenuReady) && (menuDepth >= 0)) {
      currentMenu = menuStack[menuDepth];
    }
    if ((currentMenu == 14) && (getSelectedSpriteId() != -1)) {
      selectedSpriteId = getSelectedSpriteId();
    }
    repaintNeeded = true;
    return true;
  }
  
  private static boolean checkPointerRow()
  {
    int x = pointerX;
    int y = pointerY;
    if ((x >= 0) && (x < 240) && (y >= getMenuTop()) && (y < 227))
    {
      int rowHeight = getFontHeight(6);
      if (menuType == 5) {
        rowHeight = getMenuHeight();
      }
      if (y + rowHeight < getMenuTop()) {
        return false;
      }
      int contentY;
      int row;
      short disabled;
      if (((row = ((contentY = y + (scrollOffset >> 10)) - getMenuTop()) / rowHeight) >= 0) && (row < rowCount) && (contentY - getMenuTop() > 0)
          && ((disabled = shortTable[2761 + ((menuItems[row] << 2) + 2)]) == 0))
      {
        selectedRow = row;
        return true;
      }
      return false;
    }
    return false;
  }
  
  private static boolean confirmMenuItem(int item)
  {
    setClipRect(0, 0, 240, 260);
    short needsConfirm = shortTable[2761 + ((item << 2) + 1)];
    if ((!confirmOpen) && (needsConfirm == 1))
    {
      confirmOpen = true;
      pendingItem = item;
      savedScrollMode = scrollMode;
      int itemCopy = item;
      if ((confirmText = item == 7 ? strings[92] : null) == null) {
        confirmText = formatText(strings[3], strings[shortTable[2761 + ((item << 2) + 3)]], 1);
      }
      openTextWindow(6, new StringBuffer("\u0016").append(confirmText).toString(), 18, getMenuTop(), 204, 227 - getMenuTop(), 0, 0, 12, false);
      setScrollMode(-1, false);
      confirmSelection = 0;
      return false;
    }
    return true;
  }
  
  private static void onMenuArguments(int item, int action)
  {
    short type = shortTable[2761 + (item << 2)];
    short value = shortTable[2761 + ((item << 2) + 1)];
    if ((action == 1) && (item == 15)) {
      handleLinkItem();
    }
    if ((type == 1) && (action == 1)) {
      openMenu(value);
    }
    if ((type == 4) && (action == 1))
    {
      options[value] = (byte)(1 - options[value]);
      saveOptions();
      if (value == 0) {
        stopSound();
      }
      short option = value;
      if ((value == 0) && (options[0] != 0)) {
        if (!inGame)
        {
          stopSound();
          showNotice(4);
        }
        else
        {
          tickerIndex = -1;
        }
      }
    }
    if ((type == 2) && (action == 1) && (confirmMenuItem(item)))
    {
      int chosen = item;
      if (item == 10) {
        leaveMenu = true;
      }
      if (chosen == 5) {
        exitApp();
      }
      if (chosen == 12) {
        showAboutScreen();
      }
      if (chosen == 13)
      {
        onMenuArguments(pendingItem, 1);
        confirmOpen = false;
        setScrollMode(savedScrollMode, false);
      }
      if (chosen == 14)
      {
        confirmOpen = false;
        setScrollMode(savedScrollMode, false);
      }
      if (chosen == 7)
      {
        int savedSlot = currentSlot;
        for (int slot = 0; slot < 4; slot++) {
          clearSlot(slot);
        }
        currentSlot = savedSlot;
        deleteRecord("savegame");
        deleteRecord("trophies");
        for (int index = 0; index < 10; index++) {
          trophies[index] = false;
        }
        deleteRecord("names");
        resetNameList();
        options[4] = 0;
        options[5] = 0;
        options[2] = 0;
        options[3] = 0;
        saveOptions();
        completedCount = 0;
        startNewProfile();
      }
      if (chosen == 9) {
        options[0] = 1;
      }
    }
    if ((type == 3) && (action == 1) && (confirmMenuItem(item))) {
      openSubMenu(item);
    }
  }
}
