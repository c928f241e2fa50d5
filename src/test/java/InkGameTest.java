/*
 * Starts the real MIDlet headless for every test and waits for the menu. The tests then drive it
 * the way the device would: through canvas key methods and midlet.commandAction, called on the
 * test thread, which hold the canvas lock as the game loop does. Because the game thread moves the
 * actor on its own, results that take time are polled with waitFor. Reads of several actor fields
 * together are made under the canvas lock, so a tick cannot change them halfway. After each test
 * the MIDlet is destroyed unless the test already ended it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real InkMIDlet in MicroEmulator, headless and in-process, and plays it. */
public class InkGameTest {
    private InkMIDlet midlet;
    private GameCanvas canvas;
    private InkActor actor;
    /**
     * New Command objects with the same label and type as the canvas's own, unlike menuCommand,
     * which tests pass by reference.
     */
    private Command BACK;
    private Command OK;

    @Before
    public void startGame() throws Exception {
        // Loading InkMIDlet with the system class loader makes its classes the test's own, so the
        // statics read here are the running game's.
        Headless.main(new String[] {"--appclassloader", "system", "InkMIDlet"});
        midlet = (InkMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = GameCanvas.instance;
        // actor is read only after the menu appears, because run creates it before calling
        // showMenu.
        waitFor(() -> GameCanvas.state == 0);
        actor = canvas.actor;
        BACK = new Command("Back", Command.BACK, 1);
        OK = new Command("OK", Command.OK, 1);
    }

    @After
    public void endGame() throws Exception {
        // instance is already null when a test has ended the MIDlet itself, as
        // backInTheMenuEndsTheGameThreadAndClearsTheStatics does.
        if (GameCanvas.instance != null) {
            midlet.destroyApp(true);
        }
    }

    /**
     * Polls every 5 ms and fails with "timed out" after 15 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Maps a game action to this device's key code, so the test does not depend on the emulator's
     * key numbers.
     */
    private void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Presses the key and waits until the actor has come to a stop on cell (x, y). */
    private void step(int keyCode, int x, int y) throws InterruptedException {
        canvas.keyPressed(keyCode);
        waitFor(() -> {
            synchronized (canvas) {
                return actor.currentState == InkActor.STOP && actor.screenX == x * GameConfig.cellSize && actor.screenY == y * GameConfig.cellSize;
            }
        });
    }

    /**
     * handleFire runs on this thread, so the new state can be checked at once; this works only
     * while the menu's Play entry is chosen.
     */
    private void play() {
        press(Canvas.FIRE);
        assertEquals(1, GameCanvas.state);
    }

    /** The colour the canvas paints at cell (x, y), off its centre lines and the cursor. */
    private int pixelOfCell(int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, canvas.getWidth() / 2 + x * GameConfig.cellSize + 3, canvas.getHeight() / 2 + y * GameConfig.cellSize + 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startLoadsTheSpritesAndShowsTheMenu() {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(16, InkActor.spriteImages[InkActor.SURPRISED].getHeight());
        assertEquals("Play", GameConfig.strings[1]);
    }

    @Test
    public void playStartsAnInkedGameAndAnArrowStepsTheCursor() throws Exception {
        play();
        assertTrue(actor.playMode);
        assertTrue(actor.isInkEnabled);
        step(canvas.getKeyCode(Canvas.RIGHT), 1, 0);
    }

    @Test
    public void backAndPauseAppPauseTheSameGameAndItResumes() throws Exception {
        play();
        Thread gameThread = midlet.gameThread;
        press(Canvas.RIGHT);
        midlet.commandAction(BACK, canvas);
        assertEquals(2, GameCanvas.state);
        int x = actor.screenX;
        Thread.sleep(300);
        assertEquals(x, actor.screenX);
        midlet.commandAction(OK, canvas);
        assertEquals(1, GameCanvas.state);
        waitFor(() -> actor.screenX == GameConfig.cellSize);

        midlet.pauseApp();
        assertEquals(2, GameCanvas.state);
        midlet.startApp();
        assertSame(canvas, GameCanvas.instance);
        assertSame(gameThread, midlet.gameThread);
        assertTrue(gameThread.isAlive());
        midlet.commandAction(BACK, canvas);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void helpPagesTurnForwardAndBack() {
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(6, GameCanvas.state);
        midlet.commandAction(OK, canvas);
        press(Canvas.FIRE);
        assertEquals(8, GameCanvas.state);
        midlet.commandAction(BACK, canvas);
        assertEquals(7, GameCanvas.state);
        midlet.commandAction(BACK, canvas);
        midlet.commandAction(BACK, canvas);
        assertEquals(0, GameCanvas.state);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(0, GameCanvas.state);
    }

    @Test
    public void theFirstDeathGoesOnTheSecondEndsTheGameAndBackShowsTheMenu() throws Exception {
        play();
        actor.health = 0;
        press(Canvas.RIGHT);
        waitFor(() -> GameCanvas.state == 4);
        waitFor(() -> GameCanvas.state == 1);
        assertEquals(1, actor.lives);
        assertEquals(GameConfig.maxEnergy, actor.health);
        assertEquals(0, actor.spriteHeightOffset);

        actor.health = 0;
        press(Canvas.LEFT);
        waitFor(() -> GameCanvas.state == 5);
        assertEquals(0, actor.lives);
        midlet.commandAction(BACK, canvas);
        assertEquals(0, GameCanvas.state);
        assertFalse(actor.playMode);
    }

    @Test
    public void theMenuCommandDropsTheGame() {
        play();
        midlet.commandAction(GameCanvas.menuCommand, canvas);
        assertEquals(0, GameCanvas.state);
        assertFalse(actor.isInkEnabled);
        assertNull(actor.inkTargetCell);
    }

    @Test
    public void backInTheMenuEndsTheGameThreadAndClearsTheStatics() {
        Thread gameThread = midlet.gameThread;
        midlet.commandAction(BACK, canvas);
        assertFalse(gameThread.isAlive());
        assertNull(GameCanvas.instance);
        assertNull(InkActor.spriteImages);
        assertNull(GameConfig.strings);
    }

    @Test
    public void codesAreEightDigitsWithTheirChecksumAndOnlyTenCharactersDecode() {
        String code = InkActor.generateCode();
        assertTrue(code, code.matches("[0-9]{10}"));
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += (i + 1) * (code.charAt(i) - '0');
        }
        assertEquals(sum % 100, Integer.parseInt(code.substring(8)));
        assertEquals("", InkActor.decodeCode(new char[9]));
        assertEquals("", InkActor.decodeCode(new char[11]));
    }

    @Test
    public void aStepInksANewCellAndAStepBackRewindsTheRoute() throws Exception {
        actor.animationDelayMsec = 60000;
        play();
        assertEquals(99, actor.health);
        Cell start = actor.inkTargetCell;
        step(Canvas.KEY_NUM6, 1, 0);
        assertEquals(1, actor.inkTargetCell.x);
        assertSame(start, actor.inkTargetCell.previous);
        assertEquals(98, actor.health);
        step(Canvas.KEY_NUM4, 0, 0);
        assertSame(start, actor.inkTargetCell);
        assertEquals(96, actor.health);

        // Round a loop back onto the start: a step back still leads to the cell stood on.
        step(Canvas.KEY_NUM2, 0, -1);
        step(Canvas.KEY_NUM6, 1, -1);
        step(Canvas.KEY_NUM7, 0, 0);
        step(Canvas.KEY_NUM3, 1, -1);
        assertEquals(1, actor.inkTargetCell.x);
        assertEquals(-1, actor.inkTargetCell.y);
    }

    @Test
    public void standingStillDarkensTheCellOneHealthAVisitUpToFive() throws Exception {
        actor.animationDelayMsec = 60000;
        play();
        assertEquals(actor.inkShades[0] & 0xFFFFFF, pixelOfCell(0, 0));
        actor.animationDelayMsec = 100;
        waitFor(() -> actor.inkTargetCell.visits == 5);
        Thread.sleep(300);
        assertEquals(5, actor.inkTargetCell.visits);
        assertEquals(94, actor.health);
        assertEquals(actor.inkShades[4] & 0xFFFFFF, pixelOfCell(0, 0));
    }

    @Test
    public void liftingTheInkStopsTheCostAndLoweringItStartsANewRoute() throws Exception {
        actor.animationDelayMsec = 60000;
        play();
        step(Canvas.KEY_NUM6, 1, 0);
        press(Canvas.FIRE);
        assertNull(actor.maze.startCell);
        int health = actor.health;
        step(Canvas.KEY_NUM8, 1, 1);
        assertEquals(health, actor.health);
        press(Canvas.FIRE);
        assertSame(actor.maze.startCell, actor.inkTargetCell);
        assertEquals(1, actor.maze.startCell.y);
        assertNull(actor.maze.startCell.previous);
        assertTrue(actor.backtrackStack.isEmpty());
    }

    @Test
    public void inTheMenuInkyGrowsLooksAroundWalksToHisTargetAndShrinks() throws Exception {
        // The phases must be seen in order: grow, wait, walk, then a shrink at the target's pixel
        // position. A poll advances at most one phase, and the wait ends at phase 4.
        final int[] phase = {0};
        waitFor(() -> {
            synchronized (canvas) {
                boolean reached;
                switch (phase[0]) {
                    case 0:
                        reached = actor.currentState == InkActor.GROW;
                        break;
                    case 1:
                        reached = actor.currentState == InkActor.WAITING;
                        break;
                    case 2:
                        reached = actor.isMoving && actor.currentState <= InkActor.DOWNLEFT;
                        break;
                    default:
                        reached = actor.currentState == InkActor.SHRINK && actor.hasArrived && actor.screenX == actor.targetX * GameConfig.cellSize && actor.screenY == actor.targetY * GameConfig.cellSize;
                }
                if (reached) {
                    phase[0]++;
                }
                return phase[0] == 4;
            }
        });
    }
}
