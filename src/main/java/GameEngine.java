/*
 * Runs the logic and drawing of a side-scrolling game. Staged loaders fill the shared Assets
 * tables with images, raw sprites and sounds; updateGame then advances one frame and paintScreen
 * draws it. A play frame runs a fixed pipeline: room setup, input, enemy AI, movement, projectiles
 * and damage, timers, scripted events and exit checks. Cutscene frames instead let updateCutscene
 * steer the actors. Rooms are linked through locationLinks, and locationTable gives each room
 * slices of saveStates and actorStates, which keep pickups and enemies between visits and are what
 * saveGame and loadGame store; scripted events in eventFlags lock doors, show hints and switch
 * between play (mode 0) and cutscenes (mode 1).
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in package fields shared by the update and paint methods, so any method may
 * read values another wrote earlier in the same frame; the call order inside updateGame and
 * paintScreen is what keeps those reads consistent.
 */
public final class GameEngine {
    /**
     * Set to 0 after every file loadImageData reads without error and to 10 after one that throws,
     * so it reports only the last file attempted.
     */
    public int loadError = 0;
    /**
     * Records the last completed loading step. Each loader sets it to the case number switchState
     * used to reach it, except loadSounds (case 13), which sets 19, and ensureSpriteBank, which
     * leaves it unchanged when the bank was already loaded.
     */
    public int stage = 0;
    /**
     * Held only while tables are copied out of a new LevelData; the loaders set it back to null
     * straight after.
     */
    LevelData levelData;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    Font font;
    /**
     * Only cropImage draws through this, and the loaders set it to null when they finish.
     */
    Graphics offGraphics;
    Actor player;
    /**
     * Rebuilt by loadLocation for each room, one Actor per spawn row, and set to null on every
     * room change, so nothing may touch it between checkExit and the next loadLocation.
     */
    Actor[] actors;
    /**
     * Per-frame sprite list filled by buildDrawQueue and sorted by sortDrawQueue. Each row is
     * {depth y, screen left, screen right, draw y, facing, kind, index}; kind 0 is an enemy, 1 the
     * player, 2 a rocket and 3 a barrier, and index points into actors, hazards or barriers.
     * loadSounds allocates it with 20 rows, so that step must run before the first frame.
     */
    int[][] drawQueue;
    /**
     * Number of valid rows at the front of drawQueue for this frame.
     */
    int drawCount;
    /**
     * Decoded bytes of each packed image file, indexed like the name list in loadImageData;
     * loadImageSet cuts single PNG images out of one entry.
     */
    byte[][] resourceData;
    InputStream stream;
    Sound soundBomb;
    Sound soundDoor;
    Sound soundGun;
    Sound soundMissile;
    Sound soundRifle;
    /**
     * When false, every play call on the five sounds is skipped.
     */
    boolean soundOn;
    /**
     * Both arrays are allocated with 12 entries in resetGame and indexed by the same key number
     * that activeSlot holds.
     */
    public int[] holdFrames;
    public int[] cooldowns;
    /**
     * Key currently held, numbered like the phone keypad: applyHeldKey reads 2, 8, 4 and 6 as up,
     * down, left and right, 5 as fire or use, 1 as weapon switch and 3 as medicine. -1 means no
     * key; one-shot actions write -99, which matches no case, so holding the key does not repeat
     * them.
     */
    public int activeSlot;
    private int screenWidth;
    private int screenHeight;
    private int halfWidth;
    private int halfHeight;
    /**
     * loading makes initLevel set up the world on the next update, and needsInit then makes
     * loadLocation build the room. paintScreen shows the loading screen while loading is set and
     * draws the scene only once both are clear.
     */
    public boolean loading = true;
    public boolean needsInit = true;
    /**
     * gameOver is set by runEvent when an event fires while the player is dying and by
     * updateDamage when livesLeft reaches 0; finished is set by event 45 at the end of the ending
     * scene.
     */
    public boolean gameOver = false;
    public boolean paused = false;
    public boolean finished = false;
    public boolean endingFlag = false;
    public boolean talking = false;
    /**
     * While set, firing a rifle, magnum or rocket uses no ammo and the ammo counter is not drawn.
     */
    public boolean hideHud = false;
    /**
     * 0 runs the full play pipeline in updateGame and 1 runs a cutscene; runEvent switches between
     * them.
     */
    public byte mode = 0;
    /**
     * Fade direction for cutscenes: 1 makes updateCutscene raise fadeLevel to 10, 2 lowers it each
     * frame, and 3 is set when the ending is over. The closing events wait for subMode 2 with
     * fadeLevel back at 0.
     */
    public byte subMode;
    /**
     * Height of the black letterbox bars in units of 3 pixels, drawn by drawHud; dialogue text
     * appears only once it reaches 10.
     */
    public int fadeLevel;
    public int phase;
    /**
     * Cutscene script, 1 to 11, that updateCutscene runs; the event that starts the cutscene
     * chooses it.
     */
    public int scene;
    /**
     * Four ints whose meaning depends on the scene: scene 7 uses them for its closing picture and
     * scene 11 (updateEnding) for its phases. Setting it to null makes the next user rebuild its
     * starting values.
     */
    private int[] cutsceneData;
    /**
     * Cleared whenever the player is hit. applyHeldKey then spends one call setting it back
     * instead of handling a key, so a held key cannot act on the frame after a hit.
     */
    public boolean started;
    public final byte TYPE_NONE;
    public final byte TYPE_SOLDIER;
    public boolean exitReached;
    public final byte DIR_LEFT;
    public final byte DIR_RIGHT;
    public final byte DIR_UP;
    public final byte DIR_DOWN;
    public final byte ACTION_FIRE;
    public final byte ACTION_HIT;
    public final byte ACTION_DIE;
    public final byte MODE_MENU;
    public final byte MODE_PLAY;
    /**
     * The following group are indices into Assets.hudImages. flashFrames[0] plus 5 minus an effect
     * timer picks an explosion frame: timer 5 gives 8 and timer 1 gives 12.
     */
    int[] flashFrames;
    int smokeFrame;
    int hudIcon;
    /**
     * HUD frame drawn along the bottom edge of the screen.
     */
    int bottomIconIndex;
    /**
     * Muzzle flashes: entry 0 for the pistol pose and enemy type 3, entry 1 for the rocket pose
     * and enemy type 4, entry 2 for the rifle pose.
     */
    int[] hitFrames;
    /**
     * Shadows drawn at an actor's feet; entry 0 is used for enemy type 4 and entry 1 for everyone
     * else.
     */
    int[] walkFrames;
    /**
     * Two frames that alternate every 6 ticks for pickup item 16.
     */
    int[] rocketFrames;
    /**
     * Pickup images indexed by item id minus one, so item 1 uses entry 0.
     */
    int[] itemFrames;
    /**
     * Only entry 1 is drawn, as the spark shown on a hit.
     */
    int[] fireFrames;
    /**
     * weaponSlots[0] minus one picks the current weapon icon; entry 4 is the ammo icon and entry 5
     * the medicine icon drawn beside the medicine count.
     */
    int[] weaponIcons;
    /**
     * explosionFrames[0] plus 3 minus effectTimer picks the frame for effect 5, giving 13 to 15 as
     * the timer falls from 3 to 1.
     */
    int[] explosionFrames;
    String[] weaponNames;
    /**
     * Indexed [dialogueId][dialogueLine][textIndex]. The scenes here only start a dialogue and
     * clear it once dialogueLine equals the number of lines.
     */
    String[][][] dialogues;
    String[] endingText;
    int pendingIndex;
    int textPosition;
    byte dialogueId;
    byte dialogueLine;
    byte textIndex;
    int tempCounter;
    /**
     * Up to 10 projectiles, each {type, damage, x, y, draw height, direction, speed, source,
     * reach}. Type 0 marks a free slot, and direction 0 moves left while 1 moves right. Source 0
     * means the player fired it and it hits actors; any other value hits only the player. Reach is
     * the depth tolerance for a hit.
     */
    int[][] hazards;
    int[] scratch;
    /**
     * Rows {kind, sprite, x, y, width, height} for the current room. Sprite 0 means the barrier is
     * gone, and kind 2 means the player can push it. y is the bottom edge measured from floorY, so
     * the top is y minus height.
     */
    int[][] barriers;
    /**
     * Frames left on the explosion drawn over barrier 0; -1 means none.
     */
    int flashTimer;
    /**
     * Rows {item, x, y from floorY, count}. Each row is the same array object as a saveStates row,
     * so changes here also change the saved table.
     */
    int[][] pickups;
    /**
     * Row in pickups the player stands on this frame, or -1.
     */
    int pickupIndex;
    int[][][] targetZones;
    /**
     * Rows {world, stage, limit, count}. A row may fire while count is below limit, or on every
     * frame when limit is 0. runEvent raises count only when limit is above 0, so limit 1 makes a
     * one-time event. The count column is what saveGame stores.
     */
    int[][] eventFlags;
    String[][] hintTexts;
    String[] itemNames;
    String[] areaNames;
    String[] controlHints;
    /**
     * Item shown by the pickup message when hintId is -1.
     */
    int pendingItem;
    /**
     * Index into hintTexts for the overlay, or -1.
     */
    int hintId;
    /**
     * While set, the overlay is drawn, all movement stops and key 5 closes it.
     */
    boolean hintShowing;
    /**
     * -1 turns the tutorial off. Otherwise it indexes controlHints and advances by one only when
     * the control it names is used.
     */
    int tutorialStep;
    boolean spareFlag;
    /**
     * Row 0 marks which doorway the player is stepping into this frame; row 1 marks which doorways
     * may be used. updateTriggers sets row 1 to true each frame and events may clear entries to
     * lock exits, so checkExit needs both.
     */
    boolean[][] triggers;
    /**
     * [0] is the room just left, -1 at the start; [1] is the current room byte that checkExit
     * splits into world and stage.
     */
    byte[] location;
    /**
     * Row of the current room, used for locationLinks, locationTable and areaNames alike, so those
     * three tables must list rooms in the same order.
     */
    int locationIndex;
    /**
     * Doorway index 0 to 3 that the running transition leads through, or -1.
     */
    int pendingExit;
    /**
     * Four doorways {style, x, width}: 0 at the floorY edge, 1 at the ceilingY edge, 2 at the left
     * end, 3 at the right end. Style 0 means no doorway; other values pick the door art in
     * drawDoors.
     */
    int[][] doorways;
    /**
     * Counts per item id; itemNames gives the names. Slot 1 is medicine, 4 rockets, 5 rifle ammo
     * and 6 magnum ammo, while key items hold 0 or 1.
     */
    int[] inventory;
    /**
     * [0] is the weapon in hand, [1] to [4] the owned weapons in order with 0 for empty, and [5]
     * the position of the held one among [1] to [4]. Codes are 1 pistol, 2 rifle, 3 magnum and 4
     * rocket launcher.
     */
    int[] weaponSlots;
    /**
     * One width per actor kind, used for the melee hit span of a left-facing actor.
     */
    byte[] bodyWidth;
    byte[][] aiStateRolls;
    /**
     * The four hitbox tables are indexed [kind][frame]. hitboxFront serves as the drawn width of a
     * frame, and hitboxBack minus hitboxTop is the body width used for collision bounds.
     */
    byte[][] hitboxFront;
    byte[][] hitboxBottom;
    byte[][] hitboxTop;
    byte[][] hitboxBack;
    /**
     * Rows {room, target through doorway 0, 1, 2, 3}, with 0 for no exit. In {18, 32, 0, 17, 64},
     * room 18 is world 1 stage 2; doorway 0 leads to 32 (world 2 stage 0), doorway 2 to 17 and
     * doorway 3 to 64.
     */
    byte[][] locationLinks;
    /**
     * Rows {room, first actorStates row, actor count, first saveStates row, pickup count}. {18, 5,
     * 3, 1, 2} gives that room the actors in rows 5 to 7 and the pickups in rows 1 and 2.
     */
    byte[][] locationTable;
    /**
     * Persistent pickup and actor tables from LevelData. Rooms take slices of them through
     * locationTable, so their state survives leaving and re-entering a room.
     */
    int[][] saveStates;
    int[][] actorStates;
    /**
     * Lists of {sprite, x, y} drawn around the actors; background y is measured from floorY.
     */
    int[][] backgroundSprites;
    int[][] foregroundSprites;
    /**
     * Ambient animation {mode, sprite, home x, home y, x, y, x direction, y direction}, advanced
     * in updateTimers.
     */
    int[] cutsceneAnim;
    /**
     * Depth halfway between floorY and ceilingY, where the side doorways sit.
     */
    int midDepth;
    /**
     * Added to world x to get screen x: 0 at the left end and negative once the view scrolls
     * right.
     */
    int cameraX;
    int groundY;
    int unusedInt;
    int spareInt;
    /**
     * worldIndex and stageIndex name the current room; prevWorld and prevStage keep the room
     * before the last exit.
     */
    public int worldIndex;
    public int stageIndex;
    int prevWorld;
    int prevStage;
    /**
     * Lives left; reaching 0 sets gameOver.
     */
    int livesLeft;
    int lastLevel;
    /**
     * While above 0, it lifts the player's drawn position by 4 pixels per remaining frame.
     */
    byte dashTimer;
    /**
     * Sum of scoreValue of every actor killed.
     */
    int score;
    int timeLeft;
    /**
     * Counted by advanceDay. Above 35 all movement is locked, and at 70 it resets and moves on to
     * the next world.
     */
    int frameTimer;
    int spareCounter;
    int spareValue;
    int lastPickup;
    /**
     * Frame counter, reset when a world or room is set up and used for animation and cutscene
     * timing.
     */
    int tick;
    int selectedItem;
    int unlockedItems;
    /**
     * Widths of the repeated floor and backdrop tiles for the current world, from
     * levelSpriteSizes.
     */
    int floorTileWidth;
    int backdropTileWidth;
    /**
     * Countdown in frames for the timed room, world 6 stage 7, set to 300 on entry. While it runs,
     * exits are locked and the first three enemies respawn.
     */
    int bonusTimer;
    /**
     * Kills made during that countdown; every fifth kill refills rockets and ammo.
     */
    int bonusCount;
    byte[][] cameraSnapshot;
    String title;
    String subtitle;
    /**
     * mapIndex and currentWorld choose the background and floor art, and both follow worldIndex.
     */
    int mapIndex;
    int currentWorld;
    byte[] levelFlags;
    /**
     * Spawn rows {type, x, y from floorY, hp} for the room being built. hp -100 keeps the type's
     * default, and any other hp at or below 0 spawns the actor dead. The rows are the actorStates
     * rows themselves.
     */
    int[][] spawnDefs;
    /**
     * Door transition counter, 0 when idle. checkExit starts it at 1 and raises it each frame; at
     * 13 the room changes and loadLocation sets it back to 0.
     */
    int fadeStep;
    /**
     * Horizontal limits of the room in world x.
     */
    int sceneRight;
    int sceneLeft;
    /**
     * Range of world x the view may show and the player may stand in; updateCameraScroll keeps it
     * in step with the scene limits.
     */
    int cameraMin;
    int cameraMax;
    /**
     * Smallest and largest depth an actor may stand at; posY is clamped between them.
     */
    int floorY;
    int ceilingY;
    int[] spareArray;
    int dialogueTimer;
    /**
     * Health used to refill the player every frame while worldIndex is 0, indexed by player type.
     */
    int[] maxHealth;
    byte[] healthFlags;
    boolean sessionFlag;
    /**
     * Rows {sprite, width, height} for the raw pixel sprites in Assets.backgroundData;
     * readSpriteSheet reads them in this order.
     */
    int[][] levelSpriteSizes;
    String[] skillNames;
    byte loadProgress;
    /**
     * Shared by enemy AI, respawns and the timed room.
     */
    public Random random;

