import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode inside the test JVM and presses
 * keys on its canvas as a player would, holding each for a frame or more.
 */
public class Phone {
    /**
     * The MIDP key codes of soft and arrow keys. Digit keys are passed as their chars, since
     * KEY_NUM codes equal them.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;

    HorrorGameCanvas canvas;

    /** Starts the game and waits for its title menu. */
    static Phone start() throws Exception {
        // Record stores live in memory for this JVM only. The system class loader lets the tests
        // cast to and reflect on the MIDlet's classes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        return find();
    }

    /** Waits for the title menu of the MIDlet the emulator is running. */
    static Phone find() throws Exception {
        Phone phone = new Phone();
        // Up to 10 s for the canvas to show.
        for (int i = 0; i < 100 && phone.canvas == null; i++) {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof HorrorGameCanvas) {
                phone.canvas = (HorrorGameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        // The menu is checked only once animTick reaches 42.
        phone.waitFor("title menu", () -> phone.state() == 6 && phone.canvas.animTick >= 42);
        return phone;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        // 600 checks 50 ms apart: 30 s.
        for (int i = 0; i < 600; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses and holds the key for the given number of 100 ms frames. */
    void hold(int key, int frames) throws Exception {
        canvas.keyPressed(key);
        // 100 ms per frame plus 50 ms margin. The 150 ms after release lets the game see it before
        // the next press.
        Thread.sleep(100 * frames + 50);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    void press(int key) throws Exception {
        hold(key, 1);
    }

    /** Presses the key again if the game dropped the press. */
    void pressUntil(int key, Condition done) throws Exception {
        for (int i = 0; i < 3 && !done.holds(); i++) {
            press(key);
        }
        assertTrue(done.holds());
    }

    /** Presses a key on the title menu, whose keys are taken once every 4 frames. */
    void menu(int key) throws Exception {
        hold(key, 1);
        // The extra 300 ms puts the next press in a later 4-frame window.
        Thread.sleep(300);
    }

    /**
     * Holds the key until the condition holds. A press the game has dropped (it does so after a
     * rocket) is made again.
     */
    void holdUntil(int key, String what, Condition done) throws Exception {
        try {
            waitFor(what, () -> {
                // A new press is made only when the game has no key pending.
                if (get("keyPending") == 0) {
                    canvas.keyPressed(key);
                }
                return done.holds();
            });
        } finally {
            canvas.keyReleased(key);
            Thread.sleep(150);
        }
    }

    GameEngine world() {
        return canvas.world;
    }

    /** Walks the player in depth, then along, until it stands at about (x, y); 5 passes a hint. */
    void walkTo(int x, int y) throws Exception {
        // At most five moves, each one depth or one along.
        for (int i = 0; i < 5; i++) {
            Actor player = world().player;
            if (world().hintShowing) {
                press('5');
            } else if (Math.abs(player.posY - y) > 2) {
                // UP lowers posY.
                holdUntil(player.posY > y ? UP : DOWN, "depth " + y,
                        () -> Math.abs(world().player.posY - y) <= 2 || world().hintShowing);
            } else if (Math.abs(player.posX - x) > 4) {
                holdUntil(player.posX > x ? LEFT : RIGHT, "x " + x,
                        () -> Math.abs(world().player.posX - x) <= 4 || world().hintShowing);
            }
        }
    }

    /** Presses 5 through any hint, dialogue or scene until play goes on. */
    void skipText() throws Exception {
        for (int i = 0; i < 300 && (world().hintShowing || world().mode != 0 || state() != 3); i++) {
            // A dialogue takes 5 only once faded in to 10.
            if (world().hintShowing || world().dialogueId >= 0 && world().fadeLevel >= 10) {
                press('5');
            } else {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Faces the enemy at its depth and fires until the condition holds; grabs it once captured
     * and takes medicine when hurt badly.
     */
    void fightUntil(Actor enemy, Condition done) throws Exception {
        for (int i = 0; i < 400 && !done.holds(); i++) {
            Actor player = world().player;
            // Key 3 takes medicine from inventory[1].
            if (player.hp < 40 && world().inventory[1] > 0) {
                press('3');
            } else if (enemy.weapon == 1 && enemy.type == 2) {
                walkTo(enemy.posX, enemy.posY);
                press('5');
            } else if (Math.abs(player.posY - enemy.posY) > 2) {
                walkTo(player.posX, enemy.posY);
            } else if (Math.abs(enemy.centerX - player.centerX) > 100) {
                walkTo(enemy.posX + (enemy.posX > player.posX ? -60 : 60), player.posY);
            } else if ((enemy.centerX > player.centerX) != (player.facing == 1)) {
                press(enemy.centerX > player.centerX ? RIGHT : LEFT);
            } else {
                press('5');
            }
        }
        waitFor("the fight to end", done);
    }

    /**
     * Saves the fixture's game in the save slot, as the canvas does, and continues it from the
     * title menu of a later start.
     */
    static Phone continueFrom(World fixture) throws Exception {
        // setRecord needs record 1 to exist; in a store without it, it throws
        // InvalidRecordIDException.
        RecordStore store = RecordStore.openRecordStore("save", true);
        byte[] save = fixture.engine.saveGame();
        store.setRecord(1, save, 0, save.length);
        store.closeRecordStore();
        ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).exitGame();
        Phone later = restart();
        later.choose(1);
        // Waits past the title and loading until the engine is set up.
        later.waitFor("the game", () -> later.state() != 6 && later.state() != 2 && !later.world().needsInit);
        return later;
    }

    /** Moves the title menu's cursor to the item and selects it. */
    void choose(int item) throws Exception {
        waitFor("the title menu", () -> state() == 6 && canvas.animTick >= 42);
        // At most 7 steps down; the assert catches a menu that never got there.
        for (int i = 0; i < 7 && get("menuSel") != item; i++) {
            menu(DOWN);
        }
        assertEquals(item, get("menuSel"));
        menu(SELECT);
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    static Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return find();
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
    }

    int state() throws Exception {
        return get("gameState");
    }

    int get(String name) throws Exception {
        Field f = HorrorGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        Object value = f.get(canvas);
        // Booleans read as 1 or 0.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }
}
