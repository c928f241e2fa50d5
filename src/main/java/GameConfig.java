import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game's fixed settings and the resources it loads. InkMIDlet.destroyApp clears the
 * resources; GameCanvas.run sets the ones the game uses each time the MIDlet starts.
 */
public final class GameConfig {
    /** Pixels per cell side. */
    public static final int cellSize = 8;
    public static final int maxEnergy = 100;

    public static Image[] rootImages;
    /** 0: titles and the chosen menu entry, 1: all other text. */
    public static Font[] fonts;
    /** 0: title, 1: Play, 2: Help, 3: Paused, 4: Game over, 5..7: the three help pages. */
    public static String[] strings;
    public static int[] levels;
    public static Player[] sounds;
}
