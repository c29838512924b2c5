/*
 * Runs every screen of the game on a 176×208 full-screen canvas. A worker thread started by
 * startThread loops about every 100 ms: it advances the state held in gameState and repaints,
 * while paint draws the screen that state selects. Key events only record pressedKey and
 * keyPending; the loop later passes them to handleMenuInput, or during play to handleWorldInput,
 * which drives the GameEngine held in world. The world is built in the loading state, stepped each
 * frame by updateGame and paintScreen, and dropped by returnToMenu. A record store named "save"
 * keeps the game bytes in record 1 and a one-byte result in record 2.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas so the soft keys arrive in keyPressed as codes -6, -7 and -5
 * instead of being taken by commands, and implements Runnable so that run can be the frame loop.
 */
public final class HorrorGameCanvas extends FullCanvas implements Runnable
{
  /**
   * Diagnostic value printed on the error screen (state 999) and appended to exception text;
   * handleMenuInput sets it to 2 on every call.
   */
  int errorCode;
  /**
   * Running estimate of decoded image memory, summed by loadImageSet at two bytes per pixel, so a
   * 10×10 image adds 200.
   */
  public static int loadedBytes;
  /** 屏幕尺寸参数 */
  public final int screenWidth = 176;
  public final int screenHeight = 208;
  /**
   * Horizontal middle of the screen, used for the title caption; most other drawing code writes 88
   * and 104 directly.
   */
  private final int centerX = 88;
  private final int centerY = 104;
  private final int hudOffsetY = 100;
  /**
   * Nokia key codes for the soft keys and joystick. The handlers treat SOFTKEY1 and SOFTKEY3 (-5,
   * the joystick press) alike as select, and SOFTKEY2 as back.
   */
  final int KEY_SOFTKEY1 = -6;
  final int KEY_SOFTKEY2 = -7;
  final int KEY_SEND = -10;
  final int KEY_SOFTKEY3 = -5;
  final int KEY_LEFT_ARROW = -3;
  final int KEY_RIGHT_ARROW = -4;
  final int KEY_DOWN_ARROW = -2;
  final int KEY_UP_ARROW = -1;
  String errorText;
  /**
   * Pixel arrays read by loadTileMap, one per tileSizes entry, each holding width×height 16-bit
   * ARGB 4444 values that drawTile blits.
   */
  public short[][] tileMap;
  /**
   * {width, height} of each tileMap entry, in the order loadTileMap reads them; entry 0 is 10×27 =
   * 270 shorts, or 540 bytes of the resource.
   */
  public int[][] tileSizes = {
      {10, 27}, {32, 63}, {80, 111}, {130, 108}, {99, 100}, {169, 167}, 
      {158, 131}, {169, 105}, {169, 104}, {111, 41}, {85, 41}
  };
  /**
   * Screen x for each of the 13 placements used by the title animation; spriteYs holds the
   * matching y. Several placements reuse one tile, as placements 4 to 6 all draw tile 4.
   */
  int[] spriteXs = {
      83, 74, 53, 23, 39, 40, 41, 5, 13, 13, 14, 26, 79
  };
  int[] spriteYs = {
      97, 97, 93, 100, 148, 102, 82, 35, 78, 104, 126, 156, 166
  };
  /**
   * Frame counter shared by drawIntro and the title animation in paint; each advances it once per
   * paint, and its value picks what is drawn.
   */
  public int animTick = 0;
  private boolean stopped = false;
  /**
   * Where help (menuPage 3) returns on back: 0 to the title menu, 1 to the pause menu.
   * optionsChoice plays the same role for the sound page.
   */
  private byte optionsSubmenu;
  private byte optionsChoice;
  private byte tutorialPage = 0;
  /**
   * Last key code from keyPressed, reset to -999 by keyReleased, so while a key is held each pass
   * still sees it; the story scroll speed relies on that.
   */
  private int pressedKey;
  /**
   * Set by keyPressed and cleared once a handler consumes the key; run only calls handleMenuInput
   * while it is set.
   */
  private boolean keyPending;
  /**
   * Passes left before the title menu accepts another key. It is set to 4 on each accepted key and
   * counted down once per pass, so at about 100 ms per pass a held key repeats roughly every 0.4
   * s.
   */
  private int inputCooldown = 0;
  int creditsPage;
  Graphics screenGraphics;
  private Image logoImage;
  Assets player;
  /**
   * Menu and UI images shared across screens, filled with the 26 images of set 1 by loadImageSet.
   * The menus index up to 25, so the boot state must load them before any menu is drawn.
   */
  public static Image[] images;
  GameMIDlet midlet;
  long frameStart = 0L;
  long frameTime = 0L;
  private final int idleFrame = 0;
  private final int walkFrame1 = 1;
  private final int walkFrame2 = 2;
  private final int walkFrame3 = 3;
  private final int walkFrame4 = 4;
  private final int hurtFrame = 5;
  private final int runFrame1 = 6;
  private final int runFrame2 = 7;
  private final int attackFrame = 8;
  private final int reloadFrame = 9;
  private final int deathFrame1 = 10;
  private final int deathFrame2 = 11;
  private final int deathFrame3 = 12;
  private final int finalState = 999;
  /**
   * Step counter for the loading state (2): set to 1 to begin, advanced once per pass by run, and
   * left at 0 when loading ends.
   */
  int transitionTimer;
  private final int slotA0 = 0;
  private final int slotA1 = 1;
  private final int slotA2 = 2;
  private final int slotA3 = 3;
  private final int slotA4 = 4;
  private final int slotB0 = 0;
  private final int slotB1 = 1;
  private final int slotB2 = 2;
  private final int slotB3 = 3;
  private final int slotB4 = 4;
  private final int slotB5 = 5;
  private final int slotB6 = 6;
  private final int slotB7 = 7;
  private final int slotB8 = 8;
  private final int slotB9 = 9;
  private final int slotB10 = 10;
  private final int slotB11 = 11;
  private final int slotB12 = 12;
  private final int slotB13 = 13;
  private final int slotB14 = 14;
  /**
   * What the loading state starts, chosen on the title menu: 1 for New Game, 2 for Continue, 3 for
   * Tutorial. onStageFinished and the save step in run read it.
   */
  int pendingAction = 0;
  /**
   * Title-menu captions indexed by menuSel 0 to 6; only the selected caption is drawn.
   */
  String[] menuItems = {
      "New Game", "Continue", "Tutorial", "Options", 
      "Help", "About", "Quit"
  };
  Sound rifleSound;
  Sound bombSound;
  InputStream resourceStream = null;
  GameEngine world;
  Font currentFont;
  /**
   * Baseline of the first story line in state 12. It starts at 208, just below the screen, and
   * drops by scrollStep each pass.
   */
  int creditsY;
  int scrollStep;
  /**
   * Three pages of scrolling story text. Page 0 follows a new game, page 1 follows the world's
   * endingFlag and page 2 follows a finished world; pages 0 and 1 return to play, and page 2 leads
   * to the congratulations screen.
   */
  String[][] creditLines = {
      {
          "September 28th", "Recon City", "No one believes us. So", "Chris went on his ", 
          "investigation to Europe.", "Recon has become a hell.", "I should leave this ", 
          "desperate, deadly city", "full of virus. Chris is", "waiting for me. I should", 
          "see him again."
      }, 
      {
          "Here is the start of ", "nightmare. Ghosts are ", "wandering around  ", "howling with enmity. I ", 
          "am not as scared as I ", "first came here. On the ", "contrary, I am ", "determined with courage ", 
          "to end this nightmare. "
      }, 
      {
          "Morning September 29th", "The death of Wescar and", "the chaser made me know", "a truth: Nightmare might ", 
          "ended for a while but", "crime remains. I should", "find Chris. And I have a", "hunch that a new ", 
          "nightmare will begin ", "soon..."
      }
  };
  /**
   * 24 lines shown nine per page by drawHelpPage, so tutorialPage runs 0 to 2, with six lines on
   * the last page.
   */
  String[] helpLines = {
      "A thrilling horror game!", "You will experience ", "intense and overpowering", "fear, knotty and ", 
          "mysterious quests, ", "mighty and gorgeous ", "weapons. You will go ", 
          "through a lifeless town,", "killing and surviving, ", "with a fatal biochemical ", 
          "Boss chasing you, with ", "countless nasty zombies ", "and demi-wolves trying ", 
          "to rip you...", "", "Controls:", 
          "6/Right Key: Move right", "2/Up Key: Move up", "8/Down Key: Move down", 
          "4/Left Key: Move left", "5: Fire or Investigate", "3: Use medicine", 
          "1: Switch Weapons", "Right soft key: Items"
  };
  boolean introDone = false;
  Graphics spareGraphics;
  /**
   * True when record 1 of the store holds at least 100 bytes, or after a save made in this
   * session. It chooses the default title selection and whether Continue may load.
   */
  boolean hasSave = false;
  /**
   * Save progress in state 11: 1 right after OK, so one frame shows the waiting text; 2 on the
   * pass where run writes the records; then back to 0.
   */
  int saveState = 0;
  private RecordStore saveStore;
  /**
   * Screen selector read by paint, run and handleMenuInput: 0 boot and intro, 2 loading, 3 play, 4
   * failure, 5 congratulations, 6 title menu, 7 pause, 8 recovery text, 9 closing screen, 10
   * weapons and items, 11 save prompt, 12 story scroll, 999 error.
   */
  private int gameState;
  /**
   * Sub-page of state 6: 0 animated title, 1 no-save notice, 2 sound options, 3 help, 4 about.
   */
  private int menuPage;
  /**
   * Cursor shared by several screens, each with its own range: 0 to 6 for title items, 7 and 8 for
   * sound on and off, 9 to 12 for pause items, 13 and 14 for save OK and cancel.
   */
  private int menuSel;
  /**
   * One-byte result read from record 2, or set to 3 when the world finishes. A value of 2 or 3
   * pauses a loaded world and makes each save also rewrite record 2.
   */
  private int gameResult = 0;
  private int spareCounter = 0;
  private boolean soundOn = true;
  boolean keyHeld = false;
  private Thread thread;
  Image stageImage;
  Image stageOverlay;
  Image stageFrame;
  /**
   * Folder of the three images drawStage loads. The value 40 switches drawStage to a 128×128
   * window; any other value uses the full screen.
   */
  int stageId = 60;

