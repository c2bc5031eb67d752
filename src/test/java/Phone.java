import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless device, as the host does, and drives it
 * only through what the host calls (key and pointer events, the life-cycle calls). The game's own
 * state is read where nothing else tells.
 */
final class Phone {
    /**
     * MIDP key codes as the emulator sends them to a canvas: negative values for the soft keys and
     * the navigation keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with Headless's arguments (memory record stores unless --rms is given). */
    static void start(String[] args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        // Headless takes the MIDlet class name as its last argument.
        all[args.length] = "GameMidlet";
        Headless.main(all);
        // GameScreen is read through the MIDlet's class loader. Its statics exist only once the
        // game thread has set them up.
        waitFor("the game thread", new Check() {
            boolean ok() {
                return get("initialized").equals(Boolean.TRUE);
            }
        });
    }

    static void start() {
        start(new String[0]);
    }

    /** Starts the game and answers the sound question, skips the splash and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        toMenuAfterStart(sound);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Hands a key or pointer event ("keyPressed", "pointerDragged", ...) to the canvas on the host's event thread, as
     * the host does, while the game thread waits for its frame to be painted, so that it comes between two of the
     * game's passes over the input.
     */
    static void send(String event, final int x, final int y) {
        try {
            Object canvas = display().getCurrent();
            // Only the game's canvas is called directly. Any other current screen gets the event
            // through DisplayAccess.
            boolean other = !game().isInstance(canvas);
            if (other) {
                canvas = display(); // another screen (the TextBox) gets the event from the host's queue
            }
            boolean key = event.startsWith("key");
            // a handle, as a reflective Method would make its accessor class in the MIDlet's class loader, which fails
            final MethodHandle method = MethodHandles.publicLookup().findVirtual(other ? DisplayAccess.class : game(),
                    event, key ? MethodType.methodType(void.class, int.class) : MethodType.methodType(void.class, int.class, int.class));
            // A virtual handle takes its receiver as the first argument.
            final Object[] args = key ? new Object[] {canvas, new Integer(x)} : new Object[] {canvas, new Integer(x), new Integer(y)};
            final Field painted = game().getDeclaredField("paintFinished");
            painted.setAccessible(true);
            // Stays null until run() ends, then holds TRUE or the error, which is thrown again on
            // the test thread.
            final Object[] done = {null};
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    try {
                        long end = System.currentTimeMillis() + 300; // no frame is painted while the game is hidden
                        // Spins while paintFinished is true for at most 300 ms, then delivers the
                        // event anyway.
                        while (painted.getBoolean(null) && System.currentTimeMillis() < end) {
                            Thread.yield();
                        }
                        method.invokeWithArguments(args);
                        done[0] = Boolean.TRUE;
                    } catch (Throwable e) {
                        done[0] = e;
                    }
                }
            });
            waitFor("the event thread", new Check() {
                boolean ok() {
                    return done[0] != null;
                }
            });
            if (done[0] instanceof Throwable) {
                throw (Throwable) done[0];
            }
        } catch (Throwable e) {
            // Only the text of the cause is kept.
            throw new RuntimeException(e.toString());
        }
    }

    static void send(String event, int code) {
        send(event, code, 0);
    }

    static Class game() throws ClassNotFoundException {
        // Loaded through the current MIDlet's loader, so after restart() this is the new class,
        // not the one seen before.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
    }

    /** A static field of GameScreen. */
    static Object get(String name) {
        try {
            Field f = game().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Presses and releases a key, a game tick apart, from the next frame on (a state change clears the input). */
    static void key(int code) {
        // The next frame first, so that a state change's input reset is not what swallows the
        // press. The 120 ms sleeps put press and release in different ticks.
        nextFrame();
        lastInput = new int[] {code};
        lastInputTime = System.currentTimeMillis();
        send("keyPressed", code);
        sleep(120);
        send("keyReleased", code);
        sleep(120);
    }

    /** The last key (one value) or tap (x, y) sent, and when. */
    static int[] lastInput;
    static long lastInputTime;

    /**
     * Waits for what the last key or tap does at once (a menu change, a cursor move). A key that comes while the
     * game clears its input (just after a state change) is lost, with nothing done: then it is sent again.
     */
    static void waitForInput(String what, Check check) {
        // At most four resends, and only for an input sent in the last 2 s. Each try waits 1 s.
        // Failing that, waitFor allows another 10 s.
        for (int i = 0; i < 4 && lastInput != null && System.currentTimeMillis() - lastInputTime < 2000; i++) {
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                if (check.ok()) {
                    return;
                }
                sleep(10);
            }
            // A key is stored as one value and a tap as x and y.
            if (lastInput.length == 1) {
                key(lastInput[0]);
            } else {
                tap(lastInput[0], lastInput[1]);
            }
        }
        waitFor(what, check);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void tap(int x, int y) {
        nextFrame();
        lastInput = new int[] {x, y};
        lastInputTime = System.currentTimeMillis();
        send("pointerPressed", x, y);
        sleep(120);
        send("pointerReleased", x, y);
        sleep(120);
    }

    static byte[] record(String name) throws RecordStoreException {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists. Only record 1 is read, and a missing
        // store gives null.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                RecordStore store = RecordStore.openRecordStore(name, false);
                try {
                    return store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            }
        }
        return null;
    }

    abstract static class Check {
        abstract boolean ok();
    }

    static void waitFor(String what, Check check) {
        // 10 s in all, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Waits until a static field of GameScreen holds the value. */
    static void waitFor(final String field, final Object value) {
        waitFor(field + " = " + value, new Check() {
            boolean ok() {
                // value.equals(...), so a boxed Integer or Boolean matches the field by value, and
                // value must not be null.
                return value.equals(get(field));
            }
        });
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Presses and releases a key without a pause, waits until a static field of GameScreen holds the value. */
    static void keyUntil(int code, String field, final Object value) {
        final String name = field;
        Check reached = new Check() {
            boolean ok() {
                return value.equals(get(name));
            }
        };
        // a key that comes as the game clears its input (just after a state change) is lost: send it again
        for (int i = 0; i < 5 && !reached.ok(); i++) {
            send("keyPressed", code);
            send("keyReleased", code);
            long end = System.currentTimeMillis() + 1000;
            while (!reached.ok() && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
        waitFor(field, value);
        nextFrame(); // a state change clears the input just after it
    }

    /** Ends the MIDlet as the host does and starts it again in the same device, which keeps the record stores. */
    static void restart() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            // Common's private static instance. initMIDlet(true) starts the MIDlet again in the
            // same device.
            Field f = org.microemu.app.Common.class.getDeclaredField("instance");
            f.setAccessible(true);
            ((org.microemu.app.Common) f.get(null)).initMIDlet(true);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // get() now reads the new GameScreen, so this waits for the fresh game thread.
        waitFor("initialized", Boolean.TRUE);
    }

    /** A field of player slot i (GameScreen.slots[i]). */
    static Object slot(int i, String field) {
        try {
            Object item = ((Object[]) get("slots"))[i];
            Field f = item.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(item);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** After a (re)start: answers the sound question once it takes keys, skips the splash, waits for the main menu. */
    static void toMenuAfterStart(boolean sound) {
        waitFor("confirmOpen", Boolean.TRUE);
        nextFrame(); // the game clears the input right after it opens the question
        // Fire answers yes to the sound question, the right soft key no.
        key(sound ? FIRE : SOFT_RIGHT);
        waitFor("introStarted", Boolean.TRUE);
        key(FIRE);
        waitFor("introActive", Boolean.FALSE);
        waitFor("menuDepth", new Integer(0));
        nextFrame(); // the main menu's resetInput is done
    }

    /** The colour (0xRRGGBB) of a pixel of the host's display image, read between two of the game's frames. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Object frame;
        // Reads again unless frameCount stayed the same and paintFinished was still true around
        // the read, so the pixel comes from one whole frame.
        do {
            waitFor("paintFinished", Boolean.TRUE);
            frame = get("frameCount");
            org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        } while (!frame.equals(get("frameCount")) || !Boolean.TRUE.equals(get("paintFinished")));
        // Drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    /** The id of the menu on top of the menu stack. */
    static int menu() {
        // menuStack is indexed by menuDepth. Depth 0 is the main menu.
        return ((int[]) get("menuStack"))[getInt("menuDepth")];
    }

    /** From the main menu: Play, (New game,) Survival, Start; waits for the first turn (phase 5). */
    static void toSurvival() {
        key(FIRE);
        // Menu 7 appears only when there is a game to continue. Its second row is New game.
        if (menu() == 7) {
            key(DOWN);
            key(FIRE);
        }
        key(DOWN);
        key(FIRE);
        waitMenu(14);
        key(FIRE);
        waitFor("the game to start", new Check() { // startGame ends with track 7, phase 5 may be left from a game before
            boolean ok() {
                return Boolean.TRUE.equals(get("playing")) && getInt("currentTrack") >= 5;
            }
        });
        waitFor("phase", new Integer(5));
    }

    /** In a game turn: fire on to the answer list (phase 7), move to the right answer, or a wrong one, select it. */
    static void answer(boolean right) {
        // Ten fires at most.
        for (int i = 0; i < 10 && getInt("phase") != 7; i++) {
            key(FIRE);
        }
        // (correct + 1) % 4 is always a wrong row.
        answerRow((getInt("correctAnswer") + (right ? 0 : 1)) % 4);
    }

    /** In the answer list (phase 7), moves the cursor down to the answer row. */
    static void cursorToAnswer(int row) {
        for (int i = 1; i <= row; i++) {
            // One keyUntil per row, from row 1 to the target, so a lost key is sent again.
            keyUntil(DOWN, "selectedItem", new Integer(i));
        }
    }

    /** In the answer list, moves to the answer row and submits it; the result screen (phase 8) follows. */
    static void answerRow(int row) {
        cursorToAnswer(row);
        keyUntil(FIRE, "phase", new Integer(8));
    }

    /** In the pause menu: Quit game, confirmed with yes; waits until the game is left. */
    static void quitGame() {
        // Quit game is the fourth item of the pause menu.
        keys(DOWN, 3);
        // The first fire opens the confirmation, and the second answers yes.
        keyUntil(FIRE, "confirmOpen", Boolean.TRUE);
        keyUntil(FIRE, "inGame", Boolean.FALSE);
    }

    /** Waits until the menu is on top of the menu stack, and the frame after (a menu change may clear the input). */
    static void waitMenu(final int menu) {
        waitForInput("menu " + menu, new Check() {
            boolean ok() {
                return menu() == menu;
            }
        });
        nextFrame();
    }

    /** In a list menu, moves the cursor down to the row of the menu item (by its id) and selects it. */
    static void choose(int item) {
        cursorTo(item);
        key(FIRE);
    }

    /** In a list menu, moves the cursor down to the row of the menu item (by its id). */
    static void cursorTo(int item) {
        // At most nine moves. If the item is not listed, the cursor just stops after nine.
        for (int i = 0; i < 9 && ((int[]) get("itemIds"))[getInt("cursorRow")] != item; i++) {
            final int row = getInt("cursorRow");
            key(DOWN);
            waitForInput("the cursor to move", new Check() {
                boolean ok() {
                    return getInt("cursorRow") != row;
                }
            });
        }
    }

    /** Waits for the game loop's next frame, so that what the last one did (e.g. its resetInput) is done. */
    static void nextFrame() {
        // elapsedTicks changes once per game loop pass.
        final Object ticks = get("elapsedTicks");
        waitFor("the next frame", new Check() {
            boolean ok() {
                return !ticks.equals(get("elapsedTicks"));
            }
        });
    }

    /** Presses and releases a key at once, then waits two game frames (a quicker key() for long games). */
    static void press(int code) {
        final int[] seen = {getInt("frameCount"), 0}; // last frame count, frames counted (the count restarts at 0 between menu and game)
        send("keyPressed", code);
        send("keyReleased", code);
        waitFor("two frames", new Check() {
            boolean ok() {
                int frame = getInt("frameCount");
                // A rise adds the difference. A drop (the count restarted) counts as one frame.
                // Seen 40 then 42 adds 2, seen 40 then 3 adds 1.
                seen[1] += frame > seen[0] ? frame - seen[0] : frame < seen[0] ? 1 : 0;
                seen[0] = frame;
                return seen[1] >= 2;
            }
        });
    }

    static void presses(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** As answer(right) with press(), then fires through the result and its pop-ups to the next turn or the results. */
    static void answerAndGoOn(boolean right) {
        while (getInt("phase") != 7) {
            press(FIRE);
        }
        int target = (getInt("correctAnswer") + (right ? 0 : 1)) % 4;
        // Only moves down, so this relies on the cursor starting at or above the target row.
        while (getInt("selectedItem") < target) {
            press(DOWN);
        }
        while (getInt("phase") == 7) {
            press(FIRE);
        }
        while (getInt("phase") == 8) {
            press(FIRE);
        }
    }

    /** Waits until the game is left and the main menu is on screen, and the frame after (its resetInput is done). */
    static void waitForMainMenu() {
        waitFor("the main menu", new Check() {
            boolean ok() {
                // menuDepth is checked before menu(), so menu() never indexes with a negative
                // depth.
                return get("inGame").equals(Boolean.FALSE) && getInt("menuDepth") >= 0 && menu() == 0;
            }
        });
        nextFrame();
    }
}
