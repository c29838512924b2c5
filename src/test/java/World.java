import javax.microedition.lcdui.Image;

/**
 * Test helper: a GameEngine loaded by the same steps as the canvas's New Game, run frame by frame
 * from the test with the key of a frame in activeSlot, and painted on an off-screen image.
 */
public class World {
    static boolean started;

    GameEngine engine;
    Image screen = Image.createImage(176, 208);
    int held = -1;
    boolean usedUp;

    World() {
        engine = new GameEngine(176, 208, 176, 208, screen.getGraphics());
        engine.worldIndex = 1;
        engine.loadSaveTable();
        engine.loadActorStates();
        for (int step = 1; step <= 13; step++) {
            engine.switchState(step);
        }
        // A fixed seed repeats the same random numbers on every run.
        engine.random.setSeed(1);
    }

    /** The game runs up to its title menu first, which loads the images the scenes share. */
    static World load() throws Exception {
        if (!started) {
            Phone.start();
            started = true;
        }
        return new World();
    }

    /**
     * Runs frames with a key held: the canvas's slot numbers, -1 for none. The same key in the
     * next call is still held; as on the canvas, a key the engine has used up (-99) counts as
     * released until another is pressed.
     */
    void frames(int slot, int count) {
        for (int i = 0; i < count; i++) {
            if (slot != held) {
                held = slot;
                usedUp = false;
            } else {
                usedUp = usedUp || engine.activeSlot == -99;
            }
            engine.activeSlot = usedUp ? -1 : slot;
            engine.updateGame();
            engine.paintScreen();
        }
    }

    /** Puts the player at (x, y) of a location, as a loaded save does; the room loads on the next frame. */
    void place(int location, int x, int y) {
        engine.location[0] = -1;
        // The location is stored as a byte, so only locations up to 127 read back unchanged.
        engine.location[1] = (byte) location;
        // The world is the high bits and the stage the low four: 34 gives world 2, stage 2.
        int world = location >> 4;
        // A change of world asks for a load, and a load already pending is kept.
        engine.loading = engine.loading || world != engine.worldIndex;
        engine.worldIndex = world;
        engine.stageIndex = location & 15;
        engine.needsInit = true;
        engine.player.posX = x;
        engine.player.posY = y;
    }

    /** Enters a location at (x, y), out of any scene. */
    void enter(int location, int x, int y) {
        engine.mode = 0;
        engine.subMode = 0;
        engine.fadeLevel = 0;
        engine.hintShowing = false;
        place(location, x, y);
        // One frame with no key lets the room load.
        frames(-1, 1);
    }

    /** Presses 5 as long as a hint shows. */
    void passHints() {
        // At most 10 frames run, so a hint that never closes cannot hang the test.
        for (int i = 0; i < 10 && engine.hintShowing; i++) {
            frames(5, 1);
        }
    }

    Actor player() {
        return engine.player;
    }
}
