/*
 * Runs the game loop and draws the game: run loads the actor, fonts and strings, opens the menu,
 * then ticks about every 50 ms under the canvas lock and repaints when the state animates or a
 * change asked for it. Keys and the public handle and pause methods change the static state
 * through show, which only sets the state and flags a repaint. The loop, paint and the
 * synchronized handlers share one lock, so a tick never runs halfway through a key press or a
 * paint. actor must exist before anything but paint in state 3 touches it.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game on its own thread and shows it. States: 0 menu, 1 play, 2 paused, 3 loading,
 * 4 dying, 5 game over, 6..8 the help pages. paint moves the origin to the canvas centre, and
 * screenWidth and screenHeight hold half the canvas size, so the actor's cells -8..8 and its
 * corner drawings land on screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor, so outside code, tests included, can reach the one canvas.
     */
    public static GameCanvas instance;
    /**
     * Read by tick and paint and written by show; the value drives which branch each of them
     * takes.
     */
    public static int state;
    /**
     * Refreshed at the start of every loop pass before tick, so anything reading it during that
     * tick sees one time.
     */
    public static long clock;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by show and cleared by the loop; states where tick returns false (2, 3, 5, 6..8) repaint
     * only when it is set.
     */
    public static boolean repaintRequested;
    /**
     * Static so others can pass this exact object around and tell it apart by reference; Back and
     * OK are created fresh in the constructor.
     */
    public static final Command menuCommand = new Command("Menu", Command.SCREEN, 1);

    InkActor actor;
    /**
     * Volatile because stop writes it from another thread while the game thread reads it every
     * pass.
     */
    private volatile boolean running = true;
    /** 0 Play, 1 Help. */
    private int menuItem = 0;
    private final Random random = new Random();

    public GameCanvas(InkMIDlet midlet) {
        instance = this;
        // State 3 keeps paint to a blank white fill and tick idle until run has built the actor
        // and calls showMenu.
        state = 3;
        addCommand(new Command("Back", Command.BACK, 1));
        addCommand(new Command("OK", Command.OK, 1));
        addCommand(menuCommand);
    }

    /**
     * Returns null when the resource cannot be read, so callers must cope with a missing image.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The order matters: paint reads fonts and strings as soon as the state leaves 3, and showMenu
     * uses the actor, so all three are set first.
     */
    public void run() {
        actor = new InkActor();
        actor.loadImages();
        GameConfig.fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        };
        // paint shows strings[state - 1] for the help states, so state 6 shows index 5, the keys
        // page.
        GameConfig.strings = new String[] {
            "Inky",
            "Play",
            "Help",
            "Paused",
            "Game over",
            "Keys\n\nArrows or 2 4 6 8: a step\n1 3 7 9: a diagonal step\nFire or 5: lift or lower the ink\nBack: pause\nMenu: back to the menu",
            "Ink\n\nInky paints his route in ink.\nA step costs one health,\na step back two.\nEach idle second darkens\nthe cell and costs one.\nA fully dark cell makes Inky\nangry, and then he explodes.",
            "Lives\n\nInky has two lives.\nAfter the first explosion he\ngoes on with full health;\nthe second ends the game.",
        };
        showMenu();

        while (running) {
            clock = System.currentTimeMillis();
            boolean animates;
            // Never serviceRepaints here: destroyApp waits on the event thread for this loop to end.
            synchronized (this) {
                animates = tick();
            }
            // The flag is cleared before repaint, so a show that happens after this point still
            // gets its own repaint on the next pass.
            if (animates || repaintRequested) {
                repaintRequested = false;
                repaint();
            }
            try {
                // With the tick time added, this gives a bit under 20 passes a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Updates the actor where the state animates and follows it to the next state. */
    private boolean tick() {
        // Only the menu, play and dying states move the actor; they return true so every pass
        // repaints. All other states return false.
        switch (state) {
            case 0:
                actor.update();
                walkAbout();
                return true;
            case 1:
                actor.update();
                if (actor.currentState == InkActor.EXPLODING) {
                    state = 4;
                }
                return true;
            case 4:
                actor.update();
                // lives is checked first, so a game whose last life is gone ends in state 5 even
                // once the actor has left EXPLODING.
                if (actor.lives == 0) {
                    state = 5;
                } else if (actor.currentState != InkActor.EXPLODING) {
                    state = 1;
                }
                return true;
        }
        return false;
    }

    /**
     * The menu's round: Inky grows, looks around three times, walks to another cell, shrinks
     * there and comes up again elsewhere. previousState tells the STOPs apart.
     */
    private void walkAbout() {
        // The checks run in this order each tick: an arrival is handled before the shrink and STOP
        // checks can see the same frame.
        if (actor.isMoving && actor.hasArrived) {
            actor.stop();
            actor.shrink();
        } else if (actor.currentState == InkActor.SHRINK && actor.spriteHeightOffset == InkActor.spriteImages[actor.currentAnimationFrame].getHeight() - 1) {
            comeUp();
        } else if (actor.currentState == InkActor.STOP && actor.previousState == InkActor.GROW) {
            actor.initPanic(2);
        } else if (actor.currentState == InkActor.STOP && actor.previousState == InkActor.WAITING) {
            actor.setTargetCell(randomCell(), randomCell());
        }
    }

    /**
     * nextInt(15) gives 0..14, so the result is -7..7: 0 becomes -7 and 14 becomes 7, inside the
     * visible cells -8..8.
     */
    private int randomCell() {
        return random.nextInt(15) - 7;
    }

    private void comeUp() {
        // Cells become pixels by cellSize, so cell 3 puts the actor 24 pixels right of the centre.
        actor.screenX = randomCell() * GameConfig.cellSize;
        actor.screenY = randomCell() * GameConfig.cellSize;
        actor.grow();
    }

    private synchronized void showMenu() {
        // Lifting the ink while still in play mode drops the route and the target.
        actor.setInkEnabled(false);
        actor.playMode = false;
        actor.stop();
        comeUp();
        // The menu's walk starts from a fresh grow at a random cell.
        show(0);
    }

    private void newGame() {
        // The ink is lowered only at the end, once the actor has been stopped and put back at the
        // centre cell.
        actor.initGrid(1, 1);
        actor.lives = 2;
        actor.refillEnergy();
        actor.playMode = true;
        actor.stop();
        actor.screenX = 0;
        actor.screenY = 0;
        actor.setInkEnabled(true);
        show(1);
    }

    private static void show(int newState) {
        state = newState;
        repaintRequested = true;
    }

    /**
     * The loop ends after its current pass; a sleep in progress is not interrupted.
     */
    public void stop() {
        running = false;
    }

    /**
     * Pauses only from play; in any other state it leaves the screen as it is.
     */
    public static void pauseGame() {
        if (state == 1) {
            show(2);
        }
    }

    public synchronized void resetGame() {
        // Skipped while loading, because actor is still null then and showMenu would use it.
        if (state != 3) {
            showMenu();
        }
    }

    /** What fire does in the current state; the OK command calls it too. */
    public synchronized void handleFire() {
        // Loading (3) and dying (4) ignore fire. Help pages go forward: 6 becomes 7 and 7 becomes
        // 8, and the last page returns to the menu.
        switch (state) {
            case 0:
                if (menuItem == 0) {
                    newGame();
                } else {
                    show(6);
                }
                break;
            case 1:
                actor.setInkEnabled(!actor.isInkEnabled);
                break;
            case 2:
                show(1);
                break;
            case 5:
            case 8:
                showMenu();
                break;
            case 6:
            case 7:
                show(state + 1);
                break;
        }
    }

    /**
     * Each Back handler moves to one fixed state whatever the current state is; choosing the right
     * handler for the screen is up to the caller.
     */
    public synchronized void handleBackInPlay() {
        show(2);
    }

    public synchronized void handleBackWhenPaused() {
        show(1);
    }

    public synchronized void handleBackOnGameOver() {
        showMenu();
    }

    public synchronized void handleBackOnHelpPage1() {
        showMenu();
    }

    public synchronized void handleBackOnHelpPage2() {
        show(6);
    }

    public synchronized void handleBackOnHelpPage3() {
        show(7);
    }

    protected synchronized void keyPressed(int keyCode) {
        final int action = getGameAction(keyCode);
        // Fire and 5 come first in every state. In the menu, up or down flips the entry: 1 - 0
        // gives 1, and 1 - 1 gives 0. Any other key is passed to keyRepeated, so the first press
        // steers just as a repeat does.
        if (action == FIRE || keyCode == KEY_NUM5) {
            handleFire();
        } else if (state == 0 && (action == UP || action == DOWN)) {
            menuItem = 1 - menuItem;
        } else {
            keyRepeated(keyCode);
        }
    }

    /** Steers in play (MicroEmulator gives the digits no game action); fire is not repeated. */
    protected synchronized void keyRepeated(int keyCode) {
        if (state != 1) {
            return;
        }
        final int action = getGameAction(keyCode);
        // A digit is matched before its game action, and the diagonals exist only as digits 1, 3,
        // 7 and 9.
        if (keyCode == KEY_NUM4 || action == LEFT) {
            actor.toggleLeft();
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            actor.toggleRight();
        } else if (keyCode == KEY_NUM2 || action == UP) {
            actor.toggleUp();
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            actor.toggleDown();
        } else if (keyCode == KEY_NUM1) {
            actor.toggleUpLeft();
        } else if (keyCode == KEY_NUM3) {
            actor.toggleUpRight();
        } else if (keyCode == KEY_NUM7) {
            actor.toggleDownLeft();
        } else if (keyCode == KEY_NUM9) {
            actor.toggleDownRight();
        }
    }

    protected synchronized void paint(Graphics g) {
        // Halves round down, but the fill uses the full size. For a width of 175, screenWidth is
        // 87 and the fill runs from -87 across 175 pixels, which covers the last column.
        screenWidth = getWidth() / 2;
        screenHeight = getHeight() / 2;
        g.translate(screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(-screenWidth, -screenHeight, getWidth(), getHeight());
        // While loading, nothing but white is drawn, since fonts and strings may not be set yet.
        if (state == 3) {
            return;
        }
        if (state == 0) {
            actor.drawActor(g);
        } else if (state < 6) {
            actor.draw(g);
            actor.drawActor(g);
        }
        g.setColor(0x000000);
        g.setFont(GameConfig.fonts[0]);
        if (state == 0) {
            // The title's top sits a quarter of the canvas height above the centre. Both entries
            // are spaced by the large font's height, whichever font each entry uses.
            drawText(g, GameConfig.strings[0], -screenHeight / 2);
            for (int i = 0; i < 2; i++) {
                g.setFont(GameConfig.fonts[menuItem == i ? 0 : 1]);
                drawText(g, GameConfig.strings[1 + i], i * GameConfig.fonts[0].getHeight());
            }
        } else if (state == 2 || state == 5) {
            drawText(g, GameConfig.strings[state == 2 ? 3 : 4], 0);
        } else if (state >= 6) {
            g.setFont(GameConfig.fonts[1]);
            // Help text starts 4 pixels below the top of the canvas.
            drawText(g, GameConfig.strings[state - 1], 4 - screenHeight);
        }
    }

    /** Draws text centred, a line for each '\n', its top at y. */
    private void drawText(Graphics g, String text, int y) {
        int start = 0;
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            g.drawString(text.substring(start, end), 0, y, Graphics.TOP | Graphics.HCENTER);
            y += g.getFont().getHeight();
            start = end + 1;
        }
        g.drawString(text.substring(start), 0, y, Graphics.TOP | Graphics.HCENTER);
    }
}