    public GameEngine(int width, int height, int unusedA, int unusedB, Graphics graphics) {
        TYPE_NONE = 0;
        TYPE_SOLDIER = 1;
        DIR_LEFT = 0;
        DIR_RIGHT = 1;
        DIR_UP = 2;
        DIR_DOWN = 3;
        ACTION_FIRE = 4;
        ACTION_HIT = 5;
        ACTION_DIE = 6;
        MODE_MENU = 0;
        MODE_PLAY = 1;
        flashFrames = new int[]{8, 9, 10, 11, 12};
        smokeFrame = 7;
        hudIcon = 17;
        bottomIconIndex = 41;
        hitFrames = new int[]{0, 1, 2};
        walkFrames = new int[]{39, 40};
        rocketFrames = new int[]{21, 22};
        itemFrames = new int[]{33, 28, 30, 27, 24, 24, 35, 35, 29, 32, 35, 34, 25, 26, 24};
        fireFrames = new int[]{37, 38};
        weaponIcons = new int[]{3, 4, 5, 6, 36, 23};
        explosionFrames = new int[]{13, 14, 15};
        weaponNames = new String[]{"", "Pistol", "Rifle", "Magnum", "RPG7"};
        dialogues = new String[][][]{{{"I haven't seen you for", "ages, Gill!"},
                {"Wescar! How could you be", "here? Hadn't you died?"},
                {"Ha-ha, you surely want", "me dead. But hell", "doesn't welcome me!"},
                {"What's going on? How", "could this be?"},
                {"Ha-ha-ha-ha, I will get", "my revenge on you this", "time, Gill,get ready to", "die!"},
                {"You!\u2026Come on,let me", "finish the job Chris had ", "left!"}, {"Ha-ha, give your shot!"}},
                {{"Nice job, Gill. You are", "stronger now. I will", "beat you another day, ", "ha-ha\u2026"},
                {"\u2026"}},
                {{"Stop! Wescar! What on", "earth are you here for?", "Who do you work for?"},
                {"You are so annoying,", "Gill. ", "Want to know something? Talk", "to my fists!"}},
                {{"Say it!"},
                {"Ha-ha-ha-ha, the horror", "just begins and will", "never end. You need to", "know nothing. Just take",
                "your time to taste the", "horror,ha-ha-ha\u2026"}, {"Taste the horror?"}},
                {{"Ow\u2026ow\u2026Gill\u2026"},
                {"Come on! You sick", "biochemical weapon!", " Today I won\u2019t let you", "leave alive!"}},
                {{"What is that?!"}, {"Ow...ow..."}}};
        endingText = new String[]{"Gill finally got on the", "helicopter. She may", "remember this nightmare",
                "forever. But who does", "Wescar work for? There", "should be something", "covert. For Gill,",
                "nightmare never ends,", "but just begins!"};
        // Each row is {world, stage, x, y, width, height}. Rows are grouped per puzzle index i for
        // barriersInZones(i), and entry k of a group is matched against barriers[k]. drawFills
        // paints each row black in its own world and stage.
        targetZones = new int[][][]{{{2, 1, 90, 47, 24, 24}, {2, 1, 130, 27, 24, 24}},
                {{6, 3, 130, 20, 24, 24}, {6, 3, 140, 40, 24, 24}, {6, 3, 120, 60, 24, 24}},
                {{6, 9, 110, 22, 24, 24}, {6, 9, 120, 47, 24, 24}}};
        // Example: {2, 12, 1, 0} is a one-time event in world 2 stage 12, while {1, 0, 0, 0} may
        // fire on every frame its condition holds. The row number is the event number that
        // checkEventCondition and runEvent switch on, so rows must not be reordered.
        eventFlags = new int[][]{{1, 0, 1, 0}, {1, 0, 1, 0}, {1, 0, 0, 0}, {1, 0, 1, 0}, {1, 0, 1, 0}, {1, 1, 1, 0},
                {1, 1, 1, 0}, {1, 2, 0, 0}, {1, 2, 1, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}, {2, 2, 0, 0}, {2, 0, 0, 0},
                {2, 12, 1, 0}, {2, 12, 0, 0}, {2, 10, 0, 0}, {3, 2, 0, 0}, {3, 3, 1, 0}, {3, 3, 1, 0}, {3, 3, 0, 0},
                {3, 3, 1, 0}, {3, 3, 1, 0}, {3, 3, 1, 0}, {3, 0, 0, 0}, {4, 0, 1, 0}, {4, 0, 1, 0}, {5, 0, 1, 0},
                {5, 0, 1, 0}, {5, 3, 1, 0}, {5, 3, 1, 0}, {5, 3, 0, 0}, {5, 3, 1, 0}, {5, 3, 1, 0}, {6, 4, 0, 0},
                {6, 3, 1, 0}, {6, 3, 1, 0}, {6, 9, 1, 0}, {6, 9, 1, 0}, {6, 1, 1, 0}, {6, 1, 0, 0}, {6, 11, 1, 0},
                {6, 11, 1, 0}, {6, 11, 0, 0}, {6, 8, 0, 0}, {3, 8, 1, 0}, {3, 8, 1, 0}, {2, 2, 1, 0}, {2, 0, 1, 0},
                {3, 2, 1, 0}, {6, 4, 1, 0}, {6, 8, 1, 0}, {2, 12, 0, 0}};
        // Row n is shown for hintId n. Rows 0 to 12 are hints set by events, 13 follows a solved
        // push puzzle, 14 to 18 report a key item being used, and 19 reports a broken door.
        hintTexts = new String[][]{{"This way is", "blocked by rocks. ", "Only with ", "powerful weapon", "could I open it."},
                {"There seems to be", "a key on the ", "wall. How should", "I get it?"}, {"A locked door.", "Room 109"},
                {"Door locked. Need ", "key of Police ", "Office."}, {"It's dark outside"},
                {"There seems to be", "something in the", "earth. I need a ", "tool to help me ", "get it."},
                {"Something missing ", "on the door. It", "may be a totem."},
                {"With this rocket", "launcher I could", "blow the rocks", "up."},
                {"Here is too high ", "and no staircase."}, {"A locked door. ", "Need key of the", "castle."},
                {"That could be the", "key to the", "castle. How", "should I get it?"},
                {"A helicopter!But", "it seems to need", "something more to", "make it fly."},
                {"There seems to be", "a cable on the ", "wall."}, {"Ding..."}, {"Used key to ", "Police Office"},
                {"Used key to", "Room 109"}, {"Used", "Tiger Totem"}, {"Used key to", "Castle"},
                {"Used machine oil,", "cable and battery"}, {"The door was ", "broken"}};
        // Indexed by item id, so entry n names inventory[n].
        itemNames = new String[]{"", "Medicine", "Rifle", "Magnum", "Rocket Launcher", "Rifle ammo", "Magnum ammo",
                "Key to Police Office", "Key to Room 109", "Electric torch", "Tiger totem", "Key to the castle",
                "Machine oil", "Cable", "Battery", "Rocket", ""};
        // Indexed by locationIndex, so entry n names the room in row n of locationLinks.
        areaNames = new String[]{"West St. street", "Saint street", "East St. street", "Hall", "East Corridor", "Exit",
                "Room 109", "Stairway", "", "Stairway", "Corridor", "Room 202", "Room 201", "East corridor", "Room 204",
                "Room 203", "Outer cemetery", "Cemetery entry", "East cemetery", "Deep cemetery", "South cemetery",
                "West cemetery", "North cemetery", "", "Suburb", "Outer castle", "West yard", "East yard", "North yard",
                "Castle porch", "Corridor", "Corridor", "Hall", "East hall", "Corridor", "Wash room", "North hall",
                "Stairway", "2nd floor", "Sanctum", "Stairway", "Corridor", "Balcony", "Bedroom", "Bedroom", "Roof",
                "Bedroom"};
        // Indexed by tutorialStep; drawHud adds entry 10 under entry 9.
        controlHints = new String[]{"6: Move right", "4: Move left", "2: Move up", "8: Move down", "5: Fire", "3: Use medicine",
                "1: Switch weapon", "Right soft key: Items", "Left soft key: Pause", "Tutorial finished",
                "back to menu."};
        tutorialStep = -1;
        bodyWidth = new byte[]{23, 20, 18, 11, 27};
        // aiStateRolls is indexed by enemy type minus one, then by a roll from 0 to 9. The value
        // becomes the new aiState (1 chase, 2 keep range, 4 wander), so each row weights those
        // behaviours out of ten.
        aiStateRolls = new byte[][]{{1, 1, 1, 1, 2, 2, 2, 2, 4, 4}, {1, 1, 1, 2, 2, 2, 4, 4, 4, 4},
                {1, 1, 1, 1, 1, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 2, 2, 2, 2, 4, 4}, {1, 1, 1, 1, 2, 2, 2, 2, 4, 4},
                {1, 1, 1, 2, 4, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 2, 2, 2, 2, 2}, {1, 1, 2, 2, 2, 2, 2, 2, 2, 2}};
        hitboxFront = new byte[][]{{23, 23, 23, 27, 33, 33, 33, 32, 29, 29, 29, 33, 32, 25, 18, 31, 26, 24},
                {33, 30, 18, 31, 29, 32}, {31, 29, 29, 28, 42, 49, 24, 21, 52, 48, 51, 47, 35, 48}, {17, 23, 30, 31},
                {39, 46, 49, 43, 58}, {34, 40, 39, 32, 34, 36, 48}};
        hitboxBottom = new byte[][]{{47, 47, 47, 45, 47, 47, 47, 46, 47, 47, 47, 44, 50, 46, 46, 49, 36, 45},
                {24, 21, 40, 18, 18, 13}, {47, 47, 46, 42, 32, 16, 30, 29, 24, 16, 21, 17, 18, 12}, {48, 47, 47, 27},
                {49, 48, 48, 48, 24}, {53, 44, 49, 44, 44, 34, 16}};
        hitboxTop = new byte[][]{{4, 4, 4, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        hitboxBack = new byte[][]{{23, 23, 23, 27, 33, 33, 33, 36, 29, 29, 29, 33, 32, 25, 18, 31, 26, 27},
                {33, 30, 18, 31, 29, 32}, {31, 29, 29, 28, 42, 49, 24, 21, 52, 48, 51, 47, 35, 48}, {17, 23, 30, 31},
                {39, 46, 49, 43, 58}, {34, 40, 39, 32, 34, 36, 48}};
        locationLinks = new byte[][]{{16, 0, 0, 0, 17}, {17, 0, 0, 16, 18}, {18, 32, 0, 17, 64}, {32, 0, 18, 36, 33},
                {33, 0, 0, 32, 34}, {34, 35, 0, 33, 0}, {35, 0, 34, 0, 0}, {36, 37, 0, 0, 32}, {37, 38, 36, 0, 0},
                {38, 0, 37, 0, 39}, {39, 41, 40, 38, 42}, {40, 39, 0, 0, 0}, {41, 0, 39, 0, 0}, {42, 44, 43, 39, 48},
                {43, 42, 0, 0, 0}, {44, 0, 42, 0, 55}, {48, 49, 0, 42, 0}, {49, 54, 48, 53, 50}, {50, 0, 52, 49, 51},
                {51, 0, 0, 50, 0}, {52, 50, 0, 0, 0}, {53, 55, 0, 0, 49}, {54, 0, 49, 0, 0}, {55, 0, 53, 44, 0},
                {64, 0, 0, 18, 65}, {65, 0, 0, 64, 80}, {80, 0, 0, 65, 81}, {81, 82, 0, 80, 0}, {82, 0, 81, 83, 0},
                {83, 84, 0, 0, 82}, {84, 85, 83, 0, 0}, {85, 96, 84, 0, 0}, {96, 100, 85, 0, 97}, {97, 98, 0, 96, 0},
                {98, 0, 97, 0, 99}, {99, 0, 0, 98, 0}, {100, 0, 96, 101, 0}, {101, 0, 102, 0, 100},
                {102, 101, 103, 0, 104}, {103, 102, 0, 0, 0}, {104, 0, 56, 102, 105}, {105, 0, 0, 104, 106},
                {106, 0, 107, 105, 0}, {107, 106, 108, 0, 0}, {108, 107, 0, 0, 0}, {56, 0, 0, 0, 0}, {110, 0, 0, 0, 0}};
        locationTable = new byte[][]{{16, 0, 1, 0, 0}, {17, 1, 4, 0, 1}, {18, 5, 3, 1, 2}, {32, 8, 4, 3, 1}, {33, 12, 4, 4, 1},
                {34, 16, 1, 0, 0}, {35, 17, 1, 5, 2}, {36, 0, 0, 7, 1}, {37, 0, 0, 0, 0}, {38, 18, 2, 0, 0},
                {39, 20, 2, 0, 0}, {40, 22, 2, 8, 1}, {41, 24, 2, 9, 1}, {42, 26, 2, 0, 0}, {43, 28, 3, 10, 1},
                {44, 31, 1, 11, 1}, {48, 32, 5, 12, 2}, {49, 37, 3, 0, 0}, {50, 40, 4, 14, 1}, {51, 44, 1, 15, 1},
                {52, 45, 2, 16, 1}, {53, 47, 2, 0, 0}, {54, 49, 1, 17, 1}, {55, 0, 0, 0, 0}, {64, 50, 5, 0, 0},
                {65, 55, 3, 0, 0}, {80, 58, 3, 18, 1}, {81, 61, 2, 19, 1}, {82, 63, 1, 20, 1}, {83, 64, 1, 0, 0},
                {84, 65, 2, 0, 0}, {85, 0, 0, 0, 0}, {96, 0, 0, 0, 0}, {97, 67, 1, 0, 0}, {98, 68, 2, 21, 1},
                {99, 70, 2, 22, 2}, {100, 72, 1, 0, 0}, {101, 0, 0, 0, 0}, {102, 73, 1, 24, 1}, {103, 74, 3, 0, 0},
                {104, 0, 0, 25, 2}, {105, 77, 3, 27, 1}, {106, 80, 1, 28, 2}, {107, 81, 1, 0, 0}, {108, 0, 0, 30, 1},
                {56, 0, 0, 0, 0}, {110, 0, 0, 0, 0}};
        stageIndex = 0;
        livesLeft = 3;
        lastLevel = 1;
        dashTimer = 0;
        timeLeft = 40;
        frameTimer = 0;
        spareValue = 0;
        lastPickup = -1;
        selectedItem = -1;
        unlockedItems = 0;
        sessionFlag = false;
        // Column 1 is the width and column 2 the height of each sprite; the first column equals
        // the row number.
        levelSpriteSizes = new int[][]{{0, 61, 16}, {1, 176, 112}, {2, 176, 116}, {3, 64, 17}, {4, 18, 16}, {5, 48, 55}, {6, 29, 23},
                {7, 65, 63}, {8, 26, 21}, {9, 42, 18}, {10, 9, 3}, {11, 16, 96}, {12, 16, 96}, {13, 16, 16},
                {14, 36, 8}, {15, 48, 96}, {16, 52, 15}, {17, 41, 12}, {18, 54, 33}, {19, 43, 13}, {20, 22, 30},
                {21, 20, 35}, {22, 48, 18}, {23, 16, 64}, {24, 48, 64}, {25, 16, 26}, {26, 18, 16}, {27, 15, 27},
                {28, 11, 15}, {29, 16, 112}, {30, 11, 17}, {31, 176, 80}, {32, 73, 23}, {33, 176, 80}, {34, 19, 7},
                {35, 176, 80}, {36, 176, 48}, {37, 176, 112}, {38, 6, 9}, {39, 9, 4}, {40, 13, 13}, {41, 12, 10},
                {42, 36, 8}, {43, 11, 17}, {44, 13, 15}, {45, 48, 112}};
        skillNames = new String[]{"", "", "\u65cb\u98ce\u817f 9+3", "\u8df3\u653b\u51fb 9+5", "\u6293\u4f4f\u654c\u4eba\u540e+1"};
        random = new Random();
        screenWidth = width;
        screenHeight = height;
        // For example, a 176-pixel wide screen gives halfWidth 88.
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        this.graphics = graphics;
        // The Nokia DirectGraphics wrapper is needed for mirrored drawing (FLIP_HORIZONTAL) and for
        // drawPixels.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        Thread.yield();
    }

    /**
     * Starts a new session with a new player, empty projectile, trigger and doorway tables, and
     * the starting inventory and weapons, then loads the spawn health table. It does not load a
     * room: it sets location and worldIndex for the next room setup and finishes by setting stage
     * to 1.
     */
    public void resetGame() {
        holdFrames = new int[12];
        cooldowns = new int[12];
        exitReached = false;
        player = new Actor();
        player.setType(0);
        player.facing = 1;
        player.posX = 20;
        player.posY = 150;
        stageIndex = 0;
        // life 50 is the living, controllable value. updateDamage counts it down to 0 after hp
        // runs out, and movement, firing and medicine all require it to be at least 50.
        player.life = 50;
        inventory = new int[17];
        inventory[1] = 2;
        scratch = new int[3];
        hazards = new int[10][9];
        // location[0] -1 means no previous room, so loadLocation keeps the start position (20,
        // 150) instead of placing the player at a doorway.
        location = new byte[3];
        triggers = new boolean[2][4];
        location[0] = -1;
        location[1] = 10;
        location[2] = 0;
        pendingExit = -1;
        doorways = new int[4][3];
        // The player starts holding the rocket launcher, with the pistol in slot 1 and the
        // launcher in slot 2.
        weaponSlots = new int[6];
        weaponSlots[0] = 4;
        weaponSlots[1] = 1;
        weaponSlots[2] = 4;
        weaponSlots[5] = 1;
        // A rocket count far above 1 keeps the launcher from being dropped. It also hides the
        // counter, which drawHud shows only for values up to 5.
        inventory[4] = 99999;
        // Pose 2 is the rocket pose; the pistol and magnum use 0 and the rifle uses 1.
        player.weapon = 2;
        prevWorld = -1;
        prevStage = -1;
        worldIndex = 1;
        stageIndex = 0;
        subMode = 0;
        scene = 0;
        fadeLevel = 0;
        phase = 0;
        dialogueId = -1;
        dialogueLine = 0;
        textIndex = 0;
        textPosition = 0;
        flashTimer = -1;
        hintId = -1;
        pendingItem = -1;
        bonusTimer = 0;
        bonusCount = 0;
        // Loads maxHealth from LevelData.
        loadSpawnData();
        gameOver = false;
        paused = false;
        finished = false;
        stage = 1;
    }

    /**
     * Reads the packed image files only the first time, since Assets keeps them across sessions,
     * and creates the six empty sprite banks that ensureSpriteBank fills.
     */
    public void loadAssets() {
        if (Assets.loadedFlags == 0) {
            loadImageData();
            Assets.loadedFlags = 1;
        }
        stage = 2;
        if (Assets.spriteSheets == null) {
            Assets.spriteSheets = new Image[6][];
        }
    }

    /**
     * Bank i holds the frames drawn for actor kind i and is filled from image set i + 3.
     */
    public void ensureSpriteBank(int i) {
        if (Assets.spriteSheets[i] == null) {
            loadEnemyImages(i);
            stage = 3 + i;
        }
    }

    public void prepareHud() {
        loadHud();
        stage = 9;
    }

    public void loadSprites() {
        loadSpriteSheets();
        stage = 10;
    }

    public void loadEffects() {
        loadEffectImages();
        stage = 11;
    }

    /**
     * Loads the five sounds. It also allocates drawQueue and sets loading and needsInit, so the
     * first updateGame afterwards sets up the world and then the room.
     */
    public void loadSounds() {
        drawQueue = new int[20][7];
        soundBomb = loadSound(0);
        soundDoor = loadSound(1);
        soundGun = loadSound(2);
        soundMissile = loadSound(3);
        soundRifle = loadSound(4);
        loading = true;
        needsInit = true;
        stage = 19;
    }

    /**
     * Runs loading step i. loadAssets (step 2) reads the resourceData that steps 3 to 11 cut
     * images from, so those steps must come after it.
     */
    public void switchState(int i) {
        switch (i) {
            case 1:
                resetGame();
                break;
            case 2:
                loadAssets();
                break;
            case 3:
                System.out.println("haha");
                ensureSpriteBank(0);
                break;
            case 4:
                ensureSpriteBank(1);
                break;
            case 5:
                ensureSpriteBank(2);
                break;
            case 6:
                ensureSpriteBank(3);
                break;
            case 7:
                ensureSpriteBank(4);
                break;
            case 8:
                ensureSpriteBank(5);
                break;
            case 9:
                prepareHud();
                break;
            case 10:
                loadSprites();
                break;
            case 11:
                loadEffects();
                break;
            case 12:
                loadMapSprites();
                break;
            case 13:
                loadSounds();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the frame from back to front: sky and foreground art, then the floor and floor props,
     * the black puzzle target zones, pickups, doors, the depth-sorted actors, rockets and
     * barriers, and finally the HUD and overlays. During a door transition the whole screen is
     * blacked out and a door image is drawn over it.
     */
    void paintScreen() {
        if (loading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("Loading...", halfWidth, screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (!loading && !needsInit) {
            drawBackground();
            drawLevelBackdrop();
            drawFills();
            drawItems();
            drawDoors();
            drawDrawQueue();
            drawHud();
        }
        // At fadeStep 2 the door sound plays. From step 5 the second image advances every 3 steps:
        // steps 5 to 7 use uiImages[9], 8 to 10 use [10] and 11 to 13 use [11].
        if (fadeStep > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (fadeStep == 2 && soundOn) {
                stopSounds();
                soundDoor.play(1);
            }
            if (fadeStep >= 5) {
                graphics.drawImage(Assets.uiImages[8], halfWidth - 27, halfHeight - 46, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(Assets.uiImages[9 + (fadeStep - 5) / 3], halfWidth + 24, halfHeight - 43, Graphics.RIGHT | Graphics.TOP);
            } else {
                graphics.setColor(0);
                graphics.drawImage(Assets.uiImages[8], halfWidth - 27, halfHeight - 46, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(Assets.uiImages[9], halfWidth - 24, halfHeight - 43, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Runs one frame. In play mode the room is set up first, since later steps read actors and
     * barriers. Move permissions are reset before input, and triggers are set before events.
     * Events run before checkExit, so an event can clear triggers[1] and lock a doorway in the
     * same frame. Cutscene mode skips input, AI and combat.
     */
    void updateGame() {
        if (mode == 0) {
            initLevel();
            loadLocation();
            updateMoveFlags();
            findPickupAt();
            applyHeldKey();
            updateEnemyAI();
            updateActors();
            sortDrawQueue();
            updateAttacks();
            checkDamage();
            updateDamage();
            updateTimers();
            updateTriggers();
            triggerEvents();
            checkExit();
        } else if (mode == 1) {
            updateCutscene();
            updateActors();
            sortDrawQueue();
            updateTimers();
            triggerEvents();
        }
    }

    /**
     * Turns the held key into an action for the player. Keys only set player.action; updateActors
     * later passes it to applyAction. Actions used here are 0 idle, 1 left, 2 right, 3 up, 4 down,
     * 5 fire and 8 grab.
     */
    void applyHeldKey() {
        if (started) {
            // -1 means no key, so the player idles.
            if (activeSlot == -1) {
                player.action = 0;
            }
            if (activeSlot == 2) {
                // Movement needs the permission flags from updateMoveFlags and full life.
                if (player.canMoveUp && player.life >= 50) {
                    player.action = 3;
                }
                // The tutorial steps run right, left, up, down, fire, medicine, switch weapon, and
                // each branch advances only from its own step.
                if (tutorialStep == 2) {
                    tutorialStep++;
                }
            } else if (activeSlot == 8) {
                if (player.canMoveDown && player.life >= 50) {
                    player.action = 4;
                }
                if (tutorialStep == 3) {
                    tutorialStep++;
                }
            } else if (activeSlot == 4) {
                if (player.canMoveLeft && player.life >= 50) {
                    player.action = 1;
                    // States 5, 6 and 7 keep the old facing, so firing, being hit or dying never
                    // turns the player around.
                    if (player.state != 7 && player.state != 6 && player.state != 5) {
                        player.facing = 0;
                    }
                }
                if (tutorialStep == 1) {
                    tutorialStep++;
                }
            } else if (activeSlot == 6) {
                if (player.canMoveRight && player.life >= 50) {
                    player.action = 2;
                    if (player.state != 7 && player.state != 6 && player.state != 5) {
                        player.facing = 1;
                    }
                }
                if (tutorialStep == 0) {
                    tutorialStep++;
                }
            } else if (activeSlot == 5) {
                if (player.life >= 50) {
                    // Key 5 does the first thing that applies: close the overlay, pick up the item
                    // underfoot, grab a downed enemy in reach, or fire.
                    if (!hintShowing) {
                        if (pickupIndex == -1) {
                            if (checkRescue()) {
                                player.action = 8;
                            } else {
                                // An empty weapon is swapped for the pistol before firing, so the
                                // shot uses the pistol.
                                dropWeaponIfEmpty();
                                player.action = 5;
                            }
                        } else if (pickupIndex != -1) {
                            collectPickup();
                            // -99 stops a held key from picking up again on the next frame.
                            activeSlot = -99;
                        }
                    } else if (hintShowing && activeSlot == 5) {
                        hintShowing = false;
                        activeSlot = -99;
                        hintId = -1;
                        pendingItem = -1;
                    }
                }
                if (tutorialStep == 4) {
                    tutorialStep++;
                }
            } else if (activeSlot == 1) {
                // No switching in the middle of a shot.
                if (player.state != 5) {
                    // Finds where the held weapon sits among slots 1 to 4; if several match, the
                    // last one wins.
                    for (int i = 1; i < 5; i++) {
                        if (weaponSlots[i] == weaponSlots[0]) {
                            weaponSlots[5] = i;
                        }
                    }
                    // Moves to the next slot if it is filled and the held position is below 4,
                    // otherwise wraps to slot 1. Example: with [0]=4, [1]=1, [2]=4 and [3]=0, the
                    // search finds 2; slot 3 is empty, so it wraps to 1 and the pistol becomes the
                    // held weapon with pose 0.
                    if (((weaponSlots[weaponSlots[5] + 1] > 0 ? 1 : 0) & (weaponSlots[5] < 4 ? 1 : 0)) != 0) {
                        weaponSlots[5]++;
                    } else {
                        weaponSlots[5] = 1;
                    }
                    weaponSlots[0] = weaponSlots[weaponSlots[5]];
                    // The pistol and magnum share pose 0, the rifle uses 1 and the launcher 2.
                    if (weaponSlots[0] == 1 || weaponSlots[0] == 3) {
                        player.weapon = 0;
                    } else if (weaponSlots[0] == 2) {
                        player.weapon = 1;
                    } else if (weaponSlots[0] == 4) {
                        player.weapon = 2;
                    }
                    if (tutorialStep == 6) {
                        tutorialStep++;
                    }
                    activeSlot = -99;
                    return;
                }
            } else if (activeSlot == 3) {
                // Each use costs one medicine and heals 25, capped at 100, so hp 90 becomes 100.
                if (inventory[1] > 0 && player.life >= 50) {
                    inventory[1]--;
                    player.hp += 25;
                    if (player.hp >= 100) {
                        player.hp = 100;
                    }
                }
                activeSlot = -99;
                if (tutorialStep == 5) {
                    tutorialStep++;
                }
            }
        } else {
            // The first call after a hit only re-arms input.
            started = true;
        }
    }

    /**
     * Applies the chosen actions. In play, an actor moves only when its centre is within
     * screenWidth + 10 of the player's and it is not at a negative depth, or when it is on screen;
     * && binds tighter than ||. Play then recomputes bounds and clamps positions. Cutscenes move
     * every actor and skip clamping, so scripts can place actors anywhere.
     */
    public void updateActors() {
        if (mode == 0 && !hintShowing) {
            player.applyAction(player.action);
            for (int i = 0; i < actors.length; i++) {
                if (absDiff(actors[i].centerX, player.centerX) <= screenWidth + 10 && actors[i].posY >= 0 || actors[i].posX + cameraX <= screenWidth && actors[i].posX + cameraX >= 0) {
                    actors[i].applyAction(actors[i].action);
                }
            }
            updateActorBounds();
            clampPositions();
            return;
        }
        if (mode == 1) {
            player.applyAction(player.action);
            for (int i = 0; i < actors.length; i++) {
                actors[i].applyAction(actors[i].action);
            }
            updateActorBounds();
        }
    }

    /**
     * Finds a pickup with an item and a count left whose x lies between the player's left and
     * right edges and whose depth is within 4 of the player's. If several match, the last one
     * wins.
     */
    private void findPickupAt() {
        pickupIndex = -1;
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i][0] > 0 && pickups[i][3] > 0 && pickups[i][1] >= player.left && pickups[i][1] <= player.right && pickups[i][2] + floorY >= player.posY - 4 && pickups[i][2] + floorY <= player.posY + 4) {
                pickupIndex = i;
            }
        }
    }

    /**
     * Looks for a downed enemy of type 2 that is still alive, within 25 pixels across and 3 in
     * depth; updateHazards sets weapon to 1 once such an enemy's hp falls to 4 or less. Each match
     * gets effect 10, which checkDamage turns into damage once the player reaches state 8.
     */
    private boolean checkRescue() {
        boolean result = false;
        int i = 0;
        for (int index = 0; index < actors.length; index++) {
            if (actors[index].type == 2 && actors[index].weapon == 1 && actors[index].life >= 16 && absDiff(actors[index].centerX, player.centerX) <= 25 && absDiff(actors[index].posY, player.posY) <= 3) {
                result = true;
                actors[index].effect = 10;
            }
        }
        return result;
    }

    /**
     * Applies the item under the player and writes the row back to saveStates. Items other than 1,
     * 5, 6 and 15 add one to inventory at their own id and use up one of the pickup's count.
     */
    private void collectPickup() {
        if (pickups[pickupIndex][0] != 1 && pickups[pickupIndex][0] != 5 && pickups[pickupIndex][0] != 6 && pickups[pickupIndex][0] != 15 && pickups[pickupIndex][0] != 15) {
            inventory[pickups[pickupIndex][0]]++;
            pickups[pickupIndex][3]--;
        }
        // Medicine gives two doses per pickup.
        if (pickups[pickupIndex][0] == 1) {
            inventory[1] += 2;
            pickups[pickupIndex][3]--;
        }
        // A weapon also takes the first empty slot among 1 to 4 and brings ammo; setting i to 5
        // ends the search after one slot.
        if (pickups[pickupIndex][0] == 2) {
            inventory[5] += 50;
            for (int i = 1; i < 5; i++) {
                if (weaponSlots[i] == 0) {
                    weaponSlots[i] = 2;
                    i = 5;
                }
            }
        } else if (pickups[pickupIndex][0] == 3) {
            inventory[6] += 35;
            for (int i = 1; i < 5; i++) {
                if (weaponSlots[i] == 0) {
                    weaponSlots[i] = 3;
                    i = 5;
                }
            }
        } else if (pickups[pickupIndex][0] == 4) {
            // Sets the rocket count to 5, which drawHud shows as 4.
            inventory[4] = 5;
            for (int i = 1; i < 5; i++) {
                if (weaponSlots[i] == 0) {
                    weaponSlots[i] = 4;
                    i = 5;
                }
            }
        } else if (pickups[pickupIndex][0] == 5) {
            inventory[5] += 50;
            pickups[pickupIndex][3]--;
        } else if (pickups[pickupIndex][0] == 6) {
            inventory[6] += 35;
            pickups[pickupIndex][3]--;
        } else if (pickups[pickupIndex][0] == 15 && inventory[4] >= 1) {
            inventory[4] = 5;
        } else if (pickups[pickupIndex][0] == 16) {
            // Item 16 sets exitReached instead of adding to the inventory.
            exitReached = true;
        }
        // Ammo is capped at 50 rifle rounds and 35 magnum rounds.
        if (inventory[5] >= 50) {
            inventory[5] = 50;
        }
        if (inventory[6] >= 35) {
            inventory[6] = 35;
        }
        // Shows the "Got" message once a pickup is used up, and every time for item 15, but never
        // for the launcher or item 16.
        if (pickups[pickupIndex][0] != 4 && pickups[pickupIndex][0] != 16 && (pickups[pickupIndex][3] == 0 || pickups[pickupIndex][0] == 15)) {
            hintShowing = true;
            pendingItem = pickups[pickupIndex][0];
        }
        saveItemState(pickupIndex);
    }

    /**
     * Falls back to the pistol when the held weapon has no ammo. Rockets count as empty at 1
     * because drawHud shows the count minus one.
     */
    private void dropWeaponIfEmpty() {
        if (weaponSlots[0] == 2 && inventory[5] <= 0 || weaponSlots[0] == 3 && inventory[6] <= 0 || weaponSlots[0] == 4 && inventory[4] <= 1) {
            weaponSlots[0] = 1;
            player.weapon = 0;
        }
    }

    /**
     * Checks every event row for the current room that still has uses left and runs it when its
     * condition holds. Several events may run in one frame, in row order.
     */
    void triggerEvents() {
        for (int i = 0; i < eventFlags.length; i++) {
            if (eventFlags[i][0] == worldIndex && eventFlags[i][1] == stageIndex && (eventFlags[i][2] > eventFlags[i][3] || eventFlags[i][2] == 0) && checkEventCondition(i)) {
                runEvent(i);
            }
        }
    }

    /**
     * Returns whether event i should fire. Common patterns: a count still at 0 starts a cutscene
     * on entering a room; mode 1 with fadeLevel back at 0 and subMode 2 means that cutscene has
     * faded out; while actors[0] is alive and placed, the event locks all exits; a doorway trigger
     * with a key item at 0 shows a locked-door hint, and with the item at 1 reports it used. Many
     * cases read actors[0], so their rooms need at least one actor.
     */
    boolean checkEventCondition(int i) {
        boolean result = false;
        switch (i) {
            case 0:
                result = eventFlags[0][3] == 0;
                break;
            case 1:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[1][3] == 0;
                break;
            case 2:
                result = actors[0].life > 0 && actors[0].posX >= 0;
                break;
            case 3:
                result = eventFlags[3][3] == 0 && actors[0].life == 5;
                break;
            case 4:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[4][3] == 0;
                break;
            case 5:
                result = eventFlags[5][3] == 0;
                break;
            case 6:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[6][3] == 0;
                break;
            case 7:
                // The player walks right (state 2) to within 5 pixels of barrier 0 while it still
                // stands.
                result = absDiff(player.right, barriers[0][2]) <= 5 && player.state == 2 && barriers[0][1] > 0;
                break;
            case 8:
                if (eventFlags[8][3] == 0) {
                    for (int i1 = 0; i1 < hazards.length; i1++) {
                        // A rocket travelling right that has reached barrier 0's x breaks it
                        // through event 8.
                        if (hazards[i1][0] == 4 && hazards[i1][5] == 1 && hazards[i1][2] >= barriers[0][2]) {
                            result = true;
                        }
                    }
                }
                break;
            case 9:
                // These event pairs (9/10, 34/35, 36/37) show a hint until the barriers in that
                // room are pushed into their target zones (barriersInZones). Solving the puzzle
                // ends the hint.
                result = eventFlags[9][3] == 0 && eventFlags[10][3] == 0 && player.posY != midDepth;
                break;
            case 10:
                result = eventFlags[10][3] == 0 && barriersInZones(0);
                break;
            case 11:
                result = triggers[0][0] && inventory[8] == 0;
                break;
            case 12:
                result = triggers[0][2] && inventory[7] == 0;
                break;
            case 13:
                result = eventFlags[13][3] == 0 && inventory[9] == 1;
                break;
            case 14:
                result = actors[0].life > 0 && actors[0].posX >= 0;
                break;
            case 15:
                result = triggers[0][3] && inventory[9] == 0;
                break;
            case 16:
                result = triggers[0][3] && inventory[10] == 0;
                break;
            case 17:
                result = eventFlags[17][3] == 0;
                break;
            case 18:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[18][3] == 0;
                break;
            case 19:
                result = actors[0].life > 0 && actors[0].posX >= 0;
                break;
            case 20:
                result = actors[0].hp <= 0;
                break;
            case 21:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[21][3] == 0;
                break;
            case 22:
                result = inventory[4] == 5 && eventFlags[22][3] == 0;
                break;
            case 23:
                result = triggers[0][2];
                break;
            case 24:
                result = eventFlags[24][3] == 0;
                break;
            case 25:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[25][3] == 0;
                break;
            case 26:
                result = eventFlags[26][3] == 0;
                break;
            case 27:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[27][3] == 0;
                break;
            case 28:
                result = eventFlags[28][3] == 0;
                break;
            case 29:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[29][3] == 0;
                break;
            case 30:
                result = actors[0].life > 0 && actors[0].posX >= 0;
                break;
            case 31:
                result = actors[0].hp <= 0;
                break;
            case 32:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[32][3] == 0;
                break;
            case 33:
                result = triggers[0][2] && inventory[11] == 0;
                break;
            case 34:
                result = eventFlags[34][3] == 0 && eventFlags[35][3] == 0 && player.posY != midDepth;
                break;
            case 35:
                result = eventFlags[35][3] == 0 && barriersInZones(1);
                break;
            case 36:
                result = eventFlags[36][3] == 0 && eventFlags[37][3] == 0 && player.posY != midDepth;
                break;
            case 37:
                result = eventFlags[37][3] == 0 && barriersInZones(2);
                break;
            case 38:
                result = eventFlags[38][3] == 0 && inventory[11] == 1;
                break;
            case 39:
                result = actors[0].life > 0 && actors[0].posX >= 0;
                break;
            case 40:
                result = eventFlags[40][3] == 0;
                break;
            case 41:
                result = mode == 1 && fadeLevel == 0 && subMode == 2 && eventFlags[41][3] == 0;
                break;
            case 42:
                result = actors[0].life > 0 && actors[0].posX >= 0;
                break;
            case 43:
                result = triggers[0][1] && (inventory[12] == 0 || inventory[13] == 0 || inventory[14] == 0);
                break;
            case 44:
                result = eventFlags[44][3] == 0;
                break;
            case 45:
                // updateEnding raises fadeLevel above halfHeight / 3 and sets subMode 3 when the
                // ending is over.
                result = mode == 1 && fadeLevel >= halfHeight / 3 && subMode == 3;
                break;
            case 46:
                result = eventFlags[46][3] == 0 && triggers[0][0] && inventory[8] == 1;
                break;
            case 47:
                result = eventFlags[47][3] == 0 && triggers[0][2] && inventory[7] == 1;
                break;
            case 48:
                result = eventFlags[48][3] == 0 && triggers[0][3] && inventory[10] == 1;
                break;
            case 49:
                result = eventFlags[49][3] == 0 && triggers[0][2] && inventory[11] == 1;
                break;
            case 50:
                result = eventFlags[50][3] == 0 && triggers[0][1] && inventory[12] == 1 && inventory[13] == 1 && inventory[14] == 1;
                break;
            case 51:
                result = triggers[0][3];
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Performs event index. The use count rises before anything else, so a one-time event that
     * fires while the player is dying is used up and only sets gameOver.
     */
    void runEvent(int index) {
        if (eventFlags[index][2] > 0) {
            eventFlags[index][3]++;
        }
        if (player.life < 50) {
            gameOver = true;
        } else {
            switch (index) {
                case 0:
                    // Cutscene starters switch to mode 1, fade in with subMode 1 and pick a scene;
                    // the matching closing event returns to mode 0.
                    mode = 1;
                    subMode = 1;
                    scene = 1;
                    break;
                case 1:
                    mode = 0;
                    subMode = 0;
                    break;
                case 2:
                    // Fights lock all four doorways for this frame only, because updateTriggers
                    // unlocks them again next frame. The event must therefore keep firing while
                    // actors[0] lives, which its limit of 0 allows.
                    triggers[1][0] = false;
                    triggers[1][1] = false;
                    triggers[1][2] = false;
                    triggers[1][3] = false;
                    break;
                case 3:
                    mode = 1;
                    subMode = 1;
                    scene = 2;
                    break;
                case 4:
                    mode = 0;
                    subMode = 0;
                    // Leaves only the pistol: rockets go to 0, slot 2 is emptied, and a transition
                    // through doorway 3 is forced by starting fadeStep with pendingExit 3.
                    player.drawFlag = 1;
                    player.weapon = 0;
                    weaponSlots[0] = 1;
                    weaponSlots[1] = 1;
                    weaponSlots[2] = 0;
                    weaponSlots[5] = 1;
                    inventory[4] = 0;
                    fadeStep = 1;
                    pendingExit = 3;
                    break;
                case 5:
                    mode = 1;
                    subMode = 1;
                    scene = 3;
                    player.action = 0;
                    break;
                case 6:
                    mode = 0;
                    subMode = 0;
                    break;
                case 7:
                    hintId = 0;
                    hintShowing = true;
                    triggers[1][3] = false;
                    break;
                case 8:
                    flashTimer = 5;
                    // Sprite 0 removes barrier 0, and flashTimer 5 plays the explosion drawn by
                    // drawObstacle.
                    barriers[0][1] = 0;
                    break;
                case 9:
                    hintId = 1;
                    hintShowing = true;
                    break;
                case 10:
                    // Solving the push puzzle reveals pickup 0 by giving it a count of 1 and
                    // saving it.
                    pickups[0][3] = 1;
                    saveItemState(0);
                    hintShowing = true;
                    hintId = 13;
                    break;
                case 11:
                    hintId = 2;
                    hintShowing = true;
                    triggers[1][0] = false;
                    break;
                case 12:
                    hintId = 3;
                    hintShowing = true;
                    triggers[1][2] = false;
                    break;
                case 13:
                    // Places actors[0] at the left end, 10 below the player's depth, with 60 hp,
                    // then reloads actorStates from a new LevelData.
                    actors[0].posX = 0;
                    actors[0].facing = 1;
                    actors[0].posY = player.posY + 10;
                    actors[0].hp = 60;
                    loadActorStates();
                    break;
                case 14:
                    triggers[1][0] = false;
                    triggers[1][1] = false;
                    triggers[1][2] = false;
                    triggers[1][3] = false;
                    break;
                case 15:
                    hintId = 4;
                    hintShowing = true;
                    triggers[1][3] = false;
                    break;
                case 16:
                    hintId = 6;
                    hintShowing = true;
                    triggers[1][3] = false;
                    break;
                case 17:
                    mode = 1;
                    subMode = 1;
                    scene = 4;
                    player.action = 0;
                    actors[0].hp = 60;
                    break;
                case 18:
                    mode = 0;
                    subMode = 0;
                    break;
                case 19:
                    triggers[1][0] = false;
                    triggers[1][1] = false;
                    triggers[1][2] = false;
                    triggers[1][3] = false;
                    break;
                case 20:
                    mode = 1;
                    player.action = 0;
                    subMode = 1;
                    scene = 5;
                    dialogueId = 1;
                    textPosition = 0;
                    actors[0].hp = 60;
                    break;
                case 21:
                    mode = 0;
                    subMode = 0;
                    pickups[0][3] = 1;
                    saveItemState(0);
                    loadActorStates();
                    break;
                case 22:
                    hintId = 7;
                    hintShowing = true;
                    break;
                case 23:
                    hintId = 8;
                    hintShowing = true;
                    triggers[1][2] = false;
                    break;
                case 24:
                    mode = 1;
                    subMode = 1;
                    scene = 6;
                    break;
                case 25:
                    mode = 0;
                    subMode = 0;
                    break;
                case 26:
                    mode = 1;
                    subMode = 1;
                    scene = 7;
                    player.action = 0;
                    endingFlag = true;
                    break;
                case 27:
                    mode = 0;
                    subMode = 0;
                    cutsceneData = null;
                    break;
                case 28:
                    mode = 1;
                    subMode = 1;
                    scene = 8;
                    player.action = 0;
                    actors[0].hp = 70;
                    break;
                case 29:
                    mode = 0;
                    subMode = 0;
                    loadActorStates();
                    break;
                case 30:
                    triggers[1][0] = false;
                    triggers[1][1] = false;
                    triggers[1][2] = false;
                    triggers[1][3] = false;
                    break;
                case 31:
                    mode = 1;
                    subMode = 1;
                    scene = 9;
                    player.action = 0;
                    dialogueId = 3;
                    textPosition = 1;
                    break;
                case 32:
                    mode = 0;
                    subMode = 0;
                    break;
                case 33:
                    hintId = 9;
                    hintShowing = true;
                    triggers[1][2] = false;
                    break;
                case 34:
                    hintId = 10;
                    hintShowing = true;
                    break;
                case 35:
                    pickups[0][3] = 1;
                    saveItemState(0);
                    hintShowing = true;
                    hintId = 13;
                    break;
                case 36:
                    hintId = 12;
                    hintShowing = true;
                    break;
                case 37:
                    pickups[0][3] = 1;
                    saveItemState(0);
                    hintShowing = true;
                    hintId = 13;
                    break;
                case 38:
                    actors[0].posX = 0;
                    actors[0].facing = 1;
                    actors[0].posY = player.posY + 20;
                    loadActorStates();
                    break;
                case 39:
                    triggers[1][0] = false;
                    triggers[1][1] = false;
                    triggers[1][2] = false;
                    triggers[1][3] = false;
                    break;
                case 40:
                    mode = 1;
                    subMode = 1;
                    scene = 10;
                    player.action = 0;
                    dialogueId = 4;
                    textPosition = 0;
                    break;
                case 41:
                    mode = 0;
                    subMode = 0;
                    break;
                case 42:
                    triggers[1][0] = false;
                    triggers[1][1] = false;
                    triggers[1][2] = false;
                    triggers[1][3] = false;
                    break;
                case 43:
                    hintId = 11;
                    hintShowing = true;
                    triggers[1][1] = false;
                    break;
                case 44:
                    mode = 1;
                    // The ending starts with the player centred in depth.
                    player.posY = midDepth;
                    subMode = 1;
                    scene = 11;
                    break;
                case 45:
                    cutsceneData = null;
                    mode = 0;
                    subMode = 0;
                    finished = true;
                    break;
                case 46:
                    hintShowing = true;
                    hintId = 15;
                    break;
                case 47:
                    hintShowing = true;
                    hintId = 14;
                    break;
                case 48:
                    hintShowing = true;
                    hintId = 16;
                    break;
                case 49:
                    hintShowing = true;
                    hintId = 17;
                    break;
                case 50:
                    hintShowing = true;
                    hintId = 18;
                    break;
                case 51:
                    hintShowing = true;
                    hintId = 19;
                    triggers[1][3] = false;
                    break;
                default:
                    break;
            }
        }
    }

    // true when every barrier sits inside its target zone
    boolean barriersInZones(int i) {
        // Starts true and turns false for any barrier outside its zone. Across, the barrier must
        // lie within the zone's width; in depth, its bottom (y) may not be below the zone's bottom
        // and its top (y minus height) may not be above the zone's top. Example: zone {90, 47, 24,
        // 24} holds a 16 by 16 barrier at x 95, y 40, since 95..111 lies in 90..114 and 24..40
        // lies in 23..47.
        boolean result = true;
        for (int index = 0; index < targetZones[i].length; index++) {
            if (barriers[index][2] < targetZones[i][index][2] || barriers[index][2] + barriers[index][4] > targetZones[i][index][2] + targetZones[i][index][4]
                    || barriers[index][3] > targetZones[i][index][3] || barriers[index][3] - barriers[index][5] < targetZones[i][index][3] - targetZones[i][index][5]) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Runs once per world load. It copies the world into the art selectors, resets the camera,
     * tick and timer, and picks tile widths, then clears loading so loadLocation can run in the
     * same frame.
     */
    void initLevel() {
        if (loading) {
            syncWorld();
            cameraX = 0;
            groundY = 34;
            timeLeft = 40;
            tick = 0;
            setTileWidths();
            loading = false;
            loadProgress = 10;
            Thread.yield();
            cameraMin = 0;
            // A provisional window that updateCameraScroll replaces with the scene limits.
            cameraMax = cameraMin + screenWidth;
        }
    }

    /**
     * Builds the room named by location[1] once loading is done. It finds the room's row, lays out
     * doorways, loads art and tables, places the player by the doorway used to enter, and creates
     * the actors from their saved rows.
     */
    void loadLocation() {
        if (!loading && needsInit) {
            // If no row matches, locationIndex keeps its old value.
            for (int i = 0; i < locationLinks.length; i++) {
                if (locationLinks[i][0] == location[1]) {
                    locationIndex = i;
                }
            }
            // Clears the styles, then marks each side that has an exit with 10; the loops below
            // replace the marker with a style chosen by world.
            for (int i = 0; i < 4; i++) {
                doorways[i][0] = 0;
            }
            if (locationLinks[locationIndex][1] != 0) {
                doorways[0][0] = 10;
                if (worldIndex == 1) {
                    // Door 0 sits at x 140 in world 1 and 128 elsewhere; loadLevelData may move
                    // both the top and bottom doors to 80.
                    doorways[0][1] = 140;
                } else {
                    doorways[0][1] = 128;
                }
                doorways[0][2] = 46;
            }
            if (locationLinks[locationIndex][2] != 0) {
                doorways[1][0] = 10;
                doorways[1][1] = 128;
                doorways[1][2] = 46;
            }
            if (locationLinks[locationIndex][3] != 0) {
                doorways[2][0] = 10;
            }
            if (locationLinks[locationIndex][4] != 0) {
                doorways[3][0] = 10;
            }
            for (int i = 1; i < 4; i++) {
                if (doorways[i][0] == 10) {
                    if (worldIndex == 1 || worldIndex == 2 || worldIndex == 6) {
                        doorways[i][0] = 1;
                    } else {
                        doorways[i][0] = 2;
                    }
                }
            }
            if (doorways[0][0] == 10) {
                if (worldIndex == 1 || worldIndex == 2) {
                    doorways[0][0] = 3;
                } else if (worldIndex == 6) {
                    doorways[0][0] = 5;
                } else {
                    doorways[0][0] = 4;
                }
            }
            // loadLevelData must come after locationIndex is found, because it slices tables by
            // it. It must also come before the player is placed, because placement reads floorY,
            // ceilingY and sceneRight.
            loadLevelData();
            // The player arrives at the doorway that leads back to the room just left. Example:
            // entering room 17 ({17, 0, 0, 16, 18}) from room 18 matches doorway 3, so the player
            // appears 10 pixels from the right end.
            if (location[0] == locationLinks[locationIndex][1]) {
                player.posX = doorways[0][1];
                player.posY = floorY;
            } else if (location[0] == locationLinks[locationIndex][2]) {
                player.posX = doorways[1][1];
                player.posY = ceilingY;
            } else if (location[0] == locationLinks[locationIndex][3]) {
                player.posX = 10;
                player.posY = midDepth;
            } else if (location[0] == locationLinks[locationIndex][4]) {
                player.posX = sceneRight - 10;
                player.posY = midDepth;
            } else if (location[0] != -1) {
                player.posX = 10;
                player.posY = 150;
            }
            if (worldIndex == 6 && stageIndex == 7) {
                // 300 frames, shown as 30.0 by drawHud.
                bonusTimer = 300;
            }
            // midDepth is the middle depth between floor and ceiling. For example,
            // floor 50 and ceiling 110 give 80.
            midDepth = (ceilingY - floorY >> 1) + floorY;
            player.drawFlag = 1;
            actors = new Actor[spawnDefs.length];
            for (int i = 0; i < actors.length; i++) {
                actors[i] = new Actor();
            }
            for (int i = 0; i < actors.length; i++) {
                actors[i].setType(spawnDefs[i][0]);
                // Every actor starts hidden at -2000 and is shown only when its row places it.
                actors[i].posY = -2000;
                // hp at or below 0 (other than -100) means the actor died on an earlier visit,
                // since updateDamage saves its row while it is dying.
                if (spawnDefs[i][3] != -100 && spawnDefs[i][3] <= 0) {
                    actors[i].hp = -10;
                    actors[i].life = 0;
                } else {
                    actors[i].posX = spawnDefs[i][1];
                    // An x at or before the left end keeps the actor hidden; scenes 1, 4, 8 and 10
                    // bring actors[0] in from such a position.
                    if (actors[i].posX <= sceneLeft) {
                        actors[i].posY = -2000;
                    } else {
                        actors[i].posY = floorY + spawnDefs[i][2];
                    }
                    if (spawnDefs[i][3] != -100) {
                        actors[i].hp = spawnDefs[i][3];
                    }
                }
            }
            // The rows stay reachable through actorStates; only the slice reference is dropped.
            spawnDefs = null;
            buildDrawQueue();
            spareCounter = 0;
            needsInit = false;
            fadeStep = 0;
            tick = 0;
            pendingExit = -1;
            lastPickup = -1;
            // Sets left, right and centre before the first AI pass reads them.
            updateActorBounds();
        }
    }

    /**
     * Chooses each actor's next action with a small state machine kept in aiState: 0 decide, 1
     * chase, 2 keep range, 3 attack, 4 wander, 5 idle, 7 walk ahead, 8 step aside in depth, 9 just
     * hit; state 6 is left unchanged. actionTimer counts frames within a state, starting at 18.
     * Depth comparisons use the player's prevY, the depth at the end of the last frame.
     */
    public void updateEnemyAI() {
        for (int i = 0; i < actors.length; i++) {
            // An actor not in states 3, 4 or 6 to 9 that is within attackRange across and 2 in
            // depth of the player switches to attack, unless it is dying (state 7).
            if (absDiff(actors[i].centerX, player.centerX) <= actors[i].attackRange && absDiff(actors[i].posY, player.prevY) <= 2 && actors[i].aiState != 4
                    && actors[i].aiState != 3 && actors[i].aiState != 6 && actors[i].aiState != 7 && actors[i].aiState != 8
                    && actors[i].aiState != 9) {
                if (actors[i].state != 7) {
                    actors[i].aiState = 3;
                    actors[i].actionTimer = 18;
                }
            }
            if (actors[i].aiState == 0) {
                // Inside sightRange, a roll from 0 to 9 picks a behaviour: type 2 with roll 7 gets
                // {1,1,1,2,2,2,4,4,4,4}[7] = 4, wander. Hidden actors fail the depth test, so they
                // wander if on screen and idle otherwise.
                if (absDiff(actors[i].centerX, player.centerX) <= actors[i].sightRange && actors[i].posY >= floorY) {
                    int roll = Math.abs(random.nextInt() % 10);
                    actors[i].aiState = aiStateRolls[actors[i].type - 1][roll];
                } else if (actors[i].posX + cameraX <= screenWidth && actors[i].posX + cameraX >= 0) {
                    actors[i].aiState = 4;
                } else {
                    actors[i].aiState = 5;
                }
            }
            if (actors[i].aiState == 1) {
                // Chase first lines up in depth (3 or more apart) and walks across only once
                // within 2.
                if (actors[i].posY - player.prevY >= 3 && actors[i].canMoveUp) {
                    actors[i].action = 3;
                }
                if (actors[i].posY - player.prevY <= -3 && actors[i].canMoveDown) {
                    actors[i].action = 4;
                } else if (absDiff(actors[i].posY, player.prevY) <= 2) {
                    if (actors[i].centerX >= player.centerX && actors[i].canMoveLeft) {
                        actors[i].facing = 0;
                        actors[i].action = 1;
                        checkLeftWall(i);
                    }
                    if (actors[i].centerX <= player.centerX && actors[i].canMoveRight) {
                        actors[i].facing = 1;
                        actors[i].action = 2;
                        checkRightWall(i);
                    }
                }
            } else if (actors[i].aiState == 2) {
                // Keep range walks until about attackRange away, then matches depth.
                if (actors[i].centerX >= player.centerX + actors[i].attackRange && actors[i].canMoveLeft) {
                    actors[i].facing = 0;
                    actors[i].action = 1;
                    checkLeftWall(i);
                }
                if (actors[i].centerX <= player.centerX - actors[i].attackRange && actors[i].canMoveRight) {
                    actors[i].facing = 1;
                    actors[i].action = 2;
                    checkRightWall(i);
                }
                if (absDiff(player.centerX, actors[i].centerX) <= actors[i].attackRange && absDiff(actors[i].posY, player.prevY) >= 3) {
                    if (actors[i].posY - player.prevY >= 3 && actors[i].canMoveUp) {
                        actors[i].action = 3;
                    }
                    if (actors[i].posY - player.prevY <= -3 && actors[i].canMoveDown) {
                        actors[i].action = 4;
                    }
                }
            } else if (actors[i].aiState == 3) {
                // chasing is false for a frozen actor, which then does nothing in this state. When
                // the centres are equal, both branches run and the timer falls by 2.
                if (actors[i].centerX >= player.centerX && actors[i].chasing) {
                    if (actors[i].state != 5) {
                        actors[i].facing = 0;
                    }
                    if (absDiff(actors[i].centerX, player.centerX) <= actors[i].attackRange) {
                        actors[i].action = 5;
                    }
                    actors[i].actionTimer--;
                    checkLeftWall(i);
                }
                if (actors[i].centerX <= player.centerX && actors[i].chasing) {
                    if (actors[i].state != 5) {
                        actors[i].facing = 1;
                    }
                    if (absDiff(actors[i].centerX, player.centerX) <= actors[i].attackRange) {
                        actors[i].action = 5;
                    }
                    actors[i].actionTimer--;
                    checkRightWall(i);
                }
                // Attack lasts recoverTime frames: with recoverTime 6 the timer goes from 18 to 12
                // and the actor starts to wander.
                if (actors[i].actionTimer <= 18 - actors[i].recoverTime) {
                    actors[i].actionTimer = 18;
                    actors[i].aiState = 4;
                }
            } else if (actors[i].aiState == 4) {
                if (actors[i].actionTimer == 18) {
                    // On the first wander frame a roll from 0 to 99 picks left under 35, right
                    // from 35 to 69, up from 70 to 79, down from 80 to 89, and idle for the rest.
                    int roll = Math.abs(random.nextInt() % 100);
                    if (roll < 35 && actors[i].canMoveLeft) {
                        actors[i].action = 1;
                        actors[i].facing = 0;
                        checkLeftWall(i);
                    } else if (roll < 70 && roll >= 35 && actors[i].canMoveRight) {
                        actors[i].action = 2;
                        actors[i].facing = 1;
                        checkRightWall(i);
                    } else if (roll < 80 && roll >= 70 && actors[i].canMoveUp) {
                        actors[i].action = 3;
                    } else if (roll < 90 && roll >= 80 && actors[i].canMoveDown) {
                        actors[i].action = 4;
                    } else {
                        actors[i].action = 0;
                    }
                }
                // A move that became blocked turns into idle.
                if (actors[i].action == 1 && !actors[i].canMoveLeft || actors[i].action == 2 && !actors[i].canMoveRight
                        || actors[i].action == 3 && !actors[i].canMoveUp || actors[i].action == 4 && !actors[i].canMoveDown) {
                    actors[i].action = 0;
                }
                // Wandering lasts 18 frames before the actor decides again.
                actors[i].actionTimer--;
                if (actors[i].actionTimer <= 0) {
                    actors[i].actionTimer = 18;
                    actors[i].aiState = 0;
                }
            } else if (actors[i].aiState == 5) {
                actors[i].action = 0;
                actors[i].actionTimer--;
                // Idle lasts 8 frames, from 18 down to 10.
                if (actors[i].actionTimer <= 10) {
                    actors[i].actionTimer = 18;
                    actors[i].aiState = 0;
                }
            } else if (actors[i].aiState != 6) {
                if (actors[i].aiState == 7) {
                    if (actors[i].facing == 0 && actors[i].canMoveLeft) {
                        actors[i].action = 1;
                        checkLeftWall(i);
                    }
                    if (actors[i].facing == 1 && actors[i].canMoveRight) {
                        actors[i].action = 2;
                        checkRightWall(i);
                    }
                    actors[i].actionTimer--;
                    if (actors[i].actionTimer <= 0) {
                        actors[i].actionTimer = 18;
                        actors[i].aiState = 0;
                    }
                } else if (actors[i].aiState == 8) {
                    if (actors[i].actionTimer == 18) {
                        // Steps away from the depth limit the actor stands on, or picks up or down
                        // at random, for 6 frames.
                        if (actors[i].posY == floorY) {
                            actors[i].action = 4;
                        } else if (actors[i].posY == ceilingY) {
                            actors[i].action = 3;
                        } else if (Math.abs(random.nextInt() % 2) == 0) {
                            actors[i].action = 3;
                        } else {
                            actors[i].action = 4;
                        }
                    }
                    actors[i].actionTimer--;
                    if (actors[i].actionTimer <= 12) {
                        actors[i].actionTimer = 18;
                        actors[i].aiState = 0;
                    }
                } else if (actors[i].aiState == 9) {
                    // State 9, set when hit, becomes a sidestep on the next frame.
                    actors[i].aiState = 8;
                    actors[i].actionTimer = 18;
                }
            }
        }
    }

    public void updateAttacks() {
        for (int i = 0; i < actors.length; i++) {
            // -1000 keeps the hit span away from any real position, so checkDamage finds no
            // overlap unless the actor is swinging.
            actors[i].hitLeft = -1000;
            actors[i].hitRight = -1000;
            if ((actors[i].type == 1 || actors[i].type == 2) && actors[i].life >= 16) {
                actors[i].hurtFlag = false;
                if (actors[i].state == 5) {
                    if (actors[i].facing == 0) {
                        // Melee types 1 and 2 reach 4 pixels past the front of the frame. Facing
                        // right, the span runs from posX + hitboxBack to posX + hitboxFront + 4;
                        // facing left it is mirrored around bodyWidth.
                        actors[i].hitLeft = actors[i].posX + bodyWidth[actors[i].kind] - hitboxFront[actors[i].kind][actors[i].frame] - 4;
                        actors[i].hitRight = actors[i].posX + bodyWidth[actors[i].kind] - hitboxBack[actors[i].kind][actors[i].frame];
                    } else if (actors[i].facing == 1) {
                        actors[i].hitRight = actors[i].posX + hitboxFront[actors[i].kind][actors[i].frame] + 4;
                        actors[i].hitLeft = actors[i].posX + hitboxBack[actors[i].kind][actors[i].frame];
                    }
                } else {
                    actors[i].hitLeft = -1000;
                    actors[i].hitRight = -1000;
                }
            }
            // Ranged types fire on attack pose 1 with hitState 0. Type 3 shoots a bullet (15
            // damage, speed 14) and type 4 a rocket (20 damage, speed 12); their source values 3
            // and 4 make the shots hit only the player.
            if (actors[i].type == 3 && actors[i].state == 5 && actors[i].life >= 16 && actors[i].pose == 1 && actors[i].hitState == 0) {
                if (actors[i].facing == 0) {
                    addHazard(1, 15, actors[i].left, actors[i].posY, actors[i].drawY - 44, 0, 14, 3, 3);
                } else if (actors[i].facing == 1) {
                    addHazard(1, 15, actors[i].right, actors[i].posY, actors[i].drawY - 44, 1, 14, 3, 3);
                }
                // stopSounds runs first, so only one effect sound plays at a time.
                if (soundOn) {
                    stopSounds();
                    soundGun.play(1);
                }
            }
            if (actors[i].type == 4 && actors[i].state == 5 && actors[i].life >= 16 && actors[i].pose == 1 && actors[i].hitState == 0) {
                if (actors[i].facing == 0) {
                    addHazard(4, 20, actors[i].left + 8, actors[i].posY, actors[i].drawY - 30, 0, 12, 4, 5);
                } else if (actors[i].facing == 1) {
                    addHazard(4, 20, actors[i].right - 8, actors[i].posY, actors[i].drawY - 30, 1, 12, 4, 5);
                }
                if (soundOn) {
                    stopSounds();
                    soundMissile.play(1);
                }
            }
        }
        // The player shoots under the same pose test. Damage, speed and depth reach by weapon:
        // pistol 1/14/5 with no ammo used, rifle 6/14/6, magnum 8/14/5, rocket 20/12/9.
        if (player.state == 5 && player.pose == 1 && player.hitState == 0) {
            int type = 0;
            int damage = 0;
            int speed = 0;
            int reach = 0;
            if (weaponSlots[0] == 1) {
                type = 1;
                damage = 1;
                speed = 14;
                reach = 5;
                if (soundOn) {
                    stopSounds();
                    soundGun.play(1);
                }
            } else if (weaponSlots[0] == 2) {
                type = 2;
                damage = 6;
                speed = 14;
                reach = 6;
                if (!hideHud) {
                    inventory[5]--;
                }
                if (soundOn) {
                    stopSounds();
                    soundRifle.play(1);
                }
            } else if (weaponSlots[0] == 3) {
                type = 3;
                damage = 8;
                speed = 14;
                reach = 5;
                if (!hideHud) {
                    inventory[6]--;
                }
                if (soundOn) {
                    stopSounds();
                    soundGun.play(1);
                }
            } else if (weaponSlots[0] == 4) {
                type = 4;
                damage = 20;
                speed = 12;
                reach = 9;
                if (!hideHud) {
                    inventory[4]--;
                }
                // Clears the key so that holding it does not fire another rocket.
                activeSlot = -99;
                if (soundOn) {
                    stopSounds();
                    soundMissile.play(1);
                }
            }
            // Shots leave 4 pixels inside the leading edge, 38 pixels above the drawn feet; source
            // 0 marks them as the player's.
            if (player.facing == 0) {
                addHazard(type, damage, player.left + 4, player.posY, player.drawY - 38, 0, speed, 0, reach);
            } else if (player.facing == 1) {
                addHazard(type, damage, player.right - 4, player.posY, player.drawY - 38, 1, speed, 0, reach);
            }
        }
    }

    /**
     * Applies melee hits, then grab damage, then projectile hits. It finally recomputes bounds and
     * clamps positions, since knockback moves actors.
     */
    private void checkDamage() {
        for (int i = 0; i < actors.length; i++) {
            // A melee hit needs the player alive at life 50, not dying and able to act. The player
            // must also be within 3 in depth, standing (drawn no more than 5 above posY) and
            // overlapping the swing span.
            if (absDiff(actors[i].centerX, player.centerX) <= screenWidth + 10 && actors[i].posY >= 0 && player.life == 50 && player.state != 7 && player.canAct
                    && absDiff(player.posY, actors[i].posY) <= 3 && player.posY - player.drawY <= 5 && actors[i].hitLeft <= player.right && actors[i].hitRight >= player.left) {
                player.action = 6;
                started = false;
                player.hurtFlag = true;
                player.hp -= actors[i].damage;
                player.hitTimer = 5;
                player.effect = 1;
                player.effectTimer = 2;
            }
            // A grabbed enemy, marked by checkRescue, takes player.damage once the player reaches
            // state 8, and goes to state 9.
            if (actors[i].effect == 10 && player.state == 8) {
                actors[i].action = 6;
                actors[i].aiState = 9;
                actors[i].hp -= player.damage;
                actors[i].hitTimer = 5;
                actors[i].effect = 5;
                actors[i].effectTimer = 3;
            }
        }
        updateHazards();
        updateActorBounds();
        clampPositions();
    }

    /**
     * Tests each active projectile against the player and then the actors. A hit uses the segment
     * the shot covered in its last move: moving left it spans x to x + speed, moving right x -
     * speed to x, so a fast shot cannot pass a target between frames. A shot is removed on its
     * first hit, so it damages at most one target.
     */
    private void updateHazards() {
        for (int i = 0; i < hazards.length; i++) {
            // Knockback in pixels: 2 for type 1, 4 for type 2, 6 for type 3 and 8 for a rocket.
            int push = 0;
            if (hazards[i][0] == 1) {
                push = 2;
            } else if (hazards[i][0] == 2) {
                push = 4;
            } else if (hazards[i][0] == 3) {
                push = 6;
            } else if (hazards[i][0] == 4) {
                push = 8;
            }
            // Only enemy shots (source above 0) hit the player, only while the player's life is at
            // least 50 and only within reach in depth.
            if (absDiff(hazards[i][3], player.posY) <= hazards[i][8] && hazards[i][0] > 0 && player.life >= 50 && hazards[i][7] > 0 && player.state != 7 && (hazards[i][5] == 0
                    && player.right >= hazards[i][2] && player.left <= hazards[i][2] + hazards[i][6]
                    || hazards[i][5] == 1 && player.left <= hazards[i][2] && player.right >= hazards[i][2] - hazards[i][6])) {
                player.action = 6;
                if (player.hp <= 0) {
                    player.action = 7;
                }
                started = false;
                player.hp -= hazards[i][1];
                player.hitTimer = 5;
                player.effect = 1;
                player.effectTimer = 2;
                // A rocket hit shows explosion effect 3 for 5 frames.
                if (hazards[i][0] == 4) {
                    player.effect = 3;
                    player.effectTimer = 5;
                    if (soundOn) {
                        stopSounds();
                        soundBomb.play(1);
                    }
                }
                if (hazards[i][0] == 3) {
                    player.effect = 4;
                    player.effectTimer = 5;
                }
                if (hazards[i][5] == 0) {
                    player.posX -= push;
                } else if (hazards[i][5] == 1) {
                    player.posX += push;
                }
                hazards[i][0] = 0;
            }
            for (int index = 0; index < actors.length; index++) {
                // Player shots (source 0) hit living actors within reach; a downed type 2 enemy is
                // skipped.
                if (absDiff(hazards[i][3], actors[index].posY) <= hazards[i][8] && hazards[i][0] > 0 && actors[index].life >= 16 && hazards[i][7] == 0) {
                    if (actors[index].state != 7 && (actors[index].type != 2 || actors[index].weapon != 1) && (hazards[i][5] == 0
                            && actors[index].right >= hazards[i][2] && actors[index].left <= hazards[i][2] + hazards[i][6]
                            || hazards[i][5] == 1 && actors[index].left <= hazards[i][2] && actors[index].right >= hazards[i][2] - hazards[i][6])) {
                        // Ranged enemies sidestep instead of flinching. A type 2 enemy at 4 hp or
                        // less becomes downed: weapon 1 marks it for grabbing, and it wanders.
                        if (actors[index].type != 3 && actors[index].type != 4) {
                            actors[index].action = 6;
                            actors[index].aiState = 9;
                            if (actors[index].type == 2 && actors[index].hp <= 4) {
                                actors[index].weapon = 1;
                                actors[index].aiState = 4;
                                actors[index].actionTimer = 18;
                            }
                        } else {
                            actors[index].aiState = 8;
                            actors[index].actionTimer = 18;
                        }
                        if (actors[index].hp <= 0) {
                            actors[index].action = 7;
                        }
                        if (actors[index].type != 2 || actors[index].weapon != 1) {
                            actors[index].hp -= hazards[i][1];
                            actors[index].hitTimer = 5;
                            actors[index].effect = 1;
                            actors[index].effectTimer = 2;
                            if (hazards[i][0] == 4) {
                                actors[index].effect = 3;
                                actors[index].effectTimer = 5;
                                if (soundOn) {
                                    stopSounds();
                                    soundBomb.play(1);
                                }
                            } else if (hazards[i][0] == 2) {
                                actors[index].effect = 4;
                                actors[index].effectTimer = 5;
                            }
                            // Knockback pushes the target in the shot's direction.
                            if (hazards[i][5] == 0) {
                                actors[index].posX -= push;
                            } else if (hazards[i][5] == 1) {
                                actors[index].posX += push;
                            }
                            hazards[i][0] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list and bubble-sorts it by depth, so rows with smaller y are drawn first and
     * appear behind. Example: depths 80, 60, 70 end as 60, 70, 80.
     */
    public void sortDrawQueue() {
        int[] temp;
        buildDrawQueue();
        for (int i = 0; i < drawCount; i++) {
            for (int index = 0; index < drawCount - i - 1; index++) {
                if (drawQueue[index][0] > drawQueue[index + 1][0]) {
                    temp = drawQueue[index];
                    drawQueue[index] = drawQueue[index + 1];
                    drawQueue[index + 1] = temp;
                }
            }
        }
    }

    /**
     * Each call counts frameTimer up and lowers stageIndex by one. On the 70th call it moves to
     * stage 0 of the next world and drops the room's actors and barriers, so loading rebuilds
     * them.
     */
    public void advanceDay() {
        frameTimer++;
        stageIndex--;
        if (frameTimer == 70) {
            frameTimer = 0;
            worldIndex++;
            stageIndex = 0;
            loading = true;
            needsInit = true;
            actors = null;
            barriers = null;
            offGraphics = null;
            Thread.yield();
        }
    }

    /**
     * Grants every move each frame, then takes all moves away from anyone dying, and from everyone
     * while the overlay is up or frameTimer is past 35. Enemies also lose chasing, which halts
     * their attack state.
     */
    private void updateMoveFlags() {
        player.canMoveLeft = true;
        player.canMoveRight = true;
        player.canMoveUp = true;
        player.canMoveDown = true;
        player.chasing = true;
        for (int i = 0; i < actors.length; i++) {
            actors[i].canMoveLeft = true;
            actors[i].canMoveRight = true;
            actors[i].canMoveUp = true;
            actors[i].canMoveDown = true;
            actors[i].chasing = true;
        }
        if (frameTimer > 35 || player.action == 7 || player.state == 7 || hintShowing) {
            player.canMoveLeft = false;
            player.canMoveRight = false;
            player.canMoveUp = false;
            player.canMoveDown = false;
        }
        for (int i = 0; i < actors.length; i++) {
            if (frameTimer > 35 || actors[i].state == 7 || hintShowing) {
                actors[i].canMoveLeft = false;
                actors[i].canMoveRight = false;
                actors[i].canMoveUp = false;
                actors[i].canMoveDown = false;
                actors[i].chasing = false;
            }
        }
    }

    private void clampPositions() {
        for (int i = 0; i < actors.length; i++) {
            // prevY is refreshed only at depths that are a multiple of 4 from floorY: with floorY
            // 50, depth 58 updates it and 59 keeps the old value.
            if ((actors[i].posY - floorY) % 4 == 0) {
                actors[i].prevY = actors[i].posY;
            }
            // x -10 is exempt from the left limit.
            if (actors[i].posX < sceneLeft + 15 && actors[i].posX != -10) {
                actors[i].posX = sceneLeft + 15;
            }
            if (actors[i].posX > sceneRight - 15) {
                actors[i].posX = sceneRight - 15;
            }
            // Actors hidden at -2000 stay hidden. A living actor at floorY or above is put back on
            // floorY, and a dead one is parked at -1000.
            if (actors[i].posY <= floorY && actors[i].posY >= -1000) {
                if (actors[i].life > 0) {
                    actors[i].posY = floorY;
                } else {
                    actors[i].posY = -1000;
                }
            }
            if (actors[i].posY >= ceilingY) {
                actors[i].posY = ceilingY;
            }
        }
        // The player stays inside the camera window, 15 pixels short of its right end.
        if (player.posX <= cameraMin) {
            player.posX = cameraMin;
        }
        if (player.posX >= cameraMax - 15) {
            player.posX = cameraMax - 15;
        }
        if (player.posY <= floorY) {
            player.posY = floorY;
        }
        if (player.posY >= ceilingY) {
            player.posY = ceilingY;
        }
        // Barriers push movers back after the clamp, and then the camera follows.
        updateObstacles();
        updateCameraScroll();
    }

    /**
     * Keeps the player at screen x halfWidth - 15 while there is room on both sides, and otherwise
     * pins the view to the scene end. Example with a 176-wide screen and sceneRight 270: posX 150
     * gives cameraX 73 - 150 = -77. posX 200 is within 98 of the right end, so cameraX becomes 176
     * - 270 = -94 and the player is drawn at 106.
     */
    private void updateCameraScroll() {
        if (cameraMin >= sceneLeft) {
            cameraMin = sceneLeft;
            cameraMax = sceneRight;
        } else {
            cameraMin = 0 - cameraX;
            cameraMax = cameraMin + 2 * screenWidth;
        }
        if (player.posX - cameraMin > halfWidth - 16 && cameraMax - player.posX >= halfWidth + 10) {
            player.screenX = (screenWidth >> 1) - 15;
            cameraX = player.screenX - player.posX;
        } else if (player.posX - cameraMin <= halfWidth - 16) {
            cameraX = -cameraMin;
            player.screenX = cameraX + player.posX;
        } else if (cameraMax - player.posX < halfWidth + 10) {
            cameraX = screenWidth - cameraMax;
            player.screenX = cameraX + player.posX;
        }
        // The final clamp keeps cameraX between screenWidth - cameraMax and -cameraMin.
        if (cameraX >= -cameraMin) {
            cameraX = -cameraMin;
        }
        if (cameraX <= screenWidth - cameraMax) {
            cameraX = screenWidth - cameraMax;
        }
    }

    /**
     * Stops actors and the player from walking or stepping into standing barriers, and lets the
     * player push kind 2 barriers one pixel per frame. A mover that touched a barrier edge is put
     * back just outside it. The tests allow 5 pixels of tolerance for actors and 6 for the player,
     * and need the matching movement state: 1 left, 2 right, 3 up, 4 down.
     */
    void updateObstacles() {
        for (int i = 0; i < barriers.length; i++) {
            for (int index = 0; index < actors.length; index++) {
                // Across tests apply only when the mover's depth lies between the barrier's top
                // and bottom.
                if (actors[index].posY <= barriers[i][3] + floorY && actors[index].posY >= barriers[i][3] - barriers[i][5] + floorY && barriers[i][1] > 0) {
                    if (absDiff(actors[index].left, barriers[i][2] + barriers[i][4]) <= 5 && actors[index].state == 1) {
                        actors[index].posX = barriers[i][2] + barriers[i][4] + hitboxFront[actors[index].kind][actors[index].frame]
                                - hitboxBack[actors[index].kind][actors[index].frame] + actors[index].speed;
                    } else if (absDiff(actors[index].right, barriers[i][2]) <= 5 && actors[index].state == 2) {
                        actors[index].posX = barriers[i][2] - hitboxFront[actors[index].kind][actors[index].frame]
                                + hitboxTop[actors[index].kind][actors[index].frame] - actors[index].speed;
                    }
                }
                // Depth tests apply only when the mover overlaps the barrier across.
                if (actors[index].left <= barriers[i][2] + barriers[i][4] && actors[index].right >= barriers[i][2] && barriers[i][1] > 0) {
                    if (absDiff(actors[index].posY, barriers[i][3] + floorY) <= 5 && actors[index].state == 3) {
                        actors[index].posY = barriers[i][3] + floorY + 3;
                    } else if (absDiff(actors[index].posY, barriers[i][3] - barriers[i][5] + floorY) <= 5 && actors[index].state == 4) {
                        actors[index].posY = barriers[i][3] + floorY - 3;
                    }
                }
            }
            if (player.posY <= barriers[i][3] + floorY && player.posY >= barriers[i][3] - barriers[i][5] + floorY && barriers[i][1] > 0) {
                if (absDiff(player.left, barriers[i][2] + barriers[i][4]) <= 6 && player.state == 1 && !hintShowing) {
                    if (barriers[i][0] == 2) {
                        barriers[i][2]--;
                    }
                    player.posX = barriers[i][2] + barriers[i][4] + hitboxFront[player.kind][player.frame] - hitboxBack[player.kind][player.frame] + 4;
                } else if (absDiff(player.right, barriers[i][2]) <= 6 && player.state == 2 && !hintShowing) {
                    if (barriers[i][0] == 2) {
                        barriers[i][2]++;
                    }
                    player.posX = barriers[i][2] - hitboxFront[player.kind][player.frame] + hitboxTop[player.kind][player.frame] - 4;
                }
            }
            if (player.left <= barriers[i][2] + barriers[i][4] && player.right >= barriers[i][2] && barriers[i][1] > 0) {
                if (absDiff(player.posY, barriers[i][3] + floorY) <= 6 && player.state == 3 && !hintShowing) {
                    if (barriers[i][0] == 2) {
                        barriers[i][3]--;
                    }
                    player.posY = barriers[i][3] + floorY + 3;
                } else if (absDiff(player.posY, barriers[i][3] - barriers[i][5] + floorY) <= 6 && player.state == 4 && !hintShowing) {
                    if (barriers[i][0] == 2) {
                        barriers[i][3]++;
                    }
                    player.posY = barriers[i][3] - barriers[i][5] + floorY - 3;
                }
            }
            // A pushed barrier is kept inside the room across and inside the depth band: its top
            // no higher than floorY and its bottom no lower than ceilingY.
            if (barriers[i][2] <= sceneLeft) {
                barriers[i][2] = sceneLeft;
            }
            if (barriers[i][2] >= sceneRight - barriers[i][4]) {
                barriers[i][2] = sceneRight - barriers[i][4];
            }
            if (barriers[i][3] <= barriers[i][5]) {
                barriers[i][3] = barriers[i][5];
            }
            if (barriers[i][3] >= ceilingY - floorY) {
                barriers[i][3] = ceilingY - floorY;
            }
        }
    }

    /**
     * In the timed room, once the first three actors are all dead, they rerun setType and reset.
     * Each returns at x 10 or 10 pixels inside the right end of the camera window, at a random
     * depth, in chase state. The room therefore needs at least three actors.
     */
    private void respawnEnemies() {
        if (actors[0].life <= 0 && actors[1].life <= 0 && actors[2].life <= 0) {
            for (int i = 0; i < 3; i++) {
                actors[i].setType(actors[i].type);
                int side = Math.abs(random.nextInt()) % 2;
                if (side == 0) {
                    actors[i].posX = 10;
                } else if (side == 1) {
                    actors[i].posX = cameraMax - 10;
                }
                actors[i].posY = floorY + Math.abs(random.nextInt()) % (ceilingY - floorY);
                actors[i].aiState = 1;
                actors[i].action = 0;
                actors[i].reset();
            }
        }
    }

    private void updateDamage() {
        for (int i = 0; i < actors.length; i++) {
            // An actor out of hp counts life down from 16, the living threshold used elsewhere,
            // one step per frame. It blinks along the way, hidden at 12, 8 and 4 and shown at 14,
            // 10 and 6.
            if (actors[i].hp <= 0) {
                actors[i].action = 7;
                actors[i].life--;
                if (actors[i].life == 14 || actors[i].life == 10 || actors[i].life == 6) {
                    actors[i].drawFlag = 1;
                }
                if (actors[i].life == 12 || actors[i].life == 8 || actors[i].life == 4) {
                    actors[i].drawFlag = 0;
                }
                // At life 0 the score rises and the actor is parked at -1000. In the timed room
                // every fifth kill refills rockets to 5, rifle ammo to 50 and magnum ammo to 35.
                if (actors[i].life == 0) {
                    score += actors[i].scoreValue;
                    actors[i].posY = -1000;
                    if (worldIndex == 6 && stageIndex == 7 && bonusTimer > 0) {
                        bonusCount++;
                        if (bonusCount % 5 == 0) {
                            inventory[4] = 5;
                            inventory[5] = 50;
                            inventory[6] = 35;
                        }
                    }
                }
                // Saving every frame while dying stores hp at 0 or below, so loadLocation spawns
                // this actor dead on the next visit.
                saveActorState(i);
            }
        }
        // World 0 keeps the player's hp topped up.
        if (worldIndex == 0) {
            player.hp = maxHealth[player.type];
        }
        // The player's life counts down from 50 in the same way, blinking between 48 and 38; when
        // it reaches 0 a life is lost.
        if (player.hp <= 0) {
            player.drawFlag = 0;
            if (livesLeft > 0) {
                if (player.life > 0) {
                    player.life--;
                    if (player.life == 48 || player.life == 44 || player.life == 40) {
                        player.drawFlag = 1;
                    }
                    if (player.life == 46 || player.life == 42 || player.life == 38) {
                        player.drawFlag = 0;
                    }
                }
                if (player.life == 0) {
                    livesLeft--;
                }
            }
            if (livesLeft == 0) {
                gameOver = true;
            }
        }
    }

    public void updateTimers() {
        tick++;
        // Wrapping to 10000 rather than 0 keeps tick far above the small thresholds that cutscenes
        // and animations check.
        if (tick > 1000000) {
            tick = 10000;
        }
        if (dashTimer > 0) {
            dashTimer--;
            player.drawY = player.posY - 4 * dashTimer;
        }
        // Ambient animations. Mode 1 holds at home for 50 ticks, switching sprites 38 and 39 every
        // 4 ticks, then flies off switching 40 and 41 and moving 3 left and 2 up every second
        // tick. Mode 2 flaps 40 and 41 while bouncing within 40 across and 20 in depth of home, 3
        // pixels every second tick. Mode 3 switches 20 and 21.
        if (cutsceneAnim != null) {
            if (cutsceneAnim[0] == 1) {
                if (tick <= 50) {
                    if (tick % 4 == 0) {
                        if (cutsceneAnim[1] == 38) {
                            cutsceneAnim[1] = 39;
                        } else if (cutsceneAnim[1] == 39) {
                            cutsceneAnim[1] = 38;
                        }
                    }
                    cutsceneAnim[4] = cutsceneAnim[2];
                    cutsceneAnim[5] = cutsceneAnim[3];
                } else if (tick % 2 == 0) {
                    if (cutsceneAnim[1] == 40) {
                        cutsceneAnim[1] = 41;
                    } else if (cutsceneAnim[1] == 41) {
                        cutsceneAnim[1] = 40;
                    } else if (cutsceneAnim[1] == 38 || cutsceneAnim[1] == 39) {
                        cutsceneAnim[1] = 40;
                    }
                    cutsceneAnim[4] -= 3;
                    cutsceneAnim[5] -= 2;
                }
            } else if (cutsceneAnim[0] == 2) {
                if (tick % 2 == 0) {
                    if (cutsceneAnim[1] == 40) {
                        cutsceneAnim[1] = 41;
                    } else if (cutsceneAnim[1] == 41) {
                        cutsceneAnim[1] = 40;
                    }
                    if (cutsceneAnim[4] <= cutsceneAnim[2] - 40) {
                        cutsceneAnim[6] = 1;
                    } else if (cutsceneAnim[4] >= cutsceneAnim[2] + 40) {
                        cutsceneAnim[6] = 0;
                    }
                    if (cutsceneAnim[5] <= cutsceneAnim[3] - 20) {
                        cutsceneAnim[7] = 1;
                    } else if (cutsceneAnim[5] >= cutsceneAnim[3] + 20) {
                        cutsceneAnim[7] = 0;
                    }
                    if (cutsceneAnim[6] == 0) {
                        cutsceneAnim[4] -= 3;
                    } else if (cutsceneAnim[6] == 1) {
                        cutsceneAnim[4] += 3;
                    }
                    if (cutsceneAnim[7] == 0) {
                        cutsceneAnim[5] -= 3;
                    } else if (cutsceneAnim[7] == 1) {
                        cutsceneAnim[5] += 3;
                    }
                }
            } else if (cutsceneAnim[0] == 3 && tick % 2 == 0) {
                if (cutsceneAnim[1] == 20) {
                    cutsceneAnim[1] = 21;
                } else if (cutsceneAnim[1] == 21) {
                    cutsceneAnim[1] = 20;
                }
            }
        }
        // cooldowns fall while a key is idle. holdFrames count frames held.
        for (int i = 0; i < 12; i++) {
            if (activeSlot != i && cooldowns[i] > 0) {
                cooldowns[i]--;
            }
            if (activeSlot == i) {
                holdFrames[i]++;
            }
        }
        // Projectiles move by their speed each frame and are freed once they leave the screen.
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i][0] > 0) {
                if (hazards[i][5] == 0) {
                    hazards[i][2] -= hazards[i][6];
                } else if (hazards[i][5] == 1) {
                    hazards[i][2] += hazards[i][6];
                }
                if (hazards[i][2] + cameraX > screenWidth || hazards[i][2] + cameraX < 0) {
                    hazards[i][0] = 0;
                }
            }
        }
        for (int i = 0; i < actors.length; i++) {
            // prevY records this frame's final depth, which the AI and checks read on the next
            // frame.
            actors[i].prevY = actors[i].posY;
            if (actors[i].hitTimer > 0) {
                actors[i].hitTimer--;
            }
            if (actors[i].effectTimer > 0) {
                actors[i].effectTimer--;
            }
        }
        player.prevY = player.posY;
        if (player.hitTimer > 0) {
            player.hitTimer--;
        }
        if (player.effectTimer > 0) {
            player.effectTimer--;
        }
        if (flashTimer >= 0) {
            flashTimer--;
        }
        // The timed room counts down and respawns enemies while time remains.
        if (worldIndex == 6 && stageIndex == 7 && bonusTimer > 0) {
            bonusTimer--;
            respawnEnemies();
        }
    }

    private void syncWorld() {
        currentWorld = worldIndex;
        mapIndex = worldIndex;
    }

    /**
     * Loads the current stage's art, limits, barriers and table slices. It also resets sceneRight,
     * floorY and ceilingY, which loadLocation reads right after.
     */
    private void loadLevelData() {
        levelData = new LevelData();
        // A world with no index list leaves the sprite lists as they are.
        if (levelData.backgroundIndices[worldIndex].length > 0) {
            int i = levelData.backgroundIndices[worldIndex][stageIndex];
            backgroundSprites = levelData.backgroundSprites[worldIndex][i];
        }
        if (levelData.foregroundIndices[worldIndex].length > 0) {
            int i = levelData.foregroundIndices[worldIndex][stageIndex];
            foregroundSprites = levelData.foregroundSprites[worldIndex][i];
        }
        // Worlds 3 and 5 have one ambient animation per stage.
        if (worldIndex == 3) {
            cutsceneAnim = levelData.cutscenes[0][stageIndex];
        } else if (worldIndex == 5) {
            cutsceneAnim = levelData.cutscenes[1][stageIndex];
        }
        // World 2 stage 5 and world 6 stage 5 are one screen wide with both doors at x 80; world 3
        // stage 8 is 600 wide, and every other stage is 270.
        if (worldIndex == 2 && stageIndex == 5 || worldIndex == 6 && stageIndex == 5) {
            sceneRight = 176;
            doorways[0][1] = 80;
            doorways[1][1] = 80;
        } else if (worldIndex == 3 && stageIndex == 8) {
            sceneRight = 600;
        } else {
            sceneRight = 270;
        }
        sceneLeft = 0;
        floorY = levelData.floorLevels[currentWorld];
        ceilingY = levelData.ceilingLevels[currentWorld];
        barriers = levelData.barriers[worldIndex][stageIndex];
        // Once event 8 has fired, the rocks of world 1 stage 2 stay gone.
        if (worldIndex == 1 && stageIndex == 2 && eventFlags[8][3] == 1) {
            barriers[0][1] = 0;
        }
        levelFlags = levelData.levelFlags;
        levelData = null;
        mapIndex = worldIndex;
        // Each pickup and spawn row is the table row itself, so changes made in the room reach
        // saveStates and actorStates.
        pickups = new int[locationTable[locationIndex][4]][4];
        for (int i = 0; i < locationTable[locationIndex][4]; i++) {
            pickups[i] = saveStates[locationTable[locationIndex][3] + i];
        }
        spawnDefs = new int[locationTable[locationIndex][2]][4];
        for (int i = 0; i < locationTable[locationIndex][2]; i++) {
            spawnDefs[i] = actorStates[locationTable[locationIndex][1] + i];
        }
    }

    /**
     * Must run before any room is built, since loadLevelData slices saveStates.
     */
    public void loadSaveTable() {
        levelData = new LevelData();
        saveStates = levelData.saveStates;
        levelData = null;
    }

    /**
     * Also needed before a room is built, since loadLevelData slices actorStates; events 13, 21,
     * 29 and 38 call it again.
     */
    public void loadActorStates() {
        levelData = new LevelData();
        actorStates = levelData.actorStates;
        levelData = null;
    }

    /**
     * Writes x, depth relative to floorY and hp back into the actor's row; the type column is left
     * as loaded.
     */
    private void saveActorState(int index) {
        actorStates[locationTable[locationIndex][1] + index][1] = actors[index].posX;
        actorStates[locationTable[locationIndex][1] + index][2] = actors[index].posY - floorY;
        actorStates[locationTable[locationIndex][1] + index][3] = actors[index].hp;
    }

    /**
     * Writes the item id and count back to the saved row.
     */
    private void saveItemState(int index) {
        saveStates[locationTable[locationIndex][3] + index][0] = pickups[index][0];
        saveStates[locationTable[locationIndex][3] + index][3] = pickups[index][3];
    }

    // Collects visible actors, rockets and barriers into the depth-sorted draw list
    public void buildDrawQueue() {
        int i = 0;
        int left = 0;
        int right = 0;
        for (int index = 0; index < actors.length; index++) {
            // Screen span of the frame: facing left, the right edge is posX + cameraX + hitboxBack
            // and the frame extends hitboxFront to the left; facing right, the left edge is posX +
            // cameraX - hitboxTop.
            if (actors[index].facing == 0) {
                right = actors[index].posX + cameraX + hitboxBack[actors[index].kind][actors[index].frame];
                left = right - hitboxFront[actors[index].kind][actors[index].frame];
            } else if (actors[index].facing == 1) {
                left = actors[index].posX + cameraX - hitboxTop[actors[index].kind][actors[index].frame];
                right = left + hitboxFront[actors[index].kind][actors[index].frame];
            }
            // Only actors that are on screen, placed and not blinked out are queued.
            if (right >= 0 && left <= screenWidth && actors[index].posY > 0 && actors[index].drawFlag == 1) {
                drawQueue[i][0] = actors[index].posY;
                drawQueue[i][1] = left;
                drawQueue[i][2] = right;
                drawQueue[i][3] = actors[index].drawY;
                drawQueue[i][4] = actors[index].facing;
                drawQueue[i][5] = 0;
                drawQueue[i][6] = index;
                i++;
            }
        }
        // The player is queued whenever placed and shown.
        if (player.posY > 0 && player.drawFlag == 1) {
            if (player.facing == 0) {
                right = player.posX + cameraX + hitboxBack[player.kind][player.frame];
                left = right - hitboxFront[player.kind][player.frame];
            } else if (player.facing == 1) {
                left = player.posX + cameraX - hitboxTop[player.kind][player.frame];
                right = left + hitboxFront[player.kind][player.frame];
            }
            drawQueue[i][0] = player.posY;
            drawQueue[i][1] = left;
            drawQueue[i][2] = right;
            drawQueue[i][3] = player.drawY;
            drawQueue[i][4] = player.facing;
            drawQueue[i][5] = 1;
            drawQueue[i][6] = 0;
            i++;
        }
        for (int index = 0; index < hazards.length; index++) {
            // Only rockets (type 4) have a sprite; other shots are not drawn.
            if (hazards[index][0] == 4) {
                drawQueue[i][0] = hazards[index][3];
                drawQueue[i][1] = hazards[index][2] + cameraX;
                drawQueue[i][2] = hazards[index][2] + cameraX;
                drawQueue[i][3] = hazards[index][4];
                drawQueue[i][4] = hazards[index][5];
                drawQueue[i][5] = 2;
                drawQueue[i][6] = index;
                i++;
            }
        }
        for (int index = 0; index < barriers.length; index++) {
            if (barriers[index][1] > 0) {
                // Barriers sort by their bottom edge.
                drawQueue[i][0] = barriers[index][3] + floorY;
                drawQueue[i][1] = barriers[index][2] + cameraX;
                drawQueue[i][2] = barriers[index][2] + barriers[index][4] + cameraX;
                drawQueue[i][3] = barriers[index][2] + floorY;
                drawQueue[i][4] = 0;
                drawQueue[i][5] = 3;
                drawQueue[i][6] = index;
                i++;
            }
        }
        drawCount = i;
    }

    /**
     * Collision bounds come from posX and the body width hitboxBack - hitboxTop. Example: posX
     * 100, hitboxBack 23 and hitboxTop 4 give left 100, right 119 and centreX 109.
     */
    private void updateActorBounds() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].left = actors[i].posX;
            actors[i].right = actors[i].posX + (hitboxBack[actors[i].kind][actors[i].frame] - hitboxTop[actors[i].kind][actors[i].frame]);
            actors[i].centerX = actors[i].left + (actors[i].right - actors[i].left >> 1);
        }
        player.left = player.posX;
        player.right = player.posX + (hitboxBack[player.kind][player.frame] - hitboxTop[player.kind][player.frame]);
        player.centerX = player.left + (player.right - player.left >> 1);
    }

    public void checkExit() {
        // updateTriggers sets at most one doorway per frame, and fadeStep is no longer 0 after a
        // match, so only one exit can start.
        for (int i = 0; i < 4; i++) {
            if (triggers[0][i] && triggers[1][i] && fadeStep == 0 && !hintShowing) {
                pendingExit = i;
                fadeStep++;
            }
        }
        // The transition runs for 12 frames before the room changes.
        if (fadeStep > 0) {
            fadeStep++;
        }
        // Example: in room 18 through doorway 0, locationLinks gives 32, so worldIndex becomes 2
        // and stageIndex 0. The world changed, so loading is set as well.
        if (fadeStep == 13) {
            location[0] = locationLinks[locationIndex][0];
            location[1] = locationLinks[locationIndex][pendingExit + 1];
            prevWorld = worldIndex;
            prevStage = stageIndex;
            // high nibble is the world, low nibble the stage
            worldIndex = (location[1] & 0xf0) >> 4;
            stageIndex = location[1] & 0xf;
            // needsInit makes loadLocation build the new room on the next frame; initLevel also
            // reruns only when the world changed.
            needsInit = true;
            actors = null;
            foregroundSprites = null;
            backgroundSprites = null;
            cutsceneAnim = null;
            if (worldIndex != prevWorld) {
                loading = true;
            }
        }
    }

    /**
     * Marks the doorway the player is walking into. Top door: at floorY, moving up (state 3) and
     * overlapping the door span. Bottom door: at ceilingY, moving down. Left and right: centre
     * within 20 of the scene end, walking toward it, within 23 of midDepth. Only a player whose
     * life is at least 50 triggers one.
     */
    void updateTriggers() {
        triggers[0][0] = false;
        triggers[0][1] = false;
        triggers[0][2] = false;
        triggers[0][3] = false;
        if (doorways[0][0] > 0 && player.right > doorways[0][1] && player.posY == floorY && player.left < doorways[0][1] + doorways[0][2] && player.state == 3 && player.life >= 50) {
            triggers[0][0] = true;
        } else if (doorways[1][0] > 0 && player.right > doorways[1][1] && player.posY == ceilingY && player.left < doorways[1][1] + doorways[1][2] && player.state == 4 && player.life >= 50) {
            triggers[0][1] = true;
        } else if (doorways[2][0] > 0 && player.centerX < 20 && player.state == 1 && absDiff(player.posY, midDepth) <= 23 && player.life >= 50) {
            triggers[0][2] = true;
        } else if (doorways[3][0] > 0 && player.centerX > sceneRight - 20 && player.state == 2 && absDiff(player.posY, midDepth) <= 23 && player.life >= 50) {
            triggers[0][3] = true;
        }
        // Every doorway starts unlocked; events run afterwards and may lock some. The timed room
        // locks all of them while its countdown runs.
        triggers[1][0] = true;
        triggers[1][1] = true;
        triggers[1][2] = true;
        triggers[1][3] = true;
        if (worldIndex == 6 && stageIndex == 7 && bonusTimer > 0) {
            triggers[1][0] = false;
            triggers[1][1] = false;
            triggers[1][2] = false;
            triggers[1][3] = false;
        }
    }

    /**
     * Reads column 1, the width, of the floor and backdrop sprites for each world; world 1 uses
     * sprites 33 and 1, both 176 wide.
     */
    private void setTileWidths() {
        if (worldIndex == 1) {
            floorTileWidth = levelSpriteSizes[33][1];
            backdropTileWidth = levelSpriteSizes[1][1];
        } else if (worldIndex == 2) {
            floorTileWidth = levelSpriteSizes[11][1];
            backdropTileWidth = levelSpriteSizes[45][1];
        } else if (worldIndex == 3) {
            floorTileWidth = levelSpriteSizes[15][1];
            backdropTileWidth = levelSpriteSizes[35][1];
        } else if (worldIndex == 4) {
            floorTileWidth = levelSpriteSizes[15][1];
            backdropTileWidth = levelSpriteSizes[2][1];
        } else if (worldIndex == 5) {
            floorTileWidth = levelSpriteSizes[15][1];
            backdropTileWidth = levelSpriteSizes[37][1];
        } else if (worldIndex == 6) {
            floorTileWidth = levelSpriteSizes[11][1];
            backdropTileWidth = levelSpriteSizes[29][1];
        }
    }

    public void loadHud() {
        if (Assets.hudImages == null) {
            // hudImages come from image set 2.
            Assets.hudImages = loadImageSet(2, (byte) 1);
        }
    }

    public void loadSpriteSheets() {
        if (Assets.uiImages == null) {
            // uiImages come from set 15 and bannerImages from set 17.
            Assets.uiImages = loadImageSet(15, (byte) 1);
        }
        if (Assets.bannerImages == null) {
            Assets.bannerImages = loadImageSet(17, (byte) 1);
        }
    }

    public void loadEffectImages() {
        if (Assets.obstacleImages == null) {
            // obstacleImages come from set 16.
            Assets.obstacleImages = loadImageSet(16, (byte) 1);
        }
    }

    /**
     * Reads the raw pixel sprites used by drawSpriteRow straight from their own file rather than
     * from resourceData.
     */
    public void loadMapSprites() {
        if (Assets.backgroundData == null) {
            Assets.backgroundData = readSpriteSheet("/back.png");
        }
        stage = 12;
    }

    /**
     * Bank i gets image set i + 3.
     */
    public void loadEnemyImages(int i) {
        String[] names = new String[]{"c0.png", "c1.png", "c2.png", "c3.png", "c4.png", "c5.png"};
        int[] spriteIds = new int[]{3, 4, 5, 6, 7, 8};
        Assets.spriteSheets[i] = loadImageSet(spriteIds[i], (byte) 1);
        offGraphics = null;
        Thread.yield();
    }

    // Images are packed in one file, each byte stored shifted by 4
    private Image loadImageChunk(short index) {
        // The offset of chunk index is the sum of the sizes before it: index 2 starts at 2080 +
        // 2611 = 4691.
        int[] sizes = new int[]{2080, 2611, 1486, 934, 458, 1632, 891, 1512, 170};
        int offset = 0;
        byte[] bytes = new byte[sizes[index]];
        String path = "aa.png";
        for (int i1 = 0; i1 < index; i1++) {
            offset += sizes[i1];
        }
        // Up to five attempts, each reopening the file. When the file cannot be opened at all,
        // stream stays null and closing it throws into the outer catch, which returns null.
        int retries = 5;
        try {
            InputStream stream = null;
            while (retries > 0) {
                try {
                    stream = getClass().getResourceAsStream(path);
                    stream.skip(offset);
                    for (int i2 = 0; i2 < sizes[index]; i2++) {
                        bytes[i2] = (byte) (stream.read() - 4);
                    }
                    retries = 0;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    retries--;
                    System.out.println(retries);
                } catch (Exception e1) {
                    retries--;
                    e1.printStackTrace();
                    System.out.println(retries);
                }
            }
            stream.close();
            Image image = Image.createImage(bytes, 0, sizes[index]);
            Thread.yield();
            return image;
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    // Same packing as loadImageChunk, bytes shifted by 5
    private Image loadImageAlt(short index) {
        // Offsets add up the same way: index 3 starts at 243 + 183 + 183 = 609.
        int[] sizes = new int[]{243, 183, 183, 183, 185, 370, 700, 913, 674, 1941, 255, 260};
        int offset = 0;
        byte[] bytes = new byte[sizes[index]];
        String path = "bb.png";
        for (int i1 = 0; i1 < index; i1++) {
            offset += sizes[i1];
        }
        int retries = 5;
        try {
            InputStream stream = null;
            while (retries > 0) {
                try {
                    stream = getClass().getResourceAsStream(path);
                    stream.skip(offset);
                    for (int i2 = 0; i2 < sizes[index]; i2++) {
                        bytes[i2] = (byte) (stream.read() - 5);
                    }
                    retries = 0;
                } catch (IOException e1) {
                    retries--;
                } catch (Exception e1) {
                    retries--;
                }
            }
            stream.close();
            Image image = Image.createImage(bytes, 0, sizes[index]);
            if (image == null) {
                System.out.println("ERROR");
            }
            Thread.yield();
            return image;
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a width by height copy of the region at (x, y). The new image is filled with ARGB 0,
     * fully transparent, and the source is drawn shifted by (-x, -y). Returns null if creation
     * fails.
     */
    private Image cropImage(Image image, int x, int y, int width, int height) {
        Image image1 = null;
        try {
            image1 = DirectUtils.createImage(width, height, 0);
            offGraphics = image1.getGraphics();
            offGraphics.drawImage(image, -x, -y, Graphics.LEFT | Graphics.TOP);
            offGraphics = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return image1;
    }

    /**
     * Reads and decodes the packed image files into resourceData. Each byte has 4 subtracted, and
     * exactly sizes[i] bytes are read from file i.
     */
    public void loadImageData() {
        int[] sizes = new int[]{5708, 20058, 12070, 9157, 1981, 6266, 2134, 3828, 3614, 7391, 3726, 9263, 5573, 7661, 3531, 7655,
                5446, 2236};
        String[] names = new String[]{"a1.png", "a2.png", "item.png", "c0.png", "c1.png", "c2.png", "c3.png", "c4.png", "c5.png",
                "b1.png", "b2.png", "b3.png", "b4.png", "b5.png", "b6.png", "b7.png", "b8.png", "b9.png"};
        resourceData = new byte[sizes.length][];
        // Reads files 2 to 8 and 15 to 17; entries 0, 1 and 9 to 14 are skipped and stay null.
        for (int i1 = 2; i1 < sizes.length; i1++) {
            if (i1 < 9 || i1 > 14) {
                try {
                    resourceData[i1] = new byte[sizes[i1]];
                    stream = getClass().getResourceAsStream(names[i1]);
                    for (int i2 = 0; i2 < sizes[i1]; i2++) {
                        resourceData[i1][i2] = (byte) (stream.read() - 4);
                    }
                    stream.close();
                    stream = null;
                    loadError = 0;
                } catch (Exception e1) {
                    System.out.println("createImagecontent:" + i1 + ".png");
                    e1.printStackTrace();
                    loadError = 10;
                }
            }
        }
    }

    public Image[] loadImageSet(int i, byte allFrames) {
        // Row i lists the byte length of each PNG stored back to back in resourceData[i]. In set
        // 0, the second image starts at byte 833 and the third at 833 + 2760 = 3593.
        int[][] sizes = {{833, 2760, 2115},
                {183, 184, 184, 184, 874, 1492, 914, 1032, 339, 242, 518, 2388, 3385, 795, 2406, 2101, 1185, 861, 309,
                278, 204},
                {167, 186, 228, 272, 239, 269, 281, 270, 301, 514, 552, 528, 365, 239, 283, 243, 311, 401, 142, 142,
                142, 196, 198, 205, 219, 230, 230, 227, 224, 228, 222, 226, 232, 217, 221, 226, 205, 209, 223, 174, 172,
                1097, 614}, {498, 473, 492, 498, 537, 495, 528, 526, 528, 514, 527, 528, 526, 482, 460, 574, 463, 508},
                {351, 327, 328, 342, 341, 292}, {562, 522, 571, 549, 519, 465, 408, 406, 409, 389, 390, 382, 334, 360},
                {516, 570, 555, 493}, {729, 781, 801, 818, 699}, {587, 556, 594, 500, 550, 459, 368},
                {2534, 4094, 177, 366, 220}, {732, 496, 597, 250, 367, 266, 782, 236},
                {1020, 368, 1149, 308, 273, 298, 232, 535, 360, 213, 828, 2945, 177, 166, 199, 192},
                {3833, 324, 267, 1149}, {825, 333, 1149, 349, 339, 463, 507, 1545, 2151},
                {496, 597, 220, 576, 591, 561, 216, 274}, {299, 317, 520, 536, 1769, 590, 701, 300, 306, 762, 779, 776},
                {1095, 635, 678, 280, 283, 421, 313, 510, 255, 317, 347, 312}, {333, 1510, 199, 194}};
        // allFrames 0 loads only the first image of the set.
        int frameCount = allFrames == 0 ? 1 : sizes[i].length;
        Image[] images = new Image[frameCount];
        int offset = 0;
        try {
            for (int k = 0; k < frameCount; k++) {
                images[k] = Image.createImage(resourceData[i], offset, sizes[i][k]);
                offset += sizes[i][k];
                // Adds an estimate of 2 bytes per pixel to the canvas's memory count.
                HorrorGameCanvas.loadedBytes += images[k].getHeight() * images[k].getWidth() * 2;
            }
            return images;
        } catch (Exception e1) {
            System.out.println("createImage1:" + i + ".png");
            e1.printStackTrace();
        }
        return images;
    }

    private void drawHud() {
        int blinkPeriod = 100;
        int healthIcon = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.drawImage(Assets.hudImages[bottomIconIndex], 0, screenHeight + 2, Graphics.LEFT | Graphics.BOTTOM);
        // The health icon blinks faster as hp falls: above 50 it is hidden one frame in 10, from
        // 26 to 50 one frame in 5, and at 25 or less every other frame.
        if (player.hp > 50) {
            blinkPeriod = 10;
            healthIcon = 18;
        } else if (player.hp > 25 && player.hp <= 50) {
            blinkPeriod = 5;
            healthIcon = 19;
        } else if (player.hp <= 25) {
            blinkPeriod = 2;
            healthIcon = 20;
        }
        if (tick % blinkPeriod != 0) {
            graphics.drawImage(Assets.hudImages[healthIcon], 32, screenHeight - 12, Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawImage(Assets.hudImages[hudIcon], 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setColor(11327989);
        // weaponSlots[0] must be 1 to 4 here.
        graphics.drawImage(Assets.hudImages[weaponIcons[weaponSlots[0] - 1]], 57, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(Assets.hudImages[weaponIcons[5]], 143, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        String s = "" + inventory[1];
        graphics.drawString(s, 160, screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
        if (weaponSlots[0] == 2) {
            String s1 = "" + inventory[5];
            if (!hideHud) {
                graphics.drawImage(Assets.hudImages[weaponIcons[4]], 105, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(s1, 116, screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
            }
        } else if (weaponSlots[0] == 3) {
            String s1 = "" + inventory[6];
            if (!hideHud) {
                graphics.drawImage(Assets.hudImages[weaponIcons[4]], 105, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(s1, 116, screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
            }
        } else if (weaponSlots[0] == 4) {
            // Rockets show one less than the stored count, and no counter above 5, so the start
            // value 99999 shows none.
            String s1 = "" + (inventory[4] - 1);
            if (inventory[4] <= 5 && !hideHud) {
                graphics.drawImage(Assets.hudImages[weaponIcons[4]], 105, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(s1, 116, screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
            }
        }
        graphics.drawImage(Assets.hudImages[42], 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(areaNames[locationIndex], 126, 5, Graphics.HCENTER | Graphics.TOP);
        // Scene 7's closing picture is symmetric: each image is drawn once anchored right at the
        // centre and once mirrored, anchored left. cutsceneData starts as {109, 35, 170, 0}: [0]
        // is the line where the lower image begins, [1] the inset of the side images, [2] the
        // bottom of the rising image and [3] a hold counter; updateCutscene moves [1] and [2].
        if (mode == 1 && scene == 7) {
            if (cutsceneData == null) {
                cutsceneData = new int[4];
                cutsceneData[0] = 109;
                cutsceneData[1] = 35;
                cutsceneData[2] = 170;
                cutsceneData[3] = 0;
            }
            graphics.setColor(9, 11, 5);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(HorrorGameCanvas.images[8], halfWidth, 35, Graphics.RIGHT | Graphics.TOP);
            directGraphics.drawImage(HorrorGameCanvas.images[8], halfWidth, 35, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            if (cutsceneData[2] > cutsceneData[0]) {
                graphics.setColor(0);
                graphics.fillRect(0, cutsceneData[0], screenWidth, screenHeight);
            } else {
                graphics.drawImage(HorrorGameCanvas.images[7], halfWidth, cutsceneData[0], Graphics.RIGHT | Graphics.TOP);
                directGraphics.drawImage(HorrorGameCanvas.images[7], halfWidth, cutsceneData[0], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            }
            // The clip keeps the rising image above line [0].
            graphics.setClip(0, 0, screenWidth, cutsceneData[0]);
            graphics.drawImage(HorrorGameCanvas.images[6], halfWidth, cutsceneData[2], Graphics.RIGHT | Graphics.BOTTOM);
            directGraphics.drawImage(HorrorGameCanvas.images[6], halfWidth, cutsceneData[2], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
            graphics.drawImage(HorrorGameCanvas.images[4], 0, cutsceneData[0], Graphics.LEFT | Graphics.BOTTOM);
            directGraphics.drawImage(HorrorGameCanvas.images[4], screenWidth, cutsceneData[0], Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
            graphics.drawImage(HorrorGameCanvas.images[5], cutsceneData[1], cutsceneData[0] + 4, Graphics.LEFT | Graphics.BOTTOM);
            directGraphics.drawImage(HorrorGameCanvas.images[5], screenWidth - cutsceneData[1], cutsceneData[0] + 4, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // Scene 11: in phase 2 the backdrop and banner are drawn, and the flying banner appears
        // once [1] has reached 0. [1] times 4 gives the height of the top and bottom black bars.
        if (mode == 1 && scene == 11 && tick > 5) {
            if (cutsceneData[0] == 2) {
                drawSpriteRow(35, 0, 30, 0);
                graphics.drawImage(Assets.bannerImages[1], 0, screenHeight - 30, Graphics.LEFT | Graphics.BOTTOM);
                if (cutsceneData[1] <= 0) {
                    graphics.drawImage(Assets.bannerImages[2 + tick / 3 % 2], cutsceneData[2], cutsceneData[3], Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            if (cutsceneData[1] > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, cutsceneData[1] * 4);
                graphics.fillRect(0, screenHeight - cutsceneData[1] * 4, screenWidth, cutsceneData[1] * 4);
            }
        }
        if (worldIndex == 6 && stageIndex == 7) {
            graphics.setColor(16777215);
            // Shows frames as tenths: 300 reads 30.0 and 123 reads 12.3.
            String s1 = bonusTimer / 10 + "." + (bonusTimer - bonusTimer / 10 * 10);
            graphics.drawString(s1, 0, 40, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(65280);
            graphics.drawString("" + bonusCount, 0, 20, Graphics.LEFT | Graphics.TOP);
        }
        // fadeLevel 10 gives bars 30 pixels high at the top and bottom.
        if (fadeLevel > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, fadeLevel * 3);
            graphics.fillRect(0, screenHeight - fadeLevel * 3, screenWidth, fadeLevel * 3);
        }
        if (hintShowing) {
            graphics.setColor(16777215);
            // A text hint takes priority over the item message.
            if (hintId >= 0) {
                for (int i2 = 0; i2 < hintTexts[hintId].length; i2++) {
                    graphics.drawString(hintTexts[hintId][i2], halfWidth, 40 + 20 * i2, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (pendingItem > 0) {
                graphics.drawImage(Assets.hudImages[itemFrames[pendingItem - 1]], halfWidth, 40, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Got " + itemNames[pendingItem], halfWidth, 80, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(16776960);
            graphics.drawString("Press 5 to skip", halfWidth, screenHeight - 25, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (tutorialStep >= 0) {
            graphics.setColor(16777215);
            graphics.drawString(controlHints[tutorialStep], halfWidth, 40, Graphics.HCENTER | Graphics.TOP);
            if (tutorialStep == 9) {
                graphics.drawString(controlHints[10], halfWidth, 60, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Dialogue appears once the fade-in is complete; textPosition 0 puts it at the top and 1
        // at the bottom.
        if (dialogueId >= 0 && fadeLevel >= 10 && dialogueLine < dialogues[dialogueId].length) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            graphics.setColor(16777215);
            if (textPosition == 0) {
                graphics.drawString(dialogues[dialogueId][dialogueLine][textIndex], 15, 4, Graphics.LEFT | Graphics.TOP);
            }
            if (textPosition == 1) {
                graphics.drawString(dialogues[dialogueId][dialogueLine][textIndex], 17, screenHeight - 4, Graphics.LEFT | Graphics.BASELINE);
            }
        }
    }

    /**
     * Draws the rows in sorted order, so nearer things cover farther ones.
     */
    private void drawDrawQueue() {
        for (int i = 0; i < drawCount; i++) {
            if (drawQueue[i][5] == 0) {
                drawEnemySprite(i);
            } else if (drawQueue[i][5] == 1) {
                drawPlayerSprite(i);
            } else if (drawQueue[i][5] == 2) {
                drawHazard(i);
            } else if (drawQueue[i][5] == 3) {
                drawObstacle(i);
            }
        }
    }

    /**
     * Draws the shadow, the body and the muzzle flash for the current weapon pose, then any hit
     * effect. Facing left, the frame is mirrored and anchored by its right edge, drawQueue[i][2];
     * facing right, it is drawn plainly from the left edge, drawQueue[i][1].
     */
    private void drawPlayerSprite(int i) {
        if (player.facing == 0) {
            graphics.drawImage(Assets.hudImages[walkFrames[1]], player.centerX + cameraX + 2, player.posY, Graphics.HCENTER | Graphics.VCENTER);
            directGraphics.drawImage(Assets.spriteSheets[player.kind][player.frame], drawQueue[i][2], drawQueue[i][3], Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
            if (player.state == 5 && player.pose == 1 && player.weapon == 0) {
                directGraphics.drawImage(Assets.hudImages[hitFrames[0]], drawQueue[i][1], drawQueue[i][3] - 42, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
            if (player.state == 5 && player.pose == 1 && player.weapon == 1) {
                directGraphics.drawImage(Assets.hudImages[hitFrames[2]], drawQueue[i][1], drawQueue[i][3] - 28, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
            if (player.state == 5 && player.pose == 1 && player.weapon == 2) {
                directGraphics.drawImage(Assets.hudImages[hitFrames[1]], drawQueue[i][1], drawQueue[i][3] - 38, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
            // Effect 3 shows explosion frames 8 to 12 as effectTimer falls from 5 to 1; other
            // effects show the hit spark.
            if (player.effect == 3 && player.effectTimer > 0) {
                graphics.drawImage(Assets.hudImages[flashFrames[0] + 5 - player.effectTimer], player.centerX + cameraX, drawQueue[i][3] - 30, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (player.effect != 3 && player.effectTimer > 0) {
                graphics.drawImage(Assets.hudImages[fireFrames[1]], player.centerX + cameraX, drawQueue[i][3] - 33, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (player.facing == 1) {
            graphics.drawImage(Assets.hudImages[walkFrames[1]], player.centerX + cameraX - 2, player.posY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(Assets.spriteSheets[player.kind][player.frame], drawQueue[i][1], drawQueue[i][3], Graphics.LEFT | Graphics.BOTTOM);
            if (player.state == 5 && player.pose == 1 && player.weapon == 0) {
                graphics.drawImage(Assets.hudImages[hitFrames[0]], drawQueue[i][2], drawQueue[i][3] - 42, Graphics.LEFT | Graphics.VCENTER);
            }
            if (player.state == 5 && player.pose == 1 && player.weapon == 1) {
                graphics.drawImage(Assets.hudImages[hitFrames[2]], drawQueue[i][2], drawQueue[i][3] - 28, Graphics.LEFT | Graphics.VCENTER);
            }
            if (player.state == 5 && player.pose == 1 && player.weapon == 2) {
                graphics.drawImage(Assets.hudImages[hitFrames[1]], drawQueue[i][2], drawQueue[i][3] - 38, Graphics.LEFT | Graphics.VCENTER);
            }
            if (player.effect == 3 && player.effectTimer > 0) {
                graphics.drawImage(Assets.hudImages[flashFrames[0] + 5 - player.effectTimer], player.centerX + cameraX, drawQueue[i][3] - 30, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (player.effect != 3 && player.effectTimer > 0) {
                graphics.drawImage(Assets.hudImages[fireFrames[1]], player.centerX + cameraX, drawQueue[i][3] - 33, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Draws an enemy like the player, except that facing left the mirrored frame is anchored at
     * the left edge of its span.
     */
    private void drawEnemySprite(int i) {
        int index = drawQueue[i][6];
        if (actors[index].facing == 0) {
            if (actors[index].type == 4) {
                graphics.drawImage(Assets.hudImages[walkFrames[0]], actors[index].centerX + cameraX, actors[index].posY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(Assets.hudImages[walkFrames[1]], actors[index].centerX + cameraX, actors[index].posY, Graphics.HCENTER | Graphics.VCENTER);
            }
            directGraphics.drawImage(Assets.spriteSheets[actors[index].kind][actors[index].frame], drawQueue[i][1], drawQueue[i][3], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
            if (actors[index].type == 3 && actors[index].state == 5 && actors[index].pose == 1) {
                directGraphics.drawImage(Assets.hudImages[hitFrames[0]], drawQueue[i][1], drawQueue[i][3] - 44, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
            if (actors[index].type == 4 && actors[index].state == 5 && actors[index].pose == 1) {
                directGraphics.drawImage(Assets.hudImages[hitFrames[1]], drawQueue[i][1], drawQueue[i][3] - 30, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
        } else if (actors[index].facing == 1) {
            if (actors[index].type == 4) {
                graphics.drawImage(Assets.hudImages[walkFrames[0]], actors[index].centerX + cameraX, actors[index].posY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(Assets.hudImages[walkFrames[1]], actors[index].centerX + cameraX, actors[index].posY, Graphics.HCENTER | Graphics.VCENTER);
            }
            graphics.drawImage(Assets.spriteSheets[actors[index].kind][actors[index].frame], drawQueue[i][1], drawQueue[i][3], Graphics.LEFT | Graphics.BOTTOM);
            if (actors[index].type == 3 && actors[index].state == 5 && actors[index].pose == 1) {
                graphics.drawImage(Assets.hudImages[hitFrames[0]], drawQueue[i][2], drawQueue[i][3] - 44, Graphics.LEFT | Graphics.VCENTER);
            }
            if (actors[index].type == 4 && actors[index].state == 5 && actors[index].pose == 1) {
                graphics.drawImage(Assets.hudImages[hitFrames[1]], drawQueue[i][2], drawQueue[i][3] - 30, Graphics.LEFT | Graphics.VCENTER);
            }
            if (actors[index].effect == 3 && actors[index].effectTimer > 0) {
                graphics.drawImage(Assets.hudImages[flashFrames[0] + 5 - actors[index].effectTimer], actors[index].centerX + cameraX, drawQueue[i][3] - 30, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Effect 5, the grab hit, shows explosionFrames. Other effects show one spark, plus two
        // more for effect 4. Type 1 gets its sparks 13 pixels above the feet instead of 30.
        if (actors[index].effect == 3 && actors[index].effectTimer > 0) {
            graphics.drawImage(Assets.hudImages[flashFrames[0] + 5 - actors[index].effectTimer], actors[index].centerX + cameraX, drawQueue[i][3] - 30, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (actors[index].effect == 5 && actors[index].effectTimer > 0) {
            graphics.drawImage(Assets.hudImages[explosionFrames[0] + 3 - actors[index].effectTimer], actors[index].centerX + cameraX, drawQueue[i][3] - 10, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (actors[index].effect != 3 && actors[index].effect != 5 && actors[index].effectTimer > 0) {
            if (actors[index].type == 1) {
                graphics.drawImage(Assets.hudImages[fireFrames[1]], actors[index].centerX + cameraX, drawQueue[i][3] - 13, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(Assets.hudImages[fireFrames[1]], actors[index].centerX + cameraX, drawQueue[i][3] - 30, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (actors[index].effect == 4) {
                if (actors[index].type == 1) {
                    graphics.drawImage(Assets.hudImages[fireFrames[1]], actors[index].centerX + cameraX - 5, drawQueue[i][3] - 13 + 3, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(Assets.hudImages[fireFrames[1]], actors[index].centerX + cameraX + 5, drawQueue[i][3] - 13 + 8, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(Assets.hudImages[fireFrames[1]], actors[index].centerX + cameraX - 5, drawQueue[i][3] - 30 + 4, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(Assets.hudImages[fireFrames[1]], actors[index].centerX + cameraX + 5, drawQueue[i][3] - 30 + 10, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * A rocket is drawn with smokeFrame at its x, mirrored when it flies left.
     */
    private void drawHazard(int i) {
        int index = drawQueue[i][6];
        if (hazards[index][5] == 0) {
            if (hazards[index][0] == 4) {
                directGraphics.drawImage(Assets.hudImages[smokeFrame], drawQueue[i][2], drawQueue[i][3], Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
            }
        } else if (hazards[index][5] == 1 && hazards[index][0] == 4) {
            graphics.drawImage(Assets.hudImages[smokeFrame], drawQueue[i][1], drawQueue[i][3], Graphics.LEFT | Graphics.VCENTER);
        }
    }

    private void drawObstacle(int i) {
        int index = drawQueue[i][6];
        // Sprite 14 draws a fixed pile of obstacleImages 3 and 4 against the right end of the room
        // around midDepth, ignoring the barrier's own x and y.
        if (barriers[index][1] == 14) {
            graphics.drawImage(Assets.obstacleImages[3], sceneRight + cameraX - 15, midDepth - 25, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[4], sceneRight + cameraX, midDepth - 18, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[3], sceneRight + cameraX - 15, midDepth - 10, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[3], sceneRight + cameraX, midDepth - 5, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[4], sceneRight + cameraX - 14, midDepth, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[4], sceneRight + cameraX - 13, midDepth, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[4], sceneRight + cameraX, midDepth + 7, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[3], sceneRight + cameraX - 15, midDepth + 15, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[4], sceneRight + cameraX - 10, midDepth + 25, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[4], sceneRight + cameraX, midDepth + 25, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[3], sceneRight + cameraX - 15, midDepth + 30, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(Assets.obstacleImages[4], sceneRight + cameraX - 10, midDepth + 42, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 1) {
            graphics.drawImage(Assets.obstacleImages[0], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 2) {
            graphics.drawImage(Assets.obstacleImages[1], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 3) {
            graphics.drawImage(Assets.obstacleImages[2], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 4) {
            graphics.drawImage(Assets.obstacleImages[3], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 5) {
            graphics.drawImage(Assets.obstacleImages[4], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 6) {
            graphics.drawImage(Assets.obstacleImages[5], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 7) {
            graphics.drawImage(Assets.obstacleImages[6], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 8) {
            graphics.drawImage(Assets.obstacleImages[7], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 9) {
            graphics.drawImage(Assets.obstacleImages[8], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 10) {
            graphics.drawImage(Assets.obstacleImages[9], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 11) {
            graphics.drawImage(Assets.obstacleImages[10], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 12) {
            graphics.drawImage(Assets.obstacleImages[11], barriers[index][2] + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (barriers[index][1] == 13) {
            graphics.drawImage(Assets.uiImages[5], barriers[index][2] - 14 + cameraX, barriers[index][3] + floorY, Graphics.LEFT | Graphics.BOTTOM);
        }
        // In world 1 stage 2, flashTimer plays frames 8 to 12 at barrier 0's x as it falls from 5
        // to 1.
        if (worldIndex == 1 && stageIndex == 2 && flashTimer > 0) {
            graphics.drawImage(Assets.hudImages[flashFrames[0] + 5 - flashTimer], barriers[0][2] + cameraX + 5, midDepth, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws every pickup with a count left; item 16 switches between two frames every 6 ticks.
     */
    void drawItems() {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i][0] > 0 && pickups[i][3] > 0) {
                if (pickups[i][0] == 16) {
                    graphics.drawImage(Assets.hudImages[rocketFrames[0] + tick / 6 % 2], pickups[i][1] + cameraX, pickups[i][2] + floorY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(Assets.hudImages[itemFrames[pickups[i][0] - 1]], pickups[i][1] + cameraX, pickups[i][2] + floorY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Fills ten black strips, strip i at y = i * (height / 10 + 1). With direction 0 each strip is
     * to - from - 10 - i high, so for to - from = 15 strip 0 is 5 high, strip 4 is 1 and the rest
     * are empty. With direction 1 the height is 20 - i - (to - from), so the strips shrink as the
     * gap grows.
     */
    private void drawCurtain(int width, int height, int direction, int from, int to) {
        int[] rowY = new int[10];
        int[] rowHeight = new int[10];
        graphics.setColor(0);
        for (int i5 = 0; i5 < 10; i5++) {
            rowY[i5] = i5 * (height / 10 + 1);
            if (direction == 0) {
                rowHeight[i5] = to - from - 10 - i5;
            } else if (direction == 1) {
                rowHeight[i5] = 10 - i5 + 10 - (to - from);
            }
            if (rowHeight[i5] > 0) {
                graphics.fillRect(0, rowY[i5], width, rowHeight[i5]);
            }
        }
    }

    /**
     * Tiles sprite across the screen, shifted by cameraX modulo the tile width so it scrolls with
     * the view. With width 176, a 176-wide screen and cameraX -77, the tiles land at -253, -77, 99
     * and 275. Passing -cameraX as offsetX pins the tiles, since cameraX % w - cameraX is always a
     * multiple of w.
     */
    private void drawRepeatedTile(int sprite, int offsetX, int tileWidth, int y, int anchor) {
        for (int i5 = -1; i5 < screenWidth / tileWidth + 2; i5++) {
            drawSpriteRow(sprite, cameraX % tileWidth + tileWidth * i5 + offsetX, y, 0);
        }
    }

    /**
     * Draws foregroundSprites at absolute y. In world 6, sprite 3 flickers overlay 19.
     */
    private void drawForegroundSprites() {
        if (foregroundSprites != null) {
            for (int i = 0; i < foregroundSprites.length; i++) {
                drawSpriteRow(foregroundSprites[i][0], foregroundSprites[i][1] + cameraX, foregroundSprites[i][2], 0);
                // The overlay is on for 5 ticks and off for 5.
                if (worldIndex == 6 && foregroundSprites[i][0] == 3 && (tick + 3) / 5 % 2 == 0) {
                    drawSpriteRow(19, foregroundSprites[i][1] + 5 + cameraX, 22, 0);
                }
            }
        }
    }

    /**
     * Background sprite y is measured from floorY.
     */
    private void drawBackgroundSprites() {
        if (backgroundSprites != null) {
            for (int i = 0; i < backgroundSprites.length; i++) {
                drawSpriteRow(backgroundSprites[i][0], backgroundSprites[i][1] + cameraX, backgroundSprites[i][2] + floorY, 0);
            }
        }
    }

    /**
     * Door 0 stands on floorY in style 3 or 4. Style 5 draws a larger gate with two uiImages[6]
     * sprites that blink every 5 ticks. Doors 1 to 3 use uiImages 0 or 1, and the side doors are
     * rotated to face sideways at the left and right ends.
     */
    private void drawDoors() {
        if (doorways[0][0] == 3) {
            graphics.drawImage(Assets.uiImages[2], doorways[0][1] + cameraX, floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (doorways[0][0] == 4) {
            graphics.drawImage(Assets.uiImages[3], doorways[0][1] + cameraX, floorY, Graphics.LEFT | Graphics.BOTTOM);
        } else if (doorways[0][0] == 5) {
            graphics.drawImage(Assets.uiImages[4], doorways[0][1] - 16 + cameraX, 112, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawImage(Assets.uiImages[7], doorways[0][1] + 24 + cameraX, floorY, Graphics.HCENTER | Graphics.TOP);
            if (tick / 5 % 2 == 0) {
                graphics.drawImage(Assets.uiImages[6], doorways[0][1] - 8 + cameraX, floorY - 55, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawImage(Assets.uiImages[6], doorways[0][1] + 55 + cameraX, floorY - 55, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        if (doorways[1][0] == 1) {
            graphics.drawImage(Assets.uiImages[0], doorways[1][1] + cameraX, ceilingY + 3, Graphics.LEFT | Graphics.BOTTOM);
        } else if (doorways[1][0] == 2) {
            graphics.drawImage(Assets.uiImages[1], doorways[1][1] + cameraX, ceilingY + 3, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (doorways[2][0] == 1) {
            directGraphics.drawImage(Assets.uiImages[0], 0 + cameraX, midDepth, Graphics.LEFT | Graphics.VCENTER, DirectGraphics.ROTATE_270);
        } else if (doorways[2][0] == 2) {
            directGraphics.drawImage(Assets.uiImages[1], 0 + cameraX, midDepth, Graphics.LEFT | Graphics.VCENTER, DirectGraphics.ROTATE_270);
        }
        if (doorways[3][0] == 1) {
            directGraphics.drawImage(Assets.uiImages[0], sceneRight + cameraX, midDepth, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.ROTATE_90);
        } else if (doorways[3][0] == 2) {
            directGraphics.drawImage(Assets.uiImages[1], sceneRight + cameraX, midDepth, Graphics.RIGHT | Graphics.VCENTER, DirectGraphics.ROTATE_90);
        }
    }

    /**
     * Draws the back layers for mapIndex: a repeated backdrop, extra blinking or animated layers
     * in some worlds, and the foreground sprites.
     */
    private void drawBackground() {
        graphics.setColor(0);
        if (mapIndex == 1) {
            drawRepeatedTile(1, 0, backdropTileWidth, 0, Graphics.LEFT | Graphics.TOP);
            // World 1 shows an extra tile row for 4 ticks out of every 8.
            if (tick / 4 % 2 == 0) {
                drawRepeatedTile(10, 138, 176, 5, Graphics.LEFT | Graphics.TOP);
            }
            drawForegroundSprites();
        } else if (mapIndex == 2) {
            drawRepeatedTile(45, 0, backdropTileWidth, 0, Graphics.LEFT | Graphics.TOP);
            drawForegroundSprites();
        } else if (mapIndex == 3) {
            drawSpriteRow(35, 0, 0, 0);
            drawRepeatedTile(36, 0, backdropTileWidth, 50, Graphics.LEFT | Graphics.TOP);
            // The banner appears near the right end of the 600-wide world 3 stage 8 once that end
            // comes on screen.
            if (stageIndex == 8 && sceneRight - 60 + cameraX <= screenWidth) {
                graphics.drawImage(Assets.bannerImages[0], sceneRight - 60 + cameraX, 50, Graphics.LEFT | Graphics.TOP);
            }
            // The strip's bottom meets floorY.
            drawRepeatedTile(5, 0, 48, floorY - levelSpriteSizes[5][2], Graphics.LEFT | Graphics.TOP);
            drawForegroundSprites();
            if (cutsceneAnim != null && cutsceneAnim[0] != 0) {
                // The animation sprite is drawn with its bottom at y [5], mirrored while it moves
                // right.
                if (cutsceneAnim[6] == 0) {
                    drawSpriteRow(cutsceneAnim[1], cutsceneAnim[4] + cameraX, cutsceneAnim[5] - levelSpriteSizes[cutsceneAnim[1]][2], 0);
                } else if (cutsceneAnim[6] == 1) {
                    drawSpriteRow(cutsceneAnim[1], cutsceneAnim[4] + cameraX, cutsceneAnim[5] - levelSpriteSizes[cutsceneAnim[1]][2], DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        } else if (mapIndex == 4) {
            drawRepeatedTile(2, 0, backdropTileWidth, 0, Graphics.LEFT | Graphics.TOP);
        } else if (mapIndex == 5) {
            // A backdrop pinned to the screen, with the animation held at its home position.
            drawRepeatedTile(37, -cameraX, backdropTileWidth, 0, Graphics.LEFT | Graphics.TOP);
            drawRepeatedTile(31, 0, backdropTileWidth, floorY - levelSpriteSizes[31][2], Graphics.LEFT | Graphics.TOP);
            if (cutsceneAnim != null && cutsceneAnim[0] != 0) {
                drawSpriteRow(cutsceneAnim[1], cutsceneAnim[2] + cameraX, cutsceneAnim[3] - levelSpriteSizes[cutsceneAnim[1]][2], 0);
            }
            drawForegroundSprites();
        } else if (mapIndex == 6) {
            drawRepeatedTile(29, 0, backdropTileWidth, 0, Graphics.LEFT | Graphics.TOP);
            drawForegroundSprites();
        }
    }

    /**
     * Draws the floor from floorY down, then the floor props. Worlds 2 and 6 add strip 12 every
     * 100 pixels, starting 30 in.
     */
    private void drawLevelBackdrop() {
        if (currentWorld == 1) {
            drawRepeatedTile(33, 0, floorTileWidth, floorY, Graphics.LEFT | Graphics.TOP);
            drawBackgroundSprites();
            if (stageIndex == 1) {
                // World 1 stage 1 adds two copies of frame 5 from sprite bank 2 at fixed spots.
                graphics.drawImage(Assets.spriteSheets[2][5], 180 + cameraX, floorY + 20, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(Assets.spriteSheets[2][5], 215 + cameraX, floorY + 45, Graphics.LEFT | Graphics.BOTTOM);
            }
        } else if (currentWorld == 2) {
            drawRepeatedTile(11, 0, floorTileWidth, floorY, Graphics.LEFT | Graphics.TOP);
            drawRepeatedTile(12, 30, 100, floorY, Graphics.LEFT | Graphics.TOP);
            drawBackgroundSprites();
        } else if (currentWorld == 3) {
            drawRepeatedTile(15, 0, floorTileWidth, floorY, Graphics.LEFT | Graphics.TOP);
            drawBackgroundSprites();
        } else if (currentWorld == 4) {
            drawRepeatedTile(15, 0, floorTileWidth, floorY, Graphics.LEFT | Graphics.TOP);
            drawBackgroundSprites();
        } else if (currentWorld == 5) {
            drawRepeatedTile(15, 0, floorTileWidth, floorY, Graphics.LEFT | Graphics.TOP);
            drawBackgroundSprites();
        } else if (currentWorld == 6) {
            drawRepeatedTile(11, 0, floorTileWidth, floorY, Graphics.LEFT | Graphics.TOP);
            drawRepeatedTile(12, 30, 100, floorY, Graphics.LEFT | Graphics.TOP);
            drawBackgroundSprites();
        }
    }

    private void drawFills() {
        graphics.setColor(0);
        for (int i = 0; i < targetZones.length; i++) {
            for (int index = 0; index < targetZones[i].length; index++) {
                if (targetZones[i][index][0] == worldIndex && targetZones[i][index][1] == stageIndex) {
                    graphics.fillRect(targetZones[i][index][2] + cameraX, targetZones[i][index][3] - targetZones[i][index][5] + floorY, targetZones[i][index][4], targetZones[i][index][5]);
                }
            }
        }
    }

    // Puts a projectile into the first free hazard slot
    private void addHazard(int type, int damage, int x, int y, int height, int direction, int speed, int source, int reach) {
        // If all 10 slots are busy, the shot is dropped; setting index past the end stops the loop
        // after the first free slot.
        for (int index = 0; index < hazards.length; index++) {
            if (hazards[index][0] <= 0) {
                hazards[index][0] = type;
                hazards[index][1] = damage;
                hazards[index][2] = x;
                hazards[index][3] = y;
                hazards[index][4] = height;
                hazards[index][5] = direction;
                hazards[index][6] = speed;
                hazards[index][7] = source;
                hazards[index][8] = reach;
                index = hazards.length;
            }
        }
    }

    /**
     * maxHealth ends up as the LevelData array itself, and healthFlags is sized to match it.
     */
    private void loadSpawnData() {
        LevelData data = new LevelData();
        maxHealth = new int[data.maxHealth.length];
        maxHealth = data.maxHealth;
        healthFlags = new byte[data.maxHealth.length];
    }

    /**
     * Sets blockedLeft when the actor's frame lies wholly left of sceneLeft; this method only ever
     * sets the flag.
     */
    public void checkLeftWall(int i) {
        if (actors[i].facing == 1 && actors[i].posX - hitboxTop[actors[i].kind][actors[i].frame] + hitboxFront[actors[i].kind][actors[i].frame] < sceneLeft) {
            actors[i].blockedLeft = true;
        } else if (actors[i].facing == 0 && actors[i].posX + hitboxBack[actors[i].kind][actors[i].frame] < sceneLeft) {
            actors[i].blockedLeft = true;
        }
    }

    /**
     * Sets blockedRight when the frame lies wholly past sceneRight.
     */
    public void checkRightWall(int i) {
        if (actors[i].facing == 1 && actors[i].posX - hitboxTop[actors[i].kind][actors[i].frame] > sceneRight) {
            actors[i].blockedRight = true;
        } else if (actors[i].facing == 0 && actors[i].posX + hitboxBack[actors[i].kind][actors[i].frame] - hitboxFront[actors[i].kind][actors[i].frame] > sceneRight) {
            actors[i].blockedRight = true;
        }
    }

    public int absDiff(int a, int b) {
        return a >= b ? a - b : b - a;
    }

    public void updateCutscene() {
        // subMode 1 fades in to 10 and subMode 2 fades out; when the fade-out reaches 0, the
        // closing event returns to play.
        if (subMode == 1) {
            fadeLevel++;
        } else if (subMode == 2) {
            fadeLevel--;
        }
        if (fadeLevel >= 10 && subMode == 1) {
            fadeLevel = 10;
        }
        // Scene 1: the player idles for 15 ticks, then walks right; actors[0] starts at x 240 and
        // walks left after 9 ticks.
        if (scene == 1) {
            if (player.posX <= 60) {
                if (tick <= 15) {
                    player.action = 0;
                } else {
                    player.action = 2;
                }
            }
            if (player.posX - cameraMin > halfWidth - 16 && cameraMax - player.posX >= halfWidth + 10) {
                player.screenX = (screenWidth >> 1) - 15;
                cameraX = player.screenX - player.posX;
            } else if (player.posX - cameraMin <= halfWidth - 16) {
                cameraX = -cameraMin;
                player.screenX = cameraX + player.posX;
            }
            if (actors[0].posX <= 0) {
                actors[0].posX = 240;
                actors[0].posY = player.posY + 10;
            }
            if (actors[0].posX + cameraX >= 155) {
                if (tick <= 9) {
                    actors[0].action = 0;
                } else {
                    actors[0].action = 1;
                }
            }
            // Once actors[0] is 35 pixels from the right screen edge, it stops and dialogue 5
            // starts at the bottom. The action 1 test starts the dialogue only on the first
            // stopping frame, since the block then sets action 0. When dialogueLine reaches the
            // line count, the scene fades out.
            if (actors[0].posX + cameraX <= screenWidth - 35) {
                if (actors[0].action == 1) {
                    dialogueId = 5;
                    dialogueLine = 0;
                    textIndex = 0;
                    textPosition = 1;
                }
                actors[0].action = 0;
                player.action = 0;
                if (dialogueLine == dialogues[5].length) {
                    dialogueId = -1;
                    dialogueLine = 0;
                    textIndex = 0;
                    subMode = 2;
                }
            }
        } else if (scene == 2) {
            // Scene 2: a defeated actors[0] is held at life 5, and the player walks off the right
            // end, is hidden, and the scene fades out; event 4 then leaves through doorway 3.
            if (actors[0].hp <= 0) {
                actors[0].action = 7;
                actors[0].life = 5;
            }
            if (fadeLevel >= 10 && player.posX <= sceneRight - 20) {
                player.facing = 1;
                player.action = 2;
            }
            if (player.posX > sceneRight - 20) {
                player.drawFlag = 0;
                player.action = 0;
                player.posX = sceneRight - 15;
                subMode = 2;
            }
        } else if (scene == 3) {
            // Scene 3: the view pans right 2 pixels per tick until the room's right end is on
            // screen, holds from tick 46 to 54, then pans back to 0 and fades out. Actors 0 to 3
            // get fixed facings and every actor gets action 8, so the room needs at least four
            // actors.
            if (fadeLevel >= 10) {
                if (tick <= 45) {
                    cameraX -= 2;
                    if (cameraX <= screenWidth - sceneRight) {
                        cameraX = screenWidth - sceneRight;
                    }
                } else if (tick >= 55) {
                    cameraX += 2;
                    if (cameraX >= 0) {
                        cameraX = 0;
                        subMode = 2;
                    }
                }
                actors[0].facing = 1;
                actors[1].facing = 0;
                actors[2].facing = 1;
                actors[3].facing = 1;
                for (int i = 0; i < actors.length; i++) {
                    actors[i].action = 8;
                    if (actors[i].posY <= floorY) {
                        actors[i].posY = floorY;
                    }
                    if (actors[i].posY >= ceilingY) {
                        actors[i].posY = ceilingY;
                    }
                    if (actors[i].posX >= sceneRight - 10) {
                        actors[i].posX = sceneRight - 10;
                    }
                }
            }
        } else if (scene == 4) {
            // Scene 4: actors[0] enters at x 180, walks left and stops between 60 and 130 to speak
            // dialogue 0 at the top.
            if (fadeLevel >= 10) {
                if (actors[0].posX <= 0) {
                    actors[0].posX = 180;
                    actors[0].posY = player.posY + 10;
                }
                if (actors[0].posX >= 130) {
                    actors[0].action = 1;
                }
                if (actors[0].posX < 130 && actors[0].posX >= 60) {
                    if (actors[0].action == 1) {
                        dialogueId = 0;
                        dialogueLine = 0;
                        textIndex = 0;
                        textPosition = 0;
                    }
                    actors[0].action = 0;
                    if (dialogueLine == dialogues[0].length) {
                        dialogueId = -1;
                        dialogueLine = 0;
                        textIndex = 0;
                        subMode = 2;
                    }
                }
            }
        } else if (scene == 5) {
            // Scene 5: actors[0] is kept alive at life 16 and it and the player face each other.
            // After dialogue 1 it walks right and is removed once 40 pixels past the screen.
            if (fadeLevel >= 10) {
                actors[0].life = 16;
                actors[0].action = 0;
                if (actors[0].centerX <= player.centerX) {
                    actors[0].facing = 1;
                    player.facing = 0;
                } else if (actors[0].centerX > player.centerX) {
                    actors[0].facing = 0;
                    player.facing = 1;
                }
                player.action = 0;
                if (dialogueLine == dialogues[1].length) {
                    dialogueId = -1;
                    dialogueLine = 0;
                    textIndex = 0;
                }
                if (dialogueId == -1) {
                    actors[0].action = 2;
                    actors[0].facing = 1;
                    if (actors[0].posX + cameraX > screenWidth + 40) {
                        actors[0].hp = -1;
                        actors[0].life = 0;
                        actors[0].posY = -2000;
                        subMode = 2;
                    }
                }
            }
        } else if (scene == 6) {
            // Scene 6: the player walks to x 100 and turns left. Five actors are then placed at
            // both ends and saved, so the room keeps them, and they walk in until actors[0]
            // reaches x 40.
            if (fadeLevel >= 10) {
                if (player.posX < 60) {
                    player.action = 2;
                    player.facing = 1;
                }
                if (player.posX >= 100) {
                    player.action = 0;
                    player.facing = 0;
                    if (actors[0].posX < 0) {
                        actors[0].posX = 20;
                        actors[1].posX = 10;
                        actors[2].posX = 10;
                        actors[3].posX = 180;
                        actors[4].posX = 170;
                        actors[0].posY = floorY + 10;
                        actors[1].posY = floorY + 20;
                        actors[2].posY = floorY + 35;
                        actors[3].posY = floorY + 25;
                        actors[4].posY = floorY + 35;
                        actors[0].facing = 1;
                        actors[1].facing = 1;
                        actors[2].facing = 1;
                        actors[3].facing = 0;
                        actors[4].facing = 0;
                        saveActorState(0);
                        saveActorState(1);
                        saveActorState(2);
                        saveActorState(3);
                        saveActorState(4);
                    } else if (actors[0].posX > 0 && actors[0].posX < 40) {
                        actors[0].action = 2;
                        actors[1].action = 2;
                        actors[2].action = 2;
                        actors[3].action = 1;
                        actors[4].action = 1;
                    } else if (actors[0].posX >= 40) {
                        actors[0].action = 0;
                        actors[1].action = 0;
                        actors[2].action = 0;
                        actors[3].action = 0;
                        actors[4].action = 0;
                        subMode = 2;
                    }
                }
            }
        } else if (scene == 7) {
            // Scene 7: each frame moves [1] and [2] toward their end values. Starting from {109,
            // 35, 170, 0}, [1] reaches 0 after 35 frames and [2] reaches 109 after 61; 10 more
            // frames then end the scene.
            if (fadeLevel >= 10) {
                if (cutsceneData[1] > 0) {
                    cutsceneData[1]--;
                }
                if (cutsceneData[2] > cutsceneData[0]) {
                    cutsceneData[2]--;
                }
                if (cutsceneData[1] == 0 && cutsceneData[2] == cutsceneData[0]) {
                    cutsceneData[3]++;
                }
                if (cutsceneData[3] == 10) {
                    subMode = 2;
                }
            }
        } else if (scene == 8) {
            // Scene 8: actors[0] enters from the left, walks right and stops between 100 and 110
            // for dialogue 2 at the bottom.
            if (fadeLevel >= 10) {
                if (actors[0].posX <= 0) {
                    actors[0].posX = 10;
                    actors[0].posY = player.posY + 10;
                    actors[0].facing = 1;
                }
                if (actors[0].posX <= 100) {
                    actors[0].action = 2;
                }
                if (actors[0].posX <= 110 && actors[0].posX > 100) {
                    if (actors[0].action == 2) {
                        dialogueId = 2;
                        dialogueLine = 0;
                        textIndex = 0;
                        textPosition = 1;
                    }
                    actors[0].action = 0;
                    if (dialogueLine == dialogues[2].length) {
                        dialogueId = -1;
                        dialogueLine = 0;
                        textIndex = 0;
                        subMode = 2;
                    }
                }
            }
        } else if (scene == 9) {
            // Scene 9: after dialogue 3, actors[0] gets hp -1 and life 15, below the living
            // threshold of 16, so it is dying.
            if (fadeLevel >= 10) {
                actors[0].life = 16;
                actors[0].action = 0;
                if (actors[0].centerX <= player.centerX) {
                    actors[0].facing = 1;
                    player.facing = 0;
                } else if (actors[0].centerX > player.centerX) {
                    actors[0].facing = 0;
                    player.facing = 1;
                }
                player.action = 0;
                if (dialogueLine == dialogues[3].length) {
                    dialogueId = -1;
                    dialogueLine = 0;
                    textIndex = 0;
                }
                if (dialogueId == -1) {
                    actors[0].action = 7;
                    actors[0].hp = -1;
                    actors[0].life = 15;
                    subMode = 2;
                }
            }
        } else if (scene == 10) {
            // Scene 10: actors[0] enters from the left and stops between 60 and 90 for dialogue 4
            // at the top.
            if (fadeLevel >= 10) {
                player.facing = 0;
                if (actors[0].posX <= 0) {
                    dialogueId = -1;
                    actors[0].posX = 10;
                    actors[0].posY = player.posY + 10;
                    actors[0].facing = 1;
                }
                if (actors[0].posX <= 60) {
                    actors[0].action = 2;
                }
                if (actors[0].posX <= 90 && actors[0].posX > 60) {
                    if (actors[0].action == 2) {
                        dialogueId = 4;
                        dialogueLine = 0;
                        textIndex = 0;
                        textPosition = 0;
                    }
                    actors[0].action = 0;
                    if (dialogueLine == dialogues[2].length) {
                        dialogueId = -1;
                        dialogueLine = 0;
                        textIndex = 0;
                        subMode = 2;
                    }
                }
            }
        } else if (scene == 11) {
            updateEnding();
        }
        // Cutscene moves skip clampPositions, so the player's depth is kept inside the band here.
        if (player.posY >= ceilingY) {
            player.posY = ceilingY;
        }
        if (player.posY <= floorY) {
            player.posY = floorY;
        }
    }

    /**
     * Builds a flat record: item and count per saveStates row, event counts, inventory, weapon
     * slots, then room byte, world and stage, all as bytes. After them come the player's x, y, hp
     * and weapon and four ints per actorStates row. Each byte field keeps only values from -128 to
     * 127.
     */
    public byte[] saveGame() {
        byte[] bytes = null;
        byte[] pickupBytes = new byte[2 * saveStates.length];
        for (int i = 0; i < saveStates.length; i++) {
            pickupBytes[i * 2] = (byte) saveStates[i][0];
            pickupBytes[i * 2 + 1] = (byte) saveStates[i][3];
        }
        byte[] eventBytes = new byte[eventFlags.length];
        for (int i = 0; i < eventFlags.length; i++) {
            eventBytes[i] = (byte) eventFlags[i][3];
        }
        byte[] inventoryBytes = new byte[inventory.length];
        for (int i = 0; i < inventory.length; i++) {
            inventoryBytes[i] = (byte) inventory[i];
        }
        byte[] weaponBytes = new byte[weaponSlots.length];
        for (int i = 0; i < weaponSlots.length; i++) {
            weaponBytes[i] = (byte) weaponSlots[i];
        }
        byte[] locationBytes = new byte[3];
        locationBytes[0] = location[1];
        locationBytes[1] = (byte) worldIndex;
        locationBytes[2] = (byte) stageIndex;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(stream);
            for (int i = 0; i < saveStates.length; i++) {
                data.write(pickupBytes);
                data.write(eventBytes);
                data.write(inventoryBytes);
                data.write(weaponBytes);
                data.write(locationBytes);
                data.writeInt(player.posX);
                data.writeInt(player.posY);
                data.writeInt(player.hp);
                data.writeInt(player.weapon);
                for (i = 0; i < actorStates.length; i++) {
                    data.writeInt(actorStates[i][0]);
                    data.writeInt(actorStates[i][1]);
                    data.writeInt(actorStates[i][2]);
                    data.writeInt(actorStates[i][3]);
                }
                bytes = stream.toByteArray();
                data.close();
                stream.close();
            }
            return bytes;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return bytes;
    }

    /**
     * Reads fields in the order saveGame wrote them, so the two must change together. saveStates,
     * eventFlags, inventory, weaponSlots, actorStates and player must already exist. It restores
     * values only; it does not rebuild the room or set loading or needsInit.
     */
    public void loadGame(byte[] bytes) {
        byte[] pickupBytes = new byte[2 * saveStates.length];
        byte[] eventBytes = new byte[eventFlags.length];
        byte[] inventoryBytes = new byte[inventory.length];
        byte[] weaponBytes = new byte[weaponSlots.length];
        byte[] locationBytes = new byte[3];
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(stream);
            data.read(pickupBytes);
            data.read(eventBytes);
            data.read(inventoryBytes);
            data.read(weaponBytes);
            data.read(locationBytes);
            player.posX = data.readInt();
            player.posY = data.readInt();
            player.hp = data.readInt();
            player.weapon = data.readInt();
            for (int i = 0; i < actorStates.length; i++) {
                actorStates[i][0] = data.readInt();
                actorStates[i][1] = data.readInt();
                actorStates[i][2] = data.readInt();
                actorStates[i][3] = data.readInt();
            }
            for (int i = 0; i < saveStates.length; i++) {
                saveStates[i][0] = pickupBytes[i * 2];
                saveStates[i][3] = pickupBytes[i * 2 + 1];
            }
            for (int i = 0; i < eventFlags.length; i++) {
                eventFlags[i][3] = eventBytes[i];
            }
            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = inventoryBytes[i];
            }
            for (int i = 0; i < weaponSlots.length; i++) {
                weaponSlots[i] = weaponBytes[i];
            }
            location[1] = locationBytes[0];
            worldIndex = locationBytes[1];
            stageIndex = locationBytes[2];
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads exactly sizes[i] bytes of the WAV file; readFully throws if the file is shorter, and
     * the method then returns null.
     */
    private Sound loadSound(int i) {
        Sound sound = null;
        int[] sizes = new int[]{6970, 17338, 5818, 13882, 10426};
        String[] names = new String[]{"/bomb2.wav", "/door.wav", "/gun.wav", "/missile.wav", "/rifle.wav"};
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(names[i]);
            byte[] bytes = new byte[sizes[i]];
            new DataInputStream(resourceAsStream).readFully(bytes);
            sound = new Sound(bytes, Sound.FORMAT_WAV);
            resourceAsStream.close();
            if (sound == null) {
                System.out.println("null");
            }
        } catch (Exception e1) {
            System.out.println("createMusic Error!");
            e1.printStackTrace();
        }
        return sound;
    }

    /**
     * Stops all five sounds; every play call here follows a call to it, so only one effect is
     * heard at a time.
     */
    public void stopSounds() {
        soundBomb.stop();
        soundDoor.stop();
        soundGun.stop();
        soundMissile.stop();
        soundRifle.stop();
    }

    private void updateEnding() {
        // Here cutsceneData is {phase, bar size, banner x, banner y}, starting at {1, 0, 108,
        // 109}.
        if (cutsceneData == null) {
            cutsceneData = new int[4];
            cutsceneData[0] = 1;
            cutsceneData[1] = 0;
            cutsceneData[2] = 108;
            cutsceneData[3] = 109;
        }
        // Phase 1: after the fade-in the player walks right with the camera following, since
        // cutscenes skip clampPositions. From 120 pixels before the end, the bars grow one step
        // per frame until halfHeight / 4 + 1; with halfHeight 104 that is 27 steps, bars 108
        // pixels high.
        if (cutsceneData[0] == 1 && fadeLevel >= 10) {
            player.action = 2;
            player.facing = 1;
            updateCameraScroll();
            if (player.posX >= sceneRight - 120) {
                cutsceneData[1]++;
            }
            if (cutsceneData[1] >= halfHeight / 4 + 1) {
                cutsceneData[0] = 2;
            }
        } else if (cutsceneData[0] == 2) {
            if (cutsceneData[1] > 0 && cutsceneData[2] > 0 && cutsceneData[3] > 0) {
                cutsceneData[1]--;
            }
            if (cutsceneData[1] <= 0) {
                cutsceneData[2] -= 2;
                cutsceneData[3] -= 2;
            }
            if (cutsceneData[2] < 0 || cutsceneData[3] < 0) {
                cutsceneData[1]++;
                if (cutsceneData[1] >= halfHeight / 4 + 1) {
                    fadeLevel = halfHeight / 3 + 1;
                    subMode = 3;
                }
            }
        }
    }

    /**
     * Reads the whole file into memory, then takes width by height 16-bit pixels for each
     * levelSpriteSizes row in turn, so the file must hold those pixels in that order. On error,
     * the array is returned with the remaining sprites null.
     */
    private short[][] readSpriteSheet(String path) {
        int size = 302516;
        short[][] pixels = new short[levelSpriteSizes.length][];
        byte[] bytes = new byte[size];
        try {
            stream = getClass().getResourceAsStream(path);
            new DataInputStream(stream).readFully(bytes);
            stream.close();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(byteIn);
            for (int sprite = 0; sprite < levelSpriteSizes.length; sprite++) {
                pixels[sprite] = new short[levelSpriteSizes[sprite][1] * levelSpriteSizes[sprite][2]];
                for (int pixel = 0; pixel < levelSpriteSizes[sprite][1] * levelSpriteSizes[sprite][2]; pixel++) {
                    pixels[sprite][pixel] = data.readShort();
                }
            }
            System.out.println("Read OK");
            return pixels;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return pixels;
    }

    /**
     * Draws a whole sprite, not one row: width by height ARGB 4444 pixels with transparency, with
     * the scan length equal to the width and the top-left corner at (x, y).
     */
    private void drawSpriteRow(int sprite, int x, int y, int manipulation) {
        // manipulation is the DirectGraphics flip or rotate flag.
        directGraphics.drawPixels(Assets.backgroundData[sprite], true, 0, levelSpriteSizes[sprite][1], x, y, levelSpriteSizes[sprite][1], levelSpriteSizes[sprite][2], manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
