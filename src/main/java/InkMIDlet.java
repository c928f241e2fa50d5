/*
 * Runs the game as a MIDlet. startApp builds one GameCanvas, shows it and runs it on its own
 * thread; once GameCanvas.instance exists, a later startApp only restores the screen that pauseApp
 * saved. destroyApp stops the canvas, waits for its thread and drops the static images and
 * configuration data. commandAction resets the game on the menu command, routes BACK and CANCEL by
 * GameCanvas.state and passes OK to handleFire.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class InkMIDlet extends MIDlet implements CommandListener {

    public Displayable previousDisplayable;
    public Thread gameThread;

    public GameCanvas gameCanvas;

    public final void startApp() throws MIDletStateChangeException {

        // A non-null instance marks a resume, so no second canvas or thread is created.
        if (GameCanvas.instance != null) {
            Display.getDisplay(this).setCurrent(previousDisplayable);
            return;
        }

        gameCanvas = new GameCanvas(this);
        gameCanvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
        try {
            gameThread = new Thread(gameCanvas);
            gameThread.start();
        } catch (Error e) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
        previousDisplayable = Display.getDisplay(this).getCurrent();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

        if (gameCanvas != null) {
            gameCanvas.stop();
        }

        // Blocks, polling every 100 ms, until the game thread has ended after stop.
        if (gameThread != null) {
            while (gameThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            gameThread = null;
        }

        gameCanvas = null;
        GameCanvas.instance = null;

        // Static references outlive this object, so they are cleared for collection.
        InkActor.spriteCursor = null;
        InkActor.spriteImages = null;
        GameConfig.rootImages = null;
        GameConfig.fonts = null;
        GameConfig.strings = null;
        GameConfig.levels = null;
        GameConfig.sounds = null;

        System.gc();

        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {

        if (c == GameCanvas.menuCommand) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.resetGame();
            GameCanvas.repaintRequested = true;
            return;
        }

        switch (c.getCommandType()) {
            case Command.BACK:
            case Command.CANCEL:
                if (gameCanvas == null) {
                    return;
                }

                // The canvas is shown again first, so the handler acts on the visible screen.
                if (Display.getDisplay(this).getCurrent() != gameCanvas) {
                    GameCanvas.repaintRequested = true;
                    Display.getDisplay(this).setCurrent(gameCanvas);
                }
                // State 0 exits the app; states 1, 2 and 5 to 8 go to their handlers, and any
                // other state ignores the key.
                switch (GameCanvas.state) {
                    case 0:
                        try {
                            destroyApp(false);
                        } catch (MIDletStateChangeException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 1:
                        gameCanvas.handleBackInPlay();
                        break;
                    case 2:
                        gameCanvas.handleBackWhenPaused();
                        break;
                    case 5:
                        gameCanvas.handleBackOnGameOver();
                        break;
                    case 6:
                        gameCanvas.handleBackOnHelpPage1();
                        break;
                    case 7:
                        gameCanvas.handleBackOnHelpPage2();
                        break;
                    case 8:
                        gameCanvas.handleBackOnHelpPage3();
                        break;
                }
                return;
            case Command.OK:
                gameCanvas.handleFire();
                break;
        }

    }
}