  /**
   * Only loads the rifle and bomb clips. Images, the save store and the world are created later by
   * paint and the run loop.
   */
  public HorrorGameCanvas(GameMIDlet midlet)
  {
    this.midlet = midlet;
    this.rifleSound = loadSound(0);
    this.bombSound = loadSound(2);
  }

  /**
   * Called once from the boot state; initSaveRecords creates the records or checks whether a save
   * exists.
   */
  private final void initSaveStore()
  {
    initSaveRecords();
  }

  /**
   * Builds a fresh GameEngine sized to the screen, using the Graphics from the last paint. If
   * construction throws, world is left null.
   */
  private void startWorld()
  {
    this.world = null;
    try
    {
      this.world = new GameEngine(this.screenWidth, this.screenHeight, 
        this.screenWidth, 
        this.screenHeight, this.screenGraphics);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Starts the frame loop; run keeps going until stopGame sets stopped or an exception ends it.
   */
  public final void startThread() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Stops both clips and sets stopped; run leaves its loop after finishing its current pass.
   */
  public final void stopGame() {
    stopSounds();
    this.stopped = true;
  }

  /**
   * Clears to black, then draws the screen chosen by gameState. The boot state also loads
   * resources and changes state here, so those steps happen during a paint call. Any exception
   * replaces the screen with its text, blocks for ten seconds and stops the loop.
   */
  protected final void paint(Graphics g)
  {
    // Kept in a field so that drawHelpPage, drawLoadingBar, drawStage and the world draw with the
    // Graphics of this call.
    this.screenGraphics = g;
    DirectGraphics dg = DirectUtils.getDirectGraphics(this.screenGraphics);
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    try {
      switch (this.gameState) {
      // Closing screen reached from congratulations; a select key calls returnToMenu.
      case 9:
        this.screenGraphics.setColor(16777215);
        this.screenGraphics.drawString("Larkspur Presents", 
          88, 60, Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.drawImage(images[0], 0, 
          208, Graphics.LEFT | Graphics.BOTTOM);
        this.screenGraphics.setColor(16777215);
        break;
      case 0:
        // Until drawIntro sets introDone, each paint draws one intro frame. After that this branch
        // runs once, because it switches gameState to 6.
        if (!this.introDone) {
          drawIntro(this.screenGraphics);
          break;
        }

        initSaveStore();

        // Replaced at once by the array from loadImageSet, whose 26 entries cover the highest
        // index (25) the menus use.
        images = new Image[24];

        images = loadImageSet("a2.png", 1, (byte) 1);
        // Tile pixels that drawTile needs for the title animation.
        this.tileMap = loadTileMap("/menu.png");
        this.animTick = 0;
        this.gameState = 6;
        // The cursor starts on Continue when a save exists, otherwise on Tutorial; returnToMenu
        // instead picks Continue or New Game.
        if (this.hasSave) {
          this.menuSel = 1; break;
        }
        this.menuSel = 2; break;
      case 2:
        this.screenGraphics.setColor(0);
        // The bar is drawn while transitionTimer is 20 or less; at step 10 it is 100×10/20 = 50 px
        // wide. When loading ends the timer is 0, so the bar shows empty.
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.transitionTimer <= 20)
          drawLoadingBar(20, this.transitionTimer); break;
      case 3:
        this.screenGraphics.setColor(65535);
        // The world draws into the Graphics of this call, so it is handed over each frame together
        // with a matching DirectGraphics.
        this.world.graphics=screenGraphics;
        this.world.directGraphics=DirectUtils.getDirectGraphics(this.world.graphics);
        this.world.paintScreen();
        break;
      // Mission-failure screen, entered when the world reports gameOver; select returns to the
      // title.
      case 4:
        this.screenGraphics.setColor(16777215);
        this.screenGraphics.drawString("Mission Failed", 
          88, 80, Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.drawImage(images[0], 0, 
          208, Graphics.LEFT | Graphics.BOTTOM);
        this.screenGraphics.setColor(16777215);
        break;
      case 5:
        this.screenGraphics.setColor(16777215);
        this.screenGraphics.drawString("Congratulations", 
          88, 40, Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.drawString("Thank you for your playing", 
          88, 60, Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.drawImage(images[0], 0, 
          208, Graphics.LEFT | Graphics.BOTTOM);
        this.screenGraphics.setColor(16777215);
        break;
      case 6:
        // animTick is 0 on the first title frame after the intro or after returnToMenu. The intro
        // logo reference is dropped there, and drawAbout reloads it when needed.
        if (this.animTick == 0) {
          this.logoImage = null;
        }
        switch (this.menuPage) {
        case 0:
		  // Counts title frames. Past ten million it wraps to 52, which is beyond every threshold
		  // below, so the finished title stays up without replaying the animation.
		  animTick++;
          if (animTick >= 10000000) {
            animTick=52;
          }
          // The background is drawn as left halves plus mirrored copies anchored to the right edge
          // with FLIP_HORIZONTAL, so each image covers only half the width.
          this.screenGraphics.drawImage(images[8], 0, 0, Graphics.TOP | Graphics.LEFT);
          dg.drawImage(images[8], this.screenWidth, 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
          this.screenGraphics.drawImage(images[6], 29, 49, 
            Graphics.TOP | Graphics.LEFT);
          dg.drawImage(images[6], this.screenWidth - 29, 49, 
            Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
          this.screenGraphics.drawImage(images[4], 0, 1, Graphics.TOP | Graphics.LEFT);
          dg.drawImage(images[4], this.screenWidth, 1, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
          this.screenGraphics.drawImage(images[5], 0, 2, Graphics.TOP | Graphics.LEFT);
          dg.drawImage(images[5], this.screenWidth, 2, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
          this.screenGraphics.drawImage(images[7], 0, 109, Graphics.TOP | Graphics.LEFT);
          dg.drawImage(images[7], this.screenWidth, 109, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);



          this.screenGraphics.drawImage(images[20], this.screenWidth - 1, 1, Graphics.RIGHT | Graphics.TOP);
          // Title timeline in frames of about 100 ms. Tiles 0 to 3 show from frame 4 to 39, and
          // tile 4 moves through placements 4 to 6 in frames 28 to 33. Tiles 5 to 8 follow from
          // frame 34, and the last one stays.
          if ((this.animTick < 10) && (this.animTick >= 4)) {
            drawTile(0, this.spriteXs[0], this.spriteYs[0], this.screenGraphics);
          }
          else if ((this.animTick < 16) && (this.animTick >= 10)) {
            drawTile(1, this.spriteXs[1], this.spriteYs[1], this.screenGraphics);
          }
          else if ((this.animTick < 22) && (this.animTick >= 16)) {
            drawTile(2, this.spriteXs[2], this.spriteYs[2], this.screenGraphics);
          }
          else if ((this.animTick < 40) && (this.animTick >= 22)) {
            drawTile(3, this.spriteXs[3], this.spriteYs[3], this.screenGraphics);
          }
          if ((this.animTick < 30) && (this.animTick >= 28)) {
            drawTile(4, this.spriteXs[4], this.spriteYs[4], this.screenGraphics);
          }
          else if ((this.animTick < 32) && (this.animTick >= 30)) {
            drawTile(4, this.spriteXs[5], this.spriteYs[5], this.screenGraphics);
          }
          else if ((this.animTick < 34) && (this.animTick >= 32)) {
            drawTile(4, this.spriteXs[6], this.spriteYs[6], this.screenGraphics);
          }

          // On frame 34 exactly, the rifle clip plays once; stopSounds runs first so the other
          // clip is cut off.
          if ((this.animTick == 34) && (this.soundOn)) {
            stopSounds();
            this.rifleSound.play(1);
          }

          if ((this.animTick < 37) && (this.animTick >= 34)) {
            drawTile(5, this.spriteXs[7], this.spriteYs[7], this.screenGraphics);
          }
          else if ((this.animTick < 40) && (this.animTick >= 37)) {
            drawTile(6, this.spriteXs[8], this.spriteYs[8], this.screenGraphics);
          }
          else if ((this.animTick < 43) && (this.animTick >= 40)) {
            drawTile(7, this.spriteXs[9], this.spriteYs[9], this.screenGraphics);
          }
          else if (this.animTick >= 43) {
            drawTile(8, this.spriteXs[10], this.spriteYs[10], this.screenGraphics);
          }

          if ((this.animTick == 42) && (this.soundOn)) {
            stopSounds();
            this.bombSound.play(1);
          }

          // From frame 42 a looping tile cycles, and the menu becomes usable, since
          // handleMenuInput ignores keys before 42. animTick/4 % 3 gives 0, 1 or 2 per four
          // frames, and remainders 1 and 2 become 0 and 1. So tile 9 shows for eight frames, then
          // tile 10 for four. Frame 45: 11 % 3 = 2, giving i = 1, tile 10 at placement 12.
          if (this.animTick >= 42) {
            int i = this.animTick / 4 % 3;
            if (i > 0) {
              i--;
            }
            drawTile(9 + i, this.spriteXs[(11 + i)], this.spriteYs[(11 + i)], 
              this.screenGraphics);

            this.screenGraphics.drawImage(images[0], 0, 
              this.screenHeight, 
              Graphics.LEFT | Graphics.BOTTOM);
            this.screenGraphics.drawImage(images[1], this.screenWidth, 
              this.screenHeight, 
              Graphics.RIGHT | Graphics.BOTTOM);
            // Only the selected menu item is drawn, centered on baseline 200.
            this.screenGraphics.setColor(65514);
            this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            this.screenGraphics.drawString(this.menuItems[this.menuSel], centerX, 200, 
              Graphics.HCENTER | Graphics.BASELINE);
          } break;
        // Reached only from Continue when no save exists, so it normally shows the notice and a
        // back icon; the back soft key returns to the title.
        case 1:
          this.screenGraphics.setColor(0);
          this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

          this.screenGraphics.setColor(16777215);
          if (this.hasSave) {
            this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.screenGraphics.drawString("Loading...", 88, 
              206, 
              Graphics.HCENTER | Graphics.BASELINE);
          }
          else {
            this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.screenGraphics.drawString("No Saved Data", 88, 
              198, 
              Graphics.HCENTER | Graphics.BASELINE);
            this.screenGraphics.drawImage(images[1], this.screenWidth, 
              this.screenHeight, 
              Graphics.RIGHT | Graphics.BOTTOM);
          } break;
        // menuSel 7 or 8 decides which of the two rows gets the highlight image (22) and the side
        // markers (24 and 25). The markers sit 5 px outside the row image, centered on its height.
        case 2:
          this.screenGraphics.setColor(0);
          this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
          this.screenGraphics.setColor(11327989);
          this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          this.screenGraphics.drawImage(images[23], 88, 
            35, 
            Graphics.HCENTER | Graphics.TOP);
          this.currentFont = this.screenGraphics.getFont();
          this.screenGraphics.drawString("Sound", 88, 50, 
            Graphics.HCENTER | Graphics.TOP);

          this.screenGraphics.drawImage(images[0], 0, 
            this.screenHeight, 
            Graphics.LEFT | Graphics.BOTTOM);
          if (this.menuSel == 7) {
            this.screenGraphics.drawImage(images[22], 88, 80, Graphics.HCENTER | Graphics.TOP);

            this.screenGraphics.drawImage(images[21], 88, 
              120, Graphics.HCENTER | Graphics.TOP);

            this.screenGraphics.drawImage(images[24], 88 - 
              (images[21].getWidth() >> 1) - 5, 80 + 
              (images[21].getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
            this.screenGraphics.drawImage(images[25], 88 + 
              (images[21].getWidth() >> 1) + 5, 80 + 
              (images[21].getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
          }
          else if (this.menuSel == 8) {
            this.screenGraphics.drawImage(images[21], 88, 
              80, 
              Graphics.HCENTER | Graphics.TOP);
            this.screenGraphics.drawImage(images[22], 88, 120, Graphics.HCENTER | Graphics.TOP);
            this.screenGraphics.drawImage(images[24], 88 - 
              (images[21].getWidth() >> 1) - 5, 120 + 
              (images[21].getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
            this.screenGraphics.drawImage(images[25], 88 + 
              (images[21].getWidth() >> 1) + 5, 
              120 + (images[21].getHeight() >> 1), 
              Graphics.LEFT | Graphics.VCENTER);
          }
          this.screenGraphics.drawString("ON", 88, 86, 
            Graphics.HCENTER | Graphics.TOP);
          this.screenGraphics.drawString("OFF", 88, 
            126, Graphics.HCENTER | Graphics.TOP);
          break;
        case 3:
          this.screenGraphics.setColor(0);
          this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
          this.screenGraphics.setColor(65535);
          this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
          drawHelpPage(this.helpLines, this.tutorialPage);
          break;
        case 4:
          this.screenGraphics.setColor(0);
          this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
          this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
          this.screenGraphics.setColor(65280 | 0xFF0000);
          drawAbout(this.screenGraphics, "VirusHorror", "V1.0");
          this.screenGraphics.drawImage(images[1], this.screenWidth, 
            this.screenHeight, 
            Graphics.RIGHT | Graphics.BOTTOM);
          break;
        }
        break;
      // Four rows 35 px apart from y 40, and menuSel 9 + i highlights row i. For menuSel 11 the
      // highlight is at 40 + 2×35 = 110, with its caption 6 px lower.
      case 7:
        String[] s = { 
          "Continue", "Help", "Options", "Menu"
        };
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.screenGraphics.setColor(11327989);
        this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < 4; i++) {
          this.screenGraphics.drawImage(images[21], 88, 40 + i * 35, Graphics.HCENTER | Graphics.TOP);

          if (this.menuSel == 9 + i) {
            this.screenGraphics.drawImage(images[22], 88, 40 + i * 35, Graphics.HCENTER | Graphics.TOP);

            this.screenGraphics.drawImage(images[24], 88 - 
              (images[21].getWidth() >> 1) - 5, 40 + i * 
              35 + (images[21].getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
            this.screenGraphics.drawImage(images[25], 88 + 
              (images[21].getWidth() >> 1) + 5, 40 + i * 
              35 + (images[21].getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
          }
          this.screenGraphics.drawString(s[i], 88, 40 + i * 35 + 6, Graphics.HCENTER | Graphics.TOP);
        }
        this.screenGraphics.drawImage(images[0], 0, 
          this.screenHeight, 
          Graphics.LEFT | Graphics.BOTTOM);
        break;
      case 8:
        this.screenGraphics.setColor(16777215);
        this.screenGraphics.drawString("System recovering", 88, 178, Graphics.HCENTER | Graphics.BASELINE);
        this.screenGraphics.drawString("Please wait...", 88, 
          198, 
          Graphics.HCENTER | Graphics.BASELINE);
        break;
      // Weapons and items screen. weaponSlots[5] is the cursor row, 1 to 5, where 5 is the herb
      // row. Rows are 25 px apart from y 51, so row 5 sits at 151, with its label at 157.
      case 10:
        this.screenGraphics.setColor(11327989);
        this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.screenGraphics.drawImage(images[23], 88, 
          14, 
          Graphics.HCENTER | Graphics.TOP);

        this.screenGraphics.drawImage(images[0], 0, 
          this.screenHeight, 
          Graphics.LEFT | Graphics.BOTTOM);
        this.screenGraphics.drawImage(images[1], this.screenWidth, 
          this.screenHeight, 
          Graphics.RIGHT | Graphics.BOTTOM);
        for (int i = 1; i < 6; i++) {
          this.screenGraphics.drawImage(images[21], 88, 
            51 + (i - 1) * 25, 
            Graphics.HCENTER | Graphics.TOP);
        }
        this.screenGraphics.drawImage(images[22], 88, 
          51 + (this.world.weaponSlots[5] - 1) * 25, 
          Graphics.HCENTER | Graphics.TOP);

        this.screenGraphics.drawImage(images[24], 88 - 
          (images[21].getWidth() >> 1) - 5, 51 + 
          (this.world.weaponSlots[5] - 1) * 25 + 
          (images[21].getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);

        this.screenGraphics.drawImage(images[25], 88 + 
          (images[21].getWidth() >> 1) + 5, 51 + 
          (this.world.weaponSlots[5] - 1) * 25 + 
          (images[21].getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
        // Slots 1 to 4 hold weapon ids, and 0 means empty. Each filled slot shows the icon for its
        // id (weaponIcons indexed by id − 1) and its name (weaponNames indexed by id).
        for (int i = 1; i < 5; i++) {
          if (this.world.weaponSlots[i] > 0) {
            this.screenGraphics.drawImage(Assets.hudImages[this.world.weaponIcons[(this.world.weaponSlots[i] - 1)]], 
              79, 
              57 + (i - 1) * 25, 
              Graphics.LEFT | Graphics.TOP);
            this.screenGraphics.drawString(this.world.weaponNames[this.world.weaponSlots[i]],39,57+(i-1)*25,Graphics.LEFT | Graphics.TOP);
            // Id 1 shows no ammo count. Ids 2 and 3 show inventory[5] and inventory[6]; id 4 shows
            // inventory[4] − 1, and only while inventory[4] is 5 or less (3 shows as 2). Counts
            // are hidden while the world is paused.
            if (this.world.weaponSlots[i] != 1) {
              this.screenGraphics.drawImage(Assets.hudImages[this.world.weaponIcons[4]],112,57+(i-1)*25,Graphics.LEFT | Graphics.TOP);
              if (!this.world.paused) {
                String bullets = "";
                if (this.world.weaponSlots[i] == 2) {
                  bullets = bullets + this.world.inventory[5];
                }
                else if (this.world.weaponSlots[i] == 3) {
                  bullets = bullets + this.world.inventory[6];
                }
                else if ((this.world.weaponSlots[i] == 4) && 
                  (this.world.inventory[4] <= 5)) {
                  bullets = bullets + (this.world.inventory[4] - 1);
                }
                this.screenGraphics.drawString(bullets, 123, 
                  57 + (i - 1) * 25, 
                  Graphics.LEFT | Graphics.TOP);
              }
            }
          }
        }
        this.screenGraphics.drawImage(Assets.hudImages[this.world.weaponIcons[5]], 79, 
          157, 
          Graphics.LEFT | Graphics.TOP);

        this.screenGraphics.drawString("Herb", 39, 157, 
          Graphics.LEFT | Graphics.TOP);

        this.screenGraphics.drawString("" + this.world.inventory[1], 123, 
          157, 
          Graphics.LEFT | Graphics.TOP);

        // weaponSlots[0] holds the equipped weapon id, whose icon is drawn above the list.
        this.screenGraphics.drawImage(Assets.hudImages[this.world.weaponIcons[(this.world.weaponSlots[0] - 1)]], 88, 
          30, 
          Graphics.HCENTER | Graphics.TOP);
        break;
      // Story lines are 18 px apart from creditsY. A black band then covers the bottom 20 px, so
      // scrolling text never runs into the skip hint.
      case 12:
        this.screenGraphics.setColor(65535);
        this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int j = 0; j < this.creditLines[this.creditsPage].length; j++) {
          this.screenGraphics.drawString(this.creditLines[this.creditsPage][j], 40, 
            this.creditsY + 18 * j, 
            Graphics.LEFT | Graphics.BASELINE);
        }
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 188, this.screenWidth, 20);
        this.screenGraphics.setColor(65280 | 0xFF0000);
        this.screenGraphics.drawString("Press 5 to skip", 88, 
          this.screenHeight - 4, 
          Graphics.HCENTER | Graphics.BASELINE);

        break;
      case 11:
        this.screenGraphics.setColor(255, 255, 255);
        this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // While saving, only the wait text is drawn. run moves saveState from 1 to 2 on the next
        // pass, so this text reaches the screen before the blocking record write.
        if ((this.saveState == 1) || (this.saveState == 2)) {
          this.screenGraphics.drawString("Saving...Please wait", 88, 
            188, 
            Graphics.HCENTER | Graphics.BASELINE);

          break;
        }
        this.screenGraphics.setColor(11327989);
        this.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.currentFont = this.screenGraphics.getFont();
        this.screenGraphics.drawImage(images[23], 88, 
          35, 
          Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.drawString("Save Game", 88, 50, 
          Graphics.HCENTER | Graphics.TOP);

        this.screenGraphics.drawImage(images[0], 0, 
          this.screenHeight, 
          Graphics.LEFT | Graphics.BOTTOM);
        this.screenGraphics.drawImage(images[1], this.screenWidth, 
          this.screenHeight, 
          Graphics.RIGHT | Graphics.BOTTOM);
        if (this.menuSel == 13) {
          this.screenGraphics.drawImage(images[22], 88, 80, Graphics.HCENTER | Graphics.TOP);

          this.screenGraphics.drawImage(images[21], 88, 
            120, Graphics.HCENTER | Graphics.TOP);

          this.screenGraphics.drawImage(images[24], 88 - 
            (images[21].getWidth() >> 1) - 5, 80 + 
            (images[21].getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
          this.screenGraphics.drawImage(images[25], 88 + 
            (images[21].getWidth() >> 1) + 5, 80 + 
            (images[21].getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER);
        }
        else if (this.menuSel == 14) {
          this.screenGraphics.drawImage(images[21], 88, 
            80, 
            Graphics.HCENTER | Graphics.TOP);
          this.screenGraphics.drawImage(images[22], 88, 120, Graphics.HCENTER | Graphics.TOP);
          this.screenGraphics.drawImage(images[24], 88 - 
            (images[21].getWidth() >> 1) - 5, 120 + 
            (images[21].getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
          this.screenGraphics.drawImage(images[25], 88 + 
            (images[21].getWidth() >> 1) + 5, 
            120 + (images[21].getHeight() >> 1), 
            Graphics.LEFT | Graphics.VCENTER);
        }
        this.screenGraphics.drawString("OK", 88, 86, 
          Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.drawString("CANCEL", 88, 126, 
          Graphics.HCENTER | Graphics.TOP);
        this.screenGraphics.drawImage(images[0], 0, 
          this.screenHeight, 
          Graphics.LEFT | Graphics.BOTTOM);
        this.screenGraphics.drawImage(images[1], this.screenWidth, 
          this.screenHeight, 
          Graphics.RIGHT | Graphics.BOTTOM);

        break;
      case 999:
        this.screenGraphics.drawString(this.errorCode+"",20,40,Graphics.TOP | Graphics.LEFT);
      }
    }
    catch (Exception e)
    {
      // The clip is reset first, because drawIntro, drawAbout or drawStage may have left a narrow
      // clip when the exception was thrown.
      this.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.screenGraphics.setColor(16777215);
      this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.screenGraphics.setColor(0);
      this.screenGraphics.drawString(e.toString() + this.errorCode+"game"+this.gameState, 20, 
        20, 
        Graphics.TOP | Graphics.LEFT);
      this.screenGraphics.drawString(this.errorText+"game"+this.gameState, 20, 20, Graphics.TOP | Graphics.LEFT);
      e.printStackTrace();
      // Blocks for ten seconds, then sets stopped so that run ends its loop.
      long dt = System.currentTimeMillis();
      while (System.currentTimeMillis() - dt < 10000L);
      this.stopped = true;
    }
  }

  /**
   * Frame loop. Each pass does the work of the current state, repaints synchronously with
   * serviceRepaints, passes a pending key to handleMenuInput and counts down inputCooldown. It
   * then sleeps to fill 100 ms, so a pass that took 30 ms sleeps 70. Any exception ends the loop
   * and shows the error state.
   */
  public final void run()
  {
    try {
      while (!this.stopped) {
        this.frameStart = System.currentTimeMillis();
        switch (this.gameState) {
        // State 9 continues into the state-1 case, so it repaints twice per pass.
        case 9:
          repaint();
          serviceRepaints();
        case 1:
          repaint();
          serviceRepaints();
          break;
        case 0:
          repaint();
          serviceRepaints();
          break;
        // Loading steps, one per pass. At 1 the world is built and its save table and actor states
        // are read; steps 2 to 14 call switchState(1) to switchState(13), each followed by gc and
        // a 500 ms pause. Steps 15 to 18 only repaint. At 19 onStageFinished picks the next state
        // and the timer is set to −1, so the increment leaves it at 0 and this branch stops.
        case 2:
          if (this.transitionTimer > 0) {
            if (this.transitionTimer == 1) {
              startWorld();
              this.world.worldIndex = 1;
              this.world.loadSaveTable();
              this.world.loadActorStates();
            }
            else if ((this.transitionTimer > 1) && 
              (this.transitionTimer <= 14)) {
              this.world.switchState(this.transitionTimer - 1);
              System.gc();
              Thread.sleep(500L);
            }
            else if (this.transitionTimer == 19) {
              onStageFinished();
              this.transitionTimer = -1;
            }
            this.transitionTimer += 1;
          }

          repaint();
          serviceRepaints();
          break;
        // Input is read first so a held key reaches updateGame in the same frame. Reaching the
        // exit opens the save prompt with OK selected, and checkWorldEvents may then override the
        // state.
        case 3:
          handleWorldInput();
          this.world.updateGame();
          if (this.world.exitReached) {
            this.gameState = 11;
            this.menuSel = 13;
          }
          checkWorldEvents();
          repaint();
          serviceRepaints();
          break;
        case 4:
          repaint();
          serviceRepaints();
          break;
        case 6:
          repaint();
          serviceRepaints();
          break;
        case 7:
          repaint();
          serviceRepaints();
          break;
        case 10:
          repaint();
          serviceRepaints();
          break;
        case 8:
          repaint();
          serviceRepaints();
          break;
        // Scroll speed in px per pass: 2 normally, 0 while up is held, 4 while down is held. A
        // page ends once its last line is above the top: page 0 has 11 lines (198 px), so from 208
        // it needs 406 px, about 203 passes at normal speed.
        case 12:
          this.scrollStep = 2;
          if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
            this.scrollStep = 0;
          }
          else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
            this.scrollStep = 4;
          }
          this.creditsY -= this.scrollStep;
          if (this.creditsY + 18 * this.creditLines[this.creditsPage].length <= 0) {
            if ((this.creditsPage == 0) || (this.creditsPage == 1)) {
              this.gameState = 3;
            }
            else if (this.creditsPage == 2)
              this.gameState = 5;
          }
          repaint();
          serviceRepaints();
          // falls through to one more repaint
        case 5:
          repaint();
          serviceRepaints();
          break;
        // The record writes happen here rather than in paint. On the pass with saveState 2, record
        // 1 gets the world bytes. If the result is 2 or 3, record 2 is rewritten too: to 0 for a
        // new game (pendingAction 1) or to 2 for a continued one (pendingAction 2).
        case 11:
          if (this.saveState == 2) {
            writeSaveRecord(0);
            if ((this.gameResult == 3) || (this.gameResult == 2)) {
              if (this.pendingAction == 1)
                writeSaveRecord(3);
              else if (this.pendingAction == 2) {
                writeSaveRecord(2);
              }
            }
            this.gameState = 3;
            this.saveState = 0;
          } else if (this.saveState == 1) {
            this.saveState += 1;
          }
          repaint();
          serviceRepaints();
        }

        // handleMenuInput has no case for state 3, so keys during play are left to
        // handleWorldInput above.
        if (this.keyPending) {
          handleMenuInput();
        }
        if (this.inputCooldown > 0) {
          this.inputCooldown -= 1;
        }
        this.frameTime = (System.currentTimeMillis() - this.frameStart);
        if (this.frameTime < 100L)
          Thread.sleep(100L - this.frameTime);
      }
    }
    catch (Exception e) {
      // Keeps a summary for the paint error handler and switches to state 999; the loop is not
      // restarted.
      System.out.println("game error"+e.toString()+this.errorCode);
      this.errorText = (e.toString() + ";game_state=" + this.gameState + ";Error=" + this.errorCode);
      e.printStackTrace();
      this.gameState = 999;
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Called at loading step 19, after the world exists. New Game starts story page 0. Continue
   * reads the result byte and pauses the world for a result of 2 or 3; it then plays story page 2
   * for result 3, or else loads record 1 and resumes. Tutorial places the player at fixed world,
   * stage and location indexes with hp 49 and tutorial step 0.
   */
  private void onStageFinished() {
    if (this.pendingAction == 1) {
      this.gameState = 12;
      this.creditsPage = 0;
      this.creditsY = 208;
    }
    else if (this.pendingAction == 2) {
      readSaveRecord(1);
      System.out.println("have win:" + this.gameResult);
      if ((this.gameResult == 2) || (this.gameResult == 3)) {
        this.world.paused = true;
      }
      if (this.gameResult == 3) {
        this.gameState = 12;
        this.creditsPage = 2;
        this.creditsY = 208;
      } else {
        readSaveRecord(0);
        this.gameState = 3;
      }
    } else if (this.pendingAction == 3) {
      this.gameState = 3;
      this.world.locationIndex = 46;
      this.world.worldIndex = 6;
      this.world.stageIndex = 15;
      this.world.player.hp = 49;
      this.world.tutorialStep = 0;
    }
    if (this.soundOn)
      this.world.soundOn = true;
    else
      this.world.soundOn = false;
  }

  /**
   * Only records the key; the menu and play handlers act on it later on the game thread inside
   * run.
   */
  protected final void keyPressed(int keyCode)
  {
    this.keyHeld = true;
    this.keyPending = true;
    this.pressedKey = keyCode;
  }

  /**
   * Clears the key. During play it also gives the held action slot a 10-frame cooldown, resets its
   * hold count and marks no slot active.
   */
  protected final void keyReleased(int keyCode)
  {
    this.keyHeld = false;
    this.keyPending = false;
    this.pressedKey = -999;
    if (this.gameState == 3) {
      if (this.world.activeSlot >= 0) {
        this.world.cooldowns[this.world.activeSlot] = 10;
        this.world.holdFrames[this.world.activeSlot] = 0;
      }
      this.world.activeSlot = -1;
    }
  }

  /**
   * Key codes are tested both as keypad digits (KEY_NUM2, KEY_NUM5, KEY_NUM8) and as the Nokia
   * arrow and soft key codes, so keypad and joystick act the same.
   */
  private final void handleMenuInput() {
    // Dispatches a pending key by gameState, and most branches clear keyPending so one press acts
    // once. The title screen (state 6) takes a key only when inputCooldown is 0 and otherwise
    // leaves keyPending set, so a press made during the cooldown is acted on once the cooldown
    // expires.
    errorCode=2;
    switch (this.gameState) {
    case 0:
      break;
    case 2:
      this.keyPending = false;
      break;
    case 6:
      if(inputCooldown==0){
    	  inputCooldown=4;
      this.keyPending = false;
      switch (this.menuPage) {
      case 0:
        // Keys are ignored until the title animation reaches frame 42. Up or left (tested by the
        // outer condition) moves the cursor back and down or right moves it forward, both wrapping
        // between 0 and 6. Select acts on the item, and the back soft key quits.
        if (this.animTick >= 42) {
          if ((this.pressedKey != KEY_NUM2) && (this.pressedKey != KEY_UP_ARROW) && 
            (this.pressedKey != KEY_NUM4) && (this.pressedKey != KEY_LEFT_ARROW)) {
            if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW) || 
              (this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
              if (this.menuSel == 6)
                this.menuSel = 0;
              else
                this.menuSel += 1; break;
            }

            if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
              // New Game, Continue with a save and Tutorial all enter loading at step 1; they
              // differ only in pendingAction.
              if (this.menuSel == 0) {
                this.gameState = 2;
                this.transitionTimer = 1;
                this.pendingAction = 1;
                break;
              }
              if (this.menuSel == 1) {
                if (this.hasSave) {
                  this.gameState = 2;
                  this.transitionTimer = 1;
                  this.pendingAction = 2;
                }
                else
                {
                  this.menuPage = 1;
                }break;
              }
              if (this.menuSel == 2) {
                this.gameState = 2;
                this.transitionTimer = 1;
                this.pendingAction = 3;
                break;
              }
              // Options opens with the cursor on the current sound setting; optionsChoice 0 makes
              // select return to the title.
              if (this.menuSel == 3) {
                this.menuPage = 2;
                if (this.soundOn) {
                  this.menuSel = 7;
                }
                else
                  this.menuSel = 8;
                this.optionsChoice = 0;
                break;
              }
              if (this.menuSel == 4) {
                this.menuPage = 3;
                this.tutorialPage = 0;
                this.optionsSubmenu = 0;
                break;
              }
              if (this.menuSel == 5) {
                this.menuPage = 4;
                break;
              }
              if (this.menuSel == 6) {
                this.midlet.exitGame();
              }break;
            }
            if (this.pressedKey == KEY_SOFTKEY2)
              this.midlet.exitGame();
            break;
          }
          if (this.menuSel == 0)
            this.menuSel = 6;
          else {
            this.menuSel -= 1;
          }
        }
        break;
      // Back returns to the title only when there is no save; with a save this page is not
      // reached.
      case 1:
        if ((this.pressedKey == KEY_SOFTKEY2) && 
          (!this.hasSave)) {
          this.menuPage = 0;
          this.menuSel = 0;
        }

        break;
      // With only two rows, up and down both toggle between 7 (on) and 8 (off). Select applies the
      // setting and returns to the title, or to the pause menu on Continue when opened from there.
      case 2:
        if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
          if (this.menuSel == 7)
            this.menuSel = 8;
          else if (this.menuSel == 8)
            this.menuSel = 7;
        }
        else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
          if (this.menuSel == 7)
            this.menuSel = 8;
          else if (this.menuSel == 8)
            this.menuSel = 7;
        }
        else if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
          if (this.menuSel == 7)
            this.soundOn = true;
          else if (this.menuSel == 8) {
            this.soundOn = false;
          }
          if (this.optionsChoice == 0) {
            this.menuPage = 0;
            if (this.hasSave)
              this.menuSel = 1;
            else
              this.menuSel = 0;
          }
          else if (this.optionsChoice == 1) {
            this.gameState = 7;
            this.menuSel = 9;
          }
        }
        break;
      // Pages are clamped to 0 to 2, the three pages drawHelpPage fills from 24 lines.
      case 3:
        if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
          if (this.tutorialPage < 1)
            this.tutorialPage = 0;
          else
            this.tutorialPage -= 1;
        }
        else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
          if (this.tutorialPage >= 2)
            this.tutorialPage = 2;
          else
            this.tutorialPage += 1;
        }
        else if (this.pressedKey == KEY_SOFTKEY2) {
          if (this.optionsSubmenu == 0) {
            this.menuPage = 0;
            if (this.hasSave)
              this.menuSel = 1;
            else
              this.menuSel = 0;
          }
          else if (this.optionsSubmenu == 1) {
            this.gameState = 7;
          }
        }
        break;
      case 4:
        if (this.pressedKey == KEY_SOFTKEY2) {
          this.menuPage = 0;
          if (this.hasSave)
            this.menuSel = 1;
          else
            this.menuSel = 0;
        }
        break;
        }
      }
      break;
    // Key 5 skips the rest of the story page, going where scrolling to the end would go.
    case 12:
      this.keyPending = false;
      if (this.pressedKey == KEY_NUM5) {
        if ((this.creditsPage == 0) || (this.creditsPage == 1)) {
          this.gameState = 3;
        }
        else if (this.creditsPage == 2) {
          this.gameState = 5;
        }
      }
      this.keyPending = false;
      break;
    case 5:
      this.keyPending = false;
      if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
        this.gameState = 9;
      }
      break;
    case 9:
      this.keyPending = false;
      if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
        returnToMenu();
      }
      break;
    // The cursor moves over 9 to 12 without wrapping. Continue copies the sound setting to the
    // world. Help and Options reuse the title sub-pages with their flag set to 1, so back or
    // select returns here. Menu discards the world.
    case 7:
      if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
        this.keyPending = false;
        if (this.menuSel == 12) {
          this.menuSel = 11;
        }
        else if (this.menuSel == 11) {
          this.menuSel = 10;
        }
        else if (this.menuSel == 10) {
          this.menuSel = 9;
        }
      }
      else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
        this.keyPending = false;
        if (this.menuSel == 9) {
          this.menuSel = 10;
        }
        else if (this.menuSel == 10) {
          this.menuSel = 11;
        }
        else if (this.menuSel == 11) {
          this.menuSel = 12;
        }
      }
      else if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
        this.keyPending = false;
        if (this.menuSel == 9) {
          this.gameState = 3;
          if (this.soundOn)
            this.world.soundOn = true;
          else
            this.world.soundOn = false;
        }
        else if (this.menuSel == 12)
          returnToMenu();
        else if (this.menuSel == 10) {
          this.gameState = 6;
          this.menuPage = 3;
          this.animTick = 1;
          this.tutorialPage = 0;
          this.optionsSubmenu = 1;
        }
        else if (this.menuSel == 11) {
          this.gameState = 6;
          this.menuPage = 2;
          if (this.soundOn)
            this.menuSel = 7;
          else
            this.menuSel = 8;
          this.animTick = 1;
          this.optionsChoice = 1;
        }
      }
      repaint();
      break;
    // maxSlot is the highest filled weapon slot, and the cursor jumps between it and the herb row
    // 5. With slots 1 and 2 filled, down from 2 goes to 5, and up from 5 returns to 2.
    case 10:
      this.keyPending = false;

      int maxSlot = 0;
      for (int i = 1; i < 5; i++) {
        if (this.world.weaponSlots[i] > 0)
          maxSlot = i;
      }
      // Selecting a weapon row equips that slot's id and maps it to the player's weapon: ids 1 and
      // 3 give 0, id 2 gives 1, id 4 gives 2. Selecting the herb row uses one herb when any are
      // left and life is at least 50, adding 25 hp capped at 100, so 90 becomes 100.
      if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
        if (this.world.weaponSlots[5] < 5) {
          this.world.weaponSlots[0] = this.world.weaponSlots[this.world.weaponSlots[5]];

          if ((this.world.weaponSlots[0] == 1) || 
            (this.world.weaponSlots[0] == 3)) {
              this.world.player.weapon = 0;
          } else if (this.world.weaponSlots[0] == 2)
            this.world.player.weapon = 1;
          else if (this.world.weaponSlots[0] == 4)
            this.world.player.weapon = 2;
        } else if (this.world.weaponSlots[5] == 5)
        {
          if ((this.world.inventory[1] > 0) && (this.world.player.life >= 50)) {
            this.world.inventory[1] -= 1;
            this.world.player.hp += 25;
            if (this.world.player.hp >= 100)
              this.world.player.hp = 100;
          }
          // Tutorial step 5 advances on selecting the herb row, whether or not a herb was used.
          if (this.world.tutorialStep == 5)
            this.world.tutorialStep += 1;
        }
      } else if (this.pressedKey == KEY_SOFTKEY2) {
        this.gameState = 3;
      } else if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
        if (this.world.weaponSlots[5] > 1) {
          if (this.world.weaponSlots[5] < 5) {
            this.world.weaponSlots[5] -= 1;
          } else if (this.world.weaponSlots[5] == 5) {
            this.world.weaponSlots[5] = maxSlot;
          }
        }
      } else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
        if (this.world.weaponSlots[5] < maxSlot) {
          this.world.weaponSlots[5] += 1;
        }
        else if (this.world.weaponSlots[5] == maxSlot) {
          this.world.weaponSlots[5] = 5;
        }
      }
      System.out.println(this.world.weaponSlots[5]);
      break;
    // Up and down pick OK (13) or Cancel (14). OK only sets saveState to 1, and run does the
    // writing. Every confirm or back clears exitReached, so the prompt does not reopen on the next
    // play frame.
    case 11:
      this.keyPending = false;
      if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
        this.menuSel = 13;
      }
      else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
        this.menuSel = 14;
      }
      else if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
        if (this.menuSel == 13)
          this.saveState = 1;
        else if (this.menuSel == 14)
          this.gameState = 3;
        this.world.exitReached = false;
      }
      else if (this.pressedKey == KEY_SOFTKEY2) {
        this.gameState = 3;
        this.world.exitReached = false;
      }
      break;
    case 8:
      this.keyPending = false;
      break;
    case 4:
      this.keyPending = false;
      if ((this.pressedKey == KEY_SOFTKEY1) || (this.pressedKey == KEY_SOFTKEY3)) {
        returnToMenu();
      }

      break;
    }
  }

  /**
   * Maps keypad and joystick keys to action slots numbered like the keypad digits: up 2, left 4,
   * right 6, down 8, 5 or the joystick press, plus 1, 3 and 9. It zeroes that slot's cooldown, and
   * keyReleased later ends the slot. Movement keys stay pending, so the same slot is set again on
   * each frame while they are held.
   */
  private void handleWorldInput()
  {
    // The world sets activeSlot to −99 to make this frame drop the held key and clear the slot.
    if (this.world.activeSlot == -99) {
      this.keyPending = false;
      this.world.activeSlot = -1;
    }
    if (this.keyPending) {
      // The left soft key opens the pause menu unless world mode is 1.
      if (this.pressedKey == KEY_SOFTKEY1) {
        this.keyPending = false;
        if (this.world.mode != 1) {
          this.gameState = 7;
          this.menuSel = 9;
          if (this.world.tutorialStep == 8)
            this.world.tutorialStep += 1;
        }
      }
      else if (this.pressedKey == KEY_SOFTKEY2) {
        this.keyPending = false;
        // The right soft key opens the weapons screen only in mode 0 with life of at least 50; the
        // tutorial step check runs either way.
        if (this.world.mode == 0) {
          if (this.world.player.life >= 50) {
            this.gameState = 10;
          }
        }
        if (this.world.tutorialStep == 7)
          this.world.tutorialStep += 1;
      }
      else if ((this.pressedKey == KEY_NUM2) || (this.pressedKey == KEY_UP_ARROW)) {
        this.world.activeSlot = 2;
        this.world.cooldowns[2] = 0;
      }
      else if ((this.pressedKey == KEY_NUM8) || (this.pressedKey == KEY_DOWN_ARROW)) {
        this.world.activeSlot = 8;
        this.world.cooldowns[8] = 0;
      }
      else if ((this.pressedKey == KEY_NUM4) || (this.pressedKey == KEY_LEFT_ARROW)) {
        this.world.activeSlot = 4;
        this.world.cooldowns[4] = 0;
      }
      else if ((this.pressedKey == KEY_NUM6) || (this.pressedKey == KEY_RIGHT_ARROW)) {
        this.world.activeSlot = 6;
        this.world.cooldowns[6] = 0;
      }
      else if (this.pressedKey == KEY_NUM1) {
        this.world.activeSlot = 1;
        this.world.cooldowns[1] = 0;
      }
      else if (this.pressedKey == KEY_NUM3) {
        this.world.activeSlot = 3;
        this.world.cooldowns[3] = 0;
      }
      else if ((this.pressedKey == KEY_NUM5) || (this.pressedKey == KEY_SOFTKEY3)) {
        this.world.activeSlot = 5;
        this.world.cooldowns[5] = 0;

        // In mode 1, once fadeLevel reaches 10, pressing 5 advances the dialogue by one text
        // index. When the index reaches the length of the current line, the next line starts at
        // index 0 and textPosition alternates between 0 and 1. The key is consumed, so one press
        // moves one step.
        if ((this.world.mode == 1) && 
          (this.world.fadeLevel >= 10))
        {
          this.keyPending = false;
          System.out.println("Press 5");
          if ((this.world.dialogueId >= 0) && 
            (this.world.dialogueLine < this.world.dialogues[this.world.dialogueId].length))
          {
            this.world.textIndex += 1;
            if (this.world.textIndex == this.world.dialogues[this.world.dialogueId][this.world.dialogueLine].length)
            {
              this.world.dialogueLine += 1;
              this.world.textIndex = 0;
              this.world.textPosition = ((this.world.textPosition + 1) % 2);
            }
          }
        }
      }
      else if (this.pressedKey == KEY_NUM9) {
        this.world.activeSlot = 9;
        this.world.cooldowns[9] = 0;
      }
    }
    if (this.soundOn)
    {
    }
  }

  /**
   * Drops the world and its off-screen Graphics and restarts the title animation at frame 0. The
   * cursor goes to Continue if a save exists, else New Game.
   */
  private void returnToMenu() {
    this.world.offGraphics = null;
    this.world = null;
    this.animTick = 0;
    this.gameState = 6;
    this.menuPage = 0;
    if (this.hasSave)
      this.menuSel = 1;
    else
      this.menuSel = 0;
  }

  /**
   * Called after each updateGame. Later checks override earlier ones, so a finished world wins
   * over gameOver. Finishing stores result 3 in record 2 and starts story page 2, and endingFlag
   * starts page 1. Both of these flags are cleared, so each fires once.
   */
  private void checkWorldEvents()
  {
    if (this.world.gameOver) {
      this.gameState = 4;
    }
    if (this.world.finished) {
      this.gameResult = 3;
      this.world.finished = false;
      this.gameState = 12;
      this.creditsPage = 2;
      this.creditsY = 208;
      writeSaveRecord(1);
      this.animTick = 0;
    }
    if (this.world.endingFlag) {
      this.world.endingFlag = false;
      this.gameState = 12;
      this.creditsPage = 1;
      this.creditsY = 208;
    }
  }

  /**
   * Appends ".png" to the name and returns null when creation throws.
   */
  public Image loadImage(String imageName)
  {
    Image img = null;
    try {
      img = Image.createImage(imageName + ".png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return img;
  }

  /**
   * When the canvas is hidden during play, pause or the weapons screen, the game is parked on the
   * pause menu with Continue selected, and any pending key is dropped.
   */
  protected void hideNotify()
  {
    this.keyPending = false;
    if ((this.gameState == 3) || (this.gameState == 7) || 
      (this.gameState == 10))
    {
      this.gameState = 7;
      this.menuSel = 9;
    }
    System.out.println("hideNotify");
  }

  protected void showNotify() {
    System.out.println("showNotify");
  }

  /**
   * Reads one image out of a packed resource. Its offset is the sum of the lengths before it:
   * index 2 starts at 243 + 183 = 426 and is 183 bytes long. Each byte has 5 subtracted before
   * decoding.
   */
  private Image loadSpriteFrame(short index) {
    int[] fileSizes = {
      243, 183, 183, 183, 185, 370, 700, 913, 674, 1941, 255, 
      260
    };
    int fileOffset = 0;
    byte[] imageData = new byte[fileSizes[index]];
    String fname = "bb.png";

    for (int i = 0; i < index; i++) {
      fileOffset += fileSizes[i];
    }
    // k counts attempts: success sets it to 0 and ends the loop, while an exception sets it to 10
    // or 20 so the read repeats.
    int k = 5;
    try
    {
      InputStream in = null;
      while (k > 0) {
        try {
          in = getClass().getResourceAsStream(fname);
          in.skip(fileOffset);
          for (int j = 0; j < fileSizes[index]; j++) {
            imageData[j] = ((byte)(in.read() - 5));
          }

          k = 0;
        }
        catch (IOException ex) {
          k = 10;
        } catch (Exception e) {
          k = 20;
        }
      }
      in.close();

      Image img = Image.createImage(imageData, 0, fileSizes[index]);

      Thread.yield();
      return img;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads a whole packed file into memory, then cuts it into consecutive PNG images whose byte
   * lengths are listed per set. With set 1 the first image is bytes 0..312, the second starts at
   * 313, and so on. allFrames 0 loads only the first image of the set.
   */
  public Image[] loadImageSet(String filename, int set, byte allFrames)
  {
    // Total bytes read for each set. Each equals the sum of that set's image lengths: 833 + 2760 +
    // 2115 = 5708 for set 0, and 9781 for the 26 images of set 1.
    final int[] fileSizes = {
      5708, 9781
    };

    final int[][] imageSizes = {
      {
        833, 2760, 2115
      }, {
        313, 303, 185, 183, 874, 1332, 914, 1032, 339, 
        196, 196, 196, 196, 196, 196, 196, 196, 196, 196, 
        196, 204, 398, 451, 724, 187, 186
      }
    };
    int frameCount = 0;
    if (allFrames == 0) {
      frameCount = 1;
    }
    else
    {
      frameCount = imageSizes[set].length;
    }
    Image[] img = new Image[frameCount];
    int fileOffset = 0;
    int k = 5;
    byte[] imageData = new byte[fileSizes[set]];
    // Success sets k to 0; an exception sets it to 10, and the whole read and decode run again.
    while (k > 0) {
      try {
        InputStream in = getClass().getResourceAsStream(filename);
        // Every byte has 4 subtracted before the images are decoded.
        for (int b = 0; b < fileSizes[set]; b++) {
          imageData[b] = (byte)(in.read() - 4);
        }
        for (int i = 0; i < img.length; i++) {
          img[i] = Image.createImage(imageData, 
            fileOffset, 
            imageSizes[set][i]);
          fileOffset += imageSizes[set][i];
          loadedBytes += img[i].getHeight() * img[i].getWidth() * 2;
        }
        in.close();
        in = null;
        imageData = null;
        k = 0;
        Thread.yield();
      } catch (Exception e) {
        System.out.println("createImage1:" + set + ".png");
        e.printStackTrace();
        k = 10;
      }
    }
    return img;
  }

  /**
   * Type 0 reads record 1 and hands it to world.loadGame, and type 1 reads the first byte of
   * record 2 into gameResult. Failures are printed and skipped; the return value is 0 in every
   * path.
   */
  public int readSaveRecord(int type) {
    int result = 0;
    int recordID = 0;
    if (type == 0)
      recordID = 1;
    else if (type == 1) {
      recordID = 2;
    }

    try
    {
      this.saveStore = RecordStore.openRecordStore("save", true);

      byte[] rms_byte = new byte[this.saveStore.getRecordSize(recordID)];
      byte[] b = this.saveStore.getRecord(recordID);

      if (type == 0)
        this.world.loadGame(b);
      else if (type == 1) {
        this.gameResult = b[0];
      }
    }
    catch (Exception e) {
      System.out
        .println("rms_read_Value have error." + e.toString());
      return 0;
    } finally {
      try {
        this.saveStore.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
    return result;
  }

  /**
   * A new store gets two one-byte records, so ids 1 and 2 exist for later setRecord calls (MIDP
   * record ids start at 1). Otherwise a save counts only if record 1 is at least 100 bytes, so the
   * one-byte placeholder means no save.
   */
  public void initSaveRecords()
  {
    try
    {
      this.saveStore = RecordStore.openRecordStore("save", true);
      if (this.saveStore.getNumRecords() <= 0) {
        this.hasSave = false;
        byte[] empty = new byte[1];
        empty[0] = 0;
        this.saveStore.addRecord(empty, 0, empty.length);
        this.saveStore.addRecord(empty, 0, empty.length);
        System.out.println("num:" + this.saveStore.getNumRecords());
      }
      else
      {
        if (this.saveStore.getRecordSize(1) < 100)
          this.hasSave = false;
        else
          this.hasSave = true;
      }
    } catch (Exception e) {
      System.out
        .println("rms_Init_Record have error." + e.toString());
    } finally {
      try {
        this.saveStore.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Type 0 stores world.saveGame() in record 1 and sets hasSave. Types 1, 2 and 3 store a single
   * result byte (3, 2 or 0) in record 2. Each call opens and closes the store, and errors are only
   * printed.
   */
  public void writeSaveRecord(int type)
  {
    try {
      this.saveStore = RecordStore.openRecordStore("save", true);

      if (type == 0) {
        byte[] b = this.world.saveGame();
        this.saveStore.setRecord(1, b, 0, b.length);
        this.hasSave = true;
      }
      else if (type == 1) {
        byte[] b = new byte[1];
        b[0] = 3;
        this.saveStore.setRecord(2, b, 0, b.length);
      } else if (type == 2) {
        byte[] b = new byte[1];
        b[0] = 2;
        this.saveStore.setRecord(2, b, 0, b.length);
      } else if (type == 3) {
        byte[] b = new byte[1];
        b[0] = 0;
        this.saveStore.setRecord(2, b, 0, b.length);
      }

    }
    catch (Exception e)
    {
      System.out.println("rms_Wirte_RMS have error." + e.toString());
    } finally {
      try {
        this.saveStore.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * The whole clip is read into a buffer of its listed size.
   */
  private Sound loadSound(int soundIndex)
  {
   // The listed length must match the resource, because readFully throws on a shorter stream. On
   // any failure the method prints the error and returns null.
   Sound sound=null;
    int[] fileSizes = {
      2599, 11564, 4312
    };
    String[] fileNames = {
      "/rifle1.wav", "/2.wav", "/bomb1.wav"
    };

    try {
      InputStream in = getClass().getResourceAsStream(fileNames[soundIndex]);
      byte[] data=new byte[fileSizes[soundIndex]];
      new DataInputStream(in).readFully(data);
      sound=new Sound(data,Sound.FORMAT_WAV);
      in.close();
    } catch (Exception e) {
      System.out.println("createMusic Error!");
      e.printStackTrace(); }
    return sound;
  }

  /**
   * Stops both clips, which the title animation does before playing either one.
   */
  public void stopSounds()
  {
    this.rifleSound.stop();
    this.bombSound.stop();
  }

  /**
   * Draws a progress picture from the three images in folder stageId, loaded on first use and
   * kept. x is the total and x1 the progress, and typeA picks the effect. Type 0 reveals the
   * overlay from a line at x1/x of the image height. Types 1 and 2 raise a red bar from the bottom
   * and print a percentage, and type 2 adds the frame image above the bar.
   */
  protected void drawStage(int x, int x1, int typeA)
  {
    int stId = this.stageId;
    if (null == this.stageImage) {
      this.stageImage = loadImage("/" + stId + "/01");
      this.stageOverlay = loadImage("/" + stId + "/02");
      this.stageFrame = loadImage("/" + stId + "/03");
    }
    int windowW = stId == 40 ? 128 : 176;
    int windowH = stId == 40 ? 128 : 208;
    int imageW = this.stageImage.getWidth();
    int imageH = this.stageImage.getHeight();
    // Centers the image. Subtraction binds before >>, so a 100 px wide image in a 176 px window
    // gives (176 − 100) >> 1 = 38.
    int bgX = windowW - imageW >> 1;
    int bgY = windowH - imageH >> 1;
    this.screenGraphics.setColor(0);
    this.screenGraphics.fillRect(0, 0, windowW, windowH);

    this.screenGraphics.setClip(bgX, bgY, imageW, imageH);
    this.screenGraphics.setColor(typeA == 0 ? 16518161 : 10027008);

    this.screenGraphics.fillRect(bgX, bgY, imageW, imageH);
    if (typeA == 0)
    {
      this.screenGraphics.setColor(0);
      // The reveal line is at bgY + x1·imageH/x. Halfway (x1 = 5 of x = 10) with imageH 100 puts
      // it 50 px into the image.
      this.screenGraphics.fillRect(bgX, 
        bgY + x1 * imageH / x, imageW, 
        imageH + 32 - (bgY + x1 * imageH / x));

      this.screenGraphics.drawImage(this.stageOverlay, bgX, 
        bgY + x1 * imageH / x, 
        Graphics.LEFT | Graphics.TOP);

      System.out.println(imageH + "  " + (bgY + x1 * imageH / x));
    } else if (typeA == 1) {
      this.screenGraphics.setColor(16711680);
      // The bar height x1·(imageH/x) divides first. With imageH 100 and x 30, each step adds 3 px
      // and the full bar is 90 px. The bar ends 18 px above the image bottom, just above the 17 px
      // text band drawn later.
      this.screenGraphics.fillRect(bgX, bgY + imageH - x1 * (imageH / x) - 18, 
        imageW, 
        x1 * (imageH / x));

    }
    else if (typeA == 2) {
      this.screenGraphics.setColor(16711680);
      this.screenGraphics.fillRect(bgX, bgY + imageH - x1 * (imageH / x) - 18, 
        imageW, 
        x1 * (imageH / x));

      this.screenGraphics.drawImage(this.stageFrame, bgX, 
        bgY + imageH - x1 * (imageH / x) - 18, 
        Graphics.LEFT | Graphics.BOTTOM);
    }

    this.screenGraphics.drawImage(this.stageImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);

    if (typeA != 0) {
      this.screenGraphics.setColor(0);
      this.screenGraphics.fillRect(bgX, 
        bgY + imageH - 17, imageW, 17);
      this.screenGraphics.setClip(0, 0, windowW, windowH);
      this.screenGraphics.setColor(16711680);

      // Integer percentage, so 3 of 4 prints 75.
      int percent = x1 * 100 / x;
      this.screenGraphics.drawString("加载数据: " + percent + "%", windowW >> 1, 
        bgY + imageH - 16, 
        Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Reads the whole resource into memory (sized by available()), then reads big-endian shorts for
   * each tileSizes entry in order. If a read fails, the entries not yet reached stay null.
   */
  private short[][] loadTileMap(String path)
  {
    DataInputStream dataIn = null;
    short[][] tiles = new short[tileSizes.length][];
    try {
      this.resourceStream = getClass().getResourceAsStream(path);
      byte[] data = new byte[this.resourceStream.available()];
      new DataInputStream(this.resourceStream).readFully(data);
      this.resourceStream.close();
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      dataIn = new DataInputStream(byteIn);
      for (int i = 0; i < tileSizes.length; i++) {
        tiles[i] = new short[tileSizes[i][0] * tileSizes[i][1]];
        for (int j = 0; j < tileSizes[i][0] * tileSizes[i][1]; j++)
          tiles[i][j] = dataIn.readShort();
      }
      System.out.println("Read OK"); } catch (Exception e) { e.printStackTrace();
    }

    return tiles;
  }

  /**
   * Blits a tile as ARGB 4444 pixels with transparency, with a scan length equal to the tile
   * width; tileMap must already be loaded.
   */
  private void drawTile(int offset, int x, int y, Graphics g)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    dg.drawPixels(this.tileMap[offset], true, 0, this.tileSizes[offset][0], x, y, 
      this.tileSizes[offset][0], this.tileSizes[offset][1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  private void drawHelpPage(String[] texts, int page) {
    int totalLines = texts.length;
    int perPage = 9;
    int i = 0;
    for (i = 0; i < perPage; i++) {
      if (i + page * perPage < totalLines)
        this.screenGraphics.drawString(texts[(i + page * perPage)], 4, 8 + 20 * i, Graphics.LEFT | Graphics.TOP);
    }
    if (totalLines > (page + 1) * perPage)
      this.screenGraphics.drawImage(images[3], 88, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
    if (0 < page * perPage)
      this.screenGraphics.drawImage(images[2], 88, 0, Graphics.HCENTER | Graphics.TOP);
    this.screenGraphics.drawImage(images[1], this.screenWidth, this.screenHeight, 
      Graphics.RIGHT | Graphics.BOTTOM);
  }

  /**
   * Draws a 100 px outline at (38, 198) and fills 100·currentStep/maxStep px of it.
   */
  private void drawLoadingBar(int maxStep, int currentStep) {
    this.screenGraphics.setColor(16777215);
    this.screenGraphics.drawString("Loading...", 88, 193, Graphics.HCENTER | Graphics.BASELINE);

    this.screenGraphics.drawRect(38, 198, 100, 6);
    this.screenGraphics.fillRect(38, 198, 100 * currentStep / maxStep, 6);
  }

  /**
   * Animates a logo built from four strips of one image. Each introArray row is {source x, source
   * y, width, height, x shift, y shift}. The clip is the strip's screen rectangle, and the image
   * is drawn offset by the source position so only that strip shows. The rows are rebuilt on every
   * call, so the shifts start from their listed values each frame.
   */
  protected void drawIntro(Graphics g) {
    int[][] introArray = {
      {
        0, 15, 85, 13, 16, 0
      }, {
        92, 0, 16, 14, 16, 0
      }, {
        0, 0, 89, 15, 14, 0
      }, {
        0, 28, 118, 10, 0, 70
      }
    };
    int introH = 80;
    int introSW = 29;

    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    if (null == this.logoImage) {
      this.logoImage = loadImage("/cwa");
    }
    for (int j = 0; j < introArray.length; j++)
    {
      // Strip 1 slides right 5 px per frame from frame 19 to 32, so frame 20 gives 16 + 10 = 26.
      // Otherwise it is parked 500 px off screen.
      if (j == 1) {
        if ((this.animTick > 18) && (this.animTick < 33))
          introArray[j][4] += (this.animTick - 18) * 5;
        else
          introArray[j][4] = -500;
      }
      else if (j == 3) {
        // Strip 3 drops in from frame 41 at y shift 25 + (7 − (t − 40))²·3: frame 41 gives 133 and
        // frame 44 gives 52. From frame 45 it stays at 25.
        if (this.animTick >= 45)
          introArray[j][5] = 25;
        else if ((this.animTick > 40) && (this.animTick < 47))
          introArray[j][5] = 25 + (7 - (this.animTick - 40)) * (7 - (this.animTick - 40)) * 3;
        else {
          introArray[j][5] = -500;
        }
      }
      g.setClip(introSW + introArray[j][4], introH + introArray[j][5], introArray[j][2], introArray[j][3]);

      g.drawImage(this.logoImage, introSW - introArray[j][0] + introArray[j][4], introH - introArray[j][1] + introArray[j][5], 20);

      // Strip 0 starts hidden under a black box. From frame 5 the box moves down 1 px and loses 2
      // px of height per frame, so its height reaches 1 at frame 11 and nothing is drawn at frame
      // 12.
      if (j == 0) {
        if (this.animTick < 5)
          g.fillRect(introSW + introArray[j][4], introH + introArray[j][5], introArray[j][2], introArray[j][3]);
        else if ((this.animTick >= 5) && (this.animTick < 13)) {
          g.fillRect(introSW + introArray[j][4], introH + introArray[j][5] + (this.animTick - 5), introArray[j][2], introArray[j][3] - (this.animTick - 5) * 2);
        }
      } else {
        if (j == 2)
          continue;
        if (j == 3) {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);
          // From frame 61, two black panels close in from both sides, each 176·(t − 60)/6 wide;
          // they meet at frame 63 at 88 px each. Frame 69 ends the intro: introDone is set and
          // animTick is set to −1, which the increment below turns into 0.
          if ((this.animTick > 60) && (this.animTick < 69))
          {
            g.fillRect(0, 0, this.screenWidth * (this.animTick - 60) / 6, this.screenHeight);

            g.fillRect(this.screenWidth - 
              this.screenWidth * (this.animTick - 60) / 6, 0, this.screenWidth * (this.animTick - 60) / 6, 
              this.screenHeight);
          }
          else if (this.animTick == 69) {
            g.fillRect(0, 0, this.screenWidth * (this.animTick - 60) / 6, this.screenHeight);

            g.fillRect(this.screenWidth - 
              this.screenWidth * (this.animTick - 60) / 6, 0, this.screenWidth * (this.animTick - 60) / 6, 
              this.screenHeight);

            this.logoImage = null;
            this.animTick = -1;
            this.introDone = true;
          }
        }
      }
    }
    this.animTick += 1;
  }

  /**
   * Lays text around the screen center (88, 104). Three lines sit above the 85×13 logo strip,
   * their bottoms at 50, 70 and 90, and two lines below from y 126. The strip is the same region
   * as intro row 0, shown by clipping to it.
   */
  protected void drawAbout(Graphics g, String title, String ver)
  {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    int space = 18;
    int[] logoPosition = { 0, 15, 85, 13 };
    if (null == this.logoImage) {
      this.logoImage = loadImage("/cwa");
    }
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    g.setColor(65280 | 0xFF0000);
    // 104 − 13/2 − 8 − 2×20 = 50. The title bottom sits there, and each following line moves 20 px
    // lower.
    g.drawString(title, 88, 104 - logoPosition[3] / 2 - 8 - 2 * (space + 2), 
      Graphics.HCENTER | Graphics.BOTTOM);
    g.drawString("Version: " + ver, 88, 104 - logoPosition[3] / 2 - 8 - 1 * (space + 2), 
      Graphics.HCENTER | Graphics.BOTTOM);
    g.drawString("www.larkspur.example", 88, 104 - logoPosition[3] / 2 - 8 - 0 * (space + 2), 
      Graphics.HCENTER | Graphics.BOTTOM);

    g.setClip(88 - logoPosition[2] / 2, 104 - logoPosition[3] / 2 + 4, logoPosition[2], logoPosition[3]);

    g.drawImage(this.logoImage, 88 - logoPosition[2] / 2 - logoPosition[0], 104 - logoPosition[3] / 2 - logoPosition[1] + 4, Graphics.LEFT | Graphics.TOP);

    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    g.drawString("Copyright Larkspur Ltd 2005", 88, 104 + logoPosition[3] / 2 + 16 + 0 * (space + 2), 
      17);

    g.drawString("All Rights Reserved", 88, 104 + logoPosition[3] / 2 + 16 + 1 * (space + 2), 
      17);
  }
}
