import javax.microedition.lcdui.Image;

/**
 * Images decoded by GameEngine's loading steps. They are static, so a later game reuses them
 * instead of loading them again.
 */
public class Assets {
    /** 1 once the packed image files have been read. */
    static int loadedFlags;
    /** The actor banks, [kind][frame]. */
    static Image[][] spriteSheets;
    static Image[] hudImages;
    static Image[] uiImages;
    static Image[] bannerImages;
    static Image[] obstacleImages;
    /** The ARGB4444 sprites of back.png, in levelSpriteSizes order. */
    static short[][] backgroundData;
}
