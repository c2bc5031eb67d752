import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int bufferIndex, bufferCount;
    private static byte[] paletteTag = "PLTE".getBytes();
    private static byte[] IENDName = "IEND".getBytes();
    private static byte[] IDATName = "IDAT".getBytes();
    private static short[][] shortTables;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] outBuffer = new byte[137800];
    private static int bufferPosition;
    private static byte[] frameBuffer = new byte[137800];
    private static Image[] images = new Image[1237];
    private static int frameCounterA = 0, frameCounterB = 0, frameCounterC = 0;
    private static int frameCounter2;
    private static Player mediaPlayer;
    private static boolean initialized = false;
    private static Font menuFont = Font.getFont(64, 1, 16), mediumFont = Font.getFont(64, 1, 16), largeFont = Font.getFont(64, 1, 16),
            smallFont = Font.getFont(0, 0, 8);
    private static int currentMenu = -1;
    private static int focusedId = -1;
    private static Graphics graphics = null;
    private static int clipX3, clipY2, cameraW, cameraH;

    private static int timer;
    private static int elapsedTicks;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkState;
    private static int blinkTime;
    private static boolean flag;
    private static int elapsedTime;
    private static int ammo;
    private static int animationTime;
    private static int averageDelta;
    private static int scrollPos;
    private static int[] timeSamples = new int[4];

    private static byte[] flags2;
    private static byte[] extraData;
    private static short[] shortTable;
    private static int[] levelData2;
    private static boolean initialized2;
    private static boolean musicOn, vibrateOn;
    private static int pointerX, pointerY, pressStartX, pressStartY;
    private static DataInputStream dataStream;
    private static String[] strings = new String[2646];
    private static boolean initialized3 = false;
    private static boolean dragging2;
    private static int dragDeltaY;
    private static int[] pendingKeys = new int[20];
    private static boolean[] keyDownState = new boolean[75];
    private static boolean[] flags = new boolean[20];
    private static int keyCount = 0;
    private static boolean inputReceived;
    private static Graphics graphics2;
    private static boolean busy2;
    private static boolean finished2;
    public static boolean hidden;
    private static boolean active;
    private static GameScreen instance;
    private static int lastInputTime;
    private static Object inputLock = new Object();
    private static boolean hasSoftKey;
    private static boolean compactView;
    private static boolean audioActive = false;
    private static int lastRefreshTime;
    private static int currentEffect;

    private static void stopSound() {
        frameCounterA = 0;
        frameCounterB = 0;
        frameCounterC = 0;
        if (frameCounter2 == -1 || !initialized) return;
        try {
            mediaPlayer.stop();
            mediaPlayer.close();
        } catch (Exception _ex) {
        }
        mediaPlayer = null;
        frameCounter2 = -1;
    }

    private static int getAlignOffsetX(int align, int size) {
        if ((align & 1) != 0) {
            return size >> 1;
        }
        if ((align & 8) != 0) {
            return size;
        }
        return 0;
    }

    private static int getAlignOffsetY(int align, int size) {
        if ((align & 2) != 0) {
            return size >> 1;
        }
        if ((align & 32) != 0) {
            return size;
        }
        return 0;
    }

    private static void drawText(int flags1, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        if ((flags1 & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((flags1 & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        if ((flags1 & 127) >= 3) {
            x -= getAlignOffsetX(anchor, textWidth(flags1, text));
            y -= getAlignOffsetY(anchor, getFontHeight(flags1));
        }

        Graphics target = graphics2;
        int style = flags1 & 127;
        Graphics g = target;
        int fontId = style & 127;
        // only switch the font when target, frame or font changed
        if (graphics != g || focusedId != timer || currentMenu != fontId) {
            graphics = g;
            focusedId = timer;
            currentMenu = fontId;
            g.setFont(selectFont(fontId));
        }
        if ((flags1 & 127) >= 3) {
            // bitmap font: draw each character as a sprite
            int drawY = y;
            int drawX = x;
            String str = text;
            int fontIndex = flags1 & 127;
            for (int i = 0; i < str.length(); i++) {
                int glyph = indexOfChar(fontIndex, str.charAt(i));
                short spriteId;
                if ((spriteId = shortTable[2883 + (shortTable[2877 + (fontIndex - 3)] + glyph)]) > 0) {
                    drawSprite(spriteId - 1, drawX + extraData[1290 + (shortTable[46 + (fontIndex - 3)] + glyph)], drawY + extraData[2580 + (shortTable[52 + (fontIndex - 3)] + glyph)], 20, 0);
                }
                drawX += extraData[shortTable[40 + (fontIndex - 3)] + glyph];
            }
            return;
        }
        graphics2.drawString(text, x, y, anchor);
    }

    private static int textWidth(int flags1, String text) {
        if ((flags1 & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((flags1 & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        if ((flags1 & 127) >= 3) {
            String str = text;
            int fontIndex = flags1 & 127;
            int width = 0;
            for (int i = 0; i < str.length(); i++) {
                int glyph = indexOfChar(fontIndex, str.charAt(i));
                width += extraData[shortTable[40 + (fontIndex - 3)] + glyph];
            }
            return width;
        }
        Font x = selectFont(flags1);
        return x.stringWidth(text);
    }

    private static Font selectFont(int flags1) {
        int fontId;
        switch (fontId = flags1 & 127) {
            case 0:
                return menuFont;

            case 1:
                return mediumFont;

            case 2:
                return largeFont;

            case 16:
                return smallFont;
        }
        return null;
    }

    private static int getFontHeight(int flags1) {
        int fontId;
        if ((fontId = flags1 & 127) >= 3) {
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

    private static void setClipRect(int x, int y, int w, int h) {
        clipX3 = x;
        clipY2 = y;
        cameraW = w;
        cameraH = h;
        graphics2.setClip(clipX3, clipY2, cameraW, cameraH);
    }

    private static void resetTimer2() {
        timer = 0;
        animationTime = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        flag = false;

        elapsedTicks = (int) System.currentTimeMillis() - scrollPos;
        for (int i = 0; i < 4; i++) {
            timeSamples[i] = 0;
        }
        blinkState = true;
        blinkTime = 0;
    }

    private static void tickTimer2() {
        timer++;

        ammo = elapsedTicks;
        int delta = (elapsedTime = (int) System.currentTimeMillis() - scrollPos) - ammo;
        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }
        timeSamples[3] = elapsedTime;
        if (animationTime < 4) {
            animationTime++;
        }
        if (animationTime > 1) {
            averageDelta = (elapsedTime - timeSamples[4 - animationTime]) / (animationTime - 1);
        } else {
            averageDelta = 0;
        }
        // smooth the clock towards real time
        frameDelta = elapsedTicks;
        frameDelta = (elapsedTicks = (elapsedTicks += averageDelta) + (elapsedTime - elapsedTicks >> 2)) - frameDelta;
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (finished2) {
            accumulatedTime += frameDelta;
        }
        if (elapsedTicks - blinkTime > 300) {
            blinkState = !blinkState;
            blinkTime = elapsedTicks;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", flags2);
    }

    private static void tickAndRefresh(int i1, int i2) {
        if (!initialized2) {
            return;
        }
        tickTimer2();
        if (elapsedTicks - lastRefreshTime > 200) {
            refreshDisplay();
            lastRefreshTime = elapsedTicks;
        }
    }

    private static void requestRefresh() {
        vibrateOn = true;
        refreshDisplay();
    }

    public final void hideNotify() {
        if (hasSoftKey && !compactView) {
            instance.keyPressed(shortTable[20] - 10);
        }
        stopSound();
        if (finished2 && !audioActive) {
            releaseAudio();
        }
        hidden = true;
    }

    public final void showNotify() {
        if (musicOn) {
            if (!busy2) {
                stopSound();
                startEffect(4);
            } else {
                currentEffect = -1;
            }
        }
        resetInput();
        active = true;
        if (hasSoftKey && !compactView) {
            instance.keyPressed(shortTable[20] - 10);
        }
        hidden = false;
    }

    private static boolean isPointerInCorner() {
        if (pointerY > 229 && pointerX > 208) {
            return true;
        }
        return false;
    }

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception _ex) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
        return data;
    }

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
        } catch (Exception _ex) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
        return ok;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception _ex) {
        }
    }

    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception _ex) {
            }
            dataStream = null;
        }
    }

    private static void openResource(String name, long size) {
        try {
            tickAndRefresh(4, (int) size);
            closeStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
            for (; size > 0L; size -= stream.skip(size)) {
            }
            dataStream = stream;
        } catch (Exception _ex) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) {
        try {
            int read;
            for (; length > 0; length -= read) {
                read = dataStream.read(buffer, offset, length);
                offset += read;
            }
        } catch (Throwable _ex) {
            throw rethrowUnchecked(_ex);
        }
    }

    private static byte[] loadBlock(int index, int offset, int count, byte[] data) {
        byte[] bytes = new byte[67];
        openResource("b" + 0, 0L);
        readFully(0, 67, bytes);
        closeStream();
        return bytes;
    }

    private static void clearStrings(int i1) {
        for (int i = shortTable[i1 + 1354]; i < shortTable[1354 + (i1 + 1)]; i++) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int i1) {
        if (strings[shortTable[i1 + 1354]] != null) {
            return;
        }
        try {
            openResource("l", levelData2[i1]);
            for (int i = shortTable[i1 + 1354]; i < shortTable[1354 + (i1 + 1)]; i++) {
                strings[i] = dataStream.readUTF();
            }
            closeStream();
        } catch (Exception _ex) {
        }
    }

    private static String replacePlaceholder(String text, String value, int index) {
        int found;
        String placeholder = "%" + index;
        if ((found = text.indexOf(placeholder)) == -1) {
            return text;
        }
        String result;
        return result = text.substring(0, found) + value + text.substring(found + placeholder.length(), text.length());
    }

    private static String formatString(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replacePlaceholder(text, values[i], i + 1);
        }
        return text;
    }

    public final void pointerDragged(int x, int y) {
        dragging2 = true;
        dragDeltaY = pressStartY - y;
        pointerX = x;
        pointerY = y;
        initialized3 = true;
    }

    public final void pointerPressed(int x, int y) {

        pointerX = x;
        pointerY = y;
        pressStartX = x;
        pressStartY = y;
        initialized3 = true;
        dragDeltaY = 0;

        if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 260) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        initialized3 = true;
        dragging2 = false;
        dragDeltaY = 0;
        if (pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 260) {
            keyReleased(47);
        }
    }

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

    public final void keyPressed(int key) {
        lastInputTime = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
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
        // key codes are stored shifted by 10 so negative codes fit
        key += 10;

        for (int i = 0; i < 75; i++) {
            if (keyDownState[i]) {
                keyReleased(i - 10);
            }
        }

        for (int i = 0; i < keyCount; i++) {

            if (flags[i]) {
                if (i == keyCount - 1) {
                    keyCount--;
                } else {
                    flags[keyCount] = false;
                }
            }
        }
        pendingKeys[keyCount] = key;
        flags[keyCount] = true;
        keyCount++;
    }

    public final void keyReleased(int i) {
        int high = 0;
        if (i + 10 >= 75) {
            high = 1;
        }
        int low = 0;
        if (i < -10) {
            low = 1;
        }
        if ((high | low) != 0) {
            return;
        }
        inputReceived = true;
        if (keyCount >= 19) {
            resetInput();
        }
        int k = i + 10;

        pendingKeys[keyCount] = k;
        flags[keyCount] = false;
        keyCount++;
    }

}
